package com.telvator.bfglib.bfgreporting;

import android.util.Log;

/**
 * Stand-in for the publisher SDK's analytics: its server is not here, so each event is logged.
 */
public class bfgGameReporting {
    private static final String TAG = "bfgGameReporting";
    private static final bfgGameReporting sInstance = new bfgGameReporting();

    public static bfgGameReporting sharedInstance() {
        return sInstance;
    }

    public void logMainMenuShown() {
        Log.d(TAG, "logMainMenuShown");
    }

    public void logRateMainMenuCanceled() {
        Log.d(TAG, "logRateMainMenuCanceled");
    }

    public void logOptionsShown() {
        Log.d(TAG, "logOptionsShown");
    }

    public void logPurchaseMainMenuShown() {
        Log.d(TAG, "logPurchaseMainMenuShown");
    }

    public void logPurchasePayWallShown(String paywallID) {
        Log.d(TAG, "logPurchasePayWallShown " + paywallID);
    }

    public void logLevelStart(String levelName) {
        Log.d(TAG, "logLevelStart " + levelName);
    }

    public void logLevelFinished(String levelName) {
        Log.d(TAG, "logLevelFinished " + levelName);
    }

    public void logMiniGameStart(String minigameName) {
        Log.d(TAG, "logMiniGameStart " + minigameName);
    }

    public void logMiniGameSkipped(String minigameName) {
        Log.d(TAG, "logMiniGameSkipped " + minigameName);
    }

    public void logMiniGameFinished(String minigameName) {
        Log.d(TAG, "logMiniGameFinished " + minigameName);
    }

    public void logGameCompleted() {
        Log.d(TAG, "logGameCompleted");
    }

    public void logPurchaseMainMenuClosed() {
        Log.d(TAG, "logPurchaseMainMenuClosed");
    }

    public void logPurchasePayWallClosed(String paywallID) {
        Log.d(TAG, "logPurchasePayWallClosed " + paywallID);
    }
}
