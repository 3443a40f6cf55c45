/*
 * Hosts a native game engine and defers almost all of its startup until resource download
 * finishes. onCreate hands ResDL a reflective callback, and onResDLDone then builds GluMainView,
 * collects device facts, storage paths and locale, initialises GluPlatformActivityJNI, and stores
 * the native handle that every later native call receives. Lifecycle, surface, key, touch and
 * accelerometer events are forwarded to native code only once ResDL.isResDLDone() is true. The
 * native side calls back through the GluCallback methods for notifications, PCM audio, vibration,
 * rotation, message boxes and asset enumeration. Touch state lives in a fixed pool of ten
 * trackers, and the PCM buffer and track are shared under the activity's monitor.
 */
package com.nordanix.platform.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.nordanix.android.iap.IAPJava;
import com.nordanix.android.tools.community.GluOpenFeint;
import com.nordanix.platform.android.resdl.GluUtil;
import com.nordanix.platform.android.resdl.ResDL;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * The activity implements the sensor, AudioTrack position, surface and GluCallback interfaces, so
 * the platform and the native engine both reach the Java side through this single object.
 */
public class GluPlatformActivity extends Activity implements SensorEventListener, AudioTrack.OnPlaybackPositionUpdateListener, SurfaceHolder.Callback, GluCallback
{
    /**
     * Set in onCreate and read by the static onResDLDone, which ResDL calls through reflection. It
     * holds the most recently created activity.
     */
    public static GluPlatformActivity instance = null;
    /**
     * Kept from onCreate because the native state it may carry is only read later, in
     * iOnResDLDone, after the download has finished.
     */
    private Bundle m_SavedInstanceState = null;

    /**
     * Created in a field initializer, so it runs on the thread that constructs the activity. A
     * message with what 0 carries a SystemMessageBoxMessage. The dialog can't be cancelled, so
     * only its OK button calls markAsDone, which wakes the runner thread blocked in waitTillDone.
     */
    public Handler m_SMBHandler = new Handler()
    {
        public final void handleMessage(Message message)
        {
            switch (message.what)
            {
                case 0:
                    SystemMessageBoxMessage systemMessageBoxMessage = (SystemMessageBoxMessage) message.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(systemMessageBoxMessage.m_Context);
                    builder.setTitle(systemMessageBoxMessage.m_Title);
                    builder.setMessage(systemMessageBoxMessage.m_Text);
                    builder.setCancelable(false);
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            systemMessageBoxMessage.m_Runner.markAsDone();
                        }
                    });
                    builder.show();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Set from Build.VERSION.SDK_INT in iOnResDLDone. It stays 0 until the download has finished.
     */
    protected static int m_OSVersion = 0;
    private GluMainView m_MainView;
    private Vibrator m_Vibrator;
    /**
     * Returned by m_jni.onCreate and passed to every later native call. It holds its default of 0
     * until then.
     */
    private int m_NativeHandle;
    /**
     * Stays -1 until native code calls SetTickRate. GetTickRate hands it to whoever asks.
     */
    private int m_TickRateMS = -1;
    /**
     * The last Configuration.orientation that was forwarded. Because it starts at 0, the first
     * configuration change that reports a nonzero orientation notifies native code.
     */
    private int m_Orientation = 0;
    private boolean m_UsePCMMixing;
    /**
     * Exists only while PCM mixing is on, from InitialiseSoundEngine to DestroySoundEngine. The
     * synchronized audio callbacks treat null as meaning there is no track to fill.
     */
    private AudioTrack m_PCMMediaPlayer;
    private byte[] m_PCMBuffer;
    private int m_PCMBufferSizeInBytes;
    private int m_PCMBufferSizeInFrames;
    /**
     * Byte position within m_PCMBuffer up to which the last write was accepted. When it is below
     * m_PCMBufferSizeInBytes, onMarkerReached still has to push the tail.
     */
    private int m_PCMBufferOffset = 0;
    private boolean m_ListeningToAccelerometer;
    private boolean m_SupportsTouch;
    private boolean m_SupportsMultiTouch;
    private boolean m_bMultiTouchEnabled;
    /**
     * Count of active trackers. These always sit at m_aTouches[0..m_cTouches-1], and the count
     * never exceeds 10.
     */
    private int m_cTouches;
    /**
     * Pool of ten trackers made by resetTouches. Each tracker's m_Index matches its position in
     * the array, and removeTouchTracker keeps it that way.
     */
    private TouchTracker[] m_aTouches;
    /**
     * Acquired in onResume and released and nulled in onPause. The null check in onPause keeps the
     * release from running twice.
     */
    private PowerManager.WakeLock m_WakeLock;
    private int m_EnumIndex;
    /**
     * Names listed by EnumInit. EnumNext walks them from m_EnumIndex onwards and filters them by
     * m_EnumDirs.
     */
    private String m_Enum[];
    private String m_EnumPath;
    private boolean m_EnumDirs;
    private String m_InternalPath;
    private String m_ExternalPath;
    private String m_InternalAPKPath;
    /**
     * Bit masks given by SetAutoRotationValues. StartAutoRotation tests each against
     * allowedRotations to fill m_ValidOrientations.
     */
    private long m_Orientation0;
    private long m_Orientation90;
    private long m_Orientation180;
    private long m_Orientation270;
    /**
     * Indexes 0 to 3 stand for rotations of 0, 90, 180 and 270 degrees. The orientation listener
     * reads them.
     */
    private boolean m_ValidOrientations[] = new boolean[4];
    /**
     * The ActivityInfo orientation last requested by the rotation listener. It is compared with
     * new readings so that setRequestedOrientation is only called on a change.
     */
    private int m_CurrentOrientation = -1;

