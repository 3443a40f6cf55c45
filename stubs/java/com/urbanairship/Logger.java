// Stand-in for the Urban Airship push library: its log switch. The other stand-ins of the library
// write to the Android log only at levels at or above logLevel.
package com.urbanairship;

import android.util.Log;

public class Logger
{
    public static int logLevel = Log.INFO;
}
