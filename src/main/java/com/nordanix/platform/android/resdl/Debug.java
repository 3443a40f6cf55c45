/*
 * Logging helpers gated on the DEBUG flag. While DEBUG is false, the log and print methods produce
 * no output, and devDie logs an error instead of throwing. The map printers copy keys and values
 * into two arrays and pair them by index. getStringSafe turns out-of-range, null and non-String
 * entries into placeholder text.
 */
package com.nordanix.platform.android.resdl;

import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class Debug
{
  /**
   * Not final, so it can be switched at runtime, but the final flags below copy its value only
   * once, when the class initialises.
   */
  public static boolean DEBUG = false;
  public final static boolean DEBUG_LOCALES = false;
  /**
   * Always false whatever DEBUG holds, because of the && false.
   */
  public final static boolean DEBUG_LOG_TO_FILE = DEBUG && false;
  public final static boolean DEBUG_MP = DEBUG;
  public final static boolean DEBUG_MP_GAME_SPECIFIC_PROTOCOL = false;
  private static File m_debugFile = null;
  public static char[] rawLine = new char[80];
  
  /**
   * With DEBUG on, the issue stops execution with a RuntimeException; otherwise it is logged at
   * error level and the caller carries on.
   */
  public static void devDie(String str)
  {
    if (DEBUG)
    {
      throw new RuntimeException(str);
    }
    else
    {
      Log.e("GluGame", "SERIOUS ISSUE: " + str);
    }
  }

  private static Object[] getMapKeys(Map m)
  {
    return m.keySet().toArray();
  }

  private static Object[] getMapValues(Map m)
  {
    return m.values().toArray();
  }

  /**
   * n must be non-negative, since only the upper bound is checked.
   */
  private static String getStringSafe(Object[] array, int n)
  {
    if(n >= array.length) 
    {
      return "OUTOFRANGE";
    }
    else if(array[n] == null)
    {
      return "NULL";
    }
    else if(array[n] instanceof String)
    {
      return (String)array[n];
    }

    return "NOTSTRING";
  }

  public static void log(String s)
  {
    if (DEBUG)
    {
      Log.i("GluGame", s);
      if (DEBUG_LOG_TO_FILE)
      {
      }
    }    
  }

  public static void log(String s, Throwable t)
  {    
    if (DEBUG)
    {
      Log.i("GluGame", s + " " + t);
      if (DEBUG_LOG_TO_FILE)
      {
      }
      t.printStackTrace();
    }
  }

  public static void log(String tag, String s)
  {    
    if (DEBUG)
    {
      Log.d(tag, s);
      if (DEBUG_LOG_TO_FILE)
      {
      }
    }
  }
 
  public static void printMapListStringProperties(String name, Map<String, List<String>> m)
  {
    if (!DEBUG)
    {
      return;
    }
    
    Object[] keys = getMapKeys(m);
    Object[] values = getMapValues(m);
    
    log(name + "... Keys length: " + keys.length + "   Values length: " + values.length);
    for(int i = 0; i < keys.length  && i < values.length ; i++)
    {
      
      List<String> listValue = (List<String>)values[i];
      
      String str = "map["+ i + "]: ";
      str+= getStringSafe(keys, i) + " : " ;
      // Joins the list with " ~ " between items, so a value [a, b] prints as "a ~ b"; an empty
      // list leaves nothing after the colon.
      for(int j=0; j < listValue.size(); j++)
      {
        str+= ((j==0)? "" : " ~ ") + listValue.get(j);
      }
      log(str);
    }
  }
  
  public static void printMapProperties(Map m)
  {
    if (!DEBUG)
    {
      return;
    }
    
    Object[] keys = getMapKeys(m);
    Object[] values = getMapValues(m);

    log("Keys length: " + keys.length + "   Values length: " + values.length);
    for(int i = 0; i < keys.length  && i < values.length; i++)
    {
      
      String str = "map["+ i + "]: ";
      str+= getStringSafe(keys, i) + " : " ;
      str+= getStringSafe(values, i) ;
      log(str);
    }
  }
  
  public static void printStatFs(String tag, StatFs stat)
  {
    if (!DEBUG)
    {
      return;
    }
    
    log(tag + ": " +
        "blocksAvail=" + stat.getAvailableBlocks() + " " +
        "blockCount=" + stat.getBlockCount() + " " +
        "blockSize=" + stat.getBlockSize() + " " +
        "freeBlocks(donotuse)=" + stat.getFreeBlocks());
  }
}
