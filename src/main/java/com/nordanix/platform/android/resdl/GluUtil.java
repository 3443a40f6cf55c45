/*
 * Static helpers for a resource downloader: they normalize path strings, find the resource file in
 * the private save directory or on external storage, check a downloaded file against an expected
 * size and sampled checksum, parse a bundled properties resource into a case-insensitive map, open
 * HTTP connections with byte ranges, wrap and paint button text on a Canvas, and set per-device
 * video playback flags. Most methods read shared state from ResDL (context, screen size) and
 * GameLet.instance (platform version, image cache, dialog fields), so those must be initialized
 * before the methods are called. The public mutable static fields are shared by every caller in
 * the process.
 */
package com.nordanix.platform.android.resdl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.nordanix.android.zombsniper.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.Vector;

/**
 * Holds only static members and is final, so it cannot be subclassed.
 */
public final class GluUtil {
	
	// ================================================================================
	// Gradient Paint
	// ================================================================================
	
	public static Paint m_gradientPaint = null;
	
	// ================================================================================
	// ColorFilter Values
	// ================================================================================
	
	public static final LightingColorFilter CF_BUTTON_SELECTED = new LightingColorFilter(0xffffff, 0xd38100);
	/**
	 * With a multiplier of 0xffffff each channel is kept as is and the second argument is added,
	 * clamped at 255, so these filters lighten the button art by fixed amounts; paintButton falls
	 * back to CF_BUTTON_DEFAULT when passed null.
	 */
	public static final LightingColorFilter CF_BUTTON_DEFAULT = new LightingColorFilter(0xffffff, 0xa0a0a0);
	public static final LightingColorFilter CF_BUTTON_DARK = new LightingColorFilter(0xffffff, 0x464646);
	
	// ================================================================================
	// Random Value
	// ================================================================================
	
	public static Random randomizer = null;
	
	public static int sm_notID = 100;
	
	// ================================================================================
	// 
	// ================================================================================
	
	@SuppressWarnings("unchecked")
	public static final Class[] DIALOG_CALLBACK_PARAMS = new Class[] { Integer.TYPE };
	
	/**
	 * Signature used to look up View.setSystemUiVisibility(int) by reflection in
	 * doStandardViewGroupConfiguration.
	 */
	@SuppressWarnings("unchecked")
	public static final Class[] PARAMS_INT = new Class[] { Integer.TYPE };
	
	@SuppressWarnings("unchecked")
	public static final Class[] PARAMS_BOOLEAN = new Class[] { Boolean.TYPE };
	
	public static final String[] FILES_TO_SKIP_BACKUP = new String[] {
			"dlstatus.dat", "properties.dat", "backupnotify.dat",
			GameLet.RESOURCE_FILENAME, "debug.txt", "messages.txt", "priority.dat", "servers.txt", "session.dat",
			"crashcheck.dat", "alertbin.dat", "alertstr.txt"};
	
	// ================================================================================
	// Video Playback Settings
	// ================================================================================
	
	private static boolean sm_shouldUseDMAActivity = false;
	private static boolean sm_shouldHideGameView = false;
	private static boolean sm_shouldShrinkGameView = false;
	private static boolean sm_canVideoViewHaveNegativeCoordinates = false;
	private static boolean sm_canVideoViewBeLargerThanScreen = false;
	private static boolean sm_canVideoViewSizeBeSlightlyInaccurate = false;
	public static boolean sm_canPlayVideo = false;
	
	// ================================================================================
	// drawImage()
	// ================================================================================
	
	private static void drawImage(Canvas c, Drawable d, int l, int t, int r, int b)
	{
		// setBounds must come before draw because a Drawable paints into its current bounds;
		// paintButton reuses one cached Drawable for several pieces, so the bounds are overwritten
		// on every call.
		d.setBounds(l, t, r, b);
		d.draw(c);
	}
	
	// ================================================================================
	// filePathNoEnder()
	// ================================================================================

	public final static String filePathNoEnder(String s)
	{
		if (s == null || s.equals("")) { s = "."; }
		if (s.endsWith("/")) { s = s.substring(0, s.length() - 1); }
		if (s == null || s.equals("")) { s = "."; }
		return s;
	}

	// ================================================================================
	// filePathWithEnder()
	// ================================================================================

	public final static String filePathWithEnder(String s)
	{
		// Examples: null gives "./", "dir" gives "dir/", "dir/" stays "dir/".
		return filePathNoEnder(s) + "/";
	}
	
	// ================================================================================
	// String Processing
	// ================================================================================
	
	public static final byte[][] stringArrayToNativeBAA(String[] saIn)
	{
		// The outer array has one extra slot that stays null as an end marker, so {"a","b"} gives
		// {'a',0}, {'b',0}, null.
		byte[][] bBack = new byte[saIn.length + 1][];
		for(int i = 0; i < saIn.length; i++)
		{
			bBack[i] = GluUtil.stringToNativeByteArray(saIn[i]);
		}
		bBack[saIn.length] = null;
		return bBack;
	}

