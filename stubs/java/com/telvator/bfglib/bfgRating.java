package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the publisher SDK's rating service: the store page and the feedback form are not
 * here; rating the app only marks it rated, so that the rate button is no longer offered.
 */
public class bfgRating {
    private static final String TAG = "bfgRating";
    private static final bfgRating sInstance = new bfgRating();
    private boolean mRated = false;

    public static bfgRating sharedInstance() {
        return sInstance;
    }

    public void mainMenuRateApp() {
        Log.d(TAG, "mainMenuRateApp");
        mRated = true;
    }

    public void mainMenuGiveFeedback(Activity activity) {
        Log.d(TAG, "mainMenuGiveFeedback");
    }

    public void userDidSignificantEvent(Activity activity) {
        Log.d(TAG, "userDidSignificantEvent");
    }

    public boolean canShowMainMenuRateButton() {
        return !mRated;
    }
}
