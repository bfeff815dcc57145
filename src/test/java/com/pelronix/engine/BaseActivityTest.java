/*
 * Drives BaseActivity through Robolectric and checks what it passes to the engine, logged under
 * the nativegame tag, and to each SDK class, logged under its own tag. The tests cover launch
 * setup, the storage-permission paths, language choice, lifecycle codes, touch, key and
 * soft-keyboard input, surface callbacks, back, finish and activity results. Most tests use
 * Game.launch, which grants the permission first. The permission tests build the activity
 * directly, so it starts without the permission. The engine log grows through a test, so many
 * assertions slice it from a size recorded just before the action.
 */
package com.pelronix.engine;

import static com.pelronix.engine.Game.engine;
import static com.pelronix.engine.Game.field;
import static com.pelronix.engine.Game.launch;
import static com.pelronix.engine.Game.logs;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Exact text of the toast after a denied launch request; the tests compare the whole string,
     * so any change to the wording fails them.
     */
    private static final String GRANTED_LATER = "Go to the Applications Manager and enable the Storage permission for this game in order to play it.";

    @Test
    public void launchIsFullScreenLandscapeImmersiveAndStartsTheSdkWithTheProduct() {
        BaseActivity activity = launch().get();
        // A focus gain is delivered by hand before the system UI flags are read for
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY.
        activity.onWindowFocusChanged(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertTrue(logs("bfgManager").contains("initializeWithActivity"));
        // A fresh launch counts as a freemium build, and the purchase service is set up as part of
        // starting the SDK.
        assertTrue(activity.isFreemiumBuild());
        assertTrue(logs("bfgPurchase").contains("setupService"));
    }

    @Test
    public void launchWithoutPermissionAsksForItAndWaitsWithTheSdk() {
        // Without Game.launch the permission is not granted. The activity requests it with the
        // launch code and holds back SDK initialization, and no rationale dialog appears.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(BaseActivity.LAUNCH_PERMISSIONS_REQUEST_CODE, request.requestCode);
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(request.requestedPermissions));
        assertFalse(logs("bfgManager").contains("initializeWithActivity"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rationaleDialogAsksForThePermissionWhenConfirmed() {
        // With the rationale flag set, nothing is requested at first; an AlertDialog shows
        // instead, and only the click on its neutral button, after Game.idle, issues the launch
        // request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Game.idle();
        assertEquals(BaseActivity.LAUNCH_PERMISSIONS_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void launchPermissionDeniedShowsToastAndStartsTheGameAnyway() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // A denial still starts the native loop after the toast, so the game runs without storage
        // access.
        activity.onRequestPermissionsResult(BaseActivity.LAUNCH_PERMISSIONS_REQUEST_CODE, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        Game.idle();
        assertEquals(GRANTED_LATER, ShadowToast.getTextOfLatestToast());
        assertTrue(engine().contains("startNativeLoop"));
    }

    @Test
    public void launchPermissionGrantedStartsTheSdkAndTheGameOnce() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.onRequestPermissionsResult(BaseActivity.LAUNCH_PERMISSIONS_REQUEST_CODE, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        Game.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // The promo dashboard's continue notification after startup must not start the loop again.
        // Index 1 skips nativeOnCreate, the first entry, leaving exactly one startNativeLoop and
        // no other engine calls.
        Game.post("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        assertEquals(asList("startNativeLoop"), engine().subList(1, engine().size()));
        assertTrue(logs("bfgPurchase").contains("startUsingService"));
    }

    @Test
    public void gameStartGivesTheEngineApkPathStorageAndLanguage() throws Exception {
        BaseActivity activity = launch().get();
        String files = activity.getFilesDir().getAbsolutePath();
        // Under default qualifiers, nativeOnCreate gets the APK path, the files directory and en,
        // and is followed by exactly one startNativeLoop.
        assertEquals(asList("nativeOnCreate " + activity.getPackageResourcePath() + " " + files + " en", "startNativeLoop"), engine());
        View surface = field(activity, "mERSSurfaceView");
        View content = activity.findViewById(android.R.id.content);
        assertTrue(surface.getWidth() > 0);
        // After layout, the surface view has a nonzero size that matches the content view in both
        // width and height.
        assertEquals(content.getWidth(), surface.getWidth());
        assertEquals(content.getHeight(), surface.getHeight());
    }

    @Test
    public void gameStartMapsTheDeviceLanguage() {
        // Each pair is a device language and the code the engine receives; Spanish has no mapping
        // and falls back to en.
        String[][] cases = { { "fr", "fr" }, { "de", "de" }, { "ru", "ru" }, { "ja", "ja" }, { "es", "en" } };
        for (String[] languageAndCode : cases) {
            RuntimeEnvironment.setQualifiers(languageAndCode[0]);
            launch();
            List<String> engine = engine();
            // startNativeLoop is the last entry after each launch, so the second-to-last is
            // nativeOnCreate, whose final word is the language code.
            assertTrue(languageAndCode[0], engine.get(engine.size() - 2).endsWith(" " + languageAndCode[1]));
        }
    }

    @Test
    public void lifecycleReachesTheEngineAndTheSdk() {
        ActivityController<BaseActivity> controller = launch();
        int start = engine().size();
        // Traced against the expected list: each pause sends 1007 then 1001, each resume sends
        // 1002 then 1006, the focus gain sends nothing, stop sends 1003 and start sends 1000,
        // giving twelve events for these eight calls.
        controller.pause().resume();
        controller.pause();
        controller.get().onWindowFocusChanged(true);
        controller.resume();
        controller.pause().stop().start();
        assertEquals(asList("nativeSystemEvent 1007", "nativeSystemEvent 1001", "nativeSystemEvent 1002", "nativeSystemEvent 1006",
                "nativeSystemEvent 1007", "nativeSystemEvent 1001", "nativeSystemEvent 1002", "nativeSystemEvent 1006",
                "nativeSystemEvent 1007", "nativeSystemEvent 1001", "nativeSystemEvent 1003", "nativeSystemEvent 1000"),
                engine().subList(start, engine().size()));
        // Pause and resume also stop and resume the purchase service, and pause posts
        // bfg_app_pause with no object.
        assertTrue(logs("bfgPurchase").containsAll(asList("stopUsingService", "resumeUsingService")));
        assertTrue(logs("NSNotificationCenter").contains("post bfg_app_pause null"));
        assertTrue(logs("bfgManager").contains("stop"));
        // Game.destroy absorbs the System.exit at the end of onDestroy. The last two engine calls
        // are 1004 and then stopNativeLoop, and the purchase service and SDK manager are cleaned
        // up.
        Game.destroy(controller);
        assertEquals(asList("nativeSystemEvent 1004", "stopNativeLoop"), engine().subList(engine().size() - 2, engine().size()));
        assertTrue(logs("bfgPurchase").contains("cleanupService"));
        assertTrue(logs("bfgManager").contains("destroy"));
    }

    @Test
    public void mainMenuNotificationSendsEvent1009() {
        launch();
        // The promo dashboard's main-menu notification becomes event 1009, the most recent engine
        // call.
        Game.post("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
        assertEquals("nativeSystemEvent 1009", engine().get(engine().size() - 1));
    }

    @Test
    public void touchSendsEachPointerWithItsAction() throws Exception {
        View surface = field(launch().get(), "mERSSurfaceView");
        int start = engine().size();
        MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        pointers[0].id = 0;
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = 10;
        coords[0].y = 20;
        coords[1].x = 30;
        coords[1].y = 40;
        long now = SystemClock.uptimeMillis();
        // A two-pointer MOVE sends one call per pointer in index order, each with action 2 and
        // that pointer's id and coordinates, and the handler returns true.
        assertTrue(surface.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0)));
        // ACTION_POINTER_DOWN with index 1 shifted in is 5 + 256 = 261, yet the log shows 5. The
        // engine therefore gets the masked action, matching the MotionEvent constants: DOWN 0, UP
        // 1, MOVE 2, CANCEL 3, OUTSIDE 4, POINTER_DOWN 5, POINTER_UP 6.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE };
        for (int action : actions) {
            surface.onTouchEvent(MotionEvent.obtain(now, now, action, 1, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertEquals(asList("nativeTouchEvent 2 0 10.0 20.0", "nativeTouchEvent 2 1 30.0 40.0", "nativeTouchEvent 0 0 10.0 20.0",
                "nativeTouchEvent 1 0 10.0 20.0", "nativeTouchEvent 5 0 10.0 20.0", "nativeTouchEvent 6 0 10.0 20.0",
                "nativeTouchEvent 3 0 10.0 20.0", "nativeTouchEvent 4 0 10.0 20.0"), engine().subList(start, engine().size()));
    }

    @Test
    public void keysReachTheEngineAndBackAndGamepadAreConsumed() throws Exception {
        View surface = field(launch().get(), "mERSSurfaceView");
        int start = engine().size();
        // Letter A reaches the engine on both down (type 42) and up (type 43) with key code 29 and
        // character 97. The handler returns false, leaving the key to the system.
        assertFalse(surface.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(surface.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // BACK is sent with character 0 and consumed.
        assertTrue(surface.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // BUTTON_MODE, code 110, is consumed on key up. Code 111, just past it, is still sent to
        // the engine but not consumed.
        assertTrue(surface.onKeyUp(KeyEvent.KEYCODE_BUTTON_MODE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_MODE)));
        assertFalse(surface.onKeyDown(KeyEvent.KEYCODE_BUTTON_MODE + 1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE + 1)));
        assertEquals(asList("nativeKeyEvent 42 29 97", "nativeKeyEvent 43 29 97", "nativeKeyEvent 42 4 0", "nativeKeyEvent 43 110 0", "nativeKeyEvent 42 111 0"),
                engine().subList(start, engine().size()));
    }

    @Test
    public void softKeyboardShowsHidesAndSendsTextToTheEngine() throws Exception {
        BaseActivity activity = launch().get();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        activity.showSoftKeyboard();
        assertTrue(shadowOf(manager).isSoftInputVisible());
        // A repeated show or hide is detected and only logged, changing nothing.
        activity.showSoftKeyboard();
        assertTrue(logs("ERSEngine::BaseActivity").contains("keyboard is already showing"));
        activity.hideSoftKeyboard();
        assertFalse(shadowOf(manager).isSoftInputVisible());
        activity.hideSoftKeyboard();
        assertTrue(logs("ERSEngine::BaseActivity").contains("keyboard wasn't showing"));

        View surface = field(activity, "mERSSurfaceView");
        int start = engine().size();
        InputConnection input = surface.onCreateInputConnection(new EditorInfo());
        // commitText returns false yet sends each character as a key-down only, type 42 with code
        // 1 and the character value: h is 104 and é is 233.
        assertFalse(input.commitText("hé", 1));
        // The two delete calls together give a single backspace down and up pair, code 67 with
        // character 8.
        input.deleteSurroundingText(1, 0);
        input.deleteSurroundingText(0, 1);
        Game.idle();
        assertEquals(asList("nativeKeyEvent 42 1 104", "nativeKeyEvent 42 1 233", "nativeKeyEvent 42 67 8", "nativeKeyEvent 43 67 8"),
                engine().subList(start, engine().size()));
    }

    @Test
    public void surfaceCallbacksReachTheEngine() throws Exception {
        BaseActivity.ERSSurfaceView surface = field(launch().get(), "mERSSurfaceView");
        assertTrue(shadowOf(surface).getFakeSurfaceHolder().getCallbacks().contains(surface));
        // A Surface over a new SurfaceTexture gives surfaceCreated something non-null to pass on.
        // The engine log shows it as surface, and surfaceDestroyed passes null.
        final Surface created = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return created;
            }
        };
        int start = engine().size();
        surface.surfaceCreated(holder);
        // Only the width and height, 800 by 480, are forwarded; the format argument is not sent.
        surface.surfaceChanged(holder, 0, 800, 480);
        surface.surfaceDestroyed(holder);
        assertEquals(asList("nativeSetSurface surface", "nativeResizeWindow 800 480", "nativeSetSurface null"), engine().subList(start, engine().size()));
    }

    @Test
    public void backFinishAndActivityResultsReachTheSdk() {
        BaseActivity activity = launch().get();
        // Activity results go to bfgPurchase with their request and result codes.
        activity.onActivityResult(7, 1, null);
        assertTrue(logs("bfgPurchase").contains("handleActivityResult 7 1"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("activityFinished", logs("bfgManager").get(logs("bfgManager").size() - 1));
        int finished = logs("bfgManager").size();
        // After back has already finished the activity, an explicit finish logs activityFinished
        // once more, so every finish call reports it.
        activity.finish();
        assertEquals(asList("activityFinished"), logs("bfgManager").subList(finished, logs("bfgManager").size()));
    }
}
