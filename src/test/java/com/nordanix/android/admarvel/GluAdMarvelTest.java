/*
 * Robolectric tests of the GluAdMarvel banner in ZombSniper. One test checks that a tablet-sized
 * screen selects the large banner; the other takes the banner through showing, placement, its
 * refresh timer and hiding. The banner is built on a separate thread while the test keeps idling
 * the main looper, because the constructor waits for the UI thread. A refresh is detected when the
 * AdMarvelView's first child is replaced after a tick.
 */
package com.nordanix.android.admarvel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.nordanix.android.zombsniper.ZombSniper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The engine's AdMarvel banner against the AdMarvel stand-in, which answers each request on the
 * main thread with a new banner view.
 */
@RunWith(RobolectricTestRunner.class)
public class GluAdMarvelTest
{
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks, lets the answers come, and tells whether a new banner arrived. */
    private static boolean refreshedAfter(GluAdMarvel ad, AdMarvelView view, int ms)
    {
        // Compared by identity: a refresh counts only when the first child becomes a different
        // object.
        View before = view.getChildAt(0);
        // tick takes elapsed milliseconds; the idle after it runs whatever the tick posted to the
        // main thread.
        ad.tick(ms);
        idle();
        return view.getChildAt(0) != before;
    }

    /** Builds the banner as the engine does, on its own thread; the constructor waits for the UI thread. */
    private static GluAdMarvel build(final ZombSniper activity) throws Exception
    {
        // A one-element array lets the anonymous thread hand its result back; it stays null if the
        // constructor is interrupted.
        final GluAdMarvel[] built = new GluAdMarvel[1];
        Thread engine = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    built[0] = new GluAdMarvel(activity, 11, 22);
                }
                catch (InterruptedException e)
                {
                }
            }
        });
        engine.start();
        // Polls for up to ten seconds, idling the main looper between 10 ms joins; without the
        // idling, the constructor's wait on the UI thread could not finish here.
        for (long end = System.currentTimeMillis() + 10000; engine.isAlive() && System.currentTimeMillis() < end; engine.join(10))
        {
            idle();
        }
        return built[0];
    }

    /** Whether the large (tablet) banner id is the one requested. */
    private static boolean tablet() throws Exception
    {
        // m_isTabletSize is a private static field, so it is read by reflection with null as the
        // instance.
        Field field = GluAdMarvel.class.getDeclaredField("m_isTabletSize");
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    @Test
    public void tabletChoosesTheLargeBanner() throws Exception
    {
        // The qualifiers are set before the activity is built, so the wide screen applies to it.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        ActivityController<ZombSniper> controller = Robolectric.buildActivity(ZombSniper.class).setup();
        try
        {
            // The banner object itself is not kept; only the static size flag its construction
            // sets is checked.
            build(controller.get());
            assertTrue(tablet());
        }
        finally
        {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void bannerBuiltOnTheUiThreadShowsHidesAndRefreshesOnTime() throws Exception
    {
        ActivityController<ZombSniper> controller = Robolectric.buildActivity(ZombSniper.class).setup();
        try
        {
            ZombSniper activity = controller.get();
            GluAdMarvel ad = build(activity);
            assertFalse(tablet());
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            // The banner's layout is taken as the last child added to the content view, and the
            // AdMarvelView as that layout's first child.
            LinearLayout layout = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
            AdMarvelView view = (AdMarvelView) layout.getChildAt(0);
            assertFalse(ad.isVisible());

            // Arguments 4, -1, -1 give a centred layout, while 0, 10, 20 further down give
            // LEFT|TOP gravity with 10 and 20 as left and top padding.
            ad.showAd(4, -1, -1);
            idle();
            assertTrue(ad.isVisible());
            assertEquals(Gravity.CENTER, layout.getGravity());
            assertEquals(1, view.getChildCount());

            // Not on Wi-Fi: 30 s.
            assertFalse(refreshedAfter(ad, view, 29999));
            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // With no active network, the refresh due once 30 s have passed (29999 + 2 ms) fails,
            // and no new banner arrives.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            assertFalse(refreshedAfter(ad, view, 2));
            // After the failure: 15 s.
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // From that failure the gap is 15 s: 14999 ms is still short, and 2 ms more, 15001 in
            // all, bring a banner.
            assertFalse(refreshedAfter(ad, view, 14999));
            assertTrue(refreshedAfter(ad, view, 2));
            // Loaded on Wi-Fi: 15 s.
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // After switching to Wi-Fi, the next refresh still waits past 30 s (30001 ms), the gap
            // set by the load before it. Once a banner has loaded on Wi-Fi, the gap is 15 s, shown
            // by 14999 ms and then 2 ms more.
            assertTrue(refreshedAfter(ad, view, 30001));
            assertFalse(refreshedAfter(ad, view, 14999));
            assertTrue(refreshedAfter(ad, view, 2));

            ad.showAd(0, 10, 20);
            idle();
            assertEquals(Gravity.LEFT | Gravity.TOP, layout.getGravity());
            assertEquals(10, layout.getPaddingLeft());
            assertEquals(20, layout.getPaddingTop());

            // Hiding makes isVisible false and leaves the layout INVISIBLE rather than GONE.
            ad.hideAd();
            idle();
            assertFalse(ad.isVisible());
            assertEquals(View.INVISIBLE, layout.getVisibility());
        }
        finally
        {
            // In finally, so the activity is torn down even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }
}
