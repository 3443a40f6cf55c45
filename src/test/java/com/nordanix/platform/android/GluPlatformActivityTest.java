/*
 * Robolectric tests that drive the game activity through its lifecycle, input, audio, asset,
 * service and notification calls. Each test checks the result in two places: the Android shadows
 * (volume, vibrator, started intents, dialogs, sensors) and the text the engine side prints to the
 * captured output. A test launches ZombSniper through the inherited launchGame, usually gives it a
 * surface, and reads engine calls incrementally with take, which records in taken how much output
 * it has already consumed. Frame callbacks are left out of take and counted separately by frames,
 * and the view's tick timer and executor are read by reflection.
 */
package com.nordanix.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.nordanix.android.zombsniper.ZombSniper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The game activity as Android drives it and as the engine calls it back (GluCallback). The engine
 * stand-in prints each call through System.out, which is captured.
 */
@RunWith(RobolectricTestRunner.class)
public class GluPlatformActivityTest extends RunningGameTest
{
    /**
     * Length of the captured engine output already returned by take; take resumes from here, so a
     * test that resets the output must also zero it, as the marker test does.
     */
    private int taken;
    private ZombSniper game;

    /**
     * Launches the game, then discards the startup calls (initialise, setWindow, onCreate,
     * onStart) so later take results hold only what the test itself caused.
     */
    private ZombSniper startGame()
    {
        game = launchGame();
        take();
        return game;
    }

    /** The engine calls since the last take, frames left out, one a line, without the handle. */
    private String take()
    {
        String all = engine.toString();
        String calls = "";
        // Only the text after taken is scanned, so each call line is reported once; splitting on
        // \R accepts any line break the output uses.
        for (String line : all.substring(taken).split("\\R"))
        {
            if (line.startsWith("GluPlatformActivityJNI.") && !line.contains("onDrawFrame("))
            {
                // 23 is the length of the "GluPlatformActivityJNI." prefix, and the regex then
                // drops handle=N with its following comma, so
                // "GluPlatformActivityJNI.onKeyDown(handle=5, keyCode=12)" becomes
                // "onKeyDown(keyCode=12)".
                calls += line.substring(23).replaceAll("handle=\\d+(, )?", "") + "\n";
            }
        }
        // Moved past the whole output, skipped frame lines included, so they are never scanned
        // again.
        taken = all.length();
        return calls;
    }

    /** Only the names of the calls, space separated. */
    private String names()
    {
        // Each "name(args)\n" collapses to "name " because . stops at a line break, so
        // "onPause()\nonStop()\n" becomes "onPause onStop" after trim.
        return take().replaceAll("\\(.*\\n", " ").trim();
    }

    private int frames()
    {
        // Counts every onDrawFrame( in the whole output, not only since the last take; the -1
        // limit keeps a trailing empty piece, so text ending in two calls splits into three pieces
        // and gives 2.
        return engine.toString().split("onDrawFrame\\(", -1).length - 1;
    }

