/*
 * Declares the native entry points. The tests show nativeOnCreate, with the APK path, files
 * directory and language, coming first and then startNativeLoop. Lifecycle, touch, key and surface
 * changes follow, and destroy ends with nativeSystemEvent 1004 and then stopNativeLoop.
 */
package com.pelronix.engine;

import android.view.Surface;

/**
 * The JNI bridge to the native game engine (libnativegame, loaded by BaseActivity), which
 * implements these methods.
 */
public class NativeHelpers {
    public static native void nativeOnCreate(String apkPath, String storagePath, String loc, BFGHelpers helpers, BaseActivity activity);
    public static native void startNativeLoop();
    public static native void stopNativeLoop();
    public static native void nativeSystemEvent(int event);
    public static native void nativeTouchEvent(int action, int pointerId, float x, float y);
    public static native void nativeKeyEvent(int type, int keyCode, int unicodeChar);
    public static native void nativeSetSurface(Surface surface);
    public static native void nativeResizeWindow(int width, int height);
}
