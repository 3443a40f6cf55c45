/*
 * Declares the Java side of the native engine interface, whose bodies live in gamelib. The library
 * is loaded once, when the class is initialised, before any of its native methods can run.
 * initialise hands over device, locale, path, sensor, version and screen values in a single call.
 * Every method except initialise, setWindow, onCreate and uninitialise takes an int handle as its
 * first argument, and onCreate is the one method that returns an int. Lifecycle, input, frame,
 * surface, sensor and audio events each have their own method.
 */
package com.nordanix.platform.android;

import android.os.Handler;
import android.view.SurfaceHolder;

/**
 * JNI bridge to the native engine. GluPlatformActivity forwards its lifecycle, input, surface
 * and audio events here; the engine library gamelib implements every method.
 */
public class GluPlatformActivityJNI
{
    static
    {
        // On Android the name resolves to the shared library libgamelib.so; if it cannot be
        // loaded, class initialisation fails with UnsatisfiedLinkError and no method of this class
        // can be used.
        System.loadLibrary("gamelib");
    }

    /**
     * The long parameter list must stay in step with the native implementation, since a mismatch
     * in order or types is not caught when compiling the Java side.
     */
    public native void initialise(GluPlatformActivity activity, Handler handler, String internalPath,
                                  String externalPath, String internalAPKPath, String separator,
                                  String language, String country, String displayLanguage,
                                  boolean supportsMultiTouch, boolean accelerometerSupported,
                                  boolean gyroscopeSupported, String versionName, String deviceId,
                                  String release, String sdk, int sdkInt, int orientation,
                                  int width, int height, String APID);

    public native void setWindow(SurfaceHolder holder);

    public native int onCreate(byte[] revivableState, GluPlatformActivity activity);

    public native void onStart(int handle);

    public native void onResume(int handle);

    public native void onPause(int handle);

    public native void onStop(int handle);

    public native void onRestart(int handle);

    public native void onDestroy(int handle);

    public native void tidy(int handle);

    public native void uninitialise();

    public native void onKeyDown(int handle, int keyCode);

    public native void onKeyUp(int handle, int keyCode);

    /**
     * The four touch methods share one signature: a position, a pointer id and a down value, with
     * one method per touch phase.
     */
    public native void TouchBegan(int handle, int x, int y, int pid, int down);

    public native void TouchMoved(int handle, int x, int y, int pid, int down);

    public native void TouchEnded(int handle, int x, int y, int pid, int down);

    public native void TouchCancelled(int handle, int x, int y, int pid, int down);

    public native void onDrawFrame(int handle, int timeMS, boolean ticking);

    public native void onSurfaceCreated(int handle);

    public native void onSurfaceChanged(int handle, int width, int height);

    public native void surfaceCreated(int handle);

    public native void surfaceDestroyed(int handle);

    public native void surfaceChanged(int handle, int format, int width, int height);

    public native void onOrientationChanged(int handle);

    public native void onLowMemory(int handle);

    public native void pushAccelerometerValues(int handle, float x, float y, float z);

    public native void feedPCMMediaPlayer(int handle, byte[] buffer, int sizeInBytes);

    public native void SoundEventCompleted(int handle, long event);

    public native void LocalEvent(int handle, String title, String message);
}
