package com.nordanix.android.tools.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordanix.android.zombsniper.ZombSniper;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine's OpenFeint session through Community_noobf, against the OpenFeint stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest
{
    private static char[] event(int option, String param)
    {
        return Community_noobf.communityEvent(option, 0, param);
    }

    private static String logged()
    {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OpenFeint"))
        {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void engineSessionInitializesThenReportsAchievementsScoresAndUser()
    {
        ActivityController<ZombSniper> controller = Robolectric.buildActivity(ZombSniper.class).setup();
        try
        {
            assertEquals(0, event(Community_noobf.COMMUNITY_EVENT_QUEUE_GAME_NAME, "ZombSniper")[0]);
            event(Community_noobf.COMMUNITY_EVENT_QUEUE_KEY, "key");
            event(Community_noobf.COMMUNITY_EVENT_QUEUE_SECRET, "secret");
            event(Community_noobf.COMMUNITY_EVENT_QUEUE_ID, "42");
            event(Community_noobf.COMMUNITY_EVENT_INITIALIZE, null);
            // Message 2 of GluPlatformActivity.m_Terminator initialises; the achievement list
            // answers on a later turn of the main looper.
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals(1, event(Community_noobf.COMMUNITY_EVENT_IS_INIT, null)[0]);
            assertEquals(1, event(Community_noobf.COMMUNITY_EVENT_IS_USER_LOGGED_IN, null)[0]);

            // By id: 5 of 10 is 50 percent.
            assertEquals(1, Community_noobf.achievementEvent(5, 0, 5, 10));
            assertEquals("Achievement 5: 50.0%, locked", new Achievement("5").toString());
            shadowOf(Looper.getMainLooper()).idle();
            // By title, from the list: 15 of 20 is 75 percent, 10 of 10 unlocks it.
            assertEquals(1, Community_noobf.achievementCharEvent("5", 0, 15, 20));
            assertEquals("Achievement 5: 75.0%, locked", new Achievement("5").toString());
            assertEquals(1, Community_noobf.achievementCharEvent("5", 0, 10, 10));
            assertEquals("Achievement 5: 100.0%, unlocked", new Achievement("5").toString());
            assertEquals(0, Community_noobf.achievementCharEvent("no such title", 1, 0, 0));

            assertEquals(1, Community_noobf.leaderboardEvent(976636, 42, 0));
            assertEquals(1, Community_noobf.leaderboardEvent(7, 0, 9.5f));
            assertEquals("Leaderboard 976636: [Local Player 42 \"42%\"]", new Leaderboard("976636").toString());
            assertEquals("Leaderboard 7: [Local Player 9]", new Leaderboard("7").toString());

            assertEquals("Local Player\u0000", new String(event(Community_noobf.COMMUNITY_EVENT_GET_LEADERBOARD_USERNAME, null)));
            event(Community_noobf.COMMUNITY_EVENT_SHOW_DASH, null);
            event(Community_noobf.COMMUNITY_EVENT_DISPLAY_LEADERBOARDS, "7");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(logged(), logged().contains("Dashboard: Local Player\nDashboard: Leaderboard 7: [Local Player 9]\n"));

            assertEquals(Community_noobf.DUMMY_CA_RETURN, event(Community_noobf.COMMUNITY_EVENT_DESTROY, null));
            assertNull(GluOpenFeint.instance);
        }
        finally
        {
            controller.pause().stop().destroy();
        }
    }
}
