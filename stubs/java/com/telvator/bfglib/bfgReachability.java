package com.telvator.bfglib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the publisher SDK's reachability check, doing its real work through Android's
 * ConnectivityManager: 0 when no network is connected, 1 otherwise.
 */
public class bfgReachability {
    public static bfgReachability reachabilityForInternetConnection() {
        return new bfgReachability();
    }

    public int currentReachabilityStatus() {
        ConnectivityManager manager = (ConnectivityManager) bfgManager.getParentViewController().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected() ? 1 : 0;
    }
}
