// Stand-in for the Tapjoy SDK's logger: writes debug messages to the Android log.
package com.tapjoy;

import android.util.Log;

public final class TapjoyLog
{
    private TapjoyLog()
    {
    }

    public static void d(String tag, String message)
    {
        Log.d(tag, message);
    }
}
