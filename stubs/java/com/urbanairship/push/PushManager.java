// Stand-in for the Urban Airship push library: the push manager. A push arriving from the server
// is modelled by deliverPush: while push is enabled it shows a status-bar notification and sends
// ACTION_PUSH_RECEIVED to the registered intent receiver; tapping the notification sends
// ACTION_NOTIFICATION_OPENED to the same receiver. Both carry EXTRA_NOTIFICATION_ID (int) and
// EXTRA_ALERT (String).
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;

public class PushManager
{
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private static final String CHANNEL_ID = "com.urbanairship.push";
    private static final PushManager INSTANCE = new PushManager();

    private volatile Class<? extends BroadcastReceiver> intentReceiver;

    private PushManager()
    {
    }

    /** Usable once UAirship has taken off. */
    public static PushManager shared()
    {
        if (UAirship.shared().getApplicationContext() == null)
        {
            throw new IllegalStateException("UAirship.takeOff must be called before PushManager.shared()");
        }
        INSTANCE.getPreferences().ensureApid();
        return INSTANCE;
    }

    public static void enablePush()
    {
        shared().getPreferences().setPushEnabled(true);
    }

    public static void disablePush()
    {
        shared().getPreferences().setPushEnabled(false);
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver)
    {
        intentReceiver = receiver;
    }

    public PushPreferences getPreferences()
    {
        return new PushPreferences(context());
    }

    /**
     * Delivers a push with this alert text, as the push server would. Returns the new notification
     * id, or -1 when nothing was delivered (not flying, push disabled, or no intent receiver).
     */
    public int deliverPush(String alert)
    {
        Context context = context();
        PushPreferences preferences = getPreferences();
        Class<? extends BroadcastReceiver> receiver = intentReceiver;
        if (!UAirship.shared().isFlying() || receiver == null
                || !preferences.getBoolean(PushPreferences.KEY_PUSH_ENABLED, false))
        {
            if (Logger.logLevel <= Log.INFO)
            {
                Log.i("UrbanAirship", "push not delivered (push off or no receiver): " + alert);
            }
            return -1;
        }
        int id = preferences.nextNotificationId();
        showNotification(context, receiver, id, alert);
        context.sendBroadcast(receiverIntent(context, receiver, ACTION_PUSH_RECEIVED, id, alert));
        return id;
    }

    private static void showNotification(Context context, Class<? extends BroadcastReceiver> receiver, int id, String alert)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getBroadcast(context, id,
                receiverIntent(context, receiver, ACTION_NOTIFICATION_OPENED, id, alert),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(alert)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);
    }

    private static Intent receiverIntent(Context context, Class<? extends BroadcastReceiver> receiver, String action, int id, String alert)
    {
        return new Intent(action)
                .setClass(context, receiver)
                .putExtra(EXTRA_NOTIFICATION_ID, id)
                .putExtra(EXTRA_ALERT, alert);
    }

    private static Context context()
    {
        Context context = UAirship.shared().getApplicationContext();
        if (context == null)
        {
            throw new IllegalStateException("UAirship.takeOff must be called first");
        }
        return context;
    }
}
