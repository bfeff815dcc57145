package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the expansion downloader library (not served by any registry here): the client
 * side, told of the download service's state.
 */
public interface IDownloaderClient {
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_NETWORK_UNAVAILABLE = 6;
    int STATE_FAILED_UNLICENSED = 15;

    /**
     * The library also declares onServiceConnected and onDownloadProgress here.
     */
    void onDownloadStateChanged(int newState);
}
