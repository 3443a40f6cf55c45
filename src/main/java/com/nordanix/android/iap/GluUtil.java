/*
 * Stores a file behind a checksum header. saveSecureFile copies the tmp file from getTmpSecureFile
 * into a target file, puts an 8-byte big-endian CRC32 of that data in front of it, and then
 * deletes the tmp file. verifySecureFile recomputes the CRC32 over everything after those 8 bytes
 * and compares it with the stored header. readLong/writeLong and readString/writeString are
 * matching pairs that fix the byte layout of longs and zero-terminated strings in such files.
 */
package com.nordanix.android.iap;

import android.content.Context;

import com.nordanix.platform.android.resdl.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

public final class GluUtil 
{
	// checksum methods
	private static byte[] getFileContentsAsByteArray(File f, int a_ignoreSize) throws Exception
	{
		// This only logs; the whole payload is still read into one array. The size checked counts
		// just the bytes after the skipped prefix.
		if (f.length() - a_ignoreSize > 8192)
		{
			Debug.log("Warning: Trying to get BA file contents of excessively large file may fail.");
		}
		
    	FileInputStream inStream = new FileInputStream(f);
    	// The length is the file size minus the skipped prefix. For example, a 108-byte file with
    	// a_ignoreSize 8 gives a 100-byte array. The long length is cast to int.
    	byte[] fileData = new byte[(int)f.length() - a_ignoreSize];
    	if (a_ignoreSize != 0)
    	{
        	// Moves past the prefix, such as the 8-byte checksum header in verifySecureFile, so
        	// the array starts at the payload.
        	inStream.skip(a_ignoreSize);
    	}
    	inStream.read(fileData);
    	inStream.close();
    	return fileData;
	}
	
    // string methods
	public static String getSecureSaveDirectory() {
	    // getDir opens or creates the app-private directory named etc, so the path lies inside the
	    // app's own storage.
	    String secureFsDir = IAPJava.m_activity.getDir("etc", Context.MODE_PRIVATE).getAbsolutePath();
	    String dirToSaveTo = ".";

	    if (secureFsDir != null && !secureFsDir.equals(""))
	    {
	        dirToSaveTo = secureFsDir;
	        
	        // The trailing slash is stripped so that the single slash added below is never
	        // doubled.
	        if (dirToSaveTo.endsWith("/"))
	        {
	        	dirToSaveTo = dirToSaveTo.substring(0, dirToSaveTo.length() - 1);
	        }
	    }
	    
	    // Falls back to the current directory when no usable path came back, so the result is "./"
	    // at worst.
	    if (dirToSaveTo == null || dirToSaveTo.equals(""))
	    {
	    	dirToSaveTo = ".";
	    }
	    
	    // The result always ends in one slash because callers append a file name directly, as
	    // getTmpSecureFile does with "tmp".
	    dirToSaveTo += "/";
	    
		return dirToSaveTo;
	}
	
	public static File getTmpSecureFile()
	{
		return new File(getSecureSaveDirectory() + "tmp");
	}
	
	// Secure file read/save
	public static long readLong(FileInputStream f) throws Exception
    {
        // Big-endian: the first byte read becomes the top 8 bits, matching the order used by
        // writeLong.
        long l = ((long)f.read()) << 56 | 
                 ((long)f.read()) << 48 |
                 ((long)f.read()) << 40 |
                 ((long)f.read()) << 32 |
                 ((long)f.read()) << 24 |
                 ((long)f.read()) << 16 |
                 ((long)f.read()) << 8  |
                 ((long)f.read());
        return l;
    }
	
