package com.telvator.bfglib.bfgutils;

import android.app.Activity;

import com.telvator.bfglib.bfgManager;

/**
 * Stand-in for the publisher SDK's utilities: the app's string resource of a given name.
 */
public class bfgUtils {
    public static String getStringFromRes(String name) {
        Activity activity = bfgManager.getParentViewController();
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }
}
