// Stand-in for the OpenFeint SDK's achievement resource: an achievement named by its id, whose
// progression (percent) and unlocked state are kept in memory for this process instead of on the
// OpenFeint server. list() answers on the main thread with every achievement given progress or
// unlocked so far; with no server-side catalogue, an achievement's title is its id.
package com.openfeint.api.resource;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.openfeint.internal.OpenFeintInternal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievement
{
    private static final String TAG = "OpenFeint";

    /**
     * Stored state of one achievement.
     */
    private static final class State
    {
        float percent = 0.0f;
        boolean unlocked = false;
    }

    /**
     * Achievement id to stored state, in the order the achievements were first touched.
     */
    private static final Map<String, State> stored = new LinkedHashMap<String, State>();

    public String title;

    private final String resourceID;

    public Achievement(String resourceID)
    {
        this.resourceID = resourceID;
        this.title = resourceID;
    }

    /**
     * Answer to list().
     */
    public abstract static class ListCB
    {
        public abstract void onSuccess(List<Achievement> achievements);
    }

    /**
     * Records progress towards this achievement. Progress never goes back, and reaching 100
     * percent unlocks it. Needs a logged-in user.
     */
    public void updateProgression(float percent)
    {
        if (!userLoggedIn())
        {
            Log.w(TAG, "Achievement " + resourceID + ": progression ignored, no user logged in");
            return;
        }
        synchronized (stored)
        {
            State state = stateOf(resourceID);
            float clamped = Math.max(0.0f, Math.min(100.0f, percent));
            if (clamped > state.percent)
            {
                state.percent = clamped;
            }
            if (state.percent >= 100.0f)
            {
                state.unlocked = true;
            }
        }
        Log.i(TAG, "Achievement progression: " + this);
    }

    /**
     * Unlocks this achievement, which also completes its progression. Needs a logged-in user.
     */
    public void unlock()
    {
        if (!userLoggedIn())
        {
            Log.w(TAG, "Achievement " + resourceID + ": unlock ignored, no user logged in");
            return;
        }
        synchronized (stored)
        {
            State state = stateOf(resourceID);
            state.unlocked = true;
            state.percent = 100.0f;
        }
        Log.i(TAG, "Achievement unlocked: " + this);
    }

    /**
     * Answers on the main thread with every stored achievement, as it stands when the answer is
     * made.
     */
    public static void list(final ListCB cb)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                List<Achievement> achievements = new ArrayList<Achievement>();
                synchronized (stored)
                {
                    for (String id : stored.keySet())
                    {
                        achievements.add(new Achievement(id));
                    }
                }
                cb.onSuccess(achievements);
            }
        });
    }

    @Override
    public String toString()
    {
        synchronized (stored)
        {
            State state = stored.get(resourceID);
            float percent = (state == null) ? 0.0f : state.percent;
            boolean unlocked = (state != null) && state.unlocked;
            return "Achievement " + resourceID + ": " + percent + "%" + (unlocked ? ", unlocked" : ", locked");
        }
    }

    private static State stateOf(String id)
    {
        State state = stored.get(id);
        if (state == null)
        {
            state = new State();
            stored.put(id, state);
        }
        return state;
    }

    private static boolean userLoggedIn()
    {
        OpenFeintInternal of = OpenFeintInternal.getInstance();
        return (of != null) && of.isUserLoggedIn();
    }
}
