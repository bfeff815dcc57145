package com.telvator.bfglib;

/**
 * Stand-in for the publisher SDK's notification: a name and the object posted with it.
 */
public class NSNotification {
    private final String mName;
    private final Object mObject;

    public NSNotification(String name, Object object) {
        mName = name;
        mObject = object;
    }

    public String getName() {
        return mName;
    }

    public Object getObject() {
        return mObject;
    }
}
