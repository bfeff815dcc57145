package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvator.bfglib.NSNotificationCenter;

import java.util.List;

/**
 * Stand-in for the publisher SDK's billing service. The store is not here: it answers unpaid.
 * Its answers come as the SDK's notifications, posted on the main thread as a store's would.
 * Only a test's own call to setAnswersPaidForTest makes it answer paid.
 */
public class bfgPurchase {
    private static final String TAG = "bfgPurchase";
    private static final bfgPurchase sInstance = new bfgPurchase();
    private boolean mAnswersPaid = false;

    public static bfgPurchase sharedInstance() {
        return sInstance;
    }

    /** For tests only: no start, setting or stand-in calls it. */
    public void setAnswersPaidForTest(boolean answersPaid) {
        mAnswersPaid = answersPaid;
    }

    private void answer(final String name, final Object object) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                NSNotificationCenter.defaultCenter().postNotification(name, object);
            }
        });
    }

    public void setupService(Activity activity) {
        Log.d(TAG, "setupService");
        answer("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
    }

    public void acquireProductInformation(List<String> productIds) {
        Log.d(TAG, "acquireProductInformation " + productIds);
        answer("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
    }

    public String getAppstoreName() {
        return "Google";
    }

    public boolean beginPurchase(String productId) {
        Log.d(TAG, "beginPurchase " + productId);
        answer(mAnswersPaid ? "NOTIFICATION_PURCHASE_SUCCEEDED" : "NOTIFICATION_PURCHASE_FAILED", productId);
        return true;
    }

    public void restorePurchase(String productId) {
        Log.d(TAG, "restorePurchase " + productId);
        answer(mAnswersPaid ? "NOTIFICATION_RESTORE_SUCCEEDED" : "NOTIFICATION_RESTORE_FAILED", productId);
        answer("NOTIFICATION_RESTORE_COMPLETED", null);
    }

    public void completePurchase(String productId) {
        Log.d(TAG, "completePurchase " + productId);
    }

    public void startUsingService() {
        Log.d(TAG, "startUsingService");
    }

    public void stopUsingService() {
        Log.d(TAG, "stopUsingService");
    }

    public void resumeUsingService() {
        Log.d(TAG, "resumeUsingService");
    }

    public void cleanupService() {
        Log.d(TAG, "cleanupService");
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "handleActivityResult " + requestCode + " " + resultCode);
    }
}