	public static String readString(FileInputStream f) throws Exception
    {
        // Characters are gathered in 100-char chunks. Each full chunk is appended to accumulator
        // and the write index restarts at 0.
        char[] cArr = new char[100];
        String accumulator = "";
        int wIdx = 0;

        // characters are stored as two bytes, low byte first, terminated by a zero character
        while (true) {
            int lo = f.read();
            // End of stream also ends the string, the same as a zero terminator.
            if (lo == -1) {
                break;
            }
            int hi = f.read();
            // A low byte with no high byte after it is dropped.
            if (hi == -1) {
                break;
            }
            // For example, the bytes 0x41, 0x00 give 'A'.
            cArr[wIdx] = (char) (lo | (hi << 8));
            if (cArr[wIdx] == 0) {
                break;
            }

            wIdx++;

            if (wIdx == cArr.length) {
                accumulator += new String(cArr);
                wIdx = 0;
            }
        }

        if (wIdx != 0) {
            String leftOver = new String(cArr, 0, wIdx);

            accumulator += leftOver;
        }

        // An empty result, from an immediate terminator or an empty stream, comes back as null. So
        // writeString of null or of "" both read back as null.
        if (accumulator.equals("")) {
            return null;
        }

        return accumulator;
	}
	
	public static boolean saveSecureFile(File statefile)
	{
		boolean success = false;
		
		File tempSave = getTmpSecureFile();
		
		// The payload must already be in the tmp file; this method creates nothing when it is
		// missing.
		if (!tempSave.exists())
		{
			Debug.log("No file to copy...");
			return false;
		}
		
		try
		{
			byte[] fileContents = getFileContentsAsByteArray(tempSave, 0);
	
			// save checksum
			CRC32 crc = new CRC32();
			// The CRC covers only the payload, not the header written in front of it.
			crc.update(fileContents);
			long crcValue = crc.getValue();
			
			// Passing false overwrites any existing file instead of appending. The layout is the
			// 8-byte checksum followed by the payload.
			FileOutputStream filewriter = new FileOutputStream(statefile, false);
			writeLong(filewriter, crcValue);
			filewriter.write(fileContents);
			filewriter.close();
			// The tmp file is deleted only after the write finished without an exception. On
			// failure it stays in place and false is returned.
			tempSave.delete();
			
			success = true;
		}
		catch (Exception e)
		{
			Debug.log("Error saving file... ", e);
		}
		
		return success;
	}
	
	public static boolean verifySecureFile(File settingsfile)
	{
		boolean ok = false;
		
		if (!settingsfile.exists())
		{
			Debug.log("No file to check...");
		}
		else
		{
			// verify checksum.
			try
			{
				// Skips the 8 header bytes so the CRC covers exactly the bytes that saveSecureFile
				// checksummed.
				byte[] fileContents = getFileContentsAsByteArray(settingsfile, 8);
				
				CRC32 crc = new CRC32();
				crc.update(fileContents);
				long actualValue = crc.getValue();
				
				FileInputStream filereader = new FileInputStream(settingsfile);
				// Opens the file a second time to read just the header, which writeLong stored
				// big-endian.
				long crcLoaded = readLong(filereader);
				filereader.close();
				// A missing file or any exception leaves ok false.
				if (actualValue == crcLoaded)
				{
					ok = true;
				}
				
			}
			catch (Exception e)
			{
				Debug.log("Error with something...", e);
			}
		}
		
		return ok;
	}
	
    public static void writeLong(FileOutputStream f, long v) throws Exception
    {
        // For example, a CRC of 0x1234ABCD is written as 00 00 00 00 12 34 AB CD.
        f.write((int)((v >> 56) & 0xFF));
        f.write((int)((v >> 48) & 0xFF));
        f.write((int)((v >> 40) & 0xFF));
        f.write((int)((v >> 32) & 0xFF));
        f.write((int)((v >> 24) & 0xFF));
        f.write((int)((v >> 16) & 0xFF));
        f.write((int)((v >> 8 ) & 0xFF));
        f.write((int)((v      ) & 0xFF));
    }
    
    public static void writeString(FileOutputStream f, String s) throws Exception
    {
        if (s == null) 
        {
        	// do nothing.
        }
        else
        {
            char[] chars = s.toCharArray();
            // Two bytes per char, low byte first, which is the layout readString expects.
            byte[] out = new byte[chars.length << 1];
            for (int i = 0; i < chars.length; i++) 
            {
                out[i << 1]        = (byte)(chars[i]       & 0xFF);
                out[(i << 1) | 1]  = (byte)(chars[i] >> 8  & 0xFF);
            }
            f.write(out);
        }
        // The two zero bytes form the terminator char. A null string writes only these, and
        // readString turns them back into null.
        f.write(0);
        f.write(0);
    }
    
}
