/*
 * Robolectric tests that drive GluPlayHaven through its static playHavenEvent entry, as the engine
 * would, with ZombSniper as the activity. Calls back into the engine are observed by capturing
 * System.out and keeping only the lines that begin with GluPlayHaven.callbackEvent(, reduced to
 * what,arg,data triples. Each test redirects System.out after the activity is set up. In a finally
 * block it restores the stream and sends the destroy event, so later tests see the real stream and
 * no leftover session.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nordanix.android.zombsniper.ZombSniper;
import com.playhaven.src.publishersdk.content.PHReward;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The engine's PlayHaven calls against the PlayHaven stand-in; what reaches the engine is read from
 * the lines the engine stand-in prints through System.out.
 */
@RunWith(RobolectricTestRunner.class)
public class GluPlayHavenTest
{
    /**
     * Everything printed while System.out is redirected; engineCalls empties it after each read,
     * so each assertion sees only the lines printed since the last one.
     */
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();

    private static int event(int what, int arg, String data)
    {
        // Strings go through stringToNativeByteArray before being passed on; a null string stays
        // null rather than becoming an array.
        return GluPlayHaven.playHavenEvent(what, arg, (data == null) ? null : GluPlayHaven.stringToNativeByteArray(data));
    }

    /** The engine's callbackEvent lines printed since the last call, one "what,arg,data" a line. */
    private String engineCalls()
    {
        StringBuilder calls = new StringBuilder();
        for (String line : seen.toString().split("\n"))
        {
            if (line.startsWith("GluPlayHaven.callbackEvent("))
            {
                // For example, a line containing what=10, arg=25, data=byte[5]) becomes
                // 10,25,byte[5]; data ends at the first closing parenthesis, and arg may be
                // negative.
                calls.append(line.replaceAll("^.*what=(\\d+), arg=(-?\\d+), data=([^)]*)\\).*$", "$1,$2,$3")).append('\n');
            }
        }
        seen.reset();
        return calls.toString();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void engineSessionOpensRequestsContentAndHearsItsCallbacks()
    {
        ActivityController<ZombSniper> controller = Robolectric.buildActivity(ZombSniper.class).setup();
        final PrintStream out = System.out;
        // Each byte goes both to the real stream and into seen, so the output stays visible while
        // it is captured; autoflush is on.
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                out.write(b);
                seen.write(b);
            }
        }, true));
        try
        {
            GluPlayHaven.init(controller.get());
            GluPlayHaven.setATLibrary("gamelib");
            try
            {
                // Sending the secret before the token must throw a RuntimeException; fail is
                // reached only if nothing was thrown.
                event(GluPlayHaven.PLAYHAVEN_EVENT_INIT_STEP_2_SECRET, 0, "secret");
                fail("secret before token");
            }
            catch (RuntimeException expected)
            {
            }
            event(GluPlayHaven.PLAYHAVEN_EVENT_INIT_STEP_1_TOKEN, 0, "token");
            event(GluPlayHaven.PLAYHAVEN_EVENT_INIT_STEP_2_SECRET, 0, "secret");

            event(GluPlayHaven.PLAYHAVEN_EVENT_START_PUBLISHER_OPEN_REQUEST, 0, null);
            // Idling the main looper delivers the open request's only callback, what 1.
            idle();
            assertEquals("1,0,null\n", engineCalls());

            // Two requests for one placement: active until both are dismissed.
            event(GluPlayHaven.PLAYHAVEN_EVENT_START_PUBLISHER_CONTENT_REQUEST, 3, "level_end");
            event(GluPlayHaven.PLAYHAVEN_EVENT_START_PUBLISHER_CONTENT_REQUEST, 3, "level_end");
            assertEquals(1, event(GluPlayHaven.PLAYHAVEN_EVENT_IS_PUBLISHER_CONTENT_REQUEST_ACTIVE, 0, "level_end"));
            assertEquals(0, event(GluPlayHaven.PLAYHAVEN_EVENT_IS_PUBLISHER_CONTENT_REQUEST_ACTIVE, 0, "other"));
            // Runs exactly seven main-looper tasks instead of idling. The callbacks of the two
            // requests arrive in pairs, and the placement still reads active because the tasks
            // that end it have not run yet; the idle below runs them.
            for (int step = 0; step < 7; step++)
            {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertEquals("5,0,null\n5,0,null\n6,0,null\n6,0,null\n7,0,null\n7,0,null\n8,0,null\n", engineCalls());
            assertEquals(1, event(GluPlayHaven.PLAYHAVEN_EVENT_IS_PUBLISHER_CONTENT_REQUEST_ACTIVE, 0, "level_end"));
            idle();
            assertEquals(0, event(GluPlayHaven.PLAYHAVEN_EVENT_IS_PUBLISHER_CONTENT_REQUEST_ACTIVE, 0, "level_end"));

            // The request with no placement.
            event(GluPlayHaven.PLAYHAVEN_EVENT_START_PUBLISHER_CONTENT_REQUEST, 0, null);
            // A null placement is tracked like a named one: it reads active until the looper has
            // run its callbacks.
            assertEquals(1, event(GluPlayHaven.PLAYHAVEN_EVENT_IS_PUBLISHER_CONTENT_REQUEST_ACTIVE, 0, null));
            idle();
            assertEquals(0, event(GluPlayHaven.PLAYHAVEN_EVENT_IS_PUBLISHER_CONTENT_REQUEST_ACTIVE, 0, null));

            event(GluPlayHaven.PLAYHAVEN_EVENT_SHOW_NOTIFICATION_VIEW, 0x000A0014, "more_games");
            // The placement string sent with the notification event is kept on the static
            // instance's m_activityNotificationParam.
            assertEquals("more_games", GluPlayHaven.instance.m_activityNotificationParam);

            // Content that cannot be shown: the error text reaches the engine.
            engineCalls();
            // With the activity finishing, the request gets only as far as what 5 before what 9
            // arrives with 68 bytes of data, and afterwards the placement no longer reads active.
            controller.get().finish();
            event(GluPlayHaven.PLAYHAVEN_EVENT_START_PUBLISHER_CONTENT_REQUEST, 0, "level_end");
            idle();
            assertEquals(0, event(GluPlayHaven.PLAYHAVEN_EVENT_IS_PUBLISHER_CONTENT_REQUEST_ACTIVE, 0, "level_end"));
            assertEquals("5,0,null\n9,0,byte[68]\n", engineCalls());
        }
        finally
        {
            System.setOut(out);
            // Runs even when an assertion fails, so the static GluPlayHaven.instance is not
            // carried into the next test.
            event(GluPlayHaven.PLAYHAVEN_EVENT_DESTROY, 0, null);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void rewardQuantityReachesTheEngineAndDefaultsToOne()
    {
        ActivityController<ZombSniper> controller = Robolectric.buildActivity(ZombSniper.class).setup();
        final PrintStream out = System.out;
        // A plain redirect with no echo: this test's output goes only into seen.
        System.setOut(new PrintStream(seen, true));
        try
        {
            GluPlayHaven.init(controller.get());
            // PublisherContentRequest is an inner class, so it is created against
            // GluPlayHaven.instance once init has run.
            GluPlayHaven.PublisherContentRequest delegate = GluPlayHaven.instance.new PublisherContentRequest();
            PHReward reward = new PHReward();
            reward.name = "Gold";
            reward.quantity = "25";
            delegate.unlockedReward(null, reward);
            reward.quantity = "lots";
            delegate.unlockedReward(null, reward);
            reward.name = null;
            reward.quantity = null;
            delegate.unlockedReward(null, reward);
            // Quantity 25 arrives as arg 25, while the unparsable lots and the null quantity both
            // arrive as 1. The four-letter name Gold arrives as a five-byte array, and a null name
            // arrives as null.
            assertEquals("10,25,byte[5]\n10,1,byte[5]\n10,1,null\n", engineCalls());
        }
        finally
        {
            System.setOut(out);
            event(GluPlayHaven.PLAYHAVEN_EVENT_DESTROY, 0, null);
            controller.pause().stop().destroy();
        }
    }
}
