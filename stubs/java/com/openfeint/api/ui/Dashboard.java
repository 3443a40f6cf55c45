// Stand-in for the OpenFeint SDK's dashboard: the screens showing the player's achievements and
// leaderboards. With no OpenFeint web UI here, a page is "shown" by writing what it would display
// to the log (tag "OpenFeint"); it is then closed and the delegate's onDashboardDisappear is called
// on the main thread.
package com.openfeint.api.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.internal.OpenFeintInternal;

import java.util.List;

public final class Dashboard
{
    private static final String TAG = "OpenFeint";

    private Dashboard()
    {
    }

    public static void open()
    {
        OpenFeintInternal of = OpenFeintInternal.getInstance();
        if (of != null && of.isUserLoggedIn())
        {
            show("Dashboard: " + of.getCurrentUser().name);
        }
        else
        {
            show("Dashboard: not logged in");
        }
    }

    /**
     * Shows every stored achievement with its progression once the achievement list has come in.
     */
    public static void openAchievements()
    {
        Achievement.list(new Achievement.ListCB()
        {
            public void onSuccess(List<Achievement> achievements)
            {
                Log.i(TAG, "Dashboard: achievements (" + achievements.size() + ")");
                for (Achievement achievement : achievements)
                {
                    Log.i(TAG, "Dashboard: " + achievement);
                }
                closed();
            }
        });
    }

    public static void openLeaderboards()
    {
        show("Dashboard: leaderboards");
    }

    /**
     * Shows the leaderboard's stored scores.
     */
    public static void openLeaderboard(String leaderboardId)
    {
        show("Dashboard: " + new Leaderboard(leaderboardId));
    }

    private static void show(final String page)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                Log.i(TAG, page);
                closed();
            }
        });
    }

    private static void closed()
    {
        OpenFeintInternal of = OpenFeintInternal.getInstance();
        OpenFeintDelegate delegate = (of == null) ? null : of.getDelegate();
        if (delegate != null)
        {
            delegate.onDashboardDisappear();
        }
    }
}
