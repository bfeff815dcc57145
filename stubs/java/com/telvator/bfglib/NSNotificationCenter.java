package com.telvator.bfglib;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the publisher SDK's notification centre, doing its real work: observers register
 * a public method (the selector, taking an NSNotification) for a notification name, and a post
 * of that name calls it on each of them.
 */
public class NSNotificationCenter {
    private static final String TAG = "NSNotificationCenter";
    private static NSNotificationCenter sDefaultCenter = new NSNotificationCenter();

    private final List<Object[]> mRegistrations = new ArrayList<Object[]>();

    public static NSNotificationCenter defaultCenter() {
        return sDefaultCenter;
    }

    /** One activity lives in a process (BaseActivity's onDestroy ends it): a new one starts a fresh centre. */
    static void reset() {
        sDefaultCenter = new NSNotificationCenter();
    }

    /** Calls observer.selector(notification) for each post of name; a non-null object only matches that object. */
    public synchronized void addObserver(Object observer, String selector, String name, Object object) {
        mRegistrations.add(new Object[] { observer, selector, name, object });
    }

    public void postNotification(String name, Object object) {
        Log.d(TAG, "post " + name + " " + object);
        NSNotification notification = new NSNotification(object);
        List<Object[]> registrations;
        synchronized (this) {
            registrations = new ArrayList<Object[]>(mRegistrations);
        }
        for (Object[] registration : registrations) {
            if (!name.equals(registration[2]) || (registration[3] != null && !registration[3].equals(object))) {
                continue;
            }
            try {
                Method method = registration[0].getClass().getMethod((String) registration[1], NSNotification.class);
                method.invoke(registration[0], notification);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("observer of " + name + " has no method " + registration[1], e);
            }
        }
    }
}
