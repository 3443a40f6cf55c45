/*
 * Runs the resource-download phase before the game starts, as static state tied to one Activity. A
 * state field enforces the call order: init, then loadResDownloadView, then the switch to the
 * download view, and finally onReadyToLaunchGame, after which the resource path may be read;
 * onActivityDestroy returns to the start. It also keeps a small status file that records how
 * resources were obtained and which app version wrote it. Changes in that status become one
 * pending analytics event and payload, which native code collects later. Pause and resume pair up
 * to hold a screen wake lock.
 */
package com.nordanix.platform.android.resdl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.nordanix.platform.android.GluPlatformActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * Every member is static, so all callers share one copy of this state.
 */
public final class ResDL {

    /**
     * Acquired in onActivityResume, then released and cleared in onActivityPause, so it is null
     * while the activity is paused.
     */
    private static PowerManager.WakeLock m_WakeLock = null;

    /**
     * Set by init and cleared by onActivityDestroy. loadResDownloadView and the view switch use
     * it, so init must run first.
     */
    private static Activity sm_context = null;

    // The UI context to switch to when ResDL is finished.
    private static Class sm_contextClass = null;

    public static int sm_actualWidth = 1;
    public static int sm_actualHeight = 1;

    // Function to call when ResDL is successful.
    private static Method sm_onCompletionCallback = null;
    
    // A finite state machine for the init -> refs -> done states.
    private final static int STATE_NONE = 0;
    private final static int STATE_ZERO = 1;
    private final static int STATE_REFS = 2;
    private final static int STATE_DONE = 3;
    /**
     * Each step checks this field against the state it expects; a wrong state calls
     * onAssertionFailed, which throws.
     */
    private static int sm_resDLState = STATE_NONE;


    //
    // Flurry event reporting members...
    //

    private final static String EVENT_OBB_UPGRADE_OLD_RESOURCES_WORKED = "ANDROID_OBB_UPGRADE_OLD_RESOURCES_WORKED";

    private static final int RES_NONE = 0;
    static final int RES_OBB_PLAN_A = 1;
    static final int RES_OBB_PLAN_B = 2;
    static final int RES_OBB_PLAN_C = 3;
    private static final int RES_OBB_BROKEN_IGNORE = 4;
    private static final int RES_OBB_BROKEN_GOTO_SETTINGS = 5;
    /**
     * These values are stored as the first int of the status file. This class sets the three
     * BROKEN values when the saved version differs from the installed one or when resources are
     * rejected; PLAN_A to PLAN_C are named by resStatusToString when passed as the status to
     * onSuccessfulLaunch.
     */
    private static final int RES_OBB_BROKEN_BUT_PASSED = 6;
    
    // The pending flurry event and associated payload to report.
    public static String PENDING_FLURRY_EVENT = null;
    /**
     * Set as a pair. ResDLNativeCallback reads and clears each one separately (events 104 and
     * 105), so each queued value is handed over only once.
     */
    public static String PENDING_FLURRY_PAYLOAD = null;

    
    public static DummyGLView sm_dummyView = null;
    public static ResDownloadViewGroup sm_resDLView = null;
    
    /**
     * Created in init and bound to the thread that calls it. Message code 0 opens and code 1
     * closes a modal dialog on GameLet.instance, code 2 switches to the download view, and any
     * other code is ignored.
     */
    public static Handler m_viewManipulationHandler = null;
    
    
    
    //
    // Useful accessors...
    //
    
    public static Activity getContext() {
        return sm_context;
    }
    
    static Class getContextClass() {
        return sm_contextClass;
    }

    /**
     * Valid only once the state is DONE; otherwise it throws. It strips the file name from the
     * resource file's absolute path, so "/data/game/res.big" becomes "/data/game" before
     * GluUtil.filePathWithEnder is applied. An absolute path always contains a slash, so
     * lastIndexOf does not return -1 here.
     */
    public static String getResourceFilePath() {

        if (sm_resDLState != STATE_DONE) {
            onAssertionFailed("Must get res path only after ResDL done.");
        }

        File resFile = GluUtil.findResourceFile();
        
        String path = resFile.getAbsolutePath();
        path = path.substring(0, path.lastIndexOf('/'));
        path = GluUtil.filePathWithEnder(path);
        return path;
    }
    
    
    //
    // Implementation
    //
    
