/*
 * Restarts the expansion-file download when its broadcast arrives: onReceive passes the context to
 * startDownloadService, which SideloaderView also calls directly. The library call starts
 * GoogleDownloaderService only when it decides a download is still needed.
 */
package com.pelronix.engine;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Woken by the downloader's alarm (GoogleDownloaderService names this class); restarts the
 * download service.
 */
public class GoogleDownloadAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "ERSEngine::GoogleDownloadAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: restart the download service");
        startDownloadService(context);
    }

    /** Starts GoogleDownloaderService through the downloader library; its notification opens the game. */
    static void startDownloadService(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated starts update the same pending
        // intent rather than creating another one.
        PendingIntent launchGame = PendingIntent.getActivity(context, 0, new Intent(context, BaseActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        DownloaderClientMarshaller.startDownloadServiceIfRequired(context, launchGame, GoogleDownloaderService.class);
    }
}
