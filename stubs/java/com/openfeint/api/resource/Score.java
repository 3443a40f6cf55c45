// Stand-in for the OpenFeint SDK's score resource: a score, optionally with the text to show for
// it, that is stored on a leaderboard in memory when submitted.
package com.openfeint.api.resource;

import android.util.Log;

import com.openfeint.internal.OpenFeintInternal;

public class Score
{
    private static final String TAG = "OpenFeint";

    private final long score;
    private final String displayText;

    public Score(long score)
    {
        this(score, null);
    }

    public Score(long score, String displayText)
    {
        this.score = score;
        this.displayText = displayText;
    }

    /**
     * Stores this score on the leaderboard under the logged-in user's name. Needs a logged-in
     * user.
     */
    public void submitTo(Leaderboard leaderboard)
    {
        OpenFeintInternal of = OpenFeintInternal.getInstance();
        if (of == null || !of.isUserLoggedIn())
        {
            Log.w(TAG, "Score " + score + ": submission ignored, no user logged in");
            return;
        }
        leaderboard.record(of.getCurrentUser().name, score, displayText);
        Log.i(TAG, "Score submitted: " + leaderboard);
    }
}
