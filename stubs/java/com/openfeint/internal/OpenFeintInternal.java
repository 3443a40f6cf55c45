// Stand-in for the OpenFeint SDK's core: the single OpenFeint instance holding the game's settings,
// its delegate and the logged-in user. There is no OpenFeint server here, so logging in signs in a
// local user on this device; the delegate hears about it on the main thread, as it would after a
// server's answer.
package com.openfeint.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;

public class OpenFeintInternal
{
    private static final String TAG = "OpenFeint";

    /**
     * Name of the user signed in on this device.
     */
    private static final String LOCAL_USER_NAME = "Local Player";

    private static OpenFeintInternal instance = null;

    private final OpenFeintSettings settings;
    private final OpenFeintDelegate delegate;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalUser currentUser = null;

    private OpenFeintInternal(OpenFeintSettings settings, OpenFeintDelegate delegate)
    {
        this.settings = settings;
        this.delegate = delegate;
    }

    /**
     * Sets up OpenFeint for the game with nobody logged in. A previous instance's session ends, and
     * its delegate is told so. Everything is kept in memory, so the context is not needed.
     */
    public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate)
    {
        OpenFeintInternal previous;
        synchronized (OpenFeintInternal.class)
        {
            previous = instance;
            instance = new OpenFeintInternal(settings, delegate);
        }
        Log.i(TAG, "Initialized with " + settings);
        if (previous != null)
        {
            previous.logout();
        }
    }

    /**
     * The instance set up by initializeWithoutLoggingIn, or null before that.
     */
    public static synchronized OpenFeintInternal getInstance()
    {
        return instance;
    }

    /**
     * Logs in the local user. The user is logged in when this returns; the delegate's
     * userLoggedIn is posted to the main thread. Logging in again while logged in does
     * nothing. The flag asks for the login screen on a real device; there is none here, so the
     * local user is signed in either way.
     */
    public void login(boolean showLoginScreen)
    {
        synchronized (this)
        {
            if (currentUser != null)
            {
                return;
            }
            currentUser = new LocalUser(LOCAL_USER_NAME);
        }
        Log.i(TAG, "User logged in: " + LOCAL_USER_NAME);
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (delegate != null)
                {
                    delegate.userLoggedIn();
                }
            }
        });
    }

    public synchronized boolean isUserLoggedIn()
    {
        return currentUser != null;
    }

    /**
     * The logged-in user, or null when nobody is logged in.
     */
    public synchronized LocalUser getCurrentUser()
    {
        return currentUser;
    }

    /**
     * The game's delegate; Dashboard uses it to report that it has closed.
     */
    public OpenFeintDelegate getDelegate()
    {
        return delegate;
    }

    private void logout()
    {
        synchronized (this)
        {
            if (currentUser == null)
            {
                return;
            }
            currentUser = null;
        }
        Log.i(TAG, "User logged out");
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                if (delegate != null)
                {
                    delegate.userLoggedOut();
                }
            }
        });
    }
}
