package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the publisher SDK's newsletter sign-up: its server is not here, so nothing is
 * ever sent.
 */
public class bfgSplash {
    public static void displayNewsletter(Activity activity) {
        Log.d("bfgSplash", "displayNewsletter");
    }

    public static boolean getNewsletterSent() {
        return false;
    }
}