	public final static byte[] stringToNativeByteArray(String s)
	{
		// Each char is narrowed to one byte, followed by a terminating zero.
		char[] carray = s.toCharArray();
		byte[] b = new byte[carray.length + 1];
		for(int i = 0; i < carray.length; i++)
		{
			// The cast keeps only the low 8 bits of each char, so 0xE9 becomes byte -23 and chars
			// above 0xFF lose their high byte.
			b[i] = (byte) carray[i];
		}
		b[carray.length] = 0;
		return b;
	}
	
	public final static Vector<String> simpleTokenizer(String text, String separator)
	{
		return simpleTokenizer(text, separator, null);
	}
	
	/**
	 * Accepting an existing vector lets wrapText gather the words of every paragraph into one
	 * list.
	 */
	private final static Vector<String> simpleTokenizer(String text, String separator, Vector<String> tokens)
	{
		if( tokens == null )
		{
			tokens = new Vector<String>();
		}
		// Starting at minus the separator length makes the first search begin at index 0. Each
		// separator found closes one token, and the text after the last one is always added, so
		// "a,,b" with "," gives "a", "", "b" and an empty text gives one empty token. The
		// separator must be non-empty, because with length 0 the search position never advances.
		int lastStart = -separator.length();
		int curStart = 0;
		while((lastStart = text.indexOf(separator, lastStart + separator.length())) != -1)
		{
			tokens.addElement(text.substring(curStart, lastStart));
			curStart = lastStart + separator.length();
		}
		tokens.addElement(text.substring(curStart));
		return tokens;
	}
	
	// ================================================================================
	// 
	// ================================================================================

	public static final int getScreenWidth()
	{
		// Screen size comes from the static fields on ResDL, which must be set before use.
		return ResDL.sm_actualWidth;
	}

	public static final int getScreenHeight()
	{
		return ResDL.sm_actualHeight;
	}
	
	// ================================================================================
	// File I/O
	// ================================================================================
	
