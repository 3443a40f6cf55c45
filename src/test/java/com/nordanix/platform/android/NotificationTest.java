/*
 * Robolectric tests for the notification path, checking three outcomes: engine calls in the
 * captured output, NotificationManager posts, and the record counts GluNotificationService keeps
 * in notifications.txt and pushes.txt. Commands reach a service instance either directly through
 * onStartCommand or through deliver, which hands it every service intent the application recorded.
 * A fresh instance from newService stands for the service being created again, so anything it
 * knows must come from the saved files.
 */
package com.nordanix.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.nordanix.android.zombsniper.R;
import com.nordanix.android.zombsniper.ZombSniper;
import com.urbanairship.push.PushManager;

import java.io.ObjectInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Local and push notifications, from the game's calls through GluNotificationService to the engine
 * or the status bar. The engine stand-in prints each call through System.out, which is captured.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends RunningGameTest
{
    /** The started game with focus and its surface. */
    private ZombSniper startGame()
    {
        // The game is launched and given its surface before any notification calls are made.
        launchGame();
        giveSurface();
        return controller.get();
    }

    private static GluNotificationService newService()
    {
        // Each call creates a new instance, so state held only in memory does not carry over from
        // one instance to the next.
        return Robolectric.buildService(GluNotificationService.class).create().get();
    }

    private Intent command(String action)
    {
        // Commands are P plus the command name, matching the actions the game's own calls produce.
        return new Intent(app, GluNotificationService.class).setAction(P + action);
    }

    private Intent add(String title, int when)
    {
        // The message is always "Come back", so the title alone tells records apart in these
        // tests.
        return command("ADD_NOTIFICATION").putExtra(P + "NOTIFICATION_WHEN", when)
                .putExtra(P + "NOTIFICATION_TITLE", title).putExtra(P + "NOTIFICATION_MESSAGE", "Come back");
    }

    /** Hands every intent started for the notification service to this instance, as Android would; returns their actions. */
    private String deliver(GluNotificationService service)
    {
        String actions = "";
        // Idling first lets posted work start its services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            // Intents for other components are consumed but not delivered.
            if (intent.getComponent().getClassName().equals(GluNotificationService.class.getName()))
            {
                // Logs action and extras, e.g. "START_NOTIFICATIONS=null " when there are none.
                actions += intent.getAction().substring(P.length()) + "=" + intent.getExtras() + " ";
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each delivery lets follow-up intents the service starts join this same
            // loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    /** The record count at the head of one of the service's saved files. */
    private int saved(String file) throws Exception
    {
        // Reads the first int after the object stream header.
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput(file)))
        {
            return in.readInt();
        }
    }

    @Test
    public void localNotificationFiresIntoTheRunningGame() throws Exception
    {
        ZombSniper game = startGame();
        GluNotificationService service = newService();
        game.StartLocalNotificationService();
        deliver(service);
        // A zero delay fires at once; the fire reaches the engine off the test thread, so the
        // output is polled.
        game.AddLocalNotification(0, 0, "Zombies", "They are back");
        deliver(service);
        String fired = "title=\"Zombies\", message=\"They are back\")";
        assertTrue(engine.toString(), waitFor(() -> engine.toString().contains(fired)));
    }

    @Test
    public void pushIsStoredAndHandedToTheEngineOnResume() throws Exception
    {
        ZombSniper game = startGame();
        GluNotificationService service = newService();
        game.EnablePushNotifications(true);
        deliver(service);
        controller.pause();
        // Pushes that arrive while the game is paused are stored rather than handed over, giving
        // two records.
        int first = PushManager.shared().deliverPush("Horde incoming");
        int second = PushManager.shared().deliverPush("Sniper ready");
        deliver(service);
        assertEquals(2, saved("pushes.txt"));
        controller.resume();
        controller.windowFocusChanged(true);
        // A new instance after resume has only the file to go on; it hands both pushes to the
        // engine in arrival order and then empties the store.
        service = newService();
        deliver(service);
        String handed = "GluNotificationService.handlePushNotification(id=" + first + ", alert=\"Horde incoming\")" + System.lineSeparator()
                + "GluNotificationService.handlePushNotification(id=" + second + ", alert=\"Sniper ready\")";
        assertTrue(engine.toString(), engine.toString().contains(handed));
        assertEquals(0, saved("pushes.txt"));
    }

    @Test
    public void broadcastHandlerOrdersEnableAndDisableAndFollowsTheStoredFlagAtBootAndShutdown()
    {
        GluNotificationService service = newService();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // At boot, with notifications never enabled, nothing is started.
        assertEquals("", deliver(service));
        app.sendBroadcast(new Intent(P + "ENABLE_NOTIFICATIONS").putExtra(P + "ENABLE_NOTIFICATIONS_ENABLE", true));
        // Enabling sends ENABLE before START; the stored flag then reads true, so boot starts the
        // notifications and shutdown stops them.
        assertEquals("ENABLE_NOTIFICATIONS=Bundle[{" + P + "ENABLE_NOTIFICATIONS_ENABLE=true}] START_NOTIFICATIONS=null ", deliver(service));
        assertTrue(GluNotificationService.AreNotificationsEnabled(app));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        assertEquals("START_NOTIFICATIONS=null STOP_NOTIFICATIONS=null ", deliver(service));
        app.sendBroadcast(new Intent(P + "ENABLE_NOTIFICATIONS").putExtra(P + "ENABLE_NOTIFICATIONS_ENABLE", false));
        service.onStartCommand(command("START_NOTIFICATIONS"), 0, 1);
        // Disabling orders STOP ahead of ENABLE with false, even though the service was started
        // directly; the later shutdown starts nothing.
        assertEquals("STOP_NOTIFICATIONS=null ENABLE_NOTIFICATIONS=Bundle[{" + P + "ENABLE_NOTIFICATIONS_ENABLE=false}] ", deliver(service));
        app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        assertEquals("", deliver(service));
    }

    @Test
    public void duplicateAddIsIgnoredAndStartDropsWhatFellDueWhileDown() throws Exception
    {
        GluNotificationService service = newService();
        // Soon with when -60 is already past due; a second Soon with the same message is ignored,
        // leaving two records.
        service.onStartCommand(add("Soon", -60), 0, 1);
        service.onStartCommand(add("Soon", 3600), 0, 1);
        service.onStartCommand(add("Later", 3600), 0, 1);
        assertEquals(2, saved("notifications.txt"));
        service = newService();
        // The new instance's START drops Soon, which fell due while no instance ran, and STOP
        // saves the one record left.
        service.onStartCommand(command("START_NOTIFICATIONS"), 0, 1);
        service.onStartCommand(command("STOP_NOTIFICATIONS"), 0, 1);
        assertEquals(1, saved("notifications.txt"));
    }

    @Test
    public void whilePausedTheRemainingNotificationsGoToTheStatusBar() throws Exception
    {
        ZombSniper game = startGame();
        GluNotificationService service = newService();
        game.StartLocalNotificationService();
        deliver(service);
        // Three notifications 2 seconds out; Second is removed and the game paused, so the two
        // left go to the status bar as ids 1 and 2 with the app icon, and none reaches the engine
        // as a LocalEvent.
        game.AddLocalNotification(2, 0, "First", "Come back");
        game.AddLocalNotification(2, 0, "Second", "Come back");
        game.AddLocalNotification(2, 0, "Third", "Come back");
        deliver(service);
        service.onStartCommand(command("REMOVE_NOTIFICATION").putExtra(P + "NOTIFICATION_TITLE", "Second").putExtra(P + "NOTIFICATION_MESSAGE", "Come back"), 0, 1);
        controller.pause();
        deliver(service);
        NotificationManager manager = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).size() == 2);
        assertEquals(2, shadowOf(manager).size());
        assertEquals("First", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Third", shadowOf(manager).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.icon, shadowOf(manager).getNotification(1).icon);
        assertTrue(engine.toString(), !engine.toString().contains("LocalEvent"));
    }

    @Test
    public void stopKeepsTheSavedQueueAndPushesWhetherOrNotStartRanInThisInstance() throws Exception
    {
        GluNotificationService service = newService();
        service.onStartCommand(add("Later", 3600), 0, 1);
        service.onStartCommand(command("ADD_PUSH_NOTIFICATION").putExtra(P + "PUSH_NOTIFICATION_PAYLOAD", "Horde incoming"), 0, 1);
        // STOP on an instance that never ran START still keeps the saved queue and the push.
        newService().onStartCommand(command("STOP_NOTIFICATIONS"), 0, 1);
        service = newService();
        service.onStartCommand(command("START_NOTIFICATIONS"), 0, 1);
        service.onStartCommand(command("STOP_NOTIFICATIONS"), 0, 1);
        // Later is an hour out, so START keeps it and both counts stay at one.
        assertEquals(1, saved("notifications.txt"));
        assertEquals(1, saved("pushes.txt"));
    }

    @Test
    public void aFireAlreadyPostedDeliversTheScheduledNotificationAfterARemoveShiftsTheQueue() throws Exception
    {
        GluNotificationService service = newService();
        service.onStartCommand(command("START_NOTIFICATIONS"), 0, 1);
        service.onStartCommand(add("Later", 3600), 0, 1);
        service.onStartCommand(add("Now", 0), 0, 1);
        service.onStartCommand(add("Last", 3600), 0, 1);
        // Waits up to about 5 seconds for the main looper to hold queued work, meaning the fire
        // for Now has been posted.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
        {
            Thread.sleep(10);
        }
        // Removing Later shifts the queue before the posted fire runs; the fire still delivers
        // Now, and Last is the one record left.
        service.onStartCommand(command("REMOVE_NOTIFICATION").putExtra(P + "NOTIFICATION_TITLE", "Later").putExtra(P + "NOTIFICATION_MESSAGE", "Come back"), 0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).size() > 0);
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Now", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, saved("notifications.txt"));
    }

    @Test
    public void openedPushIsStoredAndLaunchesTheGameAndDisablingPushDropsStoredPushes() throws Exception
    {
        GluNotificationService service = newService();
        // With push enabled, a delivered push is posted to the status bar under the id deliverPush
        // returns.
        service.onStartCommand(command("ENABLE_PUSH_NOTIFICATIONS").putExtra(P + "ENABLE_NOTIFICATIONS_ENABLE", true), 0, 1);
        int id = PushManager.shared().deliverPush("Horde incoming");
        deliver(service);
        NotificationManager manager = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        // Opening it sends CLEAR_PUSH_NOTIFICATION_OPENED to the service and launches ZombSniper;
        // two records are stored afterwards.
        shadowOf(manager).getNotification(id).contentIntent.send();
        assertTrue(deliver(service).startsWith("CLEAR_PUSH_NOTIFICATION_OPENED="));
        assertEquals(2, saved("pushes.txt"));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(ZombSniper.class.getName(), launch.getComponent().getClassName());
        // Disabling push empties the store, and deliverPush then returns -1.
        service.onStartCommand(command("ENABLE_PUSH_NOTIFICATIONS").putExtra(P + "ENABLE_NOTIFICATIONS_ENABLE", false), 0, 1);
        assertEquals(0, saved("pushes.txt"));
        assertEquals(-1, PushManager.shared().deliverPush("Sniper ready"));
    }
}
