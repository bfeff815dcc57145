package com.telvator.bfglib;

/**
 * Stand-in for the publisher SDK's notification: the object posted with it.
 */
public class NSNotification {
    private final Object mObject;

    public NSNotification(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }
}
