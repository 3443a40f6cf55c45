/* Stand-in for the game's native engine library (libgamelib.so): implements the Java native methods, logs each call on stdout and answers as the engine would. */

#include <jni.h>
#include <stdio.h>
#include <string.h>

/* Next handle onCreate hands out; handles start at 1 so 0 never names an engine instance. */
static jint next_handle = 1;

/* Prints a Java string as text, or null. */
static void print_string(JNIEnv *env, jstring s)
{
    const char *chars;

    if (s == NULL)
    {
        fputs("null", stdout);
        return;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL)
    {
        fputs("?", stdout);
        return;
    }
    printf("\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Prints a byte array as its length, or null. */
static void print_bytes(JNIEnv *env, jbyteArray a)
{
    if (a == NULL)
    {
        fputs("null", stdout);
        return;
    }
    printf("byte[%d]", (int) (*env)->GetArrayLength(env, a));
}

static const char *bool_text(jboolean b)
{
    return b ? "true" : "false";
}

static void end_line(void)
{
    fputs(")\n", stdout);
    fflush(stdout);
}

/* ---- com.nordanix.platform.android.GluPlatformActivityJNI ---- */

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_initialise(JNIEnv *env, jobject self,
    jobject activity, jobject handler, jstring internalPath, jstring externalPath, jstring internalAPKPath,
    jstring separator, jstring language, jstring country, jstring displayLanguage, jboolean supportsMultiTouch,
    jboolean accelerometerSupported, jboolean gyroscopeSupported, jstring versionName, jstring deviceId,
    jstring release, jstring sdk, jint sdkInt, jint orientation, jint width, jint height, jstring apid)
{
    (void) self;
    printf("GluPlatformActivityJNI.initialise(activity=%s, handler=%s, internalPath=",
           activity ? "set" : "null", handler ? "set" : "null");
    print_string(env, internalPath);
    fputs(", externalPath=", stdout);
    print_string(env, externalPath);
    fputs(", internalAPKPath=", stdout);
    print_string(env, internalAPKPath);
    fputs(", separator=", stdout);
    print_string(env, separator);
    fputs(", language=", stdout);
    print_string(env, language);
    fputs(", country=", stdout);
    print_string(env, country);
    fputs(", displayLanguage=", stdout);
    print_string(env, displayLanguage);
    printf(", multiTouch=%s, accelerometer=%s, gyroscope=%s, versionName=", bool_text(supportsMultiTouch),
           bool_text(accelerometerSupported), bool_text(gyroscopeSupported));
    print_string(env, versionName);
    fputs(", deviceId=", stdout);
    print_string(env, deviceId);
    fputs(", release=", stdout);
    print_string(env, release);
    fputs(", sdk=", stdout);
    print_string(env, sdk);
    printf(", sdkInt=%d, orientation=%d, width=%d, height=%d, APID=", (int) sdkInt, (int) orientation,
           (int) width, (int) height);
    print_string(env, apid);
    end_line();
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_setWindow(JNIEnv *env, jobject self,
    jobject holder)
{
    (void) env;
    (void) self;
    printf("GluPlatformActivityJNI.setWindow(holder=%s", holder ? "set" : "null");
    end_line();
}

JNIEXPORT jint JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_onCreate(JNIEnv *env, jobject self,
    jbyteArray revivableState, jobject activity)
{
    jint handle = next_handle++;

    (void) self;
    fputs("GluPlatformActivityJNI.onCreate(revivableState=", stdout);
    print_bytes(env, revivableState);
    printf(", activity=%s) -> %d\n", activity ? "set" : "null", (int) handle);
    fflush(stdout);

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
        (void) env; \
        (void) self; \
        printf("GluPlatformActivityJNI." #name "(handle=%d", (int) handle); \
        end_line(); \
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
    (void) env;
    (void) self;
    fputs("GluPlatformActivityJNI.uninitialise(", stdout);
    end_line();
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_onKeyDown(JNIEnv *env, jobject self,
    jint handle, jint keyCode)
{
    (void) env;
    (void) self;
    printf("GluPlatformActivityJNI.onKeyDown(handle=%d, keyCode=%d", (int) handle, (int) keyCode);
    end_line();
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_onKeyUp(JNIEnv *env, jobject self,
    jint handle, jint keyCode)
{
    (void) env;
    (void) self;
    printf("GluPlatformActivityJNI.onKeyUp(handle=%d, keyCode=%d", (int) handle, (int) keyCode);
    end_line();
}

/* Touch calls: handle, x, y, pointer id, down flag. */
#define TOUCH(name) \
    JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_##name(JNIEnv *env, \
        jobject self, jint handle, jint x, jint y, jint pid, jint down) \
    { \
        (void) env; \
        (void) self; \
        printf("GluPlatformActivityJNI." #name "(handle=%d, x=%d, y=%d, pid=%d, down=%d", (int) handle, \
               (int) x, (int) y, (int) pid, (int) down); \
        end_line(); \
    }

TOUCH(TouchBegan)
TOUCH(TouchMoved)
TOUCH(TouchEnded)
TOUCH(TouchCancelled)

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_onDrawFrame(JNIEnv *env,
    jobject self, jint handle, jint timeMS, jboolean charging)
{
    (void) env;
    (void) self;
    printf("GluPlatformActivityJNI.onDrawFrame(handle=%d, timeMS=%d, charging=%s", (int) handle, (int) timeMS,
           bool_text(charging));
    end_line();
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_onSurfaceChanged(JNIEnv *env,
    jobject self, jint handle, jint width, jint height)
{
    (void) env;
    (void) self;
    printf("GluPlatformActivityJNI.onSurfaceChanged(handle=%d, width=%d, height=%d", (int) handle, (int) width,
           (int) height);
    end_line();
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_surfaceChanged(JNIEnv *env,
    jobject self, jint handle, jint format, jint width, jint height)
{
    (void) env;
    (void) self;
    printf("GluPlatformActivityJNI.surfaceChanged(handle=%d, format=%d, width=%d, height=%d", (int) handle,
           (int) format, (int) width, (int) height);
    end_line();
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_pushAccelerometerValues(JNIEnv *env,
    jobject self, jint handle, jfloat x, jfloat y, jfloat z)
{
    (void) env;
    (void) self;
    printf("GluPlatformActivityJNI.pushAccelerometerValues(handle=%d, x=%f, y=%f, z=%f", (int) handle,
           (double) x, (double) y, (double) z);
    end_line();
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
    printf("GluPlatformActivityJNI.feedPCMMediaPlayer(handle=%d, buffer=", (int) handle);
    print_bytes(env, buffer);
    printf(", sizeInBytes=%d) silence=%d\n", (int) sizeInBytes, (int) written);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_SoundEventCompleted(JNIEnv *env,
    jobject self, jint handle, jlong event)
{
    (void) env;
    (void) self;
    printf("GluPlatformActivityJNI.SoundEventCompleted(handle=%d, event=%lld", (int) handle, (long long) event);
    end_line();
}

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluPlatformActivityJNI_LocalEvent(JNIEnv *env,
    jobject self, jint handle, jstring title, jstring message)
{
    (void) self;
    printf("GluPlatformActivityJNI.LocalEvent(handle=%d, title=", (int) handle);
    print_string(env, title);
    fputs(", message=", stdout);
    print_string(env, message);
    end_line();
}

/* ---- com.nordanix.android.iap.IAPJava (static native int iapCallbackEvent) ---- */

JNIEXPORT jint JNICALL Java_com_nordanix_android_iap_IAPJava_iapCallbackEvent(JNIEnv *env, jclass cls,
    jint cmd, jint param1, jbyteArray data)
{
    (void) cls;
    printf("IAPJava.iapCallbackEvent(cmd=%d, param1=%d, data=", (int) cmd, (int) param1);
    print_bytes(env, data);
    fputs(") -> 1\n", stdout);
    fflush(stdout);
    return 1;
}

/* ---- com.nordanix.android.GluPlayHaven (static native void callbackEvent) ---- */

JNIEXPORT void JNICALL Java_com_nordanix_android_GluPlayHaven_callbackEvent(JNIEnv *env, jclass cls,
    jint what, jint arg, jbyteArray data)
{
    (void) cls;
    printf("GluPlayHaven.callbackEvent(what=%d, arg=%d, data=", (int) what, (int) arg);
    print_bytes(env, data);
    end_line();
}

/* ---- com.nordanix.platform.android.GluNotificationService (private native void handlePushNotification) ---- */

JNIEXPORT void JNICALL Java_com_nordanix_platform_android_GluNotificationService_handlePushNotification(JNIEnv *env,
    jobject self, jint id, jstring alert)
{
    (void) self;
    printf("GluNotificationService.handlePushNotification(id=%d, alert=", (int) id);
    print_string(env, alert);
    end_line();
}