    private static int getVersionCode() {
        // Returns 0 if the package lookup fails. A 0 written to the status file will then differ
        // from the real code on a later successful load, which marks the resources as old.
        int version = 0;
        try {
            version = sm_context.getPackageManager().getPackageInfo(sm_context.getPackageName(), 0).versionCode;
        }
        catch (Exception eh) {
            Debug.log("Version code failed.", eh);
        }
        return version;
    }

    /**
     * First step of the flow; it moves the state from NONE to ZERO. It must run on a thread with a
     * Looper, because the no-argument Handler created here binds to the calling thread.
     * GameLet.populate runs last, after the context and state are set.
     */
    public static void init(Activity context, Class uiClass) {
        
        Debug.log("ResDL.init()");

        if (sm_resDLState != STATE_NONE) {
            onAssertionFailed("Called init while not in STATE_NONE. Did you remember to call onActivityDestroy()?");
        }
        
        sm_context = context;
        sm_contextClass = uiClass;
        // Turns debug logging on for every run that passes through init.
        Debug.DEBUG = true;
        sm_resDLState = STATE_ZERO;
        
        
        m_viewManipulationHandler = new Handler() {
            public final void handleMessage(Message msg) {
                
                if(msg.what == 0) {
                    GameLet.instance.onHandledOpenModalDialog();
                }
                else if (msg.what == 1) {
                    GameLet.instance.onHandledCloseModalDialog();
                }
                else if (msg.what == 2) {
                    ResDL.onReadyToSwitchToResView();
                }
            }
        };
        
        
        GameLet.populate();
    }

    public static boolean isResDLDone() {
        return sm_resDLState == STATE_DONE;
    }
    
    /**
     * Second step. It requires ZERO, stores the completion method, moves to REFS and shows a
     * DummyGLView as content; the switch to the real download view comes later through handler
     * message 2.
     */
    public static void loadResDownloadView(Method onCompletionCallback) {
        
        Debug.log("ResDL.loadResDownloadView()");

        if (sm_resDLState != STATE_ZERO) {
            onAssertionFailed("Cannot load res download view without initting first.");
        }
        
        sm_onCompletionCallback = onCompletionCallback;
        sm_resDLState = STATE_REFS;
        
        sm_dummyView = new DummyGLView();
        sm_context.setContentView(sm_dummyView);
    }

    /**
     * Resets the state to NONE so init may be called again. It drops the view and context
     * references, including the static instances of both view classes. GameLet.instance must still
     * be non-null at this point.
     */
    public static void onActivityDestroy() {
        Debug.log("ResDL.onActivityDestroy()");
        
        GameLet.instance.m_appPaused = true;
        
        
        sm_dummyView = null;
        sm_resDLView = null;
        sm_context = null;
        
        ResFileDownloadView.instance = null;
        ResDownloadViewGroup.instance = null;
        
        sm_onCompletionCallback = null;
        sm_resDLState = STATE_NONE;
    }

    /**
     * Releases the wake lock taken in onActivityResume, only if one is held, and marks the app as
     * paused.
     */
    public static void onActivityPause() {
        Debug.log("ResDL.onActivityPause()");

        if (m_WakeLock != null) {
            m_WakeLock.release();
            m_WakeLock = null;
        }

        GameLet.instance.m_appPaused = true;
    }

    public static void onActivityResume() {
        
        Debug.log("ResDL.onActivityResume()");

        PowerManager pm = (PowerManager) GluPlatformActivity
										.instance.getSystemService(Context.POWER_SERVICE);
        
        if (pm != null) {
            // Keeps the screen on and bright during the download; ON_AFTER_RELEASE resets the user
            // activity timer when the lock is released, so the screen stays on a little longer.
            m_WakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                         PowerManager.ON_AFTER_RELEASE,
                                         "Resdl");
            if (m_WakeLock != null) {
                m_WakeLock.acquire();
            }
        }

