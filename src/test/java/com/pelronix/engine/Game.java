/*
 * Shared Robolectric helpers for the test classes. launch builds and starts BaseActivity, idle
 * runs queued main-thread work, post delivers an SDK notification and then idles, and logs reads
 * the messages ShadowLog recorded for one tag. Other helpers take the device offline, set the
 * expansion meta-data, build the expected OBB path, read private fields by reflection and destroy
 * the activity. Tests that check the results of posted work must call idle before asserting.
 */
package com.pelronix.engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.telvator.bfglib.NSNotificationCenter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** Test helpers: BaseActivity started by Robolectric as Android does, and what the program logged. */
final class Game {
    static final String PACKAGE = "com.telvator.gfapgoogfree";
    /**
     * The product id that the purchase logs are checked against: the package name plus .fullgame.
     */
    static final String SKU = PACKAGE + ".fullgame";

    /** Launches with the storage permission granted and runs the main thread until it idles. */
    static ActivityController<BaseActivity> launch() {
        // Granting before setup sends the activity down the path where the permission is already
        // held, so the SDK and engine start during launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void post(String name, Object object) {
        NSNotificationCenter.defaultCenter().postNotification(name, object);
        idle();
    }

    /**
     * Keeps only the message text, in logged order; levels and throwables are dropped.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The calls that the engine stand-in logged, in order. */
    static List<String> engine() {
        return logs("nativegame");
    }

    static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the helpers report offline, which is why isInternetAvailible
        // turns false in the tests.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    static void setExpansion(int size) {
        // Puts the size into the package's meta-data bundle under the key expansion; a null
        // metaData would throw here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData.putInt("expansion", size);
    }

    static File obbFile() {
        // The path has the form Android/obb/<package>/main.1.<package>.obb under external storage.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE + "/main.1." + PACKAGE + ".obb");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // Only fields declared on the runtime class itself are found, not inherited ones. The cast
        // to T is unchecked, so a wrong type fails at the caller's assignment.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Destroys the activity; its onDestroy ends with System.exit(0), which is refused here. */
    @SuppressWarnings("removal")
    static void destroy(ActivityController<BaseActivity> controller) {
        // checkPermission allows everything, so installing and later removing this manager are not
        // refused; only exit is blocked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            controller.pause().stop().destroy();
        } catch (SecurityException refusedExit) {
        } finally {
            System.setSecurityManager(null);
        }
    }
}
