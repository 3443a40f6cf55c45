/*
 * Runs TapjoyInterface inside a Robolectric ZombSniper activity. Each test flushes the main looper
 * whenever an answer must arrive before the next check. The points test follows one balance
 * through refreshes, local spends, awards on the server and a refused spend. The banner test
 * covers banner placement, the featured-app query, the offer wall and the action call, checking
 * requests through the TapjoyConnect log tag. Each test tears its activity down in finally.
 */
package com.nordanix.tools.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.nordanix.android.zombsniper.ZombSniper;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFeaturedAppObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine's Tapjoy calls against the Tapjoy stand-in, whose server keeps the point balance.
 */
@RunWith(RobolectricTestRunner.class)
public class TapjoyInterfaceTest
{
    private static void idle()
    {
        // Runs what is queued on the main looper; the Tapjoy answers checked below only show up
        // after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int logged(String text)
    {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TapjoyConnect"))
        {
            // Counts each message under the TapjoyConnect tag that starts with text, so a test can
            // check that a request was made exactly once.
            count += item.msg.startsWith(text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void pointsRefreshWithBackoffAndSpendLocallyThenFromTheServerBaseline()
    {
        ActivityController<ZombSniper> controller = Robolectric.buildActivity(ZombSniper.class).setup();
        try
        {
            TapjoyInterface.initialize(controller.get(), "app", "key");
            TapjoyConnect.awardTapPoints(100);
            // Reads 0 right after the award; the 100 shows only after the looper has run.
            assertEquals(0, TapjoyInterface.getRemainingTapjoyPoints());
            idle();
            assertEquals(100, TapjoyInterface.getRemainingTapjoyPoints());
            idle();

            // The spend is taken off the local balance at once: 100 - 30 leaves 70 before the
            // server has replied.
            assertTrue(TapjoyInterface.consumeTapjoyPoints(30));
            assertEquals(70, TapjoyInterface.getRemainingTapjoyPoints());
            // Refused while the spend is in flight: the next refresh is skipped once.
            assertFalse(TapjoyInterface.consumeTapjoyPoints(30));
            idle();
            TapjoyConnect.awardTapPoints(5);
            // Two reads stay at 70 though the server now holds 75; the third, after another idle,
            // shows it.
            assertEquals(70, TapjoyInterface.getRemainingTapjoyPoints());
            idle();
            assertEquals(70, TapjoyInterface.getRemainingTapjoyPoints());
            idle();
            // The server's 75 is 5 over the baseline the spend left (70).
            assertEquals(75, TapjoyInterface.getRemainingTapjoyPoints());

            // Refused again once the skips had run out: two refreshes are skipped now.
            assertFalse(TapjoyInterface.consumeTapjoyPoints(1));
            idle();
            TapjoyConnect.awardTapPoints(1);
            // With two refreshes skipped, three reads stay at 75 before the award of 1 shows as
            // 76.
            for (int call = 0; call < 3; call++)
            {
                assertEquals(75, TapjoyInterface.getRemainingTapjoyPoints());
                idle();
            }
            assertEquals(76, TapjoyInterface.getRemainingTapjoyPoints());
            idle();

            // The server refuses a spend over its balance: the points come back.
            TapjoyInterface.debugGivePoints(10);
            // Locally 76 + 10 = 86 covers 80, so the call returns true; the server's 76 is under
            // 80, and after its refusal the balance reads 86 again.
            assertTrue(TapjoyInterface.consumeTapjoyPoints(80));
            idle();
            assertEquals(86, TapjoyInterface.getRemainingTapjoyPoints());
            idle();
        }
        finally
        {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void bannerFeaturedAppOffersAndSubscribe()
    {
        ActivityController<ZombSniper> controller = Robolectric.buildActivity(ZombSniper.class).setup();
        try
        {
            ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
            TapjoyInterface.initialize(controller.get(), "app", "key");

            // 0x3: bottom, centred across; the 480x75 banner is scaled to the 320 wide screen.
            TapjoyInterface.showAd(0x3, 0, 0);
            idle();
            // After each show, the banner under test is the last child of the content frame.
            View bottom = content.getChildAt(content.getChildCount() - 1);
            assertTrue(TapjoyInterface.isVisible());
            assertEquals(View.VISIBLE, bottom.getVisibility());
            // 75 × 320 / 480 = 50 high, and 320 wide on a 320 wide screen, so centring leaves a
            // left padding of (320 - 320) / 2 = 0.
            assertEquals(0, bottom.getPaddingLeft());
            // The top padding puts the 50-high banner flush with the bottom edge of the display.
            assertEquals(controller.get().getWindowManager().getDefaultDisplay().getHeight() - 50, bottom.getPaddingTop());

            TapjoyInterface.hideAd();
            idle();
            assertFalse(TapjoyInterface.isVisible());
            // Hiding leaves the view attached, only INVISIBLE.
            assertEquals(View.INVISIBLE, bottom.getVisibility());

            // No alignment bits: at x, y.
            TapjoyInterface.showAd(0x20, 10, 20);
            idle();
            View placed = content.getChildAt(content.getChildCount() - 1);
            // The next show replaces the old banner: it becomes GONE and leaves its parent, and
            // the new banner is the last child.
            assertEquals(View.GONE, bottom.getVisibility());
            assertNull(bottom.getParent());
            assertEquals(10, placed.getPaddingLeft());
            assertEquals(20, placed.getPaddingTop());
            TapjoyInterface.hideAd();
            idle();

            // The stand-in server features no app; one featured app is shown full screen once.
            TapjoyInterface.queryFeaturedApp();
            // The state stays true while the query waits and turns false once the looper has
            // delivered the empty answer.
            assertTrue(TapjoyInterface.getFeaturedAppQueryState());
            idle();
            assertFalse(TapjoyInterface.getFeaturedAppQueryState());
            assertNull(TapjoyInterface.getFeaturedApp());
            TapjoyFeaturedAppObject app = new TapjoyFeaturedAppObject();
            new TapjoyInterface().getFeaturedAppResponse(app);
            assertSame(app, TapjoyInterface.getFeaturedApp());
            // getFeaturedApp keeps giving the same object, yet the log shows just one full-screen
            // request for both calls.
            assertSame(app, TapjoyInterface.getFeaturedApp());
            assertEquals(1, logged("Featured app full-screen ad requested"));
            TapjoyInterface.resetFeaturedApp();

            TapjoyInterface.openTapjoyInterface();
            // The log names the app id that was passed to initialize, "app".
            assertEquals(1, logged("Offer wall requested for app app"));
            // Returns 1 and logs the action name it was given.
            assertEquals(1, TapjoyInterface.sendSubscribeComplete("level_5"));
            assertEquals(1, logged("Action complete: level_5"));
        }
        finally
        {
            controller.pause().stop().destroy();
        }
    }
}