    /**
     * what 1 finishes the activity and what 2 initialises GluOpenFeint. Posting through this
     * handler makes FinishApp's finish() run on the handler's thread and not on the caller's.
     */
    public Handler m_Terminator = new Handler()
    {
        public final void handleMessage(Message message)
        {
            switch (message.what)
            {
                case 1:
                    finish();
                    break;
                case 2:
                    GluOpenFeint.instance.initialize();
                    break;
                default:
                    assert false;
                    break;
            }
        }
    };
    /**
     * Minimum movement in pixels, on either axis, before a new touch reports its first move. It is
     * computed from the screen size in iOnResDLDone.
     */
    private int m_TouchMoveThreshold;
    private GluPlatformActivityJNI m_jni = new GluPlatformActivityJNI();
    private OrientationEventListener m_OrientationListener;
    /**
     * Tracks whether the receiver is registered, so that onPause only calls unregisterReceiver
     * after onViewFocus has registered it. Android throws on unregistering a receiver that isn't
     * registered.
     */
    private boolean m_bNotificationReceiverRegistered = false;
    /**
     * Passes the title and message extras of a fired local notification to native LocalEvent. It
     * only receives while registered, which is from view focus after a resume until the next
     * pause.
     */
    private BroadcastReceiver m_NotificationReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String title = intent.getStringExtra("com.nordanix.platform.android.NOTIFICATION_TITLE");
            String message = intent.getStringExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE");
            GluDebug.DDD("About to fire notification - title: " + title + ", message: " + message);
            m_jni.LocalEvent(m_NativeHandle, title, message);
        }
    };

    /**
     * Searches the active part of the pool for pid. If it is missing and fewer than 10 trackers
     * are active, the next free slot is claimed with mode 0. With 10 active it returns null.
     * Callers then look at m_Mode, so only touchBegan does anything with a freshly claimed slot.
     */
    private TouchTracker getTouchTracker(int pid)
    {
        TouchTracker touchTracker;
        int i = 0;
        while (true)
        {

            if (i >= m_cTouches)
            {
                if (m_cTouches < 10)
                {
                    touchTracker = m_aTouches[m_cTouches++];
                    touchTracker.m_PointerId = pid;
                    touchTracker.m_Mode = 0;
                }
                else
                {
                    touchTracker = null;
                }
                break;
            }
            touchTracker = m_aTouches[i];
            if (touchTracker.m_PointerId == pid)
            {
                break;
            }
            i++;
        }
        return touchTracker;
    }

    /**
     * Only logging and bookkeeping happen here. The engine is set up later in iOnResDLDone, which
     * ResDL calls back once its resource download view has finished.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        String logFile = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "files" + File.separator + "zombsniper-log.txt";
        GluDebug.OpenFile();
        GluDebug.DDD("logFile: " + logFile);

        GluDebug.DDD();
        super.onCreate(savedInstanceState);

        GluDebug.DDD("Build.BOARD: " + Build.BOARD);
        GluDebug.DDD("Build.BRAND: " + Build.BRAND);
        GluDebug.DDD("Build.CPU_ABI: " + Build.CPU_ABI);
        GluDebug.DDD("Build.DEVICE: " + Build.DEVICE);
        GluDebug.DDD("Build.DISPLAY: " + Build.DISPLAY);
        GluDebug.DDD("Build.FINGERPRINT: " + Build.FINGERPRINT);
        GluDebug.DDD("Build.HOST: " + Build.HOST);
        GluDebug.DDD("Build.ID: " + Build.ID);
        GluDebug.DDD("Build.MANUFACTURER: " + Build.MANUFACTURER);
        GluDebug.DDD("Build.MODEL: " + Build.MODEL);
        GluDebug.DDD("Build.PRODUCT: " + Build.PRODUCT);
        GluDebug.DDD("Build.TAGS: " + Build.TAGS);
        GluDebug.DDD("Build.TIME: " + Build.TIME);
        GluDebug.DDD("Build.TYPE: " + Build.TYPE);
        GluDebug.DDD("Build.USER: " + Build.USER);
        GluDebug.DDD("Build.VERSION.CODENAME: " + Build.VERSION.CODENAME);
        GluDebug.DDD("Build.VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL);
        GluDebug.DDD("Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
        GluDebug.DDD("Build.VERSION.SDK: " + Build.VERSION.SDK);
        GluDebug.DDD("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);

        String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        GluDebug.DDD("Device ID: " + deviceID);

        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo deviceConfigurationInfo = activityManager.getDeviceConfigurationInfo();
        GluDebug.DDD("GL Version: " + deviceConfigurationInfo.getGlEsVersion() + " " + Integer.toHexString(deviceConfigurationInfo.reqGlEsVersion));

        // Both static references are set before ResDL starts, because the reflective callback and
        // the IAP code reach this activity through them.
        instance = this;
        IAPJava.m_activity = this;
        m_SavedInstanceState = savedInstanceState;
        ResDL.init(this, GluPlatformActivity.class);
        // The lookup is by class name and method name with no parameters, so onResDLDone has to
        // stay a public static method with no arguments under that name.
        Method method = GluUtil.getMethod("com.nordanix.platform.android.GluPlatformActivity", "onResDLDone", new Class[0]);
        ResDL.loadResDownloadView(method);
    }

    /**
     * Static entry point that ResDL calls reflectively. It delegates to the activity stored in
     * instance.
     */
    public static void onResDLDone()
    {
        instance.iOnResDLDone();
    }

    /**
     * Builds the view and the native engine, then runs the start and resume steps that the
     * framework's own callbacks skipped while the download was still running.
     */
    public void iOnResDLDone()
    {
        m_OSVersion = Build.VERSION.SDK_INT;

        // add a main view to gl the app
        FrameLayout frameLayout = new FrameLayout(this);
        m_MainView = new GluMainView(getApplication(), this);
        frameLayout.addView(m_MainView);
        // The GPU surface type only has an effect on older platform versions.
        m_MainView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
        // Routes this view's surface creation, change and destruction to surfaceCreated,
        // surfaceChanged and surfaceDestroyed below.
        m_MainView.getHolder().addCallback(this);
        setContentView(frameLayout);

        PackageManager pkgMgr = getPackageManager();
        // Multi-touch stays off until native code calls EnableMultipleTouch, even on hardware that
        // supports it.
        m_bMultiTouchEnabled = false;
        m_SupportsTouch = pkgMgr.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        m_SupportsMultiTouch = pkgMgr.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        boolean isAccelerometerSupported = pkgMgr.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        boolean isGyroscopeSupported = pkgMgr.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        
        GluDebug.DDD("Touchscreen - touch: " + m_SupportsTouch + ", multitouch: " + m_SupportsMultiTouch);
        GluDebug.DDD("Accelerometer: " + isAccelerometerSupported + ", Gyroscope: " + isGyroscopeSupported);
        
        Locale locale = Locale.getDefault();
        // Each path ends with a separator, so native code can append a file name directly.
        // StartMovieActivity builds its temp and cache paths the same way.
        m_InternalPath = getFilesDir().getAbsolutePath() + File.separator;
        m_ExternalPath = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "files" + File.separator;
        m_InternalAPKPath = getDir("save", Context.MODE_PRIVATE) + File.separator;
        GluDebug.DDD("internalPath: " + m_InternalPath);
        GluDebug.DDD("externalPath: " + m_ExternalPath);
        GluDebug.DDD("internalAPKPath: " + m_InternalAPKPath);

        // Stays empty if the package lookup fails. That empty value is then what initialise
        // receives.
        String versionName = "";
        try
        {
            versionName = pkgMgr.getPackageInfo(getComponentName().getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            GluDebug.DDD();
            e.printStackTrace();
        }
        GluDebug.DDD("versionName: " + versionName);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        GluDebug.DDD("getWindowManager Screen size - width: " + width + ", height: " + height);
        // Scales 10 pixels per 320 pixels of the shorter screen side, with a minimum of 1. A
        // 480x800 screen gives 480*10/320 = 15, and a 240x320 screen gives 2400/320 = 7 after
        // integer division.
        m_TouchMoveThreshold = Math.max(1, ((Math.min(width, height) * 10) / 320));

        GluDebug.DDD("TouchMoveThreshold: " + m_TouchMoveThreshold);
        
        GluDebug.DDD("AppId: " + PushManager.shared().getPreferences().getString("com.urbanairship.push.APID", null));
        
        // initialise has to come before setWindow and onCreate, since both use the native side it
        // sets up. m_Handler is passed along so that native code can reach this activity's
        // handler.
        m_jni.initialise(this, m_Handler, m_InternalPath, m_ExternalPath, m_InternalAPKPath, File.separator,
                        locale.getLanguage(), locale.getCountry(), locale.getDisplayLanguage(), m_SupportsMultiTouch,
                        isAccelerometerSupported, isGyroscopeSupported, versionName, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                        Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT), Build.VERSION.SDK_INT, getRequestedOrientation(), width, height, PushManager.shared().getPreferences().getString("com.urbanairship.push.APID", null));

        m_jni.setWindow(m_MainView.getHolder());

        // The saved bytes come from the bundle key "GluSavedInstanceState". On a first launch
        // there is no bundle, so onCreate receives null.
        byte revivableState[] = null;
        if (m_SavedInstanceState != null)
        {
            revivableState = m_SavedInstanceState.getByteArray("GluSavedInstanceState");
        }

        // Every native call after this receives the returned handle.
        m_NativeHandle = m_jni.onCreate(revivableState, this);

        com.nordanix.platform.android.resdl.Debug.log("doing onStart()");
        // By now the framework has already run onStart and onResume, and each skipped native work
        // because the download wasn't done. Calling them again, including their super calls,
        // delivers start and then resume to native code in that order.
        onStart();
        com.nordanix.platform.android.resdl.Debug.log("doing onResume()");
        onResume();
        com.nordanix.platform.android.resdl.Debug.log("done modified code...");
    }

    /**
     * Only volume up and volume down count. Those keys are kept from native key handling in
     * onKeyDown and onKeyUp.
     */
    private static boolean isVolumeKey(int keyCode)
    {
        return (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode);
    }

    /**
     * Always returns true, so every key is consumed, including Back. Before the download finishes,
     * keys are simply swallowed. Afterwards, volume keys are handled here and all other keys go to
     * native code translated.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (ResDL.isResDLDone())
        {
            if (isVolumeKey(keyCode))
            {
                AudioManager audioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
                // Volume keys change the music stream here in steps of one, clamped to 0..max,
                // instead of reaching native code.
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Example: at volume 15 of a maximum of 15, volume up leaves newVolume at 15, so
                // no change is made and no volume UI is shown.
                int newVolume = volume;
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        if (volume > 0)
                        {
                            newVolume = volume - 1;
                        }
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        if (volume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                        {
                            newVolume = volume + 1;
                        }
                        break;
                }
                if (newVolume != volume)
                {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
                }
            }
            else
            {
                m_jni.onKeyDown(m_NativeHandle, translateKeyCode(keyCode, event));
            }
        }
        return true;
    }

    /**
     * Volume keys are skipped here too, so native code never sees a key up without the matching
     * key down.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (ResDL.isResDLDone() && !isVolumeKey(keyCode))
        {
            m_jni.onKeyUp(m_NativeHandle, translateKeyCode(keyCode, event));
        }
        return true;
    }

    /**
     * A repeated key is replayed to native code as count down and up pairs. KEYCODE_UNKNOWN is how
     * Android marks a multiple event that carries characters, and for that case the method returns
     * false so the framework keeps processing it.
     */
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event)
    {
        boolean consumed;

        if (ResDL.isResDLDone())
        {
            consumed = true;
            if (keyCode != KeyEvent.KEYCODE_UNKNOWN)
            {
                int nativeKeyCode = translateKeyCode(keyCode, event);
                for (int i = 0; i < count; i++)
                {
                    m_jni.onKeyDown(m_NativeHandle, nativeKeyCode);
                    m_jni.onKeyUp(m_NativeHandle, nativeKeyCode);
                }
            }
            else
            {
                consumed = false;
                GluDebug.DDD();
            }
        }
        else
        {
            consumed = true;
        }
        return consumed;
    }

    /**
     * Consumes trackball events only while the download is running. After that it returns false,
     * leaving the event to the framework.
     */
    public boolean onTrackballEvent(MotionEvent event)
    {
        return !ResDL.isResDLDone();
    }

    /**
     * Returns true unless an action isn't handled. With multi-touch enabled every pointer is
     * tracked by its id. Otherwise only the first pointer's coordinates are used, paired with the
     * id of the pointer the action names.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = true;

        if (ResDL.isResDLDone())
        {
            int action = event.getAction();
            int maskedAction = action & MotionEvent.ACTION_MASK;
            if (m_bMultiTouchEnabled)
            {
                switch (maskedAction)
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    {
                        // The pointer index sits in bits 8 to 15 of the action. Example: action
                        // 0x0105 masks to 5, which is ACTION_POINTER_DOWN, and gives index (0x0100
                        // >> 8) = 1.
                        int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                        int pid = event.getPointerId(index);
                        int x = (int) event.getX(index);
                        int y = (int) event.getY(index);
                        touchBegan(x, y, pid);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        // Historical samples are replayed oldest first, and the current position
                        // comes last. Every sample goes through touchMoved's threshold, so a burst
                        // of small moves may report nothing.
                        int nHistoryCount = event.getHistorySize();
                        int nTouchPoints = event.getPointerCount();
                        for (int nHistory = 0; nHistory < nHistoryCount; nHistory++)
                        {
                            for (int i = 0; i < nTouchPoints; i++)
                            {
                                int x = (int) event.getHistoricalX(i, nHistory);
                                int y = (int) event.getHistoricalY(i, nHistory);
                                int pid = event.getPointerId(i);
                                touchMoved(x, y, pid);
                            }
                        }
                        for (int i = 0; i < nTouchPoints; i++)
                        {
                            int x = (int) event.getX(i);
                            int y = (int) event.getY(i);
                            int pid = event.getPointerId(i);
                            touchMoved(x, y, pid);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    {
                        // A cancel ends the whole gesture, so every pointer still down is cancelled.
                        int nTouchPoints = event.getPointerCount();
                        for (int index = 0; index < nTouchPoints; index++)
                        {
                            int pid = event.getPointerId(index);
                            int x = (int) event.getX(index);
                            int y = (int) event.getY(index);
                            touchCancelled(x, y, pid);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    {
                        // Only the pointer that lifted is ended. The others stay active in the
                        // pool.
                        int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                        int pid = event.getPointerId(index);
                        int x = (int) event.getX(index);
                        int y = (int) event.getY(index);
                        touchEnded(x, y, pid);
                        break;
                    }
                    default:
                        handled = false;
                        break;
                }
            }
            else
            {
                // When multi-touch is disabled, pointer down and pointer up are not expected. They
                // return false and are not reported.
                if (m_SupportsTouch)
                {
                    int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    int pid = event.getPointerId(index);

                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    switch (maskedAction)
                    {
                        case MotionEvent.ACTION_DOWN:
                            touchBegan(x, y, pid);
                            break;
                        case MotionEvent.ACTION_UP:
                            touchEnded(x, y, pid);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            touchMoved(x, y, pid);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            touchCancelled(x, y, pid);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_POINTER_UP:
                            assert false;
                            handled = false;
                            break;
                        default:
                            handled = false;
                            break;
                    }
                }
                else
                {
                    handled = false;
                }
            }
        }
        return handled;
    }

    /**
     * Maps Android key codes to the engine's codes, with 0 meaning unknown. Digits map from 48
     * upwards, so KEYCODE_5 gives 53. Letters depend on Shift: KEYCODE_C gives 67 with Shift held
     * and 99 without. Every other key is looked up in the switch.
     */
    private static int translateKeyCode(int androidKeyCode, KeyEvent event)
    {
        int iglushine_keycode = 0; // Unknown

        if (androidKeyCode >= KeyEvent.KEYCODE_0 && androidKeyCode <= KeyEvent.KEYCODE_9)
        {
            iglushine_keycode = 48 + (androidKeyCode - KeyEvent.KEYCODE_0);
        }
        else if (androidKeyCode >= KeyEvent.KEYCODE_A && androidKeyCode <= KeyEvent.KEYCODE_Z)
        {
            iglushine_keycode = (event.isShiftPressed() ? 65 : 97) + (androidKeyCode - KeyEvent.KEYCODE_A);
        }
        else
        {
            switch (androidKeyCode)
            {
                case KeyEvent.KEYCODE_BACK:
                    iglushine_keycode = 12;
                    break;
                case KeyEvent.KEYCODE_CALL:
                    iglushine_keycode = 2;
                    break;
                case KeyEvent.KEYCODE_ENDCALL:
                case KeyEvent.KEYCODE_STAR:
                    iglushine_keycode = 42;
                    break;
                case KeyEvent.KEYCODE_POUND:
                    iglushine_keycode = 35;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    iglushine_keycode = 4;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    iglushine_keycode = 5;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    iglushine_keycode = 6;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    iglushine_keycode = 7;
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    iglushine_keycode = 11;
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    iglushine_keycode = 17;
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    iglushine_keycode = 18;
                    break;
                case KeyEvent.KEYCODE_POWER:
                    iglushine_keycode = 1;
                    break;
                case KeyEvent.KEYCODE_COMMA:
                    iglushine_keycode = 44;
                    break;
                case KeyEvent.KEYCODE_PERIOD:
                    iglushine_keycode = 46;
                    break;
                case KeyEvent.KEYCODE_TAB:
                    iglushine_keycode = 9;
                    break;
                case KeyEvent.KEYCODE_SPACE:
                    iglushine_keycode = 32;
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    iglushine_keycode = 19;
                    break;
                case KeyEvent.KEYCODE_DEL:
                    iglushine_keycode = 8;
                    break;
                case KeyEvent.KEYCODE_GRAVE:
                    iglushine_keycode = 96;
                    break;
                case KeyEvent.KEYCODE_MINUS:
                    iglushine_keycode = 45;
                    break;
                case KeyEvent.KEYCODE_EQUALS:
                    iglushine_keycode = 61;
                    break;
                case KeyEvent.KEYCODE_LEFT_BRACKET:
                    iglushine_keycode = 91;
                    break;
                case KeyEvent.KEYCODE_RIGHT_BRACKET:
                    iglushine_keycode = 93;
                    break;
                case KeyEvent.KEYCODE_BACKSLASH:
                    iglushine_keycode = 92;
                    break;
                case KeyEvent.KEYCODE_SEMICOLON:
                    iglushine_keycode = 59;
                    break;
                case KeyEvent.KEYCODE_APOSTROPHE:
                    iglushine_keycode = 39;
                    break;
                case KeyEvent.KEYCODE_SLASH:
                    iglushine_keycode = 47;
                    break;
                case KeyEvent.KEYCODE_AT:
                    iglushine_keycode = 64;
                    break;
                case KeyEvent.KEYCODE_PLUS:
                    iglushine_keycode = 43;
                    break;
                case KeyEvent.KEYCODE_MENU:
                    iglushine_keycode = 140;
                    break;
                default:
                    iglushine_keycode = 0;
                    break;
            }
        }

        return iglushine_keycode;
    }

    /**
     * Swap-remove keeps the active trackers packed and each m_Index equal to its array slot.
     * Example: with [A,B,C] active, removing A drops the count to 2, moves C to slot 0 and parks A
     * in slot 2 as free.
     */
    private void removeTouchTracker(TouchTracker touchTracker)
    {
        touchTracker.m_PointerId = -1;
        touchTracker.m_Mode = 0;
        m_cTouches--;
        if (touchTracker.m_Index < m_cTouches)
        {
            TouchTracker touchTrackerLast = m_aTouches[m_cTouches];
            m_aTouches[touchTracker.m_Index] = touchTrackerLast;
            touchTrackerLast.m_Index = touchTracker.m_Index;
            m_aTouches[m_cTouches] = touchTracker;
            touchTracker.m_Index = m_cTouches;
        }
    }

    /**
     * Throws away every tracker without telling native code that the touch ended. onViewFocus
     * calls it, so touches that were down when focus changed are simply forgotten.
     */
    private void resetTouches()
    {
        m_cTouches = 0;
        m_aTouches = new TouchTracker[10];
        for (int i = 0; i < 10; i++)
        {
            TouchTracker touchTracker = new TouchTracker();
            touchTracker.m_PointerId = -1;
            touchTracker.m_Mode = 0;
            touchTracker.m_Index = i;
            m_aTouches[i] = touchTracker;
        }
    }

    /**
     * A second down for a pointer that is already BEGAN or MOVED is ignored, and so is a down when
     * all ten slots are in use. A new touch starts with the full move threshold.
     */
    private void touchBegan(int x, int y, int pid)
    {
        TouchTracker touchTracker = getTouchTracker(pid);
        if (touchTracker != null && touchTracker.m_Mode != 1 && touchTracker.m_Mode != 2)
        {
            touchTracker.m_X = x;
            touchTracker.m_Y = y;
            touchTracker.m_Mode = 1;
            touchTracker.m_MoveThreshold = m_TouchMoveThreshold;
            m_jni.TouchBegan(m_NativeHandle, x, y, pid, 1);
        }
    }

    /**
     * Moves for pointers that never began, or whose touch has finished, are dropped. Example: with
     * a threshold of 15 and a start at (100,100), a move to (110,105) is dropped, while (116,100)
     * is reported and sets the threshold to 1.
     */
    private void touchMoved(int x, int y, int pid)
    {
        TouchTracker touchTracker = getTouchTracker(pid);
        if (touchTracker == null)
        {
            return;
        }
        if (touchTracker.m_Mode == 1 || touchTracker.m_Mode == 2)
        {
            int diffx = touchTracker.m_X - x;
            if (diffx < 0)
            {
                diffx = -diffx;
            }
            int diffy = touchTracker.m_Y - y;
            if (diffy < 0)
            {
                diffy = -diffy;
            }
            // The first move has to pass m_TouchMoveThreshold on at least one axis before it is
            // reported. After that the threshold drops to 1, so every pixel of further motion is
            // reported.
            if (diffx < touchTracker.m_MoveThreshold && diffy < touchTracker.m_MoveThreshold)
            {
                return;
            }
            touchTracker.m_X = x;
            touchTracker.m_Y = y;
            touchTracker.m_Mode = 2;
            touchTracker.m_MoveThreshold = 1;
            m_jni.TouchMoved(m_NativeHandle, x, y, pid, 1);
        }
    }

    /**
     * Only a touch that has begun or moved is reported as cancelled. Its slot is freed after the
     * native call, so the pointer id can start again.
     */
    private void touchCancelled(int x, int y, int pid)
    {
        TouchTracker touchTracker = getTouchTracker(pid);
        if (touchTracker != null && (touchTracker.m_Mode == 1 || touchTracker.m_Mode == 2))
        {
            touchTracker.m_X = x;
            touchTracker.m_Y = y;
            touchTracker.m_Mode = 4;
            m_jni.TouchCancelled(m_NativeHandle, x, y, pid, 0);
            removeTouchTracker(touchTracker);
        }
    }

    /**
     * Reports the final position for an active touch and then returns the tracker to the pool. Ups
     * for unknown or already finished pointers send nothing.
     */
    private void touchEnded(int x, int y, int pid)
    {
        TouchTracker touchTracker = getTouchTracker(pid);
        if (touchTracker == null)
        {
            return;
        }
        if (touchTracker.m_Mode == 1 || touchTracker.m_Mode == 2)
        {
            touchTracker.m_X = x;
            touchTracker.m_Y = y;
            touchTracker.m_Mode = 3;
            m_jni.TouchEnded(m_NativeHandle, x, y, pid, 0);
            removeTouchTracker(touchTracker);
        }
    }

    /**
     * The frame time is cut to an int before it reaches native code.
     */
    public void onDrawFrame(long timeMS, boolean ticking)
    {
        m_jni.onDrawFrame(m_NativeHandle, (int) timeMS, ticking);
    }

    public void onSurfaceCreated()
    {
        m_jni.onSurfaceCreated(m_NativeHandle);
    }

    public void onSurfaceChanged(int width, int height)
    {
        m_jni.onSurfaceChanged(m_NativeHandle, width, height);
    }

    /**
     * Native resume is deferred to this point, when the view gains focus after onResume has set
     * m_ResumeInProgress. Clearing the flag first means a later focus change without an onResume
     * doesn't resume native code a second time.
     */
    final void onViewFocus()
    {
        GluDebug.DDD("m_ResumeInProgress: " + m_ResumeInProgress);
        resetTouches();
        if (m_ResumeInProgress)
        {
            m_ResumeInProgress = false;
            m_jni.onResume(m_NativeHandle);

            IntentFilter notificationFilter = new IntentFilter("com.nordanix.platform.android.NOTIFICATION_FIRED");
            // From Tiramisu onwards the receiver is registered as not exported, so it doesn't
            // accept broadcasts from other apps. Earlier versions use the plain overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                registerReceiver(m_NotificationReceiver, notificationFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                registerReceiver(m_NotificationReceiver, notificationFilter);
            }
            m_bNotificationReceiverRegistered = true;
            // Tells GluNotificationService that the app is in state 1, after the receiver has been
            // registered. onPause sends state 2.
            setState(1);

            HandlePushNotifications();
        }
    }

    /**
     * Only clears the pause flag that onPause set. Native pause has already happened in onPause.
     */
    final void onViewLostFocus()
    {
        GluDebug.DDD("m_SuspendInProgress: " + m_PauseInProgress);
        if (m_PauseInProgress)
        {
            m_PauseInProgress = false;
        }
    }

    private boolean m_ResumeInProgress;
    private boolean m_PauseInProgress;

    /**
     * ResDL is told about the pause whatever its state. Native pause and resource release happen
     * only after the download: the app state goes to the service, the receiver is removed, native
     * code and the view pause, and the sensor and wake lock are released.
     */
    @Override
    protected void onPause()
    {
        GluDebug.DDD();
        super.onPause();

        ResDL.onActivityPause();

        if (ResDL.isResDLDone())
        {
            m_PauseInProgress = true;
            m_ResumeInProgress = false;
            setState(2);
            if (m_bNotificationReceiverRegistered)
            {
                unregisterReceiver(m_NotificationReceiver);
                m_bNotificationReceiverRegistered = false;
            }

            m_jni.onPause(m_NativeHandle);
            m_MainView.onPause();

            if (m_ListeningToAccelerometer)
            {
                SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager != null)
                {
                    sensorManager.unregisterListener(this);
                }
                m_ListeningToAccelerometer = false;
            }
            if (m_WakeLock != null)
            {
                m_WakeLock.release();
                m_WakeLock = null;
            }
        }
    }

    /**
     * Forwards the restart only once the download is done, like the other lifecycle methods.
     */
    @Override
    protected void onRestart()
    {
        GluDebug.DDD();
        super.onRestart();
        if (ResDL.isResDLDone())
        {
            m_jni.onRestart(m_NativeHandle);
        }
    }

    /**
     * Prepares for resume. The native onResume is sent later, from onViewFocus. m_MainView is
     * checked for null because the framework calls onResume before iOnResDLDone has created it.
     */
    @Override
    protected void onResume()
    {
        GluDebug.DDD();
        super.onResume();

        ResDL.onActivityResume();
        if (ResDL.isResDLDone())
        {
            m_ResumeInProgress = true;
            m_PauseInProgress = false;

            if (m_MainView != null)
            {
                m_MainView.onResume();
            }

            assert m_WakeLock == null;

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null)
            {
                // Keeps the screen bright while the activity is resumed. ON_AFTER_RELEASE keeps it
                // on for a short time after onPause releases the lock.
                m_WakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AndroidPlatform");
                if (m_WakeLock != null)
                {
                    m_WakeLock.acquire();
                }
            }

            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null)
            {
                Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // The flag is only set when registration succeeds, so onPause only unregisters
                // after a successful registration.
                if (sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME))
                {
                    m_ListeningToAccelerometer = true;
                }
            }
        }
    }

    /**
     * Both focus flags are cleared here, so that only an onResume that follows can arm native
     * resume in onViewFocus.
     */
    @Override
    protected void onStart()
    {
        GluDebug.DDD();
        super.onStart();

        if (ResDL.isResDLDone())
        {
            m_ResumeInProgress = false;
            m_PauseInProgress = false;
            m_jni.onStart(m_NativeHandle);
        }
    }

    /**
     * Clears both flags, then stops native code before the view.
     */
    @Override
    protected void onStop()
    {
        GluDebug.DDD();
        super.onStop();
        if (ResDL.isResDLDone())
        {
            m_ResumeInProgress = false;
            m_PauseInProgress = false;
            m_jni.onStop(m_NativeHandle);
            m_MainView.onStop();
        }
    }

    /**
     * Before the download finishes, only the framework teardown runs. After it, native code is
     * destroyed and tidied, the view is detached, the log file is closed and the process is
     * killed, so a later launch starts with fresh static state.
     */
    @Override
    protected void onDestroy()
    {
        GluDebug.DDD();
        // The done state is read before ResDL.onActivityDestroy runs, so the branch matches the
        // state when the method was entered.
        boolean done = ResDL.isResDLDone();

        ResDL.onActivityDestroy();
        if (!done)
        {
            super.onDestroy();
        }
        else
        {
            m_jni.onDestroy(m_NativeHandle);
            m_MainView.onDestroy();
            m_jni.tidy(m_NativeHandle);
            m_jni.uninitialise();

            if (m_MainView != null)
            {
                m_MainView.getHolder().removeCallback(this);
                m_MainView = null;
            }

            super.onDestroy();

            GluDebug.CloseFile();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Native code is told only when the orientation value differs from the last one forwarded.
     * Other configuration changes are not passed on.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        if (ResDL.isResDLDone() && m_Orientation != configuration.orientation)
        {
            m_jni.onOrientationChanged(m_NativeHandle);
            m_Orientation = configuration.orientation;
        }
    }

    /**
     * Surface callbacks go straight to native code without checking whether the download is done.
     * They only arrive after iOnResDLDone has registered this activity on the view's holder.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        GluDebug.DDD();
        m_jni.surfaceCreated(m_NativeHandle);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        GluDebug.DDD();
        m_jni.surfaceDestroyed(m_NativeHandle);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        GluDebug.DDD("width: " + width + " height: " + height);
        m_jni.surfaceChanged(m_NativeHandle, format, width, height);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (ResDL.isResDLDone())
        {
            m_jni.onLowMemory(m_NativeHandle);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Only accelerometer events are handled. x and z are divided by the sensor's maximum range,
     * which falls back to standard gravity when it is not positive, and their signs are flipped. y
     * is always divided by standard gravity. Example: with a range of 19.6, values[0] = 9.8 gives
     * x = -0.5.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (ResDL.isResDLDone())
        {
            switch (event.sensor.getType())
            {
                case Sensor.TYPE_ACCELEROMETER:
                    float maxX, maxZ;
                    maxX = maxZ = event.sensor.getMaximumRange();
                    if (maxX <= 0)
                    {
                        maxX = SensorManager.GRAVITY_EARTH;
                    }
                    if (maxZ <= 0)
                    {
                        maxZ = SensorManager.GRAVITY_EARTH;
                    }

                    float x = -event.values[0] / maxX;
                    float y = event.values[1] / SensorManager.GRAVITY_EARTH;
                    float z = -event.values[2] / maxZ;
                    m_jni.pushAccelerometerValues(m_NativeHandle, x, y, z);
                    break;
            }
        }
    }

    @Override
    public synchronized void onPeriodicNotification(AudioTrack track)
    {
        // Fills the shared buffer from native code and queues all of it. This is synchronized with
        // onMarkerReached and DestroySoundEngine because all three touch m_PCMBuffer and
        // m_PCMMediaPlayer. A callback that waited out DestroySoundEngine finds no track and returns.
        if (m_PCMMediaPlayer == null)
        {
            return;
        }
        m_jni.feedPCMMediaPlayer(m_NativeHandle, m_PCMBuffer, m_PCMBufferSizeInBytes);
        m_PCMMediaPlayer.write(m_PCMBuffer, 0, m_PCMBufferSizeInBytes);
    }

    @Override
    public synchronized void onMarkerReached(AudioTrack track)
    {
        // A short write leaves m_PCMBufferOffset below the buffer size. The rest of the same
        // buffer is pushed first, and fresh native data is only pulled once the whole buffer has
        // been queued, so no samples are dropped or reordered. After DestroySoundEngine there is
        // no track left to fill.
        if (m_PCMMediaPlayer == null)
        {
            return;
        }
        if (m_PCMBufferOffset < m_PCMBufferSizeInBytes)
        {
            m_PCMBufferOffset += m_PCMMediaPlayer.write(m_PCMBuffer, m_PCMBufferOffset, m_PCMBufferSizeInBytes - m_PCMBufferOffset);
            if (m_PCMBufferOffset >= m_PCMBufferSizeInBytes)
            {
                m_jni.feedPCMMediaPlayer(m_NativeHandle, m_PCMBuffer, m_PCMBufferSizeInBytes);
                m_PCMBufferOffset = m_PCMMediaPlayer.write(m_PCMBuffer, 0, m_PCMBufferSizeInBytes);
            }
        }
        else
        {
            m_jni.feedPCMMediaPlayer(m_NativeHandle, m_PCMBuffer, m_PCMBufferSizeInBytes);
            m_PCMBufferOffset = m_PCMMediaPlayer.write(m_PCMBuffer, 0, m_PCMBufferSizeInBytes);
        }
        // Re-arms the marker at three quarters of the buffer's frame count, so with 1024 frames
        // per buffer it is set to 768.
        m_PCMMediaPlayer.setNotificationMarkerPosition(m_PCMBufferSizeInFrames * 3 / 4);
    }

    /**
     * Asks GluNotificationService to handle pending push notifications. onViewFocus calls it after
     * each native resume.
     */
    public void HandlePushNotifications()
    {
        Intent outboundIntent = new Intent(this, GluNotificationService.class);
        outboundIntent.setAction("com.nordanix.platform.android.HANDLE_PUSH_NOTIFICATIONS");
        startService(outboundIntent);
    }

    /**
     * Returns the plain handler that was also passed to native initialise.
     */
    public Handler getHandler()
    {
        return m_Handler;
    }

    public int GetTickRate()
    {
        return m_TickRateMS;
    }

    /**
     * Built in a field initializer. It is already set before iOnResDLDone passes it to native
     * code.
     */
    private Handler m_Handler = new Handler();

    /**
     * Sends the app state to GluNotificationService: 1 after a resume completes and 2 on pause.
     */
    private void setState(int state)
    {
        Intent svcIntent = new Intent(this, GluNotificationService.class);
        svcIntent.setAction("com.nordanix.platform.android.APP_STATE");
        svcIntent.putExtra("com.nordanix.platform.andoird.APP_STATE_STATE", state);
        startService(svcIntent);
    }

    /**
     * All notification requests are sent as service intents to GluNotificationService, apart from
     * StartLocalNotificationService, which broadcasts to GluBroadcastHandler.
     */
    @Override
    public void CancelAllLocalNotifications()
    {
        Intent outboundIntent = new Intent(this, GluNotificationService.class);
        outboundIntent.setAction("com.nordanix.platform.android.REMOVE_ALL_NOTIFICATIONS");
        startService(outboundIntent);
    }

    @Override
    public void StartLocalNotificationService()
    {
        Intent outboundIntent = new Intent(this, GluBroadcastHandler.class);
        outboundIntent.setAction("com.nordanix.platform.android.ENABLE_NOTIFICATIONS");
        outboundIntent.putExtra("com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", true);
        sendBroadcast(outboundIntent);
    }

    /**
     * when and badge arrive as longs but are put into the intent as ints. The app's own icon id
     * goes along so the service can show it.
     */
    @Override
    public void AddLocalNotification(long when, long badge, String title, String message)
    {
        Intent outboundIntent = new Intent(this, GluNotificationService.class);
        outboundIntent.setAction("com.nordanix.platform.android.ADD_NOTIFICATION");
        outboundIntent.putExtra("com.nordanix.platform.android.NOTIFICATION_WHEN", (int) when);
        outboundIntent.putExtra("com.nordanix.platform.android.NOTIFICATION_TITLE", title);
        outboundIntent.putExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE", message);
        outboundIntent.putExtra("com.nordanix.platform.android.NOTIFICATION_BADGE", (int) badge);
        outboundIntent.putExtra("com.nordanix.platform.android.NOTIFICATION_ICON", getApplicationInfo().icon);
        startService(outboundIntent);
    }

    @Override
    public void EnablePushNotifications(boolean enable)
    {
        Intent outboundIntent = new Intent(this, GluNotificationService.class);
        outboundIntent.setAction("com.nordanix.platform.android.ENABLE_PUSH_NOTIFICATIONS");
        outboundIntent.putExtra("com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", enable);
        startService(outboundIntent);
    }

    /**
     * Runs on its own thread. It posts the dialog to m_SMBHandler and then blocks on its own
     * monitor until the OK button calls markAsDone.
     */
    final class SystemMessageBoxRunner extends Runner implements Runnable
    {
        String m_Title;
        String m_Text;

        SystemMessageBoxRunner(String title, String text)
        {
            super();
            m_Title = title;
            m_Text = text;
        }

        public final void run()
        {
            displaySystemMessageBox(m_Title, m_Text, this);
            waitTillDone();
        }
    }

    /**
     * An IOException counts as the directory not existing.
     */
    public boolean APKExistsDir(String path)
    {
        boolean exists = false;
        AssetManager assetManager = getResources().getAssets();
        try
        {
            // list returns an empty array rather than null for paths that don't exist, and asset
            // folders are never empty, so only a folder with entries exists.
            String names[] = assetManager.list(path);
            if (names != null && names.length > 0)
            {
                exists = true;
            }
        }
        catch (IOException ioexception)
        {
        }
        return exists;
    }

    /**
     * Returns the next name of the requested kind, with its length for files, or null once the
     * list is used up or EnumInit didn't list anything. An entry counts as a file when
     * AssetManager.openFd succeeds on m_EnumPath plus the name.
     */
    public EnumResult EnumNext()
    {
        EnumResult enumResult = null;
        if (m_Enum != null)
        {
            while (m_EnumIndex < m_Enum.length)
            {
                AssetManager assetManager = getResources().getAssets();
                String name = m_Enum[m_EnumIndex++];
                boolean file = false;
                long length = 0;
                try
                {
                    AssetFileDescriptor afd = assetManager.openFd(m_EnumPath + name);
                    file = true;
                    length = afd.getLength();
                }
                catch (IOException ioexception)
                {
                }
                // skip entries that don't match the requested kind (files or directories)
                if ((!file || m_EnumDirs) && (file || !m_EnumDirs))
                {
                    continue;
                }

                enumResult = new EnumResult();
                enumResult.m_Filename = name;
                enumResult.m_Length = length;
                break;
            }
        }
        return enumResult;
    }

    /**
     * Resets the cursor for EnumNext. It returns true whenever list doesn't throw. Example: a path
     * of "sounds" gives a prefix of "sounds/", and an empty path gives no prefix, which means the
     * asset root.
     */
    public boolean EnumInit(String path, boolean enumDirs)
    {
        boolean listed;
        AssetManager assetManager;

        assetManager = getResources().getAssets();
        m_Enum = null;
        m_EnumIndex = 0;
        m_EnumDirs = enumDirs;
        // list gives names within path, so they are opened under it.
        m_EnumPath = (path.length() > 0 ? path + "/" : "");
        listed = false;
        try
        {
            // AssetManager.list returns an empty array for a missing path, so listed can be true
            // even when nothing is there.
            m_Enum = assetManager.list(path);
            listed = true;
            String names[] = m_Enum;
            for (int i = 0, count = names.length; i < count; ++i)
            {
                String name = names[i];
                try
                {
                    assetManager.open(name).close();
                }
                catch (IOException ioexception)
                {
                }
            }

        }
        catch (IOException ioexception)
        {
        }
        return listed;
    }

    /**
     * Opens the URL in whatever app handles VIEW. NEW_TASK starts it in its own task, and true is
     * returned without checking the outcome.
     */
    @Override
    public boolean LaunchURL(String url)
    {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return true;
    }

    /**
     * Stores the rate and tells the view, if it exists, so that GluMainView can pick up the new
     * rate.
     */
    @Override
    public void SetTickRate(int tickRateMS)
    {
        m_TickRateMS = tickRateMS;
        if (m_MainView != null)
        {
            m_MainView.TickRateChanged();
        }
    }

    /**
     * Returns null when the asset can't be opened as a descriptor.
     */
    @Override
    public AssetFileDescriptor OpenAPKFile(String filename)
    {
        AssetFileDescriptor assetFileDescriptor = null;
        AssetManager assetManager = getResources().getAssets();
        try
        {
            assetFileDescriptor = assetManager.openFd(filename);
        }
        catch (IOException ioexception)
        {
        }
        return assetFileDescriptor;
    }

    /**
     * Stores the mask that stands for each rotation. StartAutoRotation reads these, so they need
     * to be set before it is called.
     */
    @Override
    public void SetAutoRotationValues(long orientation0, long orientation90, long orientation180, long orientation270)
    {
        m_Orientation0 = orientation0;
        m_Orientation90 = orientation90;
        m_Orientation180 = orientation180;
        m_Orientation270 = orientation270;
    }

    /**
     * Sends message 1 to m_Terminator, so finish() runs on that handler's thread and not inside
     * the native caller.
     */
    @Override
    public void FinishApp()
    {
        m_Terminator.sendEmptyMessage(1);
    }

    /**
     * Maps a 0 to 10 scale onto the music stream's range. Example: with a maximum of 15, a volume
     * of 7 gives 105/10 = 10. The stream is only changed, and the volume UI only shown, when the
     * level differs.
     */
    @Override
    public void SetVolume(byte volume)
    {
        assert (volume >= 0 && volume <= 10);

        AudioManager audioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
        if (audioManager != null)
        {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int newVolume = maxVolume * volume / 10;
            int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (newVolume != curVolume)
            {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    /**
     * Blocks the calling thread until the user presses OK. The runner thread waits for the dialog,
     * and this thread joins the runner.
     */
    @Override
    public void SystemMessageBox(String title, String text)
    {
        Runnable runnable = new SystemMessageBoxRunner(title, text);
        Thread thread = new Thread(runnable, "SystemMessageBoxThread");
        thread.start();
        try
        {
            thread.join();
        }
        catch (InterruptedException interruptedexception)
        {
        }
    }

    /**
     * Wraps the text and the runner so the handler can build the dialog and later wake the runner.
     */
    final void displaySystemMessageBox(String title, String text, SystemMessageBoxRunner runner)
    {
        SystemMessageBoxMessage systemMessageBoxMessage = new SystemMessageBoxMessage(title, text, this, runner);
        Message message = m_SMBHandler.obtainMessage(0, systemMessageBoxMessage);
        m_SMBHandler.sendMessage(message);
    }

    /**
     * The movie activity gets the same storage paths as the engine, plus temp and cache paths
     * under the internal directory. It always returns true.
     */
    @Override
    public boolean StartMovieActivity(String filename, long event)
    {
        Intent intent = new Intent(this, GluMovieActivity.class);
        intent.putExtra("com.nordanix.platform.android.Event", event);
        intent.putExtra("com.nordanix.platform.android.Filename", filename);
        intent.putExtra("com.nordanix.platform.android.InternalPath", m_InternalPath);
        intent.putExtra("com.nordanix.platform.android.ExternalPath", m_ExternalPath);
        intent.putExtra("com.nordanix.platform.android.InternalAPKPath", m_InternalAPKPath);
        intent.putExtra("com.nordanix.platform.android.TempPath", m_InternalPath + ".temp");
        intent.putExtra("com.nordanix.platform.android.CachePath", m_InternalPath + ".cache");
        startActivity(intent);
        return true;
    }

    /**
     * Returns false when the system gives no vibrator. PlayVibration and StopVibration then return
     * true without doing anything.
     */
    @Override
    public boolean InitialiseVibrationEngine()
    {
        assert (m_Vibrator == null);

        m_Vibrator = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);
        return m_Vibrator != null;
    }

    @Override
    public void DestroyVibrationEngine()
    {
        if (m_Vibrator != null)
        {
            m_Vibrator.cancel();
            m_Vibrator = null;
        }
    }

    @Override
    public boolean PlayVibration(long duration)
    {
        if (m_Vibrator != null)
        {
            m_Vibrator.vibrate(duration);
        }
        return true;
    }

    @Override
    public boolean StopVibration()
    {
        if (m_Vibrator != null)
        {
            m_Vibrator.cancel();
        }
        return true;
    }

    @Override
    public int GetAndroidMinBufferSize(int sampleRateHz, int numChannels, int bitsPerSample)
    {
        int result = 0;

        // Any channel count other than 1 is treated as stereo. InitialiseSoundEngine does the
        // opposite and treats anything other than 2 as mono.
        int chCfg = (1 == numChannels ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
        // Any bitsPerSample other than 8 gives 16-bit, so a value of 1 also gives 16-bit.
        int sampFmt = (8 == bitsPerSample ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRateHz, chCfg, sampFmt);
        // getMinBufferSize returns a negative error code on bad parameters, which is mapped to 0
        // here.
        if (minBufferSize > 0)
        {
            result = minBufferSize;
        }

        return result;
    }

    /**
     * Reports free native heap in bytes, not the device's total available memory.
     */
    @Override
    public long GetDeviceAvailableMemory()
    {
        return Debug.getNativeHeapFreeSize();
    }

    @Override
    public EGL10 CreateEGL()
    {
        return (EGL10) EGLContext.getEGL();
    }

    /**
     * Returns a prepared player, or null after releasing it on a state, I/O or argument error.
     * Other throwables release the player and are rethrown. When playback completes, the event id
     * is reported to native code.
     */
    @Override
    public MediaPlayer InitialiseSoundEvent(String filename, long event)
    {
        FileInputStream fis = null;
        MediaPlayer mediaPlayer = null;
        try
        {
            fis = new FileInputStream(filename);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fis.getFD());
            // The stream is closed right after setDataSource. The player doesn't depend on the
            // stream being kept open after that call.
            fis.close();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public final void onCompletion(MediaPlayer mp)
                {
                    m_jni.SoundEventCompleted(m_NativeHandle, event);
                }
            });


            mediaPlayer.prepare();
        }
        catch (IllegalStateException ise)
        {
            GluDebug.DDD("IllegalStateException: " + ise);
            if (mediaPlayer != null)
            {
                mediaPlayer.release();
            }
            return null;
        }
        catch (IOException ioe)
        {
            GluDebug.DDD("IOException: " + ioe);
            if (mediaPlayer != null)
            {
                mediaPlayer.release();
            }
            return null;
        }
        catch (IllegalArgumentException iae)
        {
            GluDebug.DDD("IllegalArgumentException: " + iae);
            if (mediaPlayer != null)
            {
                mediaPlayer.release();
            }
            return null;
        }
        catch (Throwable t)
        {
            if (mediaPlayer != null)
            {
                mediaPlayer.release();
            }
            throw t;
        }
        return mediaPlayer;
    }

    /**
     * Switches onTouchEvent between per-pointer tracking and single-pointer tracking. Trackers
     * already active stay in the pool either way.
     */
    @Override
    public void EnableMultipleTouch(boolean enabled)
    {
        GluDebug.DDD("enable: " + enabled);
        m_bMultiTouchEnabled = enabled;
    }

    /**
     * Returns false when PCM mixing is off or no track exists, so the caller knows the stream
     * didn't start.
     */
    @Override
    public boolean StartAudioStream()
    {
        boolean audioStarted = false;

        if (m_UsePCMMixing && m_PCMMediaPlayer != null)
        {
            m_PCMMediaPlayer.play();
            audioStarted = true;
        }

        return audioStarted;
    }

    @Override
    public void StopAudioStream()
    {
        if (m_UsePCMMixing && m_PCMMediaPlayer != null)
        {
            m_PCMMediaPlayer.pause();
        }
    }

    /**
     * In PCM mode it creates a streaming AudioTrack and primes it with one buffer of zero bytes.
     * It sets a periodic notification so onPeriodicNotification refills it every samplesPerBuffer
     * frames. Without PCM mixing it only records the mode and returns true.
     */
    @Override
    public boolean InitialiseSoundEngine(boolean usePCMMixing, int sampleRate, int channels, int bitsPerSample, int bufferSizeInBytes, int samplesPerBuffer)
    {
        m_UsePCMMixing = usePCMMixing;
        if (m_UsePCMMixing)
        {
            assert m_PCMMediaPlayer == null;

            boolean initSuccess = false;
            int audioTrackChannelCfg = (2 == channels ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO);
            int audioTrackSampFmt = (8 == bitsPerSample ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT);

            assert sampleRate > 0;
            assert (1 == channels || 2 == channels);
            assert (8 == bitsPerSample || 16 == bitsPerSample);
            assert bufferSizeInBytes > 0;
            assert samplesPerBuffer > 0;

            m_PCMMediaPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, audioTrackChannelCfg, audioTrackSampFmt, bufferSizeInBytes, AudioTrack.MODE_STREAM);
            if (m_PCMMediaPlayer != null)
            {
                initSuccess = true;

                m_PCMMediaPlayer.setPlaybackPositionUpdateListener(this);
                // The period is in frames, so samplesPerBuffer frames are expected to correspond
                // to bufferSizeInBytes bytes in the buffer.
                m_PCMMediaPlayer.setPositionNotificationPeriod(samplesPerBuffer);

                // Example: with stereo 16-bit audio and 1024 samples per buffer, the matching
                // bufferSizeInBytes is 1024 * 2 * 2 = 4096.
                m_PCMBuffer = new byte[bufferSizeInBytes];
                m_PCMBufferSizeInBytes = bufferSizeInBytes;
                m_PCMBufferSizeInFrames = samplesPerBuffer;
                m_PCMBufferOffset = 0;

                m_PCMMediaPlayer.write(m_PCMBuffer, 0, m_PCMBufferSizeInBytes);
            }
            return initSuccess;
        }
        return true;
    }

    @Override
    public synchronized void DestroySoundEngine()
    {
        if (m_UsePCMMixing)
        {
            if (m_PCMMediaPlayer != null)
            {
                // The listener is detached before stop and release, so a callback cannot run
                // against a released track. A callback already waiting on the monitor finds the
                // track nulled and returns.
                m_PCMMediaPlayer.setPlaybackPositionUpdateListener(null);
                m_PCMMediaPlayer.stop();
                m_PCMMediaPlayer.release();

                m_PCMMediaPlayer = null;
                m_PCMBuffer = null;
                m_PCMBufferSizeInBytes = 0;
                m_PCMBufferOffset = 0;
            }
            assert (m_PCMMediaPlayer == null);
            assert (m_PCMBuffer == null);
        }
    }

    /**
     * The listener is created once and reused. The valid rotations are recomputed on every call.
     * It returns false, and leaves no listener, when the device can't detect orientation.
     */
    @Override
    public boolean StartAutoRotation(long allowedRotations)
    {
        boolean autoRotationActive = true;

        if (m_OrientationListener == null)
        {
            m_OrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
            {
                @Override
                public final void onOrientationChanged(int orientation)
                {
                    // ORIENTATION_UNKNOWN means the device is lying flat. A new rotation is chosen
                    // only inside a window of plus or minus 10 degrees around 0, 90, 180 or 270.
                    // Between the windows the current rotation is kept, so readings near a
                    // boundary don't flip the screen back and forth.
                    if (OrientationEventListener.ORIENTATION_UNKNOWN != orientation)
                    {
                        int newRotation = m_CurrentOrientation;

                        // The windows don't overlap, so at most one of these tests matches a given
                        // reading. Reading 90 degrees picks reverse landscape, and reading 270
                        // picks landscape.
                        if (m_ValidOrientations[0] && (orientation >= 350 || orientation < 10))
                        {
                            newRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        }
                        if (m_ValidOrientations[1] && (orientation >= 80 && orientation < 100))
                        {
                            newRotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        }
                        if (m_ValidOrientations[2] && (orientation >= 170 && orientation < 190))
                        {
                            newRotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        }
                        if (m_ValidOrientations[3] && (orientation >= 260 && orientation < 280))
                        {
                            newRotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        }
                        if (newRotation != m_CurrentOrientation)
                        {
                            m_CurrentOrientation = newRotation;
                            setRequestedOrientation(newRotation);
                        }
                    }
                }
            };
            if (m_OrientationListener.canDetectOrientation())
            {
                // Seeded with the currently requested orientation, so the first reading inside
                // that same window doesn't request it again.
                m_CurrentOrientation = getRequestedOrientation();
                m_OrientationListener.enable();
            }
            else
            {
                m_OrientationListener = null;
                autoRotationActive = false;
            }
        }
        // A rotation counts as valid when all of its bits are in allowedRotations. Example: a mask
        // of 2 with allowed 3 gives 2 & 3 = 2, so it is valid. A mask of 0 is always valid.
        m_ValidOrientations[0] = (m_Orientation0 == (m_Orientation0 & allowedRotations));
        m_ValidOrientations[1] = (m_Orientation90 == (m_Orientation90 & allowedRotations));
        m_ValidOrientations[2] = (m_Orientation180 == (m_Orientation180 & allowedRotations));
        m_ValidOrientations[3] = (m_Orientation270 == (m_Orientation270 & allowedRotations));

        return autoRotationActive;
    }

    /**
     * Disables and drops the listener. The next StartAutoRotation then creates a new one and seeds
     * it again.
     */
    @Override
    public void StopAutoRotation()
    {
        if (m_OrientationListener != null)
        {
            m_OrientationListener.disable();
            m_OrientationListener = null;
        }
    }

    /**
     * Passes an ActivityInfo orientation straight to the platform. The rotation listener's
     * m_CurrentOrientation is not updated here.
     */
    @Override
    public boolean SetDeviceOrientation(int orientation)
    {
        setRequestedOrientation(orientation);
        return true;
    }

    @Override
    public int GetDeviceOrientation()
    {
        return getRequestedOrientation();
    }

    /**
     * A plain monitor. waitTillDone blocks until markAsDone notifies, and an interrupt also ends
     * the wait.
     */
    class Runner
    {
        synchronized final void markAsDone()
        {
            notify();
        }

        synchronized final void waitTillDone()
        {
            try
            {
                wait();
            }
            catch (InterruptedException interruptedexception)
            {
            }
        }
    }

    /**
     * Immutable carrier passed as a Message object from the runner thread to m_SMBHandler.
     */
    private final class SystemMessageBoxMessage
    {
        final String m_Title;
        final String m_Text;
        final Context m_Context;
        final SystemMessageBoxRunner m_Runner;

        SystemMessageBoxMessage(String title, String text, Context context, SystemMessageBoxRunner runner)
        {
            m_Title = title;
            m_Text = text;
            m_Context = context;
            m_Runner = runner;
        }
    }

    /**
     * Per-pointer state. m_Mode runs from 0 (free) through BEGAN (1) and MOVED (2) to ENDED (3) or
     * CANCELLED (4), and toString uses these names. m_MoveThreshold starts at m_TouchMoveThreshold
     * and drops to 1 after the first reported move.
     */
    private final class TouchTracker
    {
        public int m_Index;
        public int m_MoveThreshold;
        public int m_Mode;
        public int m_PointerId;
        public int m_X;
        public int m_Y;

        public final String toString()
        {
            String mode = "UNKNOWN";
            switch (m_Mode)
            {
                case 0:
                default:
                    break;

                case 1:
                    mode = "BEGAN";
                    break;

                case 2:
                    mode = "MOVED";
                    break;

                case 3:
                    mode = "ENDED";
                    break;

                case 4:
                    mode = "CANCELLED";
                    break;
            }
            return "pid=" + m_PointerId + " x=" + m_X + " y=" + m_Y + " m=" + mode + " t=" + m_MoveThreshold + "";
        }
    }

}
