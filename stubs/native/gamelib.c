/* Stand-in for the game's native engine library (libgamelib.so): implements the Java native methods, logs each call on stdout (through Java's System.out, one line a call) and answers as the engine would. */

#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

/* The line being built by the current call; end_line hands it to System.out. */
static __thread char line[4096];
static __thread size_t line_length;

static void say(const char *format, ...)
{
    va_list args;
    int written;

    va_start(args, format);
    written = vsnprintf(line + line_length, sizeof line - line_length, format, args);
    va_end(args);
    if (written > 0)
    {
        line_length += (size_t) written;
        if (line_length >= sizeof line)
        {
            line_length = sizeof line - 1;
        }
    }
}

/* Next handle onCreate hands out; handles start at 1 so 0 never names an engine instance. */
static jint next_handle = 1;

/* Prints a Java string as text, or null. */
static void print_string(JNIEnv *env, jstring s)
{
    const char *chars;

    if (s == NULL)
    {
        say("null");
        return;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL)
    {
        say("?");
        return;
    }
    say("\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Prints a byte array as its length, or null. */
static void print_bytes(JNIEnv *env, jbyteArray a)
{
    if (a == NULL)
    {
        say("null");
        return;
    }
    say("byte[%d]", (int) (*env)->GetArrayLength(env, a));
}

static const char *bool_text(jboolean b)
{
    return b ? "true" : "false";
}

static void flush_line(JNIEnv *env)
{
    jclass system;
    jobject out;
    jstring text;

    system = (*env)->FindClass(env, "java/lang/System");
    out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V"), text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
    line_length = 0;
}

static void end_line(JNIEnv *env)
{
    say(")");
    flush_line(env);
}

/* ---- com.nordanix.platform.android.GluPlatformActivityJNI ---- */

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_initialise(JNIEnv *env, jobject self,
    jobject activity, jobject handler, jstring internalPath, jstring externalPath, jstring internalAPKPath,
    jstring separator, jstring language, jstring country, jstring displayLanguage, jboolean supportsMultiTouch,
    jboolean accelerometerSupported, jboolean gyroscopeSupported, jstring versionName, jstring deviceId,
    jstring release, jstring sdk, jint sdkInt, jint orientation, jint width, jint height, jstring apid)
{
    (void) self;
    say("GluPlatformActivityJNI.initialise(activity=%s, handler=%s, internalPath=",
           activity ? "set" : "null", handler ? "set" : "null");
    print_string(env, internalPath);
    say(", externalPath=");
    print_string(env, externalPath);
    say(", internalAPKPath=");
    print_string(env, internalAPKPath);
    say(", separator=");
    print_string(env, separator);
    say(", language=");
    print_string(env, language);
    say(", country=");
    print_string(env, country);
    say(", displayLanguage=");
    print_string(env, displayLanguage);
    say(", multiTouch=%s, accelerometer=%s, gyroscope=%s, versionName=", bool_text(supportsMultiTouch),
           bool_text(accelerometerSupported), bool_text(gyroscopeSupported));
    print_string(env, versionName);
    say(", deviceId=");
    print_string(env, deviceId);
    say(", release=");
    print_string(env, release);
    say(", sdk=");
    print_string(env, sdk);
    say(", sdkInt=%d, orientation=%d, width=%d, height=%d, APID=", (int) sdkInt, (int) orientation,
           (int) width, (int) height);
    print_string(env, apid);
    end_line(env);
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_setWindow(JNIEnv *env, jobject self,
    jobject holder)
{
    (void) self;
    say("GluPlatformActivityJNI.setWindow(holder=%s", holder ? "set" : "null");
    end_line(env);
}

JNIEXPORT jint JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_onCreate(JNIEnv *env, jobject self,
    jbyteArray revivableState, jobject activity)
{
    jint handle = next_handle++;

    (void) self;
    say("GluPlatformActivityJNI.onCreate(revivableState=");
    print_bytes(env, revivableState);
    say(", activity=%s) -> %d", activity ? "set" : "null", (int) handle);
    flush_line(env);

    /* As the engine does, ask the activity (its GluCallback) to tick every 33 ms. */
    if (activity != NULL)
    {
        jclass cls = (*env)->GetObjectClass(env, activity);
        jmethodID setTickRate = (*env)->GetMethodID(env, cls, "SetTickRate", "(I)V");

        if (setTickRate != NULL)
        {
            (*env)->CallVoidMethod(env, activity, setTickRate, (jint) 33);
        }
        (*env)->DeleteLocalRef(env, cls);
    }
    return handle;
}

/* Lifecycle calls that carry only the handle. */
#define HANDLE_ONLY(name) \
    JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_##name(JNIEnv *env, \
        jobject self, jint handle) \
    { \
        (void) self; \
        say("GluPlatformActivityJNI." #name "(handle=%d", (int) handle); \
        end_line(env); \
    }

HANDLE_ONLY(onStart)
HANDLE_ONLY(onResume)
HANDLE_ONLY(onPause)
HANDLE_ONLY(onStop)
HANDLE_ONLY(onRestart)
HANDLE_ONLY(onDestroy)
HANDLE_ONLY(tidy)
HANDLE_ONLY(onSurfaceCreated)
HANDLE_ONLY(surfaceCreated)
HANDLE_ONLY(surfaceDestroyed)
HANDLE_ONLY(onOrientationChanged)
HANDLE_ONLY(onLowMemory)

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_uninitialise(JNIEnv *env,
    jobject self)
{
    (void) self;
    say("GluPlatformActivityJNI.uninitialise(");
    end_line(env);
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_onKeyDown(JNIEnv *env, jobject self,
    jint handle, jint keyCode)
{
    (void) self;
    say("GluPlatformActivityJNI.onKeyDown(handle=%d, keyCode=%d", (int) handle, (int) keyCode);
    end_line(env);
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_onKeyUp(JNIEnv *env, jobject self,
    jint handle, jint keyCode)
{
    (void) self;
    say("GluPlatformActivityJNI.onKeyUp(handle=%d, keyCode=%d", (int) handle, (int) keyCode);
    end_line(env);
}

/* Touch calls: handle, x, y, pointer id, down flag. */
#define TOUCH(name) \
    JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_##name(JNIEnv *env, \
        jobject self, jint handle, jint x, jint y, jint pid, jint down) \
    { \
        (void) self; \
        say("GluPlatformActivityJNI." #name "(handle=%d, x=%d, y=%d, pid=%d, down=%d", (int) handle, \
               (int) x, (int) y, (int) pid, (int) down); \
        end_line(env); \
    }

TOUCH(TouchBegan)
TOUCH(TouchMoved)
TOUCH(TouchEnded)
TOUCH(TouchCancelled)

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_onDrawFrame(JNIEnv *env,
    jobject self, jint handle, jint timeMS, jboolean ticking)
{
    (void) self;
    say("GluPlatformActivityJNI.onDrawFrame(handle=%d, timeMS=%d, ticking=%s", (int) handle, (int) timeMS,
           bool_text(ticking));
    end_line(env);
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_onSurfaceChanged(JNIEnv *env,
    jobject self, jint handle, jint width, jint height)
{
    (void) self;
    say("GluPlatformActivityJNI.onSurfaceChanged(handle=%d, width=%d, height=%d", (int) handle, (int) width,
           (int) height);
    end_line(env);
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_surfaceChanged(JNIEnv *env,
    jobject self, jint handle, jint format, jint width, jint height)
{
    (void) self;
    say("GluPlatformActivityJNI.surfaceChanged(handle=%d, format=%d, width=%d, height=%d", (int) handle,
           (int) format, (int) width, (int) height);
    end_line(env);
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_pushAccelerometerValues(JNIEnv *env,
    jobject self, jint handle, jfloat x, jfloat y, jfloat z)
{
    (void) self;
    say("GluPlatformActivityJNI.pushAccelerometerValues(handle=%d, x=%f, y=%f, z=%f", (int) handle,
           (double) x, (double) y, (double) z);
    end_line(env);
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_feedPCMMediaPlayer(JNIEnv *env,
    jobject self, jint handle, jbyteArray buffer, jint sizeInBytes)
{
    jint written = 0;

    (void) self;
    /* The engine mixes nothing here: the first sizeInBytes bytes become silence. */
    if (buffer != NULL && sizeInBytes > 0)
    {
        jint length = (*env)->GetArrayLength(env, buffer);
        jbyte *bytes;

        written = sizeInBytes < length ? sizeInBytes : length;
        bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
        if (bytes != NULL)
        {
            memset(bytes, 0, (size_t) written);
            (*env)->ReleaseByteArrayElements(env, buffer, bytes, 0);
        }
        else
        {
            written = 0;
        }
    }
    say("GluPlatformActivityJNI.feedPCMMediaPlayer(handle=%d, buffer=", (int) handle);
    print_bytes(env, buffer);
    say(", sizeInBytes=%d) silence=%d", (int) sizeInBytes, (int) written);
    flush_line(env);
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_SoundEventCompleted(JNIEnv *env,
    jobject self, jint handle, jlong event)
{
    (void) self;
    say("GluPlatformActivityJNI.SoundEventCompleted(handle=%d, event=%lld", (int) handle, (long long) event);
    end_line(env);
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_LocalEvent(JNIEnv *env,
    jobject self, jint handle, jstring title, jstring message)
{
    (void) self;
    say("GluPlatformActivityJNI.LocalEvent(handle=%d, title=", (int) handle);
    print_string(env, title);
    say(", message=");
    print_string(env, message);
    end_line(env);
}

/* ---- com.nordanix.android.iap.IAPJava (static native int iapCallbackEvent) ---- */

JNIEXPORT jint JNICALL Java_com_nordanix_android_iap_IAPJava_iapCallbackEvent(JNIEnv *env, jclass cls,
    jint cmd, jint param1, jbyteArray data)
{
    (void) cls;
    say("IAPJava.iapCallbackEvent(cmd=%d, param1=%d, data=", (int) cmd, (int) param1);
    print_bytes(env, data);
    say(") -> 1");
    flush_line(env);
    return 1;
}

/* ---- com.nordanix.android.GluPlayHaven (static native void callbackEvent) ---- */

JNIEXPORT void JNICALL Java_com_nordanix_android_GluPlayHaven_callbackEvent(JNIEnv *env, jclass cls,
    jint what, jint arg, jbyteArray data)
{
    (void) cls;
    say("GluPlayHaven.callbackEvent(what=%d, arg=%d, data=", (int) what, (int) arg);
    print_bytes(env, data);
    end_line(env);
}

/* ---- com.nordanix.platform.android.GluNotificationService (private native void handlePushNotification) ---- */

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluNotificationService_handlePushNotification(JNIEnv *env,
    jobject self, jint id, jstring alert)
{
    (void) self;
    say("GluNotificationService.handlePushNotification(id=%d, alert=", (int) id);
    print_string(env, alert);
    end_line(env);
}
