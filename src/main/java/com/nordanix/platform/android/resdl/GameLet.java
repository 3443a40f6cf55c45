/*
 * Static game-shell state and startup logic. populate fills the locale, device, version and
 * platform fields. setBuildVariant then picks the resource package from screen size and the GL
 * compression flags that DummyGLView sets, and copies that package's file settings when
 * GenSettings supplies them. Dialog opening and the switch to the resource view are posted as
 * messages 0 and 2 on ResDL's handler; onHandledOpenModalDialog and onHandledCloseModalDialog
 * build and dismiss the single shared AlertDialog. Every member is static, so the nested instance
 * class only lets callers write GameLet.instance.member.
 */
package com.nordanix.platform.android.resdl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class GameLet
{
  public static boolean DO_NOT_UNPACK_GPK = true;

  public static boolean m_appPaused = false;

  public static boolean TABLET_BUILD_SCALES_NATURALLY = true;
  public static boolean WVGA_BUILD_SCALES_NATURALLY = true;
  /**
   * setBuildVariant picks size 2 rather than 1 when the smaller screen side is above this value;
   * with the default 540, a side of exactly 540 stays at 1.
   */
  public static int MAX_SMALL_DIMENSION_FOR_WVGA = 540;
  public static String RES_FILE_URL_KEY_TO_USE = "Glu-Res-File-URL";
  /**
   * This and the size below stay -1 unless setBuildVariant copies per-variant values from
   * GenSettings.
   */
  public static long RES_FILE_CHECKSUM_TO_USE = -1;
  public static long RES_FILE_SIZE_TO_USE = -1;
  /**
   * Indexed by the final build variant, which setBuildVariant reads from
   * GenSettings.NATIVE_BUILD_VARIANTS.
   */
  public static final String[] RESOURCE_FILENAME_ARRAY =
  {
    null, null, null, null,
    null, null, null, null,
    null, null, null, null,
    null, null, null, null
  };
  public static String RESOURCE_FILENAME = "file.big";
  public static String[] SPECIAL_RES_FILENAME_ARRAY = null;
  public static int[] SPECIAL_RES_FILESIZE_ARRAY = null;
  public static long[] SPECIAL_RES_CHECKSUM_ARRAY = null;
  public static String KEY_SPECIAL_FILE_URL = null;
 
  public static Hashtable<Integer,Drawable> m_imageStore = new Hashtable();
  public static Hashtable<String,String> m_nativeProperties = new Hashtable();
  /**
   * Stays -1 until setBuildVariant runs; after that it holds the NATIVE_BUILD_VARIANTS entry that
   * was chosen.
   */
  public static int m_buildVariant = -1;
  public static boolean m_supportsATITCCompression = false;
  public static boolean m_supportsDXTCCompression = false;
  public static boolean m_supportsPVRTCCompression = false;
  public static String m_locale = null;
  public static String m_language = null;
  public static String m_countryCode = null;
  public static String m_deviceID = null;
  public static String m_serial = null;
  public static String m_fullVersion = null;
  public static String m_versionMajor = null;
  public static String m_versionMinor = null;
  public static String m_versionMicro = null;
  public static String m_versionNano = null;
  public static String m_platformVersion = null;
  public static String m_platformVersionNice = null;
  public static String m_timezone = null;
  public static String m_deviceModel = null;
  public static String m_packageID = null;
  public static int m_platformVersionI = 0;

  public static AlertDialog m_modalDialog = null;
  public static String m_modalDialogTitle = null;
  public static String m_modalDialogText = null;
  public static String m_buttonOneText = null;
  public static String m_buttonTwoText = null;
  /**
   * Invoked as a static method with the clicked button's which value; when null, a click dismisses
   * the dialog.
   */
  public static Method m_dialogCallback = null;
  /**
   * Starting at 0 makes the first dialog never wait; populate resets it to the current time.
   */
  public static long m_lastDialogCloseAt = 0;

  /**
   * Static members are inherited, so calls such as GameLet.instance.setBuildVariant() resolve to
   * GameLet's own static members.
   */
  public static final class instance extends GameLet
  {
  }
  
  public static void populate()
  {
    // With the close time set to now, a dialog opened within a second of populate is delayed until
    // that second has passed.
    m_lastDialogCloseAt = System.currentTimeMillis();
    
    m_nativeProperties = GluUtil.getNativeProperties();
    
    if (Debug.DEBUG_LOCALES)
    {
      Locale locales[] = Locale.getAvailableLocales();
      String countries[] = Locale.getISOCountries();
      String languages[] = Locale.getISOLanguages();
      
      Debug.log("***** Listing locales *****");
      for(int i=0; i < locales.length; i++)
      {
        Debug.log(((locales[i].getDisplayCountry()) + ":" +
                  (locales[i].getDisplayLanguage()) +":" +
                  (locales[i].getDisplayName())));
      }
      
      Debug.log("***** Listing ISO countries *****");
      for(int i=0; i < countries.length; i++)
      {
        Debug.log(countries[i]);
      }
      
      Debug.log("***** Listing ISO languages *****");
      for(int i=0; i < languages.length; i++)
      {
        Debug.log(languages[i]);
      }  
    }
    
    // Only Brazilian Portuguese gets a country suffix: pt_BR gives "ptbr", pt_PT stays "pt", and
    // fr_CA gives "fr".
    String loc = (Locale.getDefault()).getLanguage().toLowerCase();
    if (loc.equals("pt"))
    {
      if((Locale.getDefault()).getCountry().toLowerCase().equals("br"))
      {
        loc = "ptbr";
      }
    }
    Debug.log("Locale found: " + loc + "   country=" + Locale.getDefault().getCountry());
    m_locale = loc;    

    m_language = (Locale.getDefault()).getDisplayLanguage(Locale.ENGLISH);
    m_countryCode = (Locale.getDefault()).getCountry();    

    m_deviceID = Settings.Secure.getString(ResDL.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    // ANDROID_ID can come back null; "unknown" is stored instead.
    if (m_deviceID == null)
    {
      m_deviceID = "unknown";
    }
    Debug.log("UDID: " + m_deviceID);    

    try
    {
      // Read by reflection; any Throwable from the lookup or the cast leaves m_serial null, and
      // populate continues.
      m_serial = (String)GluUtil.getField("android.os.Build", "SERIAL").get(null);
      Debug.log("Serial found: " + m_serial);
    }
    catch (Throwable t)
    {
      m_serial = null;
      Debug.log("Could not get serial.", t);
    }

    // The defaults survive a failed parse part by part, because the parts are assigned in order: a
    // two-part result sets major and minor, then elementAt(2) throws, so micro and nano stay "0".
    m_versionMajor = "1";
    m_versionMinor = "0";
    m_versionMicro = "0";
    m_versionNano = "0";
    try
    {
      m_fullVersion = GluUtil.grabVersionString();
      Debug.log("Filtered version string: " + m_fullVersion);
      Vector<String> versionParts = GluUtil.simpleTokenizer(m_fullVersion, ".");      
      m_versionMajor = versionParts.elementAt(0);
      m_versionMinor = versionParts.elementAt(1);
      m_versionMicro = versionParts.elementAt(2);

      // A fourth part is optional; without it nano keeps its default "0".
      if (versionParts.size() > 3)
      {
        m_versionNano = versionParts.elementAt(3);
        Debug.log("Version is: "
                  + m_versionMajor + "."
                  + m_versionMinor + "."
                  + m_versionMicro + "."
                  + m_versionNano);
      }
      else
      {
        Debug.log("Version is: "
                  + m_versionMajor + "."
                  + m_versionMinor + "."
                  + m_versionMicro);
      }
    }
    catch (Exception e)
    {
      // Nano is left out of this message even when it was parsed.
      Debug.log("Warning: Version string unexpected format. Version is: "
                + m_versionMajor + "."
                + m_versionMinor + "."
                + m_versionMicro);
    }

    Debug.log("NOW is: " + System.currentTimeMillis());

    Debug.log("Platform version codename: " + android.os.Build.VERSION.CODENAME);
    Debug.log("Platform version incremental: " + android.os.Build.VERSION.INCREMENTAL);
    Debug.log("Platform version release: " + android.os.Build.VERSION.RELEASE);
    Debug.log("Platform version SDK: " + android.os.Build.VERSION.SDK);
    Debug.log("Platform version SDK (int): " + android.os.Build.VERSION.SDK_INT);
    Debug.log("Device model: " + android.os.Build.MODEL);
    Debug.log("Device manufacturer: " + android.os.Build.MANUFACTURER);
    Debug.log("Device \"name of industrial design\": " + android.os.Build.DEVICE);
    Debug.log("Device product name: " + android.os.Build.PRODUCT);
    Debug.log("Device fingerprint: " + android.os.Build.FINGERPRINT);
    Debug.log("Device CPU: " + android.os.Build.CPU_ABI);
    Debug.log("Device Brand/Carrier: " + android.os.Build.BRAND);
    Debug.log("Device Board: " + android.os.Build.BOARD);
    Debug.log("Build Host: " + android.os.Build.HOST);
    Debug.log("Build Identifier: " + android.os.Build.ID);
    Debug.log("Build Tags: " + android.os.Build.TAGS);
    Debug.log("Build Time: " + android.os.Build.TIME);
    Debug.log("Build Type: " + android.os.Build.TYPE);
    Debug.log("Build User: " + android.os.Build.USER);

    // Both fields hold the SDK level, e.g. the string "19" and the int 19.
    m_platformVersion = "" + android.os.Build.VERSION.SDK_INT;
    m_platformVersionI = android.os.Build.VERSION.SDK_INT;
    m_platformVersionNice = GluUtil.safeStringTruncate(android.os.Build.VERSION.RELEASE, 19);
    m_timezone = GluUtil.safeStringTruncate(TimeZone.getDefault().getID(), 99);
    Debug.log("Time zone is: " + m_timezone);
    m_deviceModel = GluUtil.safeStringTruncate(android.os.Build.MODEL, 49);
    Debug.log("Passing as device model: " + m_deviceModel);
    m_packageID = ResDL.getContext().getPackageName();

    // Must come after the assignments of m_platformVersionI and m_deviceModel above, since it
    // receives them.
    GluUtil.determineVideoPlaybackSettings(m_platformVersionI, m_deviceModel);
    
    Debug.log("Printing out system properties, k=v pairs...");
    Properties properties = System.getProperties();
    // All names are collected first; each is then logged, with "null" shown when it has no value.
    Enumeration propertyNames = properties.propertyNames();
    Vector<String> names = new Vector<String>();
    while(propertyNames.hasMoreElements())
    {
      names.addElement((String)propertyNames.nextElement());
    }    
    for(int i=0; i < names.size(); i++)
    {
      Debug.log(names.elementAt(i)+"="+properties.getProperty(names.elementAt(i), "null"));
    }
  }
  
  /**
   * Maps screen size and GPU compression support to an index into
   * GenSettings.NATIVE_BUILD_VARIANTS, stores that table's entry as the variant, and copies the
   * variant's resource settings. It must run after the compression flags are set, since it reads
   * them.
   */
  public static void setBuildVariant()
  {
    // The size tiers use strict > below 1280, so 720x1280 gives 2, 480x800 gives 1, and a smaller
    // side of exactly 320 gives 0.
    int smallerSide = Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight());
    if (smallerSide >= 1280)
    {
      m_buildVariant = 3;
    }
    else
    if (smallerSide > MAX_SMALL_DIMENSION_FOR_WVGA)
    {
      m_buildVariant = 2;
    }
    else
    if (smallerSide > 320)
    {
      m_buildVariant = 1;
    }
    else
    {
      m_buildVariant = 0;
    }
    
    // An entry of 0 at index 3 drops the variant to 2, and an entry of 0 at index 2 drops it to 1;
    // the two checks run in order, so 3 can fall all the way to 1.
    if ( GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] == 0 )
    {
      if ( m_buildVariant == 3 )
      {
        m_buildVariant = 2;      
      }
    }
    
    if ( GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] == 0 )
    {
      if ( m_buildVariant == 2 )
      {
        m_buildVariant = 1;      
      }
    }
    
    // Compressed-texture variants sit at fixed offsets (4, 8, 12) from the uncompressed ones
    boolean atitcHandled = false;
    if (m_supportsATITCCompression)
    {
      m_buildVariant += 4;
      // An entry below the offset counts as no ATITC package for this size, so the offset is
      // undone and the next format is tried.
      if ( GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] < 4 )
      {
        m_buildVariant -= 4;
      }
      else
      {
        atitcHandled = true;
      }
    }

    boolean dxtcHandled = false;
    // Formats are tried in the order ATITC, DXTC, PVRTC, and the first one accepted wins; for
    // example, size 2 with DXTC support tries index 10 and keeps it when that entry is at least 8.
    if (!atitcHandled && m_supportsDXTCCompression)
    {
      m_buildVariant += 8;
      if ( GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] < 8 )
      {
        m_buildVariant -= 8;
      }
      else
      {
        dxtcHandled = true;
      }
    }

    if (!atitcHandled && !dxtcHandled && m_supportsPVRTCCompression)
    {
      m_buildVariant += 12;
      // No later format remains, so a rejected PVRTC offset just returns to the uncompressed
      // index.
      if ( GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant] < 12 )
      {
        m_buildVariant -= 12;
      }
    }

    // The looked-up entry, not the computed index, becomes the variant that indexes every
    // per-variant array below.
    m_buildVariant = GenSettings.NATIVE_BUILD_VARIANTS[m_buildVariant];
    
    // Without special primary checksums, the default file name, checksum, size and URL key are
    // kept.
    if (GenSettings.SPECIAL_PRIMARY_CHECKSUMS != null)
    {
      RESOURCE_FILENAME = RESOURCE_FILENAME_ARRAY[m_buildVariant];
      RES_FILE_CHECKSUM_TO_USE = GenSettings.SPECIAL_PRIMARY_CHECKSUMS[m_buildVariant];
      RES_FILE_SIZE_TO_USE = GenSettings.SPECIAL_PRIMARY_LENGTHS[m_buildVariant];
      RES_FILE_URL_KEY_TO_USE = GenSettings.SPECIAL_PRIMARY_URL_KEYS[m_buildVariant];
    }
    
    if (GenSettings.SPECIAL_RES_FILENAME_ARRAY != null)
    {
      // The URL key and the name, size and checksum arrays for the extra files all come from the
      // same variant slot.
      KEY_SPECIAL_FILE_URL = GenSettings.SPECIAL_FILE_URL_KEYS[m_buildVariant];
      Debug.log("Special file URL for this device: " + KEY_SPECIAL_FILE_URL);
      SPECIAL_RES_FILENAME_ARRAY = GenSettings.SPECIAL_RES_FILENAME_ARRAY[m_buildVariant];
      SPECIAL_RES_FILESIZE_ARRAY = GenSettings.SPECIAL_RES_FILESIZE_ARRAY[m_buildVariant];
      SPECIAL_RES_CHECKSUM_ARRAY = GenSettings.SPECIAL_RES_CHECKSUM_ARRAY[m_buildVariant];
    }
    
  }

  public static void finishApp()
  {
    // Ends the activity returned by ResDL.getContext().
    ResDL.getContext().finish();
  }

  public static void handleModalDialogClosed()
  {
    // This timestamp feeds the one-second gap kept in onHandledOpenModalDialog.
    m_lastDialogCloseAt = System.currentTimeMillis();
  }

  public static void handlerOpenModalDialog()
  {
    // Only posts message 0 to ResDL's handler; nothing is shown until the handler processes it.
    ResDL.m_viewManipulationHandler.sendEmptyMessage(0);
  }

  public static void handlerSwitchToResView()
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
    {
      ResDL.sm_dummyView.onPause();
    }
    ResDL.m_viewManipulationHandler.sendEmptyMessage(2);
  }

  public static void onHandledCloseModalDialog()
  {
    // Does nothing when no dialog is showing; clearing the reference makes the next open build a
    // fresh dialog.
    if (m_modalDialog != null && m_modalDialog.isShowing())
    {
      Debug.log("Closing modal dialog.");
      m_lastDialogCloseAt = System.currentTimeMillis();
      m_modalDialog.dismiss();
      m_modalDialog = null;
    }
    else
    {
      Debug.log("Not closing modal dialog. (nothing to do)");
    }
  }

  public static void onHandledOpenModalDialog()
  {
    Debug.log("Opening modal dialog.");
    Debug.log("Title=" + GluUtil.safeString(m_modalDialogTitle));
    Debug.log("Text=" + GluUtil.safeString(m_modalDialogText));
    Debug.log("B1=" + GluUtil.safeString(m_buttonOneText));
    Debug.log("B2=" + GluUtil.safeString(m_buttonTwoText));
    // A dialog that is already showing is left in place, and the new title, text and buttons are
    // ignored.
    if (m_modalDialog == null || !m_modalDialog.isShowing())
    {
      // Keep at least one second between closing one dialog and opening the next
      long sinceLastClose = System.currentTimeMillis() - m_lastDialogCloseAt;
      if (sinceLastClose < 1000)
      {
        // Blocks the calling thread for the rest of the gap: a dialog closed 300 ms ago means a
        // 700 ms sleep.
        GluUtil.sleep(1000 - sinceLastClose);
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(ResDL.getContext());
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          boolean closeDialog = false;
          if (m_dialogCallback != null)
          {
            try
            {
              // The receiver is null, so m_dialogCallback must be a static method that takes the
              // which value.
              m_dialogCallback.invoke(null, which);
            }
            catch (Exception e)
            {
              Debug.log("Error: Exception with the modal dialog callback.", e);
              closeDialog = true;
            }
          }
          else
          {
            closeDialog = true;
          }

          // Reached when no callback is set or the callback threw; the close time is recorded
          // before dismissing.
          if (closeDialog)
          {
            Debug.log("No callback provided (or usable) for this dialog. This onClick action will close the dialog.");
            handleModalDialogClosed();
            m_modalDialog.dismiss();
          }
        }
      };

      builder.setCancelable(true);
      // A back-key cancel only records the close time; m_modalDialog still holds the old dialog,
      // which the isShowing check in the next open skips past.
      builder.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          handleModalDialogClosed();
        }
      });

      m_modalDialog = builder.create();
      m_modalDialog.setTitle(m_modalDialogTitle);
      m_modalDialog.setMessage(m_modalDialogText);
      // One button goes in the neutral slot and two go in positive and negative, so callbacks see
      // BUTTON_NEUTRAL, or BUTTON_POSITIVE and BUTTON_NEGATIVE, as which.
      if (m_buttonTwoText == null)
      {
        m_modalDialog.setButton(DialogInterface.BUTTON_NEUTRAL, m_buttonOneText, listener);
      }
      else
      {
        m_modalDialog.setButton(DialogInterface.BUTTON_POSITIVE, m_buttonOneText, listener);
        m_modalDialog.setButton(DialogInterface.BUTTON_NEGATIVE, m_buttonTwoText, listener);
      }
      m_modalDialog.show();
    }
  }

  public static void startGame()
  {
    ResDL.onReadyToLaunchGame();
  }
  
}