	public static final boolean isResourceFile(String s)
	{
		// Only the base name is tested. "/x/y/data.big" matches by its suffix; any other name must
		// equal an entry of SPECIAL_RES_FILENAME_ARRAY exactly, case included.
		s = getRelativeFilename(s);
		if(s.endsWith(".big"))
		{
			return true;
		}
		if( GameLet.SPECIAL_RES_FILENAME_ARRAY != null )
		{
			for(int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++)
			{
				if( GameLet.SPECIAL_RES_FILENAME_ARRAY[i].equals(s))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public final static String getLocalSaveDirectory()
	{
		// Context.getDir creates the private "save" directory if it is missing; the trailing "/"
		// lets callers append bare file names.
		return filePathWithEnder(ResDL.getContext().getDir("save", Context.MODE_PRIVATE).getAbsolutePath());
	}
	
	public static final void zero(byte[] b)
	{
		for(int i = 0; i < b.length; i++)
		{
			b[i] = 0;
		}
	}
	
	public static final int sumIntArray(int[] values)
	{
		int iBack = 0;
		for(int x = 0; x < values.length; x++)
		{
			iBack += values[x];
		}
		return iBack;
	}
	
	public static final void writeInt(FileOutputStream outStream, int i) throws Exception
	{
		// Writes big-endian: 0x01020304 is written as the bytes 01 02 03 04.
		outStream.write((i >> 24 ) & 0xff);
		outStream.write((i >> 16 ) & 0xff);
		outStream.write((i >> 8 ) & 0xff);
		outStream.write((i) & 0xff);
	}
	
	public static final int readInt(FileInputStream inStream) throws Exception
	{
		// Reverses writeInt's byte order. At end of stream read() returns -1, and the sign bits
		// ORed in produce a wrong negative value rather than an exception.
		return (inStream.read() << 24) |
		 (inStream.read() << 16) |
		 (inStream.read() << 8) |
		 (inStream.read());
	}	
		
	private static File getNativeFilePointer(String desiredFile)
	{
		return new File(GluUtil.getLocalSaveDirectory() + desiredFile);
	}
	
	private static String getIntHexNice()
	{
		// Formats the resource id as "0x" plus eight zero-padded hex digits; it is only used in a
		// log line.
		String s = Integer.toHexString(R.raw.properties);
		while(s.length() < 8)
		{
			s = "0" + s;
		}
		s = "0x" + s;
		return s;
	}

	// ================================================================================
	// performChecksum()
	// ================================================================================

	public static String performChecksum(File f)
	{
		// Uses the checksum and size constants from GameLet.
		return performChecksum(f, GameLet.RES_FILE_CHECKSUM_TO_USE, GameLet.RES_FILE_SIZE_TO_USE);
	}

	/**
	 * Returns null on success and a localized message on failure: a size mismatch, a checksum
	 * mismatch, or any exception during reading.
	 */
	public static String performChecksum(File f, long checksum, long expectedSize)
	{
		if( !f.exists() || f.isDirectory() )
		{
			Debug.devDie("performChecksum() to engineer: Stop passing me bad files!!\n" + f.getAbsolutePath());
		}

		try( FileInputStream inStream = new FileInputStream(f) )
		{
			long filesize = f.length();

			// The size is compared first, so a file of the wrong length is rejected without being
			// read.
			if( filesize != expectedSize )
			{
				Debug.log("File size check failed. Is " + filesize + ", expected " + expectedSize);
				return String.format(getString(R.string.IDS_CHECKSUM_FAILED_SIZE), filesize, expectedSize);
			}

			long sum = 0;
			byte[] b = new byte[1024];
			for(int i = 0; i < filesize; /* blank */)
			{
				// Only the first 1KB of every 128KB is summed; the rest is skipped.
				if( (i & 1024) != 0 )
				{
					inStream.skip(1024 * 127);
					i += 1024 * 127;
					continue;
				}

				// read may return fewer than 1024 bytes. i counts only the bytes actually read,
				// and the skip happens once the 1024 bit of i becomes set.
				int amtRead = inStream.read(b);
				for(int q = 0; q < amtRead; q++)
				{
					int bres = b[q];
					if( bres < 0 )
					{
						// Java bytes are signed; adding 256 maps -1 back to 255, so each byte adds
						// a value from 0 to 255.
						bres += 256;
					}
					i += 1;
					// i is incremented before the shift, so the weights cycle through shifts 1 to
					// 15 and then 0: a byte of 3 in the first position adds 6, and the 16th byte
					// is added unshifted.
					sum += bres << (i & 0xf);
				}

			}

			Debug.log("Checksum result: " + sum + "   expected: " + checksum + "   file: " + f.getAbsolutePath());

			if( sum != checksum )
			{
				return String.format(getString(R.string.IDS_CHECKSUM_FAILED_CHECKSUM), sum);
			}
		}
		catch(Exception e)
		{
			Debug.log("Checksum failed: " + e);
			// Exceptions are turned into a failure message instead of being thrown, so callers
			// only need to check for null.
			return getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC) + e.toString();
		}
		Debug.log("Checksum passed.");
		return null;
	}
	
	public static CaseInsensitiveHash<String, String> getNativeProperties()
	{
		// The raw properties resource is copied to a temporary file in the save
		// directory, parsed from there, and the temporary file is deleted afterwards.
		
		try
		{
			Debug.log("Copying raw resource: " + GluUtil.getIntHexNice() + "   to tmpprop");
			Context context = ResDL.getContext();
			byte[] buf = new byte[8192];
			
			InputStream pis = context.getResources().openRawResource(R.raw.properties);
			File desiredFilePointer = GluUtil.getNativeFilePointer("tmpprop");
			FileOutputStream fos = new FileOutputStream(desiredFilePointer,false);
			int amtRead = 0;
			while( (amtRead = pis.read(buf)) != -1 )
			{
				if( amtRead > 0 )
				{
					fos.write(buf, 0, amtRead);
				}
			}
			fos.close();
			pis.close();
		}
		catch(Exception e)
		{
			// A failed copy is only logged. Parsing still runs, and if tmpprop does not exist,
			// FileReader throws and the method returns null.
			Debug.log("Error: Could not copy file: " + "tmpprop", e);
		}

		CaseInsensitiveHash<String, String> hash = new CaseInsensitiveHash<String, String>();

		String fname = GluUtil.getNativeFilePointer("tmpprop").getAbsolutePath();
		File f = new File(fname);
		Debug.log("file=" + fname + "    exists=" + f.exists());
		FileReader fr = null;
		try
		{
			fr = new FileReader(f);

			String s = null;
			// readLine returns trimmed lines; lines starting with '#' and lines with no '=' are
			// skipped. Only the first '=' splits, so "a = b=c" gives key "a" and value "b=c".
			while( (s = GluUtil.readLine(fr)) != null )
			{
				if( s.startsWith("#") )
				{
					continue;
				}
				int splitPos = s.indexOf("=");
				if( splitPos == -1 )
				{
					continue;
				}
				hash.put(s.substring(0, splitPos).trim(), s.substring(splitPos + "=".length()).trim());
			}
		}
		catch(Exception e)
		{
			Debug.log("Failed to get properties file.");
			hash = null;
		}
		finally
		{
			if( fr != null )
			{
				try
				{
					fr.close();
				}
				catch(Exception e) { }
			}
		}
		
		// The temporary copy is deleted whether or not parsing succeeded.
		if( f.exists() )
		{
			f.delete();
		}
		return hash;
	}

	private static String getBytesStringNice(int bytes)
	{
		// Adds thousands separators: 1234567 gives "1,234,567", 12345 gives "12,345", 999 is
		// unchanged. At most two commas are added, so 1234567890 gives "1234,567,890".
		String sBack = "" + bytes;
		if( sBack.length() > 6 )
		{
			sBack = sBack.substring(0, sBack.length() - 6) + "," +
				sBack.substring(sBack.length() - 6, sBack.length() - 3) + "," +
				sBack.substring(sBack.length() - 3);
		}
		else if( sBack.length() > 3 )
		{
			sBack = sBack.substring(0, sBack.length() - 3) + "," +
				sBack.substring(sBack.length() - 3);
		}
		return sBack;
	}

	public static String getBytesStringNice(long bytes)
	{
		// The cast to int wraps values above Integer.MAX_VALUE before formatting.
		return getBytesStringNice((int)bytes);
	}
	
	public final static void determineVideoPlaybackSettings(int sdkVersionI, String sdkModel)
	{
		// The models are matched by substring, so any model string that contains one of the codes
		// counts. Every device allows negative coordinates and disallows an oversized view;
		// inaccurate sizing is allowed everywhere except on the first listed code.
		boolean isSCHI500 = sdkModel.indexOf("SCH-I500") != -1;
		boolean isSGHI897 = sdkModel.indexOf("SGH-I897") != -1;
		boolean isSCHI800 = sdkModel.indexOf("SCH-I800") != -1;
		
		if(isSCHI500 || isSGHI897 || isSCHI800)
		{		
			sm_canVideoViewHaveNegativeCoordinates = true;
			sm_canVideoViewBeLargerThanScreen = false;
			sm_canVideoViewSizeBeSlightlyInaccurate = !isSCHI500;
		}
		else
		{
			sm_canVideoViewHaveNegativeCoordinates = true;
			sm_canVideoViewBeLargerThanScreen = false;
			sm_canVideoViewSizeBeSlightlyInaccurate = true;
		}

		// Versions before 2.1 (SDK 7) use a DMA activity.
		if(sdkVersionI < Build.VERSION_CODES.ECLAIR_MR1)
		{
			sm_shouldUseDMAActivity = true;
		}
		else
		{
			sm_shouldUseDMAActivity = false;
		}
		
		// Up to 2.1 the game view is shrunk; from 2.2 on it is hidden.
		if(sdkVersionI <= Build.VERSION_CODES.ECLAIR_MR1)
		{
			// SDK 7 falls in this shrink branch but not in the DMA branch above. Version 5 gives
			// DMA and shrink, 7 gives shrink only, 8 hides the view, and 9 or later hides it and
			// logs the warning.
			sm_shouldHideGameView = false;
			sm_shouldShrinkGameView = true;
		}
		else if(sdkVersionI >= Build.VERSION_CODES.FROYO)
		{
			if(sdkVersionI >= Build.VERSION_CODES.GINGERBREAD) {
				Debug.log("*** WARNING: Video playback behavior not verified on Android 2.3 and above. Defaulting to Android 2.2 behavior. Please test thoroughly.");
			}
			sm_shouldHideGameView = true;
			sm_shouldShrinkGameView = false;
		}

	}

	public static void doStandardViewGroupConfiguration( ViewGroup v )
	{
		// setSystemUiVisibility is called by reflection and guarded by the HONEYCOMB check. If
		// getMethod returns null, invoke throws a NullPointerException, which the catch logs like
		// any other failure. viewVisibilityToString only names VISIBLE, INVISIBLE and GONE, so
		// flag values are printed as UNKNOWN(n).
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.setVisibility(View.VISIBLE);
		if( GameLet.instance.m_platformVersionI >= Build.VERSION_CODES.HONEYCOMB )
		{
			Debug.log("Before system UI view visibility: " + viewVisibilityToString(reflectedViewGetSystemUiVisibility(v)));
			try
			{
				getMethod("android.view.View", "setSystemUiVisibility", PARAMS_INT).invoke(v, new Integer(View.SYSTEM_UI_FLAG_LOW_PROFILE));
			}
			catch(Exception e)
			{
				Debug.log("Error with reflectedViewSetSystemUiVisibility", e);
			}
			Debug.log("After system UI view visibility: " + viewVisibilityToString(reflectedViewGetSystemUiVisibility(v)));
		}
	}
	
	private static String viewVisibilityToString(int i)
	{
		switch(i)
		{
			case View.VISIBLE: return "VISIBLE";
			case View.INVISIBLE: return "INVISIBLE";
			case View.GONE: return "GONE";
		}
		return "UNKNOWN (" + i + ")";
	}

	private static int reflectedViewGetSystemUiVisibility( View v )
	{
		// GONE serves as the result below HONEYCOMB and when the reflective call fails.
		if( GameLet.instance.m_platformVersionI < Build.VERSION_CODES.HONEYCOMB ) return View.GONE;
		try
		{
			// A null parameter list selects the no-argument getSystemUiVisibility.
			return ((Integer)getMethod("android.view.View", "getSystemUiVisibility", null).invoke(v)).intValue();
		}
		catch(Exception e)
		{
			Debug.log("Error with reflectedViewGetSystemUiVisibility", e);
			return View.GONE;
		}
	}
	
	public static final int scaleRelativeToDroid(int value)
	{
		// Scales by the shorter screen side against 480. The multiplication comes before the
		// integer division to keep precision: a short side of 720 with value 10 gives 7200/480 =
		// 15.
		return (Math.min(ResDL.sm_actualWidth, ResDL.sm_actualHeight) * value) / 480;
	}
	
	public static final int scaleRelativeToG1(int value)
	{
		// Same as above against 320: a short side of 480 with value 10 gives 15.
		return (Math.min(ResDL.sm_actualWidth, ResDL.sm_actualHeight) * value) / 320;
	}
	
	public final static String safeStringTruncate(String sInput, int iSize)
	{
		// iSize must be non-negative, because substring throws for a negative end.
		if( sInput.length() > iSize )
		{
			return sInput.substring(0, iSize);
		}
		return sInput;
	}

	public final static String getRelativeFilename(String s)
	{
		// "/a/b/" becomes "/a/b" and then "b"; "file" stays "file"; null gives ".".
		s = GluUtil.filePathNoEnder(s);
		if(s.lastIndexOf('/') != -1)
		{
			return s.substring(s.lastIndexOf('/') + 1);
		}
		else
		{
			return s;
		}
	}
	
	public static File findResourceFile()
	{
		// The private save copy is preferred, then the external storage copy; null means neither
		// exists.
		File f = new File(GluUtil.getDiskFilename());
		if( !f.exists() )
		{
			f = new File(GluUtil.getPrimaryResSDCardFilename());
			if( !f.exists() )
			{
				f = null;
			}
		}
		return f;
	}
	
	/**
	 * Reads a single line worth of characters from the provided FileReader.
	 * If LF is encountered, it is consumed but is not included in the
	 * returned string. Returns null at end of stream when nothing was read.
	 */
	private static String readLine(FileReader fr) throws Exception
	{
		boolean hasLine = false;
		StringBuffer sb = new StringBuffer();
		while(true)
		{
			int ic = fr.read();
			if( ic == -1 )
			{
				hasLine = (hasLine || !sb.toString().equals(""));
				if( !hasLine )
				{
					return null;
				}
				else
				{
					return sb.toString().trim();
				}
			}
			// hasLine makes a bare LF return "" instead of null, so only a real end of stream
			// stops the caller's loop. A CR before the LF is removed by trim along with other
			// surrounding whitespace.
			hasLine = true;
			char c = (char)ic;
			
			if( c == 0x0a ) { return sb.toString().trim(); }
			sb.append(c);
		}
	}
	
	public final static void sendNotification(String sTitle, String sText)
	{
		// sTitle must be non-null. When title and text are equal, the app name replaces the title.
		// Every call posts id 1, so each notification replaces the previous one. Tapping it opens
		// ResDL.getContextClass() and FLAG_AUTO_CANCEL dismisses it. The displayed time is half a
		// second after now.
		Debug.log("Sending user notification id#1: " + sTitle);
		Debug.log("Ticker: " + sTitle);
		if( sTitle.equals(sText) )
		{
			sTitle = getString(R.string.app_name);
		}
		Context c = ResDL.getContext();
		if( c != null )
		{
			Notification n = new Notification(R.drawable.icon, sText, System.currentTimeMillis() + 500);
			n.setLatestEventInfo(c, sTitle, sText, PendingIntent.getActivity(c, 0, new Intent(c, ResDL.getContextClass()), 0));
			n.flags = Notification.FLAG_AUTO_CANCEL;
			((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, n);
		}
	}
	
	public final static String getString(int ids)
	{
		Context c = ResDL.getContext();
		// Without a context the literal "null" is returned, and callers such as performChecksum
		// format it as is.
		String s = "null";
		if( c != null )
		{
			s = c.getResources().getString(ids);
		}
		return s;
	}
	
	// Returns the leading run of digits and periods of the package's version name.
	public static String grabVersionString() throws Exception
	{
		String versionName = ResDL.getContext().getPackageManager()
				.getPackageInfo(ResDL.getContext().getPackageName(), 0).versionName;
		Debug.log("Base version string: " + versionName);

		if (versionName.length() == 0) {
			return "";
		}

		char[] versionNameArray = versionName.toCharArray();
		// Counts leading digits and periods: "1.2.3b (45)" gives "1.2.3", and "beta1" gives ""
		// through the zero-count check.
		int numCharsSignificant = 0;
		while (numCharsSignificant < versionNameArray.length
				&& (versionNameArray[numCharsSignificant] == '.'
				|| (versionNameArray[numCharsSignificant] >= '0' && versionNameArray[numCharsSignificant] <= '9')))
		{
			numCharsSignificant++;
		}

		if (numCharsSignificant == 0) {
			return "";
		}

		return versionName.substring(0, numCharsSignificant);
	}
	
	public static Field getField( String sClass, String sField )
	{
		try
		{
			// A class name with no dot gets the fixed package prefix; a dotted name is used
			// unchanged. Only public fields are found. Each failure is logged and null is
			// returned.
			return Class.forName(((sClass.indexOf(".") == -1) ? "com.nordanix.android." : "") + sClass).getField(sField);
		}
		catch(ClassNotFoundException cnfe)
		{
			Debug.log("Error getting field (class): "  +sClass + "." + sField + "()", cnfe);
		}
		catch(NoSuchFieldException nsme)
		{
			Debug.log("Error getting field (field): " + sClass + "." + sField + "()", nsme);
		}
		catch(SecurityException se)
		{
			Debug.log("Error getting field (security): " + sClass + "." + sField + "()", se);
		}
		return null;
	}
	
	public static Method getMethod( String sClass, String sMethod, Class[] paramList )
	{
		try
		{
			// Same prefix rule as getField, returning public methods including inherited ones.
			// Unlike getField, a SecurityException is not caught here and propagates.
			return Class.forName(((sClass.indexOf(".") == -1) ? "com.nordanix.android." : "") + sClass).getMethod(sMethod, paramList);
		}
		catch(ClassNotFoundException cnfe)
		{
			Debug.log("Error getting method (class): "  +sClass + "." + sMethod + "()", cnfe);
		}
		catch(NoSuchMethodException nsme)
		{
			Debug.log("Error getting method (method): " + sClass + "." + sMethod + "()", nsme);
		}
		return null;
	}

	// ================================================================================
	// Getting Raw Drawables
	// ================================================================================
	
	public static Drawable getDrawable(int resID)
	{
		// Drawables are cached in GameLet.instance.m_imageStore by resource id, so every call
		// returns the same instance, and a color filter or bounds set by one caller carry over to
		// the next.
		Integer resIDI = new Integer(resID);
		Drawable bmp = GameLet.instance.m_imageStore.get(resIDI);
		if( bmp == null )
		{
			bmp = ResDL.getContext().getResources().getDrawable(resID);
			GameLet.instance.m_imageStore.put(resIDI, bmp);
		}
		return bmp;
	}
	
	public static int getContentLength(HttpURLConnection urlConn)
	{
		// Returns 0 when the header is absent, does not parse (including values beyond int range),
		// or any exception occurs, so 0 means unknown.
		return getContentLengthFromHeaders(urlConn);
	}
	
	private static int getContentLengthFromHeaders(HttpURLConnection urlConn)
	{
		try
		{
			Debug.printMapListStringProperties("Header fields", urlConn.getHeaderFields());
			String contentLength = urlConn.getHeaderField("content-length");
			if( contentLength != null )
			{
				try
				{
					return Integer.parseInt(contentLength);
				}
				catch(Exception e)
				{
					Debug.log("Couldn't get content-length, but the property exists.", e);
				}
			}
		}
		catch(Exception e)
		{
			// Do nothing.
		}
		return 0;
	}
	
	/**
	 * Creates an HttpURLConnection based off the URL and resume position (resumeAt).
	 */
	public static HttpURLConnection createURLConnection(String fullUrl, int resumeAt) throws Exception
	{
		// A length of -1 requests an open-ended range from resumeAt.
		return createURLConnection(fullUrl, resumeAt, -1);
	}
	
	public static HttpURLConnection createURLConnection(String fullUrl, int resumeAt, int length) throws Exception
	{
		URL u = new URL(fullUrl);
		HttpURLConnection urlConn = (HttpURLConnection)u.openConnection();
		urlConn.setIfModifiedSince(0);
		// The range end is inclusive. resumeAt 1000 with length 500 sends "bytes=1000-1499";
		// resumeAt 0 with length 500 still sends "bytes=0-499"; resumeAt 1000 with no length sends
		// "bytes=1000-"; resumeAt 0 with no length sends no Range and fetches the whole body.
		if( resumeAt >= 0 && length > 0 )
		{
			Debug.log("Range: bytes=" + resumeAt + "-" + (resumeAt + length - 1) + "\nresumeAt=" + resumeAt + "   length=" + length);
			urlConn.addRequestProperty("Range", "bytes=" + resumeAt + "-" + (resumeAt + length - 1) );
		}
		else if(resumeAt > 0)
		{
			Debug.log("Range: bytes=" + resumeAt + "-");
			urlConn.addRequestProperty("Range", "bytes=" + resumeAt + "-");
		}
		
		// This sets only a 60-second read timeout; the connect timeout keeps its default.
		urlConn.setReadTimeout(60000);
		return urlConn;
	}
	
	public final static void openModalDialog(String title, String message, String button1)
	{
		// This fills the shared dialog fields on GameLet before triggering the handler. Clearing
		// the second button and the callback keeps a previous dialog's callback from running. A
		// null title becomes the app name, and a null message becomes "null".
		GameLet.instance.m_modalDialogTitle = title != null ? title : GluUtil.getString(R.string.app_name);
		GameLet.instance.m_modalDialogText = safeString(message);
		GameLet.instance.m_buttonOneText = button1;
		GameLet.instance.m_buttonTwoText = null;
		GameLet.instance.m_dialogCallback = null;
		GameLet.instance.handlerOpenModalDialog();
	}
	
	public final static boolean isUserOnWiFi()
	{
		NetworkInfo n = ((ConnectivityManager) ResDL.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or any type other than Wi-Fi, counts as false.
		if( n == null ) { return false; }
		Debug.log("WiFi check, " + n.getType() + " ?= " + ConnectivityManager.TYPE_WIFI);
		return n.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	public final static Vector<String> wrapText(String s, int w, Paint p)
	{
		// Packs words greedily into lines no wider than w as measured by p. When the lines times
		// the text size pass the fixed threshold, p's text size is reduced (by 2 above 12,
		// otherwise by 1) and the text is wrapped again. p is therefore changed as a side effect,
		// and the loop stops at size 6.
		Vector<String> vBack = null;
		while(true)
		{
			// "a b\nc" yields the words "a", "b", "\n", "c"; the "\n" marker forces a line break.
			Vector<String> paragraphs = GluUtil.simpleTokenizer(s, "\n");
			Vector<String> words = new Vector<String>();
			for(int i = 0; i < paragraphs.size(); i++)
			{
				GluUtil.simpleTokenizer(paragraphs.elementAt(i), " ", words);
				if(i + 1 != paragraphs.size())
				{
					words.addElement("\n");
				}
			}
			
			if(vBack == null)
			{
				vBack = new Vector<String>();
			}
			float fWidth = w * 1f;
			for(int i = 0; i < words.size(); /* blank */)
			{
				String sToAdd = "";
				float fTot = 0;
				int iAmtAdded = 0;
				while(i < words.size())
				{
					if(words.elementAt(i).equals("\n"))
					{
						i += 1;
						break;
					}
					float fWid = p.measureText(words.elementAt(i) + (iAmtAdded != 0 ? " " : ""));
					// A line always takes at least one word before it can overflow, so each pass
					// advances. Widths after the first word include the joining space.
					if(fTot + fWid > fWidth && iAmtAdded > 0)
					{
						break;
					}
					
					if( fWid > fWidth )
					{
						String sWord = words.elementAt(i);
						// This branch is reached only for the first word of a line, because any
						// later word this wide has already broken the line above. The cut starts
						// proportional: a 20-char word measuring 300 with width 150 gives 10, then
						// it shrinks until the prefix fits, down to 1 char.
						int iCutoff = (int)((sWord.length() * (fWidth / fWid)));
						if( iCutoff <= 0 ) { iCutoff = 1; }
						while( iCutoff != 1 && !(p.measureText(sWord.substring(0, iCutoff)) <= fWidth) )
						{
							iCutoff -= 1;
						}
						// iCutoff represents the HIGHEST span that will fit.
						words.insertElementAt(sWord.substring(0, iCutoff), i);
						words.setElementAt(sWord.substring(iCutoff), i + 1);
						// Fall through to regular logic; it'll place the word on the list and move it to a new line at the next iteration.
					}
					
					fTot += fWid;
					sToAdd = sToAdd + (iAmtAdded != 0 ? " " : "") + words.elementAt(i);
					iAmtAdded += 1;
					i += 1;
				}

				vBack.addElement(sToAdd);
			}
			
			if(vBack.size() * p.getTextSize() > 100000000)
			{
				if( p.getTextSize() > 6 )
				{
					if( p.getTextSize() > 12 )
					{
						p.setTextSize(p.getTextSize() - 2);
					}
					else
					{
						p.setTextSize(p.getTextSize() - 1);
					}
				}
				else
				{
					Debug.log("Warning: Cannot scale down wrapped text -- already down to size 6 or below. Your text will not fit.");
					Debug.log(s);
					break;
				}
			}
			else
			{
				break;
			}
		}
		
		return vBack;
	}
	
	public final static void paintButton(Canvas c, Rect r, ColorFilter cf, Vector<String> vLines, Paint p)
	{	
		Drawable dButtonL = getDrawable(R.drawable.buttonl);
		Drawable dButtonC = getDrawable(R.drawable.buttonc);
		Drawable dButtonR = getDrawable(R.drawable.buttonr);
		
		if(cf == null) { cf = CF_BUTTON_DEFAULT; }
		dButtonL.setColorFilter(cf);
		dButtonC.setColorFilter(cf);
		dButtonR.setColorFilter(cf);
		// Caps keep their aspect ratio at the rect height: height 60 with a 20-wide, 30-high image
		// gives amtL 40, amtC 30 and overlap 10.
		int amtL = (int)((r.bottom - r.top) / (dButtonL.getIntrinsicHeight() * 1f) * dButtonL.getIntrinsicWidth());
		int amtC = amtL;
		amtC -= (amtC >> 2);
		int overlap = amtL - amtC;
		
		drawImage(c, dButtonL, r.left, r.top, r.left + amtL, r.bottom);
		// Center pieces are drawn full width but stepped by three quarters of it, so they overlap.
		for(int x = r.left + amtL; x + amtL + overlap < r.right; /* blank */)
		{
			
			drawImage(c, dButtonC, x, r.top, x + amtL, r.bottom);
			x += amtC;
		}
		drawImage(c, dButtonR, r.right - amtL, r.top, r.right, r.bottom);
		int amtXAxis = (r.right - r.left) / 2;
		float fSize = p.getTextSize();
		int yAxis = (r.bottom - r.top) / 2;
		float ypos = r.top + yAxis;
		final int size = vLines.size();
		for(int v = 0; v < size; v++)
		{	
			// Each line is drawn at the rect's horizontal middle, so centering depends on p's text
			// alignment. The first line sits half a text size below the vertical middle, and each
			// later line is one text size lower.
			c.drawText(vLines.elementAt(v), r.left + amtXAxis, ypos + 0 + (v * fSize) + (fSize / 2f), p );
		}
	}
	
	public final static String safeString(String s)
	{
		return s != null ? s : "null";
	}
	
	public final static int safeStringToInt(String s)
	{
		int iBack = 0;
		try
		{
			if(s != null)
			{
				// Null, non-numeric and out-of-range input give 0; parseInt does not trim, so "
				// 42" also gives 0.
				iBack = Integer.parseInt(s);
			}
		}
		catch(Exception e)
		{
			// Do nothing.
		}
		return iBack;
		
	}

	public final static void sleep(long miliseconds)
	{
		try
		{
			Thread.sleep(miliseconds);
		}catch( Exception s )
		{
			// An interruption is logged and the method returns early.
			Debug.log("Sleep for " + miliseconds + "ms interrupted...somehow.", s);
		}
	}

	public final static boolean cleanupOldSDDir()
	{
		boolean bRes = false;
		Debug.log("Cleaning up old SD dir. (if applicable)");
		String primDir = GluUtil.filePathWithEnder("/sdcard/glu/gunbros");
		if( !(new File(primDir).exists()) )
		{
			// Inserts "sd/" after the first eight characters to form the second candidate path,
			// which is tried only when the first is missing.
			primDir = primDir.substring(0, 8) + "sd/" + primDir.substring(8);
		}
		if( (new File(primDir)).exists() )
		{
			if( GameLet.RESOURCE_FILENAME_ARRAY[GameLet.instance.m_buildVariant] != null )
			{
				File f = new File( primDir + GameLet.RESOURCE_FILENAME_ARRAY[GameLet.instance.m_buildVariant] );
				if( f.exists() )
				{
					Debug.log("deleting: " + f.getAbsolutePath());
					f.delete();
					// bRes becomes true whenever an existing file was found, even if delete fails.
					bRes = true;
				}
			}

			if( GameLet.SPECIAL_RES_FILENAME_ARRAY != null )
			{
				for(int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++)
				{
					File f = new File( primDir + GameLet.SPECIAL_RES_FILENAME_ARRAY[i] );
					if( f.exists() )
					{
						Debug.log("deleting: " + f.getAbsolutePath());
						f.delete();
						bRes = true;
					}
				}
			}
		}
		return bRes;
	}

	public final static void createNoMedia(String sDir)
	{
		String sFilename = GluUtil.filePathWithEnder(sDir);
		sFilename += ".nomedia";
		// The extra "/" after ".nomedia" is dropped because java.io.File removes trailing
		// separators, so the file written is sDir/.nomedia with one '0' byte.
		sFilename = GluUtil.filePathWithEnder(sFilename);
		File f = new File(sFilename);
		if( !f.exists() )
		{
			try
			{
				Debug.log("Creating .nomedia file...");
				FileOutputStream fos = new FileOutputStream(f, false);
				fos.write('0');
				fos.close();
			} catch( Exception e )
			{
				Debug.log("Failed to create .nomedia file for some reason.", e);
			}
		}
	}
	
	public final static String getKilobyteString( int bytes )
	{
		// The shift floors to whole kilobytes: 1536 gives "1KB" and 2000000 gives "1,953KB".
		return GluUtil.getBytesStringNice(bytes >> 10) + "KB";
	}
	
	public final static File getResourceSDDir()
	{
		File f = null;
		String fname = GluUtil.filePathNoEnder(Environment.getExternalStorageDirectory().getAbsolutePath());

		fname += "/Android/";
		// mkdir creates one level only, so the path is built and checked piece by piece. null is
		// returned if any level cannot be created or exists as a non-directory.
		if( GluUtil.testMKDIR(fname) )
		{
			fname += "data/";
			if( GluUtil.testMKDIR(fname) )
			{
				fname += GameLet.instance.m_packageID + "/";
				if( GluUtil.testMKDIR(fname) )
				{
					fname += "files/";
					if( GluUtil.testMKDIR(fname) )
					{
						f = new File(fname);
					}
				}
			}
		}
		return f;
	}
	
	private static boolean testMKDIR(String fname)
	{
		File f = new File(fname);
		if( f.exists() && f.isDirectory() )
		{
			return true;
		}else if( f.exists() )
		{
			return false;
		}else
		{
			// Returns false if something exists under that name but is not a directory.
			f.mkdir();
			return (f.exists() && f.isDirectory());
		}
	}
	
	public final static String getFileDirectoryWithEnder(String fname)
	{
		// "/a/b.txt" gives "/a/", "/a/" gives "/", and a name without a slash gives "/" rather
		// than a relative directory.
		String curNoEnder = GluUtil.filePathNoEnder(fname);
		if( curNoEnder.lastIndexOf('/') == -1 )
		{
			return "/";
		}
		curNoEnder = curNoEnder.substring(0, curNoEnder.lastIndexOf('/') + 1);
		return curNoEnder;
	}
	
	public final static String getResourceSDDirFilename()
	{
		String fname = GluUtil.filePathNoEnder(Environment.getExternalStorageDirectory().getAbsolutePath());
		// Builds the same path as getResourceSDDir without creating any directories.
		fname += "/Android/data/" + GameLet.instance.m_packageID + "/files/";
		return fname;
	}
	
	public final static String getDiskFilename()
	{
		return GluUtil.getLocalSaveDirectory() + GameLet.RESOURCE_FILENAME;
	}
	
	public final static String getTempDiskFilename()
	{
		return GluUtil.getLocalSaveDirectory() + "gunbros_temp";
	}
	
	public final static String getPrimaryResSDCardFilename()
	{
		return filePathWithEnder(GluUtil.getResourceSDDirFilename()) + GameLet.RESOURCE_FILENAME;
	}
	
	public final static String getTempSDCardFilename()
	{
		return filePathWithEnder(GluUtil.getResourceSDDirFilename()) + "gunbros_temp";
	}
	
	public final static boolean isAppPaused()
	{
		// Having no context counts as paused; otherwise the flag on GameLet.instance decides.
		return (ResDL.getContext() == null || (ResDL.getContext() != null && GameLet.instance.m_appPaused)); 
	}
}
