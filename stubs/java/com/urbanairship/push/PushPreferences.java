// Stand-in for the Urban Airship push library: the push settings, kept in the stand-in's own
// SharedPreferences file under the library's key names (com.urbanairship.push.APID,
// com.urbanairship.push.PUSH_ENABLED).
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushPreferences
{
    static final String FILE_NAME = "com.urbanairship.push.prefs";
    static final String KEY_APID = "com.urbanairship.push.APID";
    static final String KEY_PUSH_ENABLED = "com.urbanairship.push.PUSH_ENABLED";
    static final String KEY_LAST_NOTIFICATION_ID = "com.urbanairship.push.LAST_NOTIFICATION_ID";

    // One lock for every instance: PushManager makes a new PushPreferences per call.
    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;

    PushPreferences(Context context)
    {
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue)
    {
        return prefs.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return prefs.getBoolean(key, defaultValue);
    }

    /** Gives the device an APID the first time; an existing one is kept. */
    void ensureApid()
    {
        synchronized (LOCK)
        {
            if (prefs.getString(KEY_APID, null) == null)
            {
                prefs.edit().putString(KEY_APID, UUID.randomUUID().toString()).commit();
            }
        }
    }

    void setPushEnabled(boolean enabled)
    {
        prefs.edit().putBoolean(KEY_PUSH_ENABLED, enabled).commit();
    }

    /** Notification ids keep counting up across restarts, so a new push never reuses an old id. */
    int nextNotificationId()
    {
        synchronized (LOCK)
        {
            int id = prefs.getInt(KEY_LAST_NOTIFICATION_ID, 0) + 1;
            prefs.edit().putInt(KEY_LAST_NOTIFICATION_ID, id).commit();
            return id;
        }
    }
}
