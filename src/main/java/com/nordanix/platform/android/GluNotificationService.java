/*
 * Runs a background service that keeps a queue of timed local notifications and a list of received
 * push payloads, both stored as serialized records in private app files. Each Intent sent to the
 * service is routed by its action through handleCommand, which edits the lists, saves them and
 * calls resetTimer. resetTimer keeps at most one pending FireTask on a single-thread executor,
 * aimed at the earliest fire time. When that task runs it posts the record to m_fireHandler, which
 * delivers it by broadcast or status-bar notification according to m_state, removes it and
 * schedules the next one. Stored pushes are handed to native code on request and then cleared.
 */
package com.nordanix.platform.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GluNotificationService extends Service
{
  /**
   * Hands one stored push, its id and alert text, to native code; its only caller is the
   * HANDLE_PUSH_NOTIFICATIONS branch.
   */
  private native void handlePushNotification(int id, String alert);

  /**
   * Reads the flag that the ENABLE_NOTIFICATIONS command stores and returns false when it was
   * never written; being static, it can be checked without a running service.
   */
  public static boolean AreNotificationsEnabled(Context context)
  {
    boolean res = false;
    SharedPreferences prefs = context.getSharedPreferences("com.nordanix.platform.android.NotificationService", Context.MODE_PRIVATE);

    if (null != prefs)
    {
      res = prefs.getBoolean("com.nordanix.platform.android.NotificationServiceEnabled", false);
    }

    return res;
  }

  /**
   * Logs every queued record after each command and each delivery and changes nothing.
   */
  private void dumpNotifications()
  {
    GluDebug.DDD();
    for (NotificationRecord n : m_notifications)
    {
      GluDebug.DDD("when: " + n.m_when + ", title: " + n.m_title + ", message: " + n.m_message + ", badge: " + n.m_badge + ", icon: " + n.m_icon);
    }
    GluDebug.DDD();
  }

  /*
   * Find the index of the notification based on the notification's title and
   * text.
   */
  private int findNotification(NotificationRecord record)
  {
    GluDebug.DDD();
    // Returns the index of the first record with the same title and message, or -1 when none
    // matches or the queue is empty; when, badge and icon are ignored, so records differing only
    // in time count as the same.
    int i = 0;
    int res = -1;

    for (NotificationRecord r : m_notifications)
    {
      GluDebug.DDD();
      if (record.equal(r))
      {
        res = i;
        GluDebug.DDD("Found - index: " + res);
        break;
      }
      GluDebug.DDD();
      i += 1;
      GluDebug.DDD("3 - index: " + i);
    }

    GluDebug.DDD("Exited - res: " + res);

    return res;
  }

  /*
   * Entry point for all calls to the service. Incoming commands manage the
   * local notification queue and the stored push notifications.
   */
  private void handleCommand(Intent intent)
  {
    // Each branch matches one action string; an unknown action matches none and only reaches the
    // log dump at the end.
    String action = intent.getAction();
    GluDebug.DDD("Entered - Action: " + action);

    if (action.equals("com.nordanix.platform.android.ENABLE_NOTIFICATIONS"))
    {
      // The flag defaults to false, so an intent without the extra disables notifications.
      boolean enable = intent.getBooleanExtra("com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", false);
      GluDebug.DDD("enable: " + enable);

      Context context = getApplicationContext();
      SharedPreferences prefs = context.getSharedPreferences("com.nordanix.platform.android.NotificationService",
        Context.MODE_PRIVATE);

      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("com.nordanix.platform.android.NotificationServiceEnabled", enable);
      // commit writes synchronously, so AreNotificationsEnabled sees the new value once this
      // returns.
      editor.commit();

      if (!enable)
      {
        GluDebug.DDD();
        // Disabling stops the service; onDestroy then shuts down the executor, and the saved queue
        // file is left as it is.
        stopSelf();
      }
    }
    else if (action.equals("com.nordanix.platform.android.START_NOTIFICATIONS"))
    {
      // START reloads the saved queue and pushes, drops entries whose time has passed while the
      // service was down, and creates the executor that resetTimer needs unless an earlier START
      // did. ADD or REMOVE sent before START cannot schedule anything, because resetTimer swallows
      // the failure.
      loadNotifications(getApplicationContext());
      loadPushes(getApplicationContext());
      removeDeadNotifications();
      if (null == m_executor)
      {
        m_executor = new ScheduledThreadPoolExecutor(1);
      }
      resetTimer();
    }
    else if (action.equals("com.nordanix.platform.android.STOP_NOTIFICATIONS"))
    {
      if (null != m_eventFuture)
      {
        // cancel(false) lets a FireTask that is already running finish; get then throws for a
        // cancelled task, and any exception it raises is ignored.
        m_eventFuture.cancel(false);
        try
        {
          m_eventFuture.get();
        }
        catch (Exception e)
        {
        }
        m_eventFuture = null;
      }
      // With no executor START has not run in this instance, so the lists were never loaded and
      // saving them would overwrite the stored ones.
      if (null != m_executor)
      {
        // shutdownNow drops tasks still queued; the next START creates a new executor.
        m_executor.shutdownNow();
        m_executor = null;
        saveNotifications(getApplicationContext());
        savePushes(getApplicationContext());
      }
    }
    else if (action.equals("com.nordanix.platform.android.ADD_NOTIFICATION"))
    {
      int when = intent.getIntExtra("com.nordanix.platform.android.NOTIFICATION_WHEN", 0);
      String title = intent.getStringExtra("com.nordanix.platform.android.NOTIFICATION_TITLE");
      String message = intent.getStringExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE");
      int badge = intent.getIntExtra("com.nordanix.platform.android.NOTIFICATION_BADGE", 0);
      int icon = intent.getIntExtra("com.nordanix.platform.android.NOTIFICATION_ICON", 0);

      NotificationRecord record = new NotificationRecord(when, title, message, badge, icon);
      // Duplicates by title and message are ignored, so a repeated ADD keeps the original fire
      // time rather than moving it.
      if (-1 == findNotification(record))
      {
        record.m_addedAt = System.currentTimeMillis();
        // NOTIFICATION_WHEN is a delay in seconds turned into an absolute time, e.g. when = 30
        // added at t gives t + 30000; multiplying by a long keeps when = 3,000,000 from
        // overflowing int, giving 3,000,000,000 ms.
        record.m_fireAt = record.m_addedAt + (when * 1000L);
        m_notifications.addElement(record);
        saveNotifications(getApplicationContext());
        // Rescheduling picks the new record if it now fires first.
        resetTimer();
      }
      else
      {
        GluDebug.DDD();
      }
    }
    else if (action.equals("com.nordanix.platform.android.REMOVE_NOTIFICATION"))
    {
      String title = intent.getStringExtra("com.nordanix.platform.android.NOTIFICATION_TITLE");
      String message = intent.getStringExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE");

      // Only title and message take part in the match, so the other fields are zero.
      NotificationRecord record = new NotificationRecord(0, title, message, 0, 0);
      int index = findNotification(record);
      if (-1 != index)
      {
        m_notifications.remove(index);
        saveNotifications(getApplicationContext());
        resetTimer();
      }
      else
      {
        GluDebug.DDD();
      }
    }
    else if (action.equals("com.nordanix.platform.android.REMOVE_ALL_NOTIFICATIONS"))
    {
      // An empty queue leaves resetTimer's index at -1, so after the clear no task is scheduled.
      m_notifications.clear();
      saveNotifications(getApplicationContext());
      resetTimer();
    }
    else if (action.equals("com.nordanix.platform.android.APP_STATE"))
    {
      // m_state picks the delivery path in m_fireHandler: 1 broadcasts to the app, 2 posts a
      // status-bar notification; an intent without the extra gives 2.
      m_state = intent.getIntExtra("com.nordanix.platform.andoird.APP_STATE_STATE", 2);
    }
    else if (action.equals("com.nordanix.platform.android.ADD_PUSH_NOTIFICATION"))
    {
      GluNotificationConstants.logIntent(intent);
      int id = intent.getIntExtra("com.urbanairship.push.NOTIFICATION_ID", 0);
      String alert = intent.getStringExtra("com.nordanix.platform.android.PUSH_NOTIFICATION_PAYLOAD");
      PushRecord record = new PushRecord(id, alert);
      // The stored list is reloaded before appending so the save below keeps pushes written
      // earlier, even when START never ran in this instance and m_pushes is still empty.
      loadPushes(getApplicationContext());
      m_pushes.addElement(record);
      savePushes(getApplicationContext());
    }
    else if (action.equals("com.nordanix.platform.android.CLEAR_PUSH_NOTIFICATIONS"))
    {
      GluNotificationConstants.logIntent(intent);
      m_pushes.clear();
      savePushes(getApplicationContext());
    }
    else if (action.equals("com.nordanix.platform.android.CLEAR_PUSH_NOTIFICATION_OPENED"))
    {
      GluNotificationConstants.logIntent(intent);
      int id = intent.getIntExtra("com.urbanairship.push.NOTIFICATION_ID", 0);
      String alert = intent.getStringExtra("com.nordanix.platform.android.PUSH_NOTIFICATION_PAYLOAD");
      PushRecord record = new PushRecord(id, alert);
      GluDebug.DDD("New push, id: " + id + ", alert: " + alert);
      loadPushes(getApplicationContext());
      m_pushes.addElement(record);
      savePushes(getApplicationContext());
      // After storing the push the main activity is launched; FLAG_ACTIVITY_NEW_TASK is required
      // to start an activity from a non-activity context such as the application context.
      Intent launchIntent = new Intent(Intent.ACTION_MAIN);
      launchIntent.setClass(getApplicationContext(), ((GluApplication)getApplication()).getMainActivityClass());
      launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Context context = getApplicationContext();
      context.startActivity(launchIntent);
    }
    else if (action.equals("com.nordanix.platform.android.HANDLE_PUSH_NOTIFICATIONS"))
    {
      loadPushes(getApplicationContext());
      // Each stored push goes to native code in arrival order, then the list is cleared and saved
      // so a later HANDLE call does not hand them over again.
      for (PushRecord record: m_pushes)
      {
        handlePushNotification(record.m_id, record.m_alert);
      }
      m_pushes.clear();
      savePushes(getApplicationContext());
    }
    else if (action.equals("com.nordanix.platform.android.ENABLE_PUSH_NOTIFICATIONS"))
    {
      boolean enable = intent.getBooleanExtra("com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", false);
      // PUSH_ENABLED in the push library's preferences decides the branch: enabling first disables
      // push and then enables it when the flag reads false; disabling acts only when the flag
      // reads true and also drops stored pushes.
      PushPreferences prefs = PushManager.shared().getPreferences();
      if (enable)
      {
        PushManager.disablePush();
        if (!prefs.getBoolean("com.urbanairship.push.PUSH_ENABLED", false)) {
          PushManager.enablePush();
        }
      } else {
        if (prefs.getBoolean("com.urbanairship.push.PUSH_ENABLED", false)) {
          PushManager.disablePush();
          m_pushes.clear();
          savePushes(getApplicationContext());
        }
      }
    }
    dumpNotifications();
  }

  /*
   * Load saved notifications from flat file.
   */
  private void loadNotifications(Context context)
  {

    FileInputStream fis = null;
    ObjectInputStream ois = null;

    try
    {
      fis = context.openFileInput("notifications.txt");
      if (null != fis)
      {
        ois = new ObjectInputStream(fis);
        // The file holds the count written by saveNotifications followed by that many records. The
        // list is cleared only after the count is read, so a missing or empty file leaves it
        // unchanged, and a read error partway leaves the records read so far.
        int size = ois.readInt();
        m_notifications.clear();

        for (int i = 0; i < size; i += 1)
        {
          NotificationRecord record = (NotificationRecord)ois.readObject();
          m_notifications.add(record);
        }
      }
    }
    catch (FileNotFoundException e)
    {
      GluDebug.DDD();
    }
    catch (IOException e)
    {
      GluDebug.DDD();
    }
    catch (ClassNotFoundException e)
    {
      GluDebug.DDD();
    }
    finally
    {
      try
      {
        if (null != ois)
        {
          ois.close();
        }
        if (null != fis)
        {
          fis.close();
        }
      }
      catch (IOException e)
      {
        GluDebug.DDD();
      }
    }
  }

  /*
   * Load saved pushes from flat file.
   */
  private void loadPushes(Context context)
  {
    FileInputStream fis = null;
    ObjectInputStream ois = null;

    try
    {
      fis = context.openFileInput("pushes.txt");
      if (null != fis)
      {
        ois = new ObjectInputStream(fis);
        // Same layout as the notification file: a count, then that many PushRecord objects.
        int size = ois.readInt();
        m_pushes.clear();

        for (int i = 0; i < size; i += 1)
        {
          PushRecord record = (PushRecord)ois.readObject();
          m_pushes.add(record);
        }
      }
    }
    catch (FileNotFoundException e)
    {
      GluDebug.DDD();
    }
    catch (IOException e)
    {
      GluDebug.DDD();
    }
    catch (ClassNotFoundException e)
    {
      GluDebug.DDD();
    }
    finally
    {
      try
      {
        if (null != ois)
        {
          ois.close();
        }
        if (null != fis)
        {
          fis.close();
        }
      }
      catch (IOException e)
      {
        GluDebug.DDD();
      }
    }
  }

  /*
   * This method removes outdated notifications from the list, i.e. those
   * whose fire time has already passed.
   */
  private void removeDeadNotifications()
  {
    // Only records strictly earlier than now are dropped, e.g. fireAt = now - 1 is removed while
    // fireAt = now is kept and fires at once. Iterator.remove lets the Vector shrink during the
    // walk; the result is not saved here.
    long now = System.currentTimeMillis();

    Iterator<NotificationRecord> it = m_notifications.iterator();
    while (it.hasNext())
    {
      NotificationRecord notification = it.next();
      if (notification.m_fireAt < now)
      {
        it.remove();
      }
    }
  }

  /*
   * Schedules a fire task for the queued notification whose fire time is
   * closest to now.
   */
  private void resetTimer()
  {
    long now = System.currentTimeMillis();
    long minTime = Long.MAX_VALUE;
    long delta = Long.MAX_VALUE;
    int index = -1;

    // drop the previously scheduled task, its index may no longer be valid
    if (null != m_eventFuture)
    {
      m_eventFuture.cancel(false);
      // Only the future is dropped; a FireTask already running can still post, and the handler
      // skips its record once that is no longer queued.
      m_eventFuture = null;
    }

    try
    {
      // The loop keeps the smallest fireAt - now, and the strict test keeps the earlier index on
      // ties. Example: fire times now+5000 and now+2000 give index 1 and a delay of 2000 ms; an
      // overdue record gives a negative delay, which the executor runs at once.
      for (int i = 0; i < m_notifications.size(); i += 1)
      {
        NotificationRecord record = m_notifications.elementAt(i);
        delta = record.m_fireAt - now;

        if (delta < minTime)
        {
          index = i;
          minTime = delta;
        }
      }

      if (-1 != index)
      {
        // FireTask carries the record at this index, so a later add or remove cannot make it
        // fire another one.
        FireTask task = new FireTask(index);
        m_eventFuture = m_executor.schedule(task, minTime, TimeUnit.MILLISECONDS);
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Overwrites notifications.txt with the count and then each record, the layout loadNotifications
   * reads back; fire times are stored as absolute milliseconds, so they survive a reload.
   */
  private void saveNotifications(Context context)
  {

    FileOutputStream fos = null;
    ObjectOutputStream oos = null;

    try
    {
      fos = context.openFileOutput("notifications.txt", Context.MODE_PRIVATE);
      if (null != fos)
      {
        oos = new ObjectOutputStream(fos);
        oos.writeInt(m_notifications.size());

        for (NotificationRecord notification : m_notifications)
        {
          oos.writeObject(notification);
        }
      }
    }
    catch (FileNotFoundException e)
    {
      GluDebug.DDD();
    }
    catch (IOException e)
    {
      GluDebug.DDD();
    }
    finally
    {
      try
      {
        if (null != oos)
        {
          oos.close();
        }
        if (null != fos)
        {
          fos.close();
        }
      }
      catch (IOException e)
      {
        GluDebug.DDD();
      }
    }
  }

  /**
   * Overwrites pushes.txt with the count and each PushRecord in order; write errors are only
   * logged.
   */
  private void savePushes(Context context)
  {

    FileOutputStream fos = null;
    ObjectOutputStream oos = null;

    try
    {
      fos = context.openFileOutput("pushes.txt", Context.MODE_PRIVATE);
      if (null != fos)
      {
        oos = new ObjectOutputStream(fos);
        oos.writeInt(m_pushes.size());

        for (PushRecord push : m_pushes)
        {
          oos.writeObject(push);
        }
      }
    }
    catch (FileNotFoundException e)
    {
      GluDebug.DDD();
    }
    catch (IOException e)
    {
      GluDebug.DDD();
    }
    finally
    {
      try
      {
        if (null != oos)
        {
          oos.close();
        }
        if (null != fos)
        {
          fos.close();
        }
      }
      catch (IOException e)
      {
        GluDebug.DDD();
      }
    }
  }

  /**
   * A scheduled local notification.
   */
  private final static class NotificationRecord implements Serializable
  {
    public NotificationRecord(int when, String title, String message, int badge, int icon)
    {
      m_when = when;
      m_title = title;
      m_message = message;
      m_badge = badge;
      m_icon = icon;
    }

    /**
     * Compares title and message only, the match used by ADD and REMOVE. equals is not overridden,
     * so Vector.contains and remove in m_fireHandler match by identity instead.
     */
    public final boolean equal(NotificationRecord r)
    {
      return r.m_title.equals(m_title) && r.m_message.equals(m_message);
    }

    /**
     * Delay in seconds as received; scheduling uses m_fireAt instead.
     */
    public int m_when;
    public String m_title;
    public String m_message;
    public int m_badge;
    public int m_icon;

    /**
     * Wall-clock time in ms when the record was queued.
     */
    public long m_addedAt;

    /**
     * Absolute wall-clock fire time in ms, m_addedAt plus m_when seconds; resetTimer and
     * removeDeadNotifications compare it with currentTimeMillis.
     */
    public long m_fireAt;
  }

  /**
   * Serialized into pushes.txt; holds the push library's notification id and the payload text
   * handed to native code.
   */
  private final static class PushRecord implements Serializable
  {
    public PushRecord(int id, String alert)
    {
      m_id = id;
      m_alert = alert;
    }
    public int m_id;
    public String m_alert;
  }

  /**
   * Runs on the executor thread and only posts a message, so the queue and m_state are touched on
   * the handler's thread, not here.
   */
  private final class FireTask implements Runnable
  {
    public FireTask(int index)
    {
      m_index = index;
      m_record = m_notifications.elementAt(index);
    }

    public final void run()
    {
      GluDebug.DDD("Triggered - index: " + m_index);
      Message msg = m_fireHandler.obtainMessage(FIRE_NOTIFICATION, m_index, 0, m_record);
      m_fireHandler.sendMessage(msg);
    }

    /**
     * Used only for logging and as arg1 of the message; the handler reads only msg.obj.
     */
    private int m_index;

    private NotificationRecord m_record;
  }

  /*
   * The handler is notified when a local timer elapses and its associated
   * notification needs to be delivered. Depending on the last reported app
   * state the notification is either broadcast to the running application or
   * shown in the status bar.
   */
  private Handler m_fireHandler = new Handler()
  {
    // Created by a field initializer, this Handler is bound to the looper of the thread that
    // constructs the service, so deliveries run there rather than on the executor thread.
    public final void handleMessage(Message msg)
    {

      switch (msg.what)
      {
        case FIRE_NOTIFICATION:
        {
          NotificationRecord record = null;

          GluDebug.DDD();
          // msg.obj is the record the timer was set for. A remove since then may have taken it out
          // of the list, or an earlier message already delivered it; then there is nothing to do.
          record = (NotificationRecord)msg.obj;
          // contains compares by identity, so a record replaced by a START reload does not match a
          // message posted before that reload.
          if (!m_notifications.contains(record))
          {
            break;
          }

          switch (m_state)
          {
            case 1: // running
            {
              // The broadcast carries only title and message, for the running app to show itself.
              Intent intent = new Intent("com.nordanix.platform.android.NOTIFICATION_FIRED");
              intent.putExtra("com.nordanix.platform.android.NOTIFICATION_TITLE", record.m_title);
              intent.putExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE", record.m_message);
              sendBroadcast(intent);
              break;
            }
            case 2: // paused
            {
              Context context = getApplicationContext();
              NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
              String title = record.m_title;
              String message = record.m_message;
              int smallIcon = record.m_icon;

              // The record's icon is the small icon, and the title also serves as ticker text.
              Notification notification = new Notification(smallIcon, title, System.currentTimeMillis());
              Intent intent = new Intent(context, ((GluApplication)getApplication()).getMainActivityClass());

              // Request code 0 means every notification shares one PendingIntent; a tap dismisses
              // the notification.
              PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
              notification.flags |= Notification.FLAG_AUTO_CANCEL;

              notification.setLatestEventInfo(context, title, message, pendingIntent);

              // Each post uses a new id so earlier notifications stay visible; ids run 1 to 5000,
              // so after 5000 the counter reaches 5001, returns to 1, and the 5001st post replaces
              // the first if it is still shown.
              notificationManager.notify(m_notificationId, notification);
              m_notificationId += 1;
              if (m_notificationId > 5000)
              {
                m_notificationId = 1;
              }
              break;
            }
            default:
              assert (false);
          }

          // The record is removed only after it is delivered.
          m_notifications.remove(record);
          // Saving and rescheduling after removal aim the timer at the next earliest record.
          saveNotifications(getApplicationContext());
          resetTimer();
          dumpNotifications();
          break;
        }
        default:
        {
          assert (false);
        }
      }
    }
  };

  /**
   * The only message code the handler acts on.
   */
  private static final int FIRE_NOTIFICATION = 1;

  /**
   * Local notification queue in the order added; read and changed by handleCommand, the FireTask
   * constructor and the handler.
   */
  private Vector<NotificationRecord> m_notifications = new Vector<NotificationRecord>();

  private Vector<PushRecord> m_pushes = new Vector<PushRecord>();

  /**
   * Single-thread scheduler; null until START and again after STOP, which is how STOP decides
   * whether to save.
   */
  private ScheduledThreadPoolExecutor m_executor;

  /**
   * The one pending fire task, replaced on every resetTimer.
   */
  private ScheduledFuture<?> m_eventFuture;

  /**
   * Last reported app state, 1 running or 2 paused; starts at 2 so deliveries go to the status bar
   * until the app reports.
   */
  private int m_state = 2;

  /**
   * Next status-bar notification id, kept between 1 and 5000.
   */
  private int m_notificationId = 1;

  @Override
  public void onCreate()
  {
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Returning null means the service can only be started, not bound.
    return null;
  }

  @Override
  public void onDestroy()
  {
    if (null != m_executor)
    {
      // Pending fire tasks are dropped; nothing is saved here.
      m_executor.shutdownNow();
    }
  }

  @Override
  public void onStart(Intent intent, int startId)
  {
    // onStart serves platforms that call it instead of onStartCommand; a null intent is skipped.
    if (null != intent)
    {
      handleCommand(intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (null != intent)
    {
      handleCommand(intent);
    }
    // START_STICKY lets the system restart the service after it is killed without redelivering an
    // intent, hence the null check above.
    return START_STICKY;
  }
}