    private static void idle()
    {
        // Runs the work queued on the main looper, where posted lifecycle and UI steps complete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScheduledFuture<?> ticks(GluMainView view) throws Exception
    {
        // The view's current periodic tick task, read by reflection: a cancelled or finished task
        // reports isDone, and a rescheduled one shows a new delay.
        Field field = GluMainView.class.getDeclaredField("m_TickTaskFuture");
        field.setAccessible(true);
        return (ScheduledFuture<?>) field.get(view);
    }

    private static MotionEvent.PointerCoords[] coords(int... xy)
    {
        // Values are read in x, y pairs; an odd trailing value is dropped by the integer division.
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++)
        {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return coords;
    }

    /** A touch event with these pointer ids at these points (x, y per pointer); index goes into the action. */
    private static MotionEvent touch(int action, int index, int[] ids, int... xy)
    {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = ids[i];
        }
        // The pointer index is shifted into the action bits, so ACTION_POINTER_DOWN with index 1
        // marks the second pointer as the one that went down; times, meta state and flags are zero
        // and precision is 1.
        return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids.length, pointers, coords(xy), 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void key(int action, int code, int meta)
    {
        // Down and event times are 0 and the repeat count is 0; meta carries the shift state for
        // the key table test.
        game.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, meta));
    }

    private Sensor addAccelerometer(float range)
    {
        // Registered with the shadow SensorManager before startGame, so the game finds an
        // accelerometer with the range the test chose.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensor).setMaximumRange(range);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    private void sense(Sensor sensor, float... values)
    {
        // Hands one reading directly to every registered listener, so the result can be checked on
        // the very next line.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /** Tilts the device so the orientation listener reads these degrees. */
    private void tilt(Sensor sensor, int degrees)
    {
        // Gravity of 9.8 is split between x and y by the angle 90 - degrees: 0 degrees gives x =
        // 0, y = 9.8; 90 degrees gives x = -9.8, y = 0; z stays 0.
        double angle = Math.toRadians(90 - degrees);
        sense(sensor, (float) -Math.cos(angle) * 9.8f, (float) Math.sin(angle) * 9.8f, 0);
    }

    @Test
    public void lifecycleReachesTheEngineAndTheViewTicksAtTheEnginesRate() throws Exception
    {
        game = launchGame();
        // Launch alone reaches the engine as these four calls, before any surface exists.
        assertEquals("initialise setWindow onCreate onStart", names());
        // Paused before the view ever had a surface: the last frame asks to reschedule a timer that never ran.
        controller.pause();
        idle();
        controller.resume();
        // Only onPause shows here: the resume is not yet forwarded and comes out together with the
        // surface calls once giveSurface runs.
        assertEquals("onPause", names());
        GluMainView view = giveSurface();
        assertEquals("onResume surfaceCreated surfaceChanged", names());
        // A fresh surface starts the periodic tick with a delay of at most 33 ms.
        assertTrue(ticks(view).getDelay(TimeUnit.MILLISECONDS) <= 33);
        // Frames are drawn off the test thread, so the count is polled rather than read once.
        assertTrue(waitFor(() -> frames() > 3));

        game.SetTickRate(60000);
        // After the rate change the next tick lies further out than 33 ms, so the running task was
        // replaced; the new period is applied by a later tick, not by the call itself, hence the
        // polling.
        assertTrue(waitFor(() -> { try { return ticks(view).getDelay(TimeUnit.MILLISECONDS) > 33; } catch (Exception e) { return false; } }));

        game.onLowMemory();
        Configuration turned = new Configuration(game.getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // Sent twice with the same orientation, yet the expected names hold a single
        // onOrientationChanged, so a repeat of the current orientation is not passed on.
        controller.configurationChange(turned);
        controller.configurationChange(turned);
        controller.pause();
        // Pausing cancels the tick task.
        assertTrue(ticks(view).isDone());
        controller.stop();
        controller.restart();
        controller.resume();
        controller.windowFocusChanged(true);
        // After resume and window focus the view holds a new, live task.
        assertFalse(ticks(view).isDone());
        assertEquals("onLowMemory onOrientationChanged onPause onStop onRestart onStart onResume", names());
        controller.pause().stop().destroy();
        controller = null;
        // Teardown ends with tidy and uninitialise, after the lifecycle calls.
        assertEquals("onPause onStop onDestroy tidy uninitialise", names());
    }

    @Test
    public void tickRatesMinusOneAndZeroAndANewSurfaceKeepOneTimer() throws Exception
    {
        startGame();
        GluMainView view = giveSurface();
        assertTrue(waitFor(() -> frames() > 3));
        // The view's scheduler, read by reflection so queued tasks can be counted directly.
        Field executor = GluMainView.class.getDeclaredField("m_Executor");
        executor.setAccessible(true);

        // -1 while ticking: the periodic task ends after one more frame
        game.SetTickRate(-1);
        // The periodic task itself completes, so its future reports done.
        assertTrue(waitFor(() -> { try { return ticks(view).isDone(); } catch (Exception e) { return false; } }));
        // Any frame still in flight lands in the first 100 ms; the next 200 ms must add none.
        Thread.sleep(100);
        int frames = frames();
        Thread.sleep(200);
        assertEquals(frames, frames());

        // 0 across pause and resume: no periodic task
        game.SetTickRate(0);
        controller.pause();
        idle();
        controller.resume();
        idle();
        // With rate 0, neither the pause nor the resume leaves anything queued on the executor.
        assertEquals(0, ((ScheduledThreadPoolExecutor) executor.get(view)).getQueue().size());

        // a surface made again after a rate change keeps the one periodic task
        game.SetTickRate(20);
        controller.pause();
        controller.resume();
        game.SetTickRate(60000);
        // The new period is awaited so ticking has settled before the surface is torn down and
        // rebuilt.
        assertTrue(waitFor(() -> { try { return ticks(view).getDelay(TimeUnit.MILLISECONDS) > 33; } catch (Exception e) { return false; } }));
        // Every registered holder callback is told the surface is gone, as Android does before
        // handing out a new one.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
        {
            callback.surfaceDestroyed(view.getHolder());
        }
        giveSurface();
        ((ScheduledThreadPoolExecutor) executor.get(view)).purge();
        assertEquals(1, ((ScheduledThreadPoolExecutor) executor.get(view)).getQueue().size());
    }

    @Test
    public void touchKeysAndAccelerometerReachTheEngine() throws Exception
    {
        // The touchscreen feature and the accelerometer are set up before startGame, so they exist
        // when the activity first looks for them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        Sensor accelerometer = addAccelerometer(19.6f);
        startGame();
        giveSurface();
        take();

        // Single-pointer events report pointer id 0; down is 1 for began and moved and 0 for
        // ended.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 100, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 150, 110, 0));
        assertEquals("TouchBegan(x=100, y=100, pid=0, down=1)\nTouchMoved(x=150, y=100, pid=0, down=1)\nTouchEnded(x=150, y=110, pid=0, down=0)\n", take());

        // With multiple touch on, each pointer id is tracked and reported separately.
        game.EnableMultipleTouch(true);
        int[] both = { 0, 7 };
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, new int[] { 0 }, 10, 10));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, both, 10, 10, 200, 200));
        MotionEvent move = touch(MotionEvent.ACTION_MOVE, 0, both, 50, 10, 200, 250);
        // addBatch makes the first sample historical, so both pointers are reported at 50,10 /
        // 200,250 first and then at the current 90,10 / 200,300.
        move.addBatch(0, coords(90, 10, 200, 300), 0);
        game.dispatchTouchEvent(move);
        // POINTER_UP at index 0 ends only pid 0; the cancel that follows carries only id 7 and
        // cancels just that one.
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, both, 90, 10, 200, 300));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, new int[] { 7 }, 200, 300));
        assertEquals("TouchBegan(x=10, y=10, pid=0, down=1)\nTouchBegan(x=200, y=200, pid=7, down=1)\n"
                + "TouchMoved(x=50, y=10, pid=0, down=1)\nTouchMoved(x=200, y=250, pid=7, down=1)\n"
                + "TouchMoved(x=90, y=10, pid=0, down=1)\nTouchMoved(x=200, y=300, pid=7, down=1)\n"
                + "TouchEnded(x=90, y=10, pid=0, down=0)\nTouchCancelled(x=200, y=300, pid=7, down=0)\n", take());
        // A cancel with two pointers down cancels both, so id 7 can press again.
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, new int[] { 0 }, 10, 10));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, both, 10, 10, 200, 200));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, both, 10, 10, 200, 200));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, new int[] { 7 }, 30, 30));
        assertEquals("TouchBegan(x=10, y=10, pid=0, down=1)\nTouchBegan(x=200, y=200, pid=7, down=1)\nTouchCancelled(x=10, y=10, pid=0, down=0)\n"
                + "TouchCancelled(x=200, y=200, pid=7, down=0)\nTouchBegan(x=30, y=30, pid=7, down=1)\n", take());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume keys act on the music stream directly: 5 becomes 6, and the expected engine calls
        // below contain neither volume key.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The back key reaches the engine as keyCode 12, on down and on up.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        // An ACTION_MULTIPLE event with repeat count 2 for the 5 key becomes two down/up pairs of
        // 53, the character code of '5'.
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_5, 2));
        assertEquals("onKeyDown(keyCode=12)\nonKeyUp(keyCode=12)\nonKeyDown(keyCode=53)\nonKeyUp(keyCode=53)\nonKeyDown(keyCode=53)\nonKeyUp(keyCode=53)\n", take());

        // Readings are converted before reaching the engine; the assertion pins the result for
        // 9.8, half of GRAVITY_EARTH and -19.6 on a sensor with a 19.6 range.
        sense(accelerometer, 9.8f, SensorManager.GRAVITY_EARTH / 2, -19.6f);
        assertEquals("pushAccelerometerValues(x=-0.500000, y=0.500000, z=1.000000)\n", take());
    }

    @Test
    public void enumerationAndFilesComeFromTheApkAssets() throws Exception
    {
        startGame();
        // The APK assets under levels hold one.txt (10 bytes) and theme.ogg (4 bytes), listed in
        // that order.
        assertTrue(game.APKExistsDir("levels"));
        assertFalse(game.APKExistsDir("none"));
        assertTrue(game.EnumInit("levels", false));
        EnumResult first = game.EnumNext();
        EnumResult second = game.EnumNext();
        assertEquals("one.txt 10 theme.ogg 4", first.m_Filename + " " + first.m_Length + " " + second.m_Filename + " " + second.m_Length);
        // EnumNext returns null once the listing is exhausted.
        assertNull(game.EnumNext());
        // With the second argument true, the same directory yields no entries.
        assertTrue(game.EnumInit("levels", true));
        assertNull(game.EnumNext());
        assertEquals(10, game.OpenAPKFile("levels/one.txt").getLength());
        // A missing asset opens as null rather than throwing.
        assertNull(game.OpenAPKFile("levels/none.txt"));
    }

    @Test
    public void pcmStreamAndSoundEventsGoThroughTheEngine() throws Exception
    {
        startGame();
        AudioTrack[] track = new AudioTrack[1];
        String[] written = { "" };
        // The listener sees every write to an AudioTrack; it keeps the track and appends each
        // write's length.
        ShadowAudioTrack.addAudioDataListener((t, bytes, format) -> { track[0] = t; written[0] += bytes.length + " "; });
        // Each write below is 4096 bytes, matching the fourth size argument.
        assertTrue(game.InitialiseSoundEngine(true, 22050, 2, 16, 4096, 1024));
        assertTrue(game.StartAudioStream());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track[0].getPlayState());
        // A periodic notification asks the engine for one buffer and writes it to the track.
        game.onPeriodicNotification(track[0]);
        game.StopAudioStream();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track[0].getPlayState());
        game.DestroySoundEngine();
        // Destroy releases the track, which then reports STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track[0].getState());
        // Callbacks that waited out the destroy find no track.
        game.onPeriodicNotification(track[0]);
        game.onMarkerReached(track[0]);
        // Exactly two 4096-byte writes and a single engine feed, so the callbacks after destroy
        // neither write nor reach the engine.
        assertEquals("4096 4096 ", written[0]);
        assertEquals("feedPCMMediaPlayer(buffer=byte[4096], sizeInBytes=4096) silence=4096\n", take());

        File sound = new File(game.getFilesDir(), "shot.ogg");
        new FileOutputStream(sound).close();
        // MediaInfo(100, 0) gives every source a 100 ms duration and no preparation delay, so 200
        // ms of looper time runs past completion; an empty file is therefore enough.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        MediaPlayer player = game.InitialiseSoundEvent(sound.getPath(), 77);
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // Completion is reported with the event id given when the sound was set up.
        assertEquals("SoundEventCompleted(event=77)\n", take());
        // A path with no file gives null instead of a player.
        assertNull(game.InitialiseSoundEvent(new File(game.getFilesDir(), "none.ogg").getPath(), 78));
    }

    @Test
    public void servicesReachAndroid() throws Exception
    {
        startGame();
        assertTrue(game.InitialiseVibrationEngine());
        // PlayVibration passes its milliseconds straight to the vibrator.
        game.PlayVibration(200);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        game.StopVibration();
        assertTrue(shadowOf(vibrator).isCancelled());
        game.DestroyVibrationEngine();

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        game.SetVolume((byte) 7);
        // SetVolume maps the engine's value onto the music stream's steps: 7 lands on 10 here, and
        // 10 gives the maximum in the key table test.
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // SystemMessageBox blocks its caller, so it runs on its own thread, as an engine call
        // would.
        Thread engineThread = new Thread(() -> game.SystemMessageBox("Saved", "Game saved"));
        engineThread.start();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saved / Game saved", shadowOf(box).getTitle() + " / " + shadowOf(box).getMessage());
        // A thread with this name shows the dialog and waits for the button; the test finds it by
        // name and checks that it is parked in WAITING while the caller is still alive.
        Thread waiting = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("SystemMessageBoxThread")).findFirst().get();
        assertTrue(waitFor(() -> waiting.getState() == Thread.State.WAITING));
        assertTrue(engineThread.isAlive());
        // The neutral button releases the wait; idle runs the click's follow-up on the main
        // looper, and the caller then returns within the join.
        box.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        engineThread.join(10000);
        assertFalse(engineThread.isAlive());

        game.LaunchURL("http://localhost/zombsniper");
        Intent view = shadowOf(game).getNextStartedActivity();
        // LaunchURL opens the address with ACTION_VIEW and FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.ACTION_VIEW + " http://localhost/zombsniper " + Intent.FLAG_ACTIVITY_NEW_TASK, view.getAction() + " " + view.getData() + " " + view.getFlags());

        game.StartMovieActivity("intro.mp4", 42);
        Intent movie = shadowOf(game).getNextStartedActivity();
        // The event id travels as a long extra under P + "Event".
        assertEquals(42, movie.getLongExtra(P + "Event", 0));
        GluMovieActivity player = Robolectric.buildActivity(GluMovieActivity.class, movie).setup().get();
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
        // The video path is the intent's external path extra plus the file name, and playback
        // starts during setup.
        assertEquals(movie.getStringExtra(P + "ExternalPath") + "intro.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Completion finishes the movie activity.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());

        assertTrue(game.SetDeviceOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.GetDeviceOrientation());
        assertTrue(game.GetDeviceAvailableMemory() >= 0);
        ShadowAudioTrack.setMinBufferSize(2048);
        assertEquals(2048, game.GetAndroidMinBufferSize(22050, 2, 16));
        ShadowAudioTrack.setMinBufferSize(-1);
        // A negative minimum buffer size from AudioTrack comes back as 0.
        assertEquals(0, game.GetAndroidMinBufferSize(22050, 2, 16));

        // Drains services started earlier, so only the three calls below are collected.
        while (shadowOf(app).getNextStartedService() != null) { }
        game.AddLocalNotification(3600, 2, "Zombies", "They are back");
        game.CancelAllLocalNotifications();
        game.EnablePushNotifications(false);
        String started = "";
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            assertEquals(GluNotificationService.class.getName(), intent.getComponent().getClassName());
            started += intent.getAction().substring(P.length()) + " " + intent.getIntExtra(P + "NOTIFICATION_WHEN", -1) + " " + intent.getIntExtra(P + "NOTIFICATION_BADGE", -1) + " "
                    + intent.getStringExtra(P + "NOTIFICATION_TITLE") + " " + intent.getStringExtra(P + "NOTIFICATION_MESSAGE") + " " + intent.getBooleanExtra(P + "ENABLE_NOTIFICATIONS_ENABLE", true) + "\n";
        }
        // Each call becomes one service intent, in call order; absent extras read back as the
        // defaults -1, null and true.
        assertEquals("ADD_NOTIFICATION 3600 2 Zombies They are back true\nREMOVE_ALL_NOTIFICATIONS -1 -1 null null true\nENABLE_PUSH_NOTIFICATIONS -1 -1 null null false\n", started);
        game.StartLocalNotificationService();
        // StartLocalNotificationService broadcasts to GluBroadcastHandler with the enable flag
        // set, rather than starting the service itself.
        Intent enable = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(GluBroadcastHandler.class.getName() + " true", enable.getComponent().getClassName() + " " + enable.getBooleanExtra(P + "ENABLE_NOTIFICATIONS_ENABLE", false));

        game.FinishApp();
        // FinishApp takes effect only after the main looper runs, so the finish is posted there.
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void moveThresholdFollowsTheScreenAndTrackersStayPackedUpToTenPointers()
    {
        // An 800x480 dp landscape screen at mdpi makes the short side 480 pixels, the figure the
        // move threshold is derived from.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land-mdpi");
        startGame();
        controller.windowFocusChanged(true);
        take();
        game.EnableMultipleTouch(true);
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, new int[] { 0 }, 100, 100));
        // 480 * 10 / 320 = 15: a first move of 14 is held back, 15 is reported, then every pixel.
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, new int[] { 0 }, 114, 86));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, new int[] { 0 }, 100, 115));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, new int[] { 0 }, 100, 116));
        assertEquals("TouchBegan(x=100, y=100, pid=0, down=1)\nTouchMoved(x=100, y=115, pid=0, down=1)\nTouchMoved(x=100, y=116, pid=0, down=1)\n", take());

        // Three down, the first up: the last tracker moves into its slot and is still found.
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] { 0, 1 }, 100, 116, 300, 300));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 2, new int[] { 0, 1, 2 }, 100, 116, 300, 300, 500, 300));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, new int[] { 0, 1, 2 }, 100, 116, 300, 300, 500, 300));
        // Only pid 2 changed position, so pid 1 at 300,300 produces no TouchMoved.
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, new int[] { 1, 2 }, 300, 300, 500, 350));
        assertEquals("TouchBegan(x=300, y=300, pid=1, down=1)\nTouchBegan(x=500, y=300, pid=2, down=1)\n"
                + "TouchEnded(x=100, y=116, pid=0, down=0)\nTouchMoved(x=500, y=350, pid=2, down=1)\n", take());

        // Ten pointers at most: with 1 and 2 down, ids 3..10 are tracked and 11 is ignored until one lifts.
        for (int id = 3; id <= 11; id++)
        {
            // Each event carries a single pointer, so the id alone selects the tracker.
            game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 0, new int[] { id }, id, id));
        }
        // Lifting the untracked id 11 produces no TouchEnded.
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, new int[] { 11 }, 11, 11));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, new int[] { 1 }, 300, 300));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 0, new int[] { 11 }, 11, 11));
        String calls = take();
        assertTrue(calls, calls.startsWith("TouchBegan(x=3, y=3, pid=3, down=1)\n"));
        assertTrue(calls, calls.endsWith("TouchBegan(x=10, y=10, pid=10, down=1)\nTouchEnded(x=300, y=300, pid=1, down=0)\nTouchBegan(x=11, y=11, pid=11, down=1)\n"));
        // Eight began calls (ids 3 to 10), one ended and one began for 11 make ten calls.
        assertEquals(10, calls.split("\n").length);
    }

    @Test
    public void keyTableShiftAndVolumeKeysClampedOnTheMusicStream()
    {
        startGame();
        // Digits and letters arrive as lowercase character codes, F1 arrives as 0, and a shifted C
        // arrives as 67, upper case.
        int[] codes = { KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_F1 };
        for (int code : codes)
        {
            key(KeyEvent.ACTION_DOWN, code, 0);
        }
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
        assertEquals("48 57 97 122 99 0 67", take().replaceAll("onKeyDown\\(keyCode=(\\d+)\\)\\n", "$1 ").trim());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // At the maximum, volume up stays put; from 1, two volume downs stop at 0.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        game.SetVolume((byte) 10);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // No volume key and no SetVolume call reached the engine.
        assertEquals("", take());
    }

    @Test
    public void autoRotationTurnsOnlyInsideTheWindowsOfAllowedOrientations()
    {
        Sensor accelerometer = addAccelerometer(19.6f);
        startGame();
        game.SetAutoRotationValues(1, 2, 0, 8);
        // StartAutoRotation takes a mask of allowed orientations, here 1 | 8, and returns true
        // when rotation starts.
        assertTrue(game.StartAutoRotation(1 | 8));
        // Each tilt is sent in turn and the requested orientation is read after it: 5, 30 and 85
        // keep portrait, 265 turns to landscape, 185 to reverse portrait, 10 leaves reverse
        // portrait in place, and 350 turns back to portrait.
        int[] tilts = { 5, 30, 85, 265, 185, 10, 350 };
        String turned = "";
        for (int degrees : tilts)
        {
            tilt(accelerometer, degrees);
            turned += game.getRequestedOrientation() + " ";
        }
        int portrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        int landscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int reversePortrait = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        assertEquals(portrait + " " + portrait + " " + portrait + " " + landscape + " " + reversePortrait + " " + reversePortrait + " " + portrait + " ", turned);
        assertTrue(game.StartAutoRotation(2));
        // With only mask 2 allowed, a 95-degree tilt requests reverse landscape.
        tilt(accelerometer, 95);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());
        game.StopAutoRotation();
        // After StopAutoRotation, tilts no longer change the requested orientation.
        tilt(accelerometer, 270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());
    }

    @Test
    public void markerRefillPushesTheRestOfAShortWriteBeforeAskingTheEngine() throws Exception
    {
        startGame();
        AudioTrack[] track = new AudioTrack[1];
        ShadowAudioTrack.addAudioDataListener((t, bytes, format) -> { track[0] = t; System.out.println("write " + bytes.length); });
        game.InitialiseSoundEngine(true, 22050, 1, 16, 4096, 2048);
        // The track took only 1000 bytes of the last buffer.
        Field offset = GluPlatformActivity.class.getDeclaredField("m_PCMBufferOffset");
        offset.setAccessible(true);
        offset.setInt(game, 1000);
        // The output is cleared and taken reset, so the assertion sees only the two markers; the
        // listener prints into the same captured stream, so writes and engine calls interleave in
        // the order they happened.
        engine.reset();
        taken = 0;
        game.onMarkerReached(track[0]);
        // The second marker starts from a fully written buffer, so it only feeds and writes 4096.
        game.onMarkerReached(track[0]);
        assertEquals("write 3096|feedPCMMediaPlayer(handle=1, buffer=byte[4096], sizeInBytes=4096) silence=4096|write 4096|"
                + "feedPCMMediaPlayer(handle=1, buffer=byte[4096], sizeInBytes=4096) silence=4096|write 4096|",
                engine.toString().replaceAll("GluPlatformActivityJNI\\.", "").replaceAll("handle=\\d+", "handle=1").replaceAll("\\R", "|"));
    }
}
