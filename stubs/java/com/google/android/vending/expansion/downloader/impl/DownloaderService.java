package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the expansion downloader library's download service. Its subclass gives the
 * licence key, the salt and the alarm receiver. Without a network it reports that it waits for
 * one and sets an alarm for that receiver; with one it checks the licence, whose server is not
 * here: the stand-in of that check always refuses, so the service reports "unlicensed" and
 * downloads nothing.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    private static final long RETRY_AFTER_MILLIS = 60 * 1000;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        // The library's service returns its messenger's binder here so clients can bind; this stub
        // returns null, and clients hear of states only through
        // DownloaderClientMarshaller.reportState.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Log.d(TAG, "no network: waiting, alarm for " + getAlarmReceiverClassName());
            Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
            PendingIntent retry = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_AFTER_MILLIS, retry);
            DownloaderClientMarshaller.reportState(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
        } else if (!isLicensed(getPublicKey(), getSALT())) {
            Log.d(TAG, "licence refused");
            DownloaderClientMarshaller.reportState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Stand-in for the licence server's answer: it always refuses. */
    private static boolean isLicensed(String publicKey, byte[] salt) {
        return false;
    }
}
