// Stand-in for the Urban Airship push library: the UAirship singleton. takeOff binds the library
// to the application and sets up push (the device gets its APID); land grounds it again.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class UAirship
{
    private static final UAirship INSTANCE = new UAirship();

    private Context applicationContext;
    private AirshipConfigOptions options;
    private boolean flying;

    private UAirship()
    {
    }

    public static UAirship shared()
    {
        return INSTANCE;
    }

    /**
     * A second takeOff for the same application is ignored. A different application object (a new
     * process, or a new test) replaces the old one.
     */
    public static synchronized void takeOff(Application application, AirshipConfigOptions options)
    {
        Context context = application.getApplicationContext();
        if (INSTANCE.flying && INSTANCE.applicationContext == context)
        {
            if (Logger.logLevel <= Log.ERROR)
            {
                Log.e("UrbanAirship", "takeOff called while already flying; ignored");
            }
            return;
        }
        INSTANCE.applicationContext = context;
        INSTANCE.options = options;
        INSTANCE.flying = true;
        // Sets up push for this application, giving the device its APID on the first takeoff.
        PushManager.shared();
        if (Logger.logLevel <= Log.INFO)
        {
            Log.i("UrbanAirship", "took off, inProduction=" + options.inProduction);
        }
    }

    public static synchronized void land()
    {
        INSTANCE.flying = false;
        if (Logger.logLevel <= Log.INFO)
        {
            Log.i("UrbanAirship", "landed");
        }
    }

    public boolean isFlying()
    {
        return flying;
    }

    /** The application given to takeOff, or null before the first takeOff. Used by the push package. */
    public Context getApplicationContext()
    {
        return applicationContext;
    }
}
