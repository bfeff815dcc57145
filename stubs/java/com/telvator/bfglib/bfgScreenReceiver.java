package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the publisher SDK's screen on/off receiver: it only logs the broadcast.
 */
public class bfgScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("bfgScreenReceiver", "onReceive " + intent.getAction());
    }
}