        GameLet.instance.m_appPaused = false;
    }

    /**
     * Throws rather than logs, so a call made in the wrong state stops at once.
     */
    private static void onAssertionFailed(String reason) {
        throw new RuntimeException(reason);
    }

    
    /**
     * Goes through setResStatus, which loads the saved file first, so the saved version and size
     * are kept when the status changes to "go to settings".
     */
    public static void onOldResourcesRejected() {
        setResStatus(RES_OBB_BROKEN_GOTO_SETTINGS);
    }

    
    /**
     * Sets DONE before invoking the callback, so the callback may call getResourceFilePath.
     * invoke(null) needs a static method with no parameters; any failure, including a null
     * callback, surfaces as a RuntimeException.
     */
    static void onReadyToLaunchGame() {

        Debug.log("ready to launch game...");

        sm_resDLView = null;
        sm_resDLState = STATE_DONE;
        
        try {            
            sm_onCompletionCallback.invoke(null);
        }
        catch (Throwable eh) {
            Debug.log("Dead.", eh);
            throw new RuntimeException("Bad callback. (did you exclude it from obfuscation?)");
        }
    }
    
    /**
     * Reached through handler message 2 and does not check the state. The order is: build variant
     * first, then the download manager, then the view group. The group is initialised before it
     * becomes the content view, and it takes focus so its key handlers receive the back key.
     */
    static void onReadyToSwitchToResView() {
        
        sm_dummyView = null;
        
        GameLet.instance.setBuildVariant();
        
        new GluDownloadResMgr();
        sm_resDLView = new ResDownloadViewGroup(sm_context);
        sm_resDLView.init();
        
        sm_context.setContentView(sm_resDLView);
        sm_resDLView.requestFocus();
    }
    
    
    /**
     * If the saved status marks old resources that were ignored, this queues the
     * old-resources-worked event and moves the status to BROKEN_BUT_PASSED, so a later launch does
     * not queue the event again.
     */
    public static void onSeparateResourcesLaunch() {
        
        loadResStatusFile();
        if (sm_resStatus == RES_OBB_BROKEN_IGNORE) {
            Debug.log("About to send OBB event: " + EVENT_OBB_UPGRADE_OLD_RESOURCES_WORKED + "    /    " +
                                         "PLAN_B_OR_C");

            PENDING_FLURRY_EVENT = EVENT_OBB_UPGRADE_OLD_RESOURCES_WORKED;
            PENDING_FLURRY_PAYLOAD = "PLAN_B_OR_C";
            setResStatus(RES_OBB_BROKEN_BUT_PASSED);
        }
    }
    
    public static void onSuccessfulLaunch(int launchType) {
        onSuccessfulLaunch(launchType, 0);
    }
    
    /**
     * Queues an event only when the status after loading is NONE or one of the two broken states.
     * PLAN statuses and BROKEN_BUT_PASSED leave everything unchanged, unless a version change on
     * load turned them into BROKEN_IGNORE. A newResSize of 0, as the one-argument overload passes,
     * skips the size check. Example: a saved BROKEN_IGNORE with old size 500 and newResSize 600
     * becomes GOTO_SETTINGS, so the event is ANDROID_OBB_UPGRADE_SUCCEEDED and the payload names
     * status.
     */
    public static void onSuccessfulLaunch(int status, int newResSize) {
        
    	loadResStatusFile();

        if (sm_resStatus == RES_OBB_BROKEN_IGNORE) {
            if (newResSize > 0 && newResSize != sm_oldResSize) {
                // Interpret this as a broken resource. The resource size has changed!
                setResStatus(RES_OBB_BROKEN_GOTO_SETTINGS);
            }
        }
        
        if (sm_resStatus == RES_NONE ||
            sm_resStatus == RES_OBB_BROKEN_IGNORE ||
            sm_resStatus == RES_OBB_BROKEN_GOTO_SETTINGS) {
            String event;
            if (sm_resStatus == RES_NONE)
                event = "ANDROID_OBB_FIRST_TIME_INSTALL_SUCCEEDED";
            
            else if (sm_resStatus == RES_OBB_BROKEN_IGNORE)
                event = EVENT_OBB_UPGRADE_OLD_RESOURCES_WORKED;
            
            else
                event = "ANDROID_OBB_UPGRADE_SUCCEEDED";
            
             Debug.log("About to queue OBB event: " + event + "    /    " +
                                           resStatusToString(status));
            
            PENDING_FLURRY_EVENT = event;
            PENDING_FLURRY_PAYLOAD = resStatusToString(status);
            // The file was loaded above, so the status and the new size are saved as they are; a
            // reload here would put the old size back.
            sm_oldResSize = newResSize;
            sm_resStatus = status;
            saveResStatusFile();
        }
    }

    /**
     * In-memory copies of the first and third ints of the status file. When no file exists they
     * keep their current values, which start as RES_NONE and 0.
     */
    private static int sm_resStatus = 0;
    private static int sm_oldResSize = 0;
    
    /**
     * Maps statuses to event payload names; the broken statuses and any unknown value all map to
     * "NONE".
     */
    private static String resStatusToString(int resStatus) {
        String name = null;
        if (resStatus == RES_NONE) {
            name = "NONE";
        }
        else if (resStatus == RES_OBB_PLAN_A) {
            name = "PLAN_A";
        }
        else if (resStatus == RES_OBB_PLAN_B) {
            name = "PLAN_B";
        }
        else if (resStatus == RES_OBB_PLAN_C) {
            name = "PLAN_C";
        }
        
        else if (resStatus == RES_OBB_BROKEN_IGNORE ||
                 resStatus == RES_OBB_BROKEN_GOTO_SETTINGS) {
            name = "NONE";
        }
        
        else {
            Debug.log("ERROR: Unknown res status -- " + resStatus);
            name = "NONE";
        }
        return name;
    }
    
    /**
     * Writes three ints in a fixed order (status, version code, old size) and replaces the whole
     * file; loadResStatusFile reads them back in the same order. A failure is only logged.
     */
    private static void saveResStatusFile() {
        File file = new File(GluUtil.getLocalSaveDirectory() + "obbrs");
        try {
            Debug.log("Saving res status file: " + sm_resStatus);
            FileOutputStream fos = new FileOutputStream(file, false);
            GluUtil.writeInt(fos, sm_resStatus);
            
            int versionCode = getVersionCode();
            GluUtil.writeInt(fos, versionCode);
            Debug.log("Save version code: " + versionCode);
            
            GluUtil.writeInt(fos, sm_oldResSize);
            fos.close();
        }
        catch (Exception eh) {
            Debug.log("Failed to save res status file for some reason. " +
                                         file.getAbsolutePath());
        }        
    }
    
    private static void loadResStatusFile() {
        File file = new File(GluUtil.getLocalSaveDirectory() + "obbrs");
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                sm_resStatus = GluUtil.readInt(fis);
                int versionCode = GluUtil.readInt(fis);
                Debug.log("Load version code: " + versionCode);
                sm_oldResSize = GluUtil.readInt(fis);
                fis.close();
                
                // A version that differs from the installed one marks the resources as old. The
                // file is rewritten with the current version, so the next load finds a match and
                // does not trigger this again.
                if (versionCode != getVersionCode()) {
                    Debug.log("Old resources existed because: " + versionCode + " != " + getVersionCode());
                    
                    sm_resStatus = RES_OBB_BROKEN_IGNORE;
                    saveResStatusFile();
                }
            }
            catch (Exception eh) {
                Debug.log("Failed to load res status file for some reason. Deleting it. " +
                                             file.getAbsolutePath());
                
                // Once the unreadable file is deleted, the next load behaves as if no file
                // existed.
                file.delete();
            }
        }
    }
    
    /**
     * Loads first so the saved version and old size are current, then replaces the status and
     * writes all three values back.
     */
    private static void setResStatus(int resStatus) {
        loadResStatusFile();
        sm_resStatus = resStatus;
        saveResStatusFile();
    }
}
