// Stand-in for the PlayHaven SDK's settings: the publisher token and secret and the device details
// that every PlayHaven request carries.
package com.playhaven.src.common;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public final class PHConstants
{
    private static String token = null;
    private static String secret = null;
    private static String device = null;
    private static String os = null;
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    private PHConstants()
    {
    }

    public static synchronized void setKeys(String token, String secret)
    {
        PHConstants.token = token;
        PHConstants.secret = secret;
    }

    /**
     * Records the device model, Android version and screen size sent with requests.
     */
    public static synchronized void findDeviceInfo(Context context)
    {
        device = Build.MANUFACTURER + " " + Build.MODEL;
        os = "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    static synchronized String token()
    {
        return token;
    }

    static synchronized boolean hasKeys()
    {
        return token != null && token.length() > 0 && secret != null && secret.length() > 0;
    }

    static synchronized String device()
    {
        return device;
    }

    static synchronized String os()
    {
        return os;
    }

    static synchronized int screenWidth()
    {
        return screenWidth;
    }

    static synchronized int screenHeight()
    {
        return screenHeight;
    }
}
