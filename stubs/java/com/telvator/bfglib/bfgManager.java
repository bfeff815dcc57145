package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the publisher SDK's manager. The promotion dashboard and the SDK's web pages are
 * not rebuilt: initialisation goes on at once with the dashboard's "continue", pause and resume
 * are posted as the SDK's notifications, and the page calls only log.
 */
public class bfgManager {
    private static final String TAG = "bfgManager";
    private static final bfgManager sInstance = new bfgManager();
    private static Activity sActivity;

    public static bfgManager sharedInstance() {
        return sInstance;
    }

    public static void activityCreated(Activity activity) {
        Log.d(TAG, "activityCreated");
        NSNotificationCenter.reset();
    }

    /** Keeps the activity; the dashboard's "continue" follows on the main thread, after the caller's observers are in. */
    public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "initializeWithActivity");
        sActivity = activity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                NSNotificationCenter.defaultCenter().postNotification("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
            }
        });
    }

    public static Activity getParentViewController() {
        return sActivity;
    }

    public static void pause(Activity activity) {
        NSNotificationCenter.defaultCenter().postNotification("bfg_app_pause", null);
    }

    public static void resume(Activity activity) {
        NSNotificationCenter.defaultCenter().postNotification("bfg_app_resume", null);
    }

    public static void stop(Activity activity) {
        Log.d(TAG, "stop");
    }

    public static void destroy() {
        Log.d(TAG, "destroy");
    }

    public static void activityFinished(Activity activity) {
        Log.d(TAG, "activityFinished");
    }

    public void showMoreGames() {
        Log.d(TAG, "showMoreGames");
    }

    public void showSupport() {
        Log.d(TAG, "showSupport");
    }

    public void showPrivacy() {
        Log.d(TAG, "showPrivacy");
    }

    public void showTerms() {
        Log.d(TAG, "showTerms");
    }
}
