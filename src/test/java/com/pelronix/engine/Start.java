/*
 * Drives one launch up to the resumed state, answers at most one permission request (the last one
 * recorded) and then runs the main looper's queued tasks.
 */
package com.pelronix.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: launches BaseActivity in Robolectric as Android does, answers the storage
 * permission request as a user who grants it, and lets the SDK start and the game come up.
 * Not a test (surefire's default names leave it out); run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        // setup() runs create, start, postCreate, resume and visible in order, so any permission
        // request made in those callbacks is already recorded below.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // The application learns of the grant before the callback, so permission checks made
            // inside the callback already pass.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        }
        // Runs the tasks posted during setup or the callback, which would otherwise never run in
        // this thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
