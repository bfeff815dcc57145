/*
 * Stand-in for libnativegame, the native game engine behind com.pelronix.engine.NativeHelpers.
 * The engine is not rebuilt here: each JNI entry point only logs its call and arguments through
 * android.util.Log (tag "nativegame"), so that the Java shell's calls can be seen. Nothing is
 * written to stdout.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logd(JNIEnv *env, const char *format, ...)
{
    char message[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "nativegame"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_pelronix_engine_NativeHelpers_nativeOnCreate(JNIEnv *env, jclass cls,
        jstring apkPath, jstring storagePath, jstring loc, jobject helpers, jobject activity)
{
    const char *apk = (*env)->GetStringUTFChars(env, apkPath, NULL);
    const char *storage = (*env)->GetStringUTFChars(env, storagePath, NULL);
    const char *language = (*env)->GetStringUTFChars(env, loc, NULL);
    logd(env, "nativeOnCreate %s %s %s", apk, storage, language);
    (*env)->ReleaseStringUTFChars(env, apkPath, apk);
    (*env)->ReleaseStringUTFChars(env, storagePath, storage);
    (*env)->ReleaseStringUTFChars(env, loc, language);
}

JNIEXPORT void JNICALL Java_com_pelronix_engine_NativeHelpers_startNativeLoop(JNIEnv *env, jclass cls)
{
    logd(env, "startNativeLoop");
}

JNIEXPORT void JNICALL Java_com_pelronix_engine_NativeHelpers_stopNativeLoop(JNIEnv *env, jclass cls)
{
    logd(env, "stopNativeLoop");
}

JNIEXPORT void JNICALL Java_com_pelronix_engine_NativeHelpers_nativeSystemEvent(JNIEnv *env, jclass cls, jint event)
{
    logd(env, "nativeSystemEvent %d", event);
}

JNIEXPORT void JNICALL Java_com_pelronix_engine_NativeHelpers_nativeTouchEvent(JNIEnv *env, jclass cls,
        jint action, jint pointerId, jfloat x, jfloat y)
{
    logd(env, "nativeTouchEvent %d %d %.1f %.1f", action, pointerId, x, y);
}

JNIEXPORT void JNICALL Java_com_pelronix_engine_NativeHelpers_nativeKeyEvent(JNIEnv *env, jclass cls,
        jint type, jint keyCode, jint unicodeChar)
{
    logd(env, "nativeKeyEvent %d %d %d", type, keyCode, unicodeChar);
}

JNIEXPORT void JNICALL Java_com_pelronix_engine_NativeHelpers_nativeSetSurface(JNIEnv *env, jclass cls, jobject surface)
{
    logd(env, "nativeSetSurface %s", surface == NULL ? "null" : "surface");
}

JNIEXPORT void JNICALL Java_com_pelronix_engine_NativeHelpers_nativeResizeWindow(JNIEnv *env, jclass cls, jint width, jint height)
{
    logd(env, "nativeResizeWindow %d %d", width, height);
}
