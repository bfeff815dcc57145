/*
 * Hosts a landscape, full-screen native game and connects it to Android lifecycle, input, storage
 * permissions and an in-app purchase SDK. Startup runs in a fixed order: onCreate asks for storage
 * permission, then launchBigfishSDK starts the SDK once permission is settled, and the SDK's
 * continue notification runs _handleColdStart. That handler checks the expansion file and either
 * starts the native game at once or shows SideloaderView, whose onCompleted starts it later.
 * Lifecycle callbacks forward pause, resume, stop and start to native code as numeric events,
 * guarded by mPaused and mStopped so each transition is sent once. Purchase and restore results
 * come back as notifications, are cached in SharedPreferences and are reported to native code.
 */
package com.pelronix.engine;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgScreenReceiver;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements SideloaderView.EventListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "ERSEngine::BaseActivity";

    /**
     * Request codes passed to ActivityCompat.requestPermissions; onRequestPermissionsResult uses
     * them to tell a startup request from a save-to-gallery request.
     */
    public static final int LAUNCH_PERMISSIONS_REQUEST_CODE = 101;
    public static final int GALLERY_PERMISSIONS_REQUEST_CODE = 102;

    private BFGHelpers mBFGHelpers;
    private ERSSurfaceView mERSSurfaceView;
    /**
     * Set on the first _handleColdStart so the native game is launched at most once, even if the
     * continue notification is posted again.
     */
    private boolean mCreated = false;
    /**
     * True between a forwarded pause and the matching resume; onResume and onWindowFocusChanged
     * both clear it, so whichever runs first sends the resume events and the other sends nothing.
     */
    private boolean mPaused = false;
    private boolean mStopped = false;
    /**
     * Kept because the SDK may be initialized after the permission dialog returns, long after
     * onCreate has finished.
     */
    private Bundle mSavedInstanceState;
    /**
     * Read from the manifest meta-data key "iap" in launchBigfishSDK; null means no purchase flow,
     * and every billing call is skipped.
     */
    private String mProductSKU;
    /**
     * Set only when purchase() starts a purchase, so notification_purchase_failed reports failures
     * for purchases begun here and ignores other failures.
     */
    private boolean mUserTriggeredPurchase = false;
    private boolean mPurchaseRestored = false;
    /**
     * Expected byte size of the expansion file from the "expansion" meta-data key; 0 means the
     * game is read from the APK itself.
     */
    private int mExpansionFileSize = 0;
    private SideloaderView mSideloaderView = null;
    private BroadcastReceiver mBFGScreenReceiver;
    private boolean mUseImmersiveMode = false;
    /**
     * The keyboard state this class asked for through showSoftKeyboard and hideSoftKeyboard.
     */
    private boolean mVirtualKeyboardShown = false;
    /**
     * The keyboard state observed from layout changes; it is used to notice when the user
     * dismisses the keyboard directly.
     */
    private boolean mVirtualKeyboardDidShow = false;

    static {
        // Runs when the class is initialized, so the shared libraries are loaded before any
        // NativeHelpers call. A missing library makes the class fail to load.
        System.loadLibrary("bass");
        System.loadLibrary("webp");
        System.loadLibrary("nativegame");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        //Prevent the built-in activity logo from showing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        try {
            // Immersive mode is used only on KitKat and later; setImmersiveMode then does nothing
            // on older systems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mUseImmersiveMode = true;
            } else {
                mUseImmersiveMode = false;
            }

            if (mUseImmersiveMode) {
                Log.v(TAG, "Enable immersive mode");
    
               View decorView = getWindow().getDecorView();
               decorView.setOnSystemUiVisibilityChangeListener
                       (new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // Re-apply immersive mode once the system bars come back.
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                     setImmersiveMode();
                                }
                            }
                        });
            }
        } catch (Exception e) {
        }
        // requestExtendedPermissions returns true only when a request was started; the SDK launch
        // then waits for onRequestPermissionsResult instead of running here.
        if (!requestExtendedPermissions(LAUNCH_PERMISSIONS_REQUEST_CODE)) {
            launchBigfishSDK();
        }
    }

    /**
     * Registers the screen on/off receiver, starts the SDK, reads the product SKU, and then
     * subscribes to the SDK notifications that drive the rest of startup. It must run exactly once
     * per activity, on the permission path chosen in onCreate.
     */
    private void launchBigfishSDK() {
        Log.d(TAG, "launchBigfishSDK");

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mBFGScreenReceiver = new bfgScreenReceiver();
        registerReceiver(mBFGScreenReceiver, filter);

        bfgManager.activityCreated(this);

        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            if (app.metaData != null) {
                // Without this key mProductSKU stays null, so the build counts as full and
                // isGamePurchased always returns true.
                mProductSKU = app.metaData.getString("iap");
            }
        } catch(Exception e){
        }

        bfgManager.initializeWithActivity(this, mSavedInstanceState);

        // Handlers are registered by their method-name strings, so renaming _handleColdStart or
        // _handleMainMenuTapped stops them from being called.
        NSNotificationCenter.defaultCenter().addObserver(this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "_handleMainMenuTapped", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);

        if (mProductSKU != null) {
            initializePurchases();
        }
    }

    /**
     * Builds the main expansion file path from the package name and version code; for example,
     * package com.example.game at version 12 gives
     * .../Android/obb/com.example.game/main.12.com.example.game.obb. If the package lookup fails,
     * it returns an empty string.
     */
    String getObbPath() {
        String obbPath = "";
        try {
            String packageName = getPackageName();
            PackageInfo pkg = getPackageManager().getPackageInfo(packageName, 0);
            String versionCode = Integer.toString(pkg.versionCode);
            obbPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + packageName + "/main." + versionCode + "." + packageName + ".obb";
        } catch (Exception exception) {
            Log.e(TAG, "exception in getObbPath: " + exception.toString());
        }
        return obbPath;
    }

    /**
     * Resolves the data path and language, creates the helpers, starts native code and only then
     * adds the surface view. Because of that order, surface callbacks reach native code after
     * nativeOnCreate and startNativeLoop have run.
     */
    private void launchNativeGame() {
        Log.d(TAG, "launchNativeGame");
        String apkPath;
        boolean bUsesObb = false;

        apkPath = getPackageResourcePath();
        // When an expansion file is configured, native code reads from the expansion file path
        // instead of the APK.
        if (0 != mExpansionFileSize) {
            apkPath = getObbPath();
            bUsesObb = true;
        }

        String storagePath = getFilesDir().getAbsolutePath();

        // Maps the three-letter device language to one of five two-letter codes. French and German
        // accept both of their ISO 639-2 spellings, and any other language, such as "spa", falls
        // back to "en".
        String deviceISO3 = getResources().getConfiguration().locale.getISO3Language();
        String loc = "en";
        if (null != deviceISO3) {
            if (deviceISO3.equals("eng")) {
                loc = "en";
            }
            if (deviceISO3.equals("fre") ||
                deviceISO3.equals("fra")) {
                    loc = "fr";
            }
            if (deviceISO3.equals("ger") ||
                deviceISO3.equals("deu")) {
                    loc = "de";
            }
            if (deviceISO3.equals("rus")) {
                loc = "ru";
            }
            if (deviceISO3.equals("jpn")) {
                loc = "ja";
            }
        }        

        Log.d(TAG, "call nativeOnCreate, apkPath = '" + apkPath + "', storagePath = '" + storagePath + "', iso3 = '" + deviceISO3 + "', loc = '" + loc + "'");
        RelativeLayout relativeLayout = new RelativeLayout(this);
        // The helpers get the same layout that later holds the surface view.
        mBFGHelpers = new BFGHelpers(this, relativeLayout);
        if (bUsesObb) {
            mBFGHelpers.setObbPath(apkPath);
        }
        NativeHelpers.nativeOnCreate(apkPath, storagePath, loc, mBFGHelpers, this);
        Log.d(TAG, "call startNativeLoop");
        NativeHelpers.startNativeLoop();
        mERSSurfaceView = new ERSSurfaceView(this);
        relativeLayout.addView(mERSSurfaceView);
        setContentView(relativeLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        final View activityRootView = relativeLayout;
        // Detects the soft keyboard by comparing the root view height with the visible window
        // frame. For example, root 1080 and frame 1080 give a difference of 0, which counts as
        // hidden; a frame of 600 gives 480, which counts as shown. Any difference of 100 pixels or
        // more counts as shown.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    activityRootView.getWindowVisibleDisplayFrame(r);
                    int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                    if (heightDiff < 100) {
                        onVirtualKeyboardHidden();
                    } else {
                        onVirtualKeyboardShown();
                    }
                }
            }
        );
    }

    /**
     * A build counts as freemium exactly when a product SKU was found in the manifest meta-data.
     */
    protected boolean isFreemiumBuild() {
        return mProductSKU != null;
    }

    /**
     * With no SKU the game always counts as purchased. Otherwise it reads the "widescreen" flag
     * that onPurchaseSucceeded and onRestoreSucceeded write, defaulting to false.
     */
    protected boolean isGamePurchased() {
        boolean isPurchased = true;
        if (mProductSKU != null) {
            SharedPreferences cachedPreferences = getSharedPreferences("cached_data1", Context.MODE_PRIVATE);
            isPurchased = cachedPreferences.getBoolean("widescreen", false);
            Log.d(TAG, "isGamePurchased: " + isPurchased);
        }
        return isPurchased;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Native code is told first and its loop stopped before the SDK and the receiver are torn
        // down.
        NativeHelpers.nativeSystemEvent(1004);
        NativeHelpers.stopNativeLoop();
        if (mSideloaderView != null) {
            mSideloaderView.onActivityStop();
        }
        if (mProductSKU != null) {
            Log.d(TAG, "Call bfgPurchase.cleanupService");
            bfgPurchase.sharedInstance().cleanupService();
        }
        bfgManager.destroy();
        // The receiver is null if launchBigfishSDK never ran, so unregistering happens only when
        // it was registered.
        if (mBFGScreenReceiver != null) 
        {
            unregisterReceiver(mBFGScreenReceiver);
            mBFGScreenReceiver = null;
        }
        super.onDestroy();
        // Ends the process after teardown, so nothing in memory survives into a later launch.
        System.exit(0);
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish");
        super.finish();
        // The SDK is told after the framework finish, and onBackPressed follows the same order.
        bfgManager.activityFinished(this);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Skipped on the very first start, because mProductSKU is still null until
        // launchBigfishSDK runs; onRequestPermissionsResult makes the same call once the SDK is
        // up.
        if (mProductSKU != null) {
            Log.d(TAG, "Call bfgPurchase.startUsingService");
            bfgPurchase.sharedInstance().startUsingService();
        }
        if (mSideloaderView != null) {
            mSideloaderView.onActivityStart();
        }
        // Only a stop that was forwarded to native code gets a matching start event.
        if (mStopped) {
            mStopped = false;
            NativeHelpers.nativeSystemEvent(1000);
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        if (!mStopped) {
            // While the sideloader is showing, the native game has not been launched, so no stop
            // event is sent and mStopped stays false.
            if (mSideloaderView == null) {
                mStopped = true;
                NativeHelpers.nativeSystemEvent(1003);
            }
        }
        if (mSideloaderView != null) {
            mSideloaderView.onActivityStop();
        }
        bfgManager.stop(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // The pause events are sent once per pause and never while the sideloader is showing;
        // onResume sends its events in the mirrored pair order.
        if (!mPaused && mSideloaderView == null) {
            mPaused = true;
            NativeHelpers.nativeSystemEvent(1007);
            NativeHelpers.nativeSystemEvent(1001);
        }
        if (mSideloaderView != null) {
            mSideloaderView.onActivityPause();
        }
        if (mProductSKU != null) {
            Log.d(TAG, "Call bfgPurchase.stopUsingService");
            bfgPurchase.sharedInstance().stopUsingService();
        }
        bfgManager.pause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        bfgManager.resume(this);
        if (mProductSKU != null) {
            Log.d(TAG, "Call bfgPurchase.resumeUsingService");
            bfgPurchase.sharedInstance().resumeUsingService();
        }
        if (mSideloaderView != null) {
            mSideloaderView.onActivityResume();
        }
        // Sent only if onPause forwarded a pause and onWindowFocusChanged has not already resumed.
        if (mPaused) {
            mPaused = false;
            NativeHelpers.nativeSystemEvent(1002);
            NativeHelpers.nativeSystemEvent(1006);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        super.onBackPressed();
        bfgManager.activityFinished(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing activity results are passed to the purchase SDK only when a purchase flow
        // exists.
        if (mProductSKU != null) {
            bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Without a SKU it reports failure at once. Otherwise the purchase starts on the SDK's parent
     * activity UI thread, and a false return from beginPurchase also counts as failure.
     */
    public void purchase() {
        if (mProductSKU != null) {
            Log.d(TAG, "purchase "+mProductSKU);
            mUserTriggeredPurchase = true;
            bfgManager.getParentViewController().runOnUiThread(new Runnable() {
                public void run() {
                    if (!bfgPurchase.sharedInstance().beginPurchase(mProductSKU)) {
                        onPurchaseFailed();
                    }
                }
            });
        } else {
            Log.d(TAG, "purchase: no product configured");
            onPurchaseFailed();
        }
    }

    /**
     * May be called from any thread, so the null check is repeated inside the UI-thread runnable;
     * two quick calls can queue two runnables, but only the first adds a view.
     */
    public void showSideloader() {
        try {
            if (mSideloaderView == null) {
                Log.d(TAG, "show sideloader");
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mSideloaderView == null) {
                            // The expected expansion size is passed so the sideloader can tell
                            // when the download is complete.
                            mSideloaderView = new SideloaderView(BaseActivity.this, mExpansionFileSize);
                            mSideloaderView.setEventListener(BaseActivity.this);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            // addContentView layers the sideloader over any content already set
                            // instead of replacing it.
                            addContentView(mSideloaderView, params);
                        }
                    }
                });
            } else {
                Log.d(TAG, "sideloader already showing");
            }
        } catch(Exception ex) {
            Log.e(TAG, "exception in showSideloader: " + ex.toString(), ex);
        } catch(Error er) {
            Log.e(TAG, "error in showSideloader: " + er.toString(), er);
        }
    }

    public boolean isProblemDevice() {
        return false;
    }

    /**
     * Runs on the UI thread and records the requested state. The surface view takes focus so the
     * input connection it creates receives the typed text.
     */
    public void showSoftKeyboard() {
        Log.d(TAG, "showSoftKeyboard");
        final InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        runOnUiThread(new Runnable() {
            public void run() {
                // Does nothing if a show was already requested or the game view does not exist
                // yet.
                if (!mVirtualKeyboardShown && mERSSurfaceView != null) {
                    Log.d(TAG, "show keyboard now");
                    mVirtualKeyboardShown = true;
                    mgr.showSoftInput(mERSSurfaceView, 0);
                    mERSSurfaceView.requestFocus();
                } else {
                    Log.d(TAG, "keyboard is already showing");
                }
            }
        });
    }

    public void hideSoftKeyboard() {
        Log.d(TAG, "hideSoftKeyboard");
        final InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        runOnUiThread(new Runnable() {
            public void run() {
                // Acts only when a show was requested earlier; it clears the request flag before
                // hiding through the surface view's window token.
                if (mVirtualKeyboardShown && mERSSurfaceView != null) {
                    Log.d(TAG, "hide keyboard now");
                    mVirtualKeyboardShown = false;
                    mgr.showSoftInput(mERSSurfaceView, 0);
                    mgr.hideSoftInputFromWindow(mERSSurfaceView.getWindowToken(), 0);
                } else {
                    Log.d(TAG, "keyboard wasn't showing");
                }
            }
        });
    }

    //--------------------------------------------------
    // Keyboard control
    //--------------------------------------------------

    private void onVirtualKeyboardShown() {
        Log.d(TAG, "virtual keyboard shown");
        mVirtualKeyboardDidShow = true;
    }

    /**
     * Called on every layout pass that finds no keyboard. The request flag is cleared only if a
     * keyboard had actually been seen, so a pass before the keyboard first appears does not cancel
     * a pending show.
     */
    private void onVirtualKeyboardHidden() {
        boolean kbdShowing = mVirtualKeyboardDidShow;
        mVirtualKeyboardDidShow = false;
        if (kbdShowing) {
            Log.v(TAG, "virtual keyboard hidden");
        }
        if (mVirtualKeyboardShown && kbdShowing) {
            Log.v(TAG, "virtual keyboard dismissed");
            mVirtualKeyboardShown = false;
        }
    }

    /**
     * Full-window surface that hands its drawing surface, size, touches and keys to native code;
     * it is created only in launchNativeGame.
     */
    class ERSSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder       mHolder;

        private void init() {
            mHolder = getHolder();
            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
            // Being focusable in touch mode lets the view receive key events and the soft keyboard
            // input connection.
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
        }

        public ERSSurfaceView(Context context) {
            super(context);
            init();
        }

        public ERSSurfaceView(Context context, AttributeSet attribs) {
            super(context, attribs);
            init();
        }

        @Override
        public boolean onTouchEvent(MotionEvent touchEvent) {
            MotionEvent event = MotionEvent.obtain(touchEvent);

            int nAction = -1;
            // Each masked action is turned into a fixed code. Actions not listed here, such as
            // hover events, stay at -1 but are still forwarded.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                nAction = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                nAction = 5;
                break;

            case MotionEvent.ACTION_UP:
                nAction = 1;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                nAction = 6;
                break;

            case MotionEvent.ACTION_OUTSIDE:
                nAction = 4;
                break;

            case MotionEvent.ACTION_CANCEL:
                nAction = 3;
                break;

            case MotionEvent.ACTION_MOVE:
                nAction = 2;
                break;
            default:
                break;
            }

            int nPointerCount = event.getPointerCount();
            // The same action code goes out once for every pointer, each with its own pointer id
            // and coordinates; for example, a two-finger move sends two events with code 2.
            for (int i = 0; i < nPointerCount; i++) {
                NativeHelpers.nativeTouchEvent(nAction, event.getPointerId(i),event.getX(i),event.getY(i));
            }

            return true;
        }

        @Override
        public boolean onKeyDown(final int keyCode, KeyEvent event) {
            // Every key is forwarded. Only Back and the gamepad buttons from KEYCODE_BUTTON_A
            // through KEYCODE_BUTTON_MODE are consumed, so keys such as volume still reach the
            // system.
            NativeHelpers.nativeKeyEvent(42, keyCode, event.getUnicodeChar());
            return (keyCode == KeyEvent.KEYCODE_BACK) || ((keyCode >= KeyEvent.KEYCODE_BUTTON_A) && (keyCode <= KeyEvent.KEYCODE_BUTTON_MODE));
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Mirrors onKeyDown with code 43 and the same rule for which keys are consumed.
            NativeHelpers.nativeKeyEvent(43, keyCode, event.getUnicodeChar());
            return (keyCode == KeyEvent.KEYCODE_BACK) || ((keyCode >= KeyEvent.KEYCODE_BUTTON_A) && (keyCode <= KeyEvent.KEYCODE_BUTTON_MODE));
        }


        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated");        
            NativeHelpers.nativeSetSurface(holder.getSurface());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
            // Passing null tells native code the surface is gone before the framework releases it.
            NativeHelpers.nativeSetSurface(null);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.d(TAG, "surfaceChanged, w=" + w + ", h=" + h);
            NativeHelpers.nativeResizeWindow(w, h);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

            outAttrs.initialCapsMode = 0;
            outAttrs.initialSelStart = -1;
            outAttrs.initialSelEnd = -1;
            // Password variation with no suggestions keeps the keyboard from predicting or
            // composing words, so it commits characters directly.
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            // NO_EXTRACT_UI stops the full-screen text editor that keyboards otherwise show in
            // landscape.
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
            return onLoadInputConnection();
        }

        protected InputConnection onLoadInputConnection() {
            return new TextInputConnection(this);
        }

        private class TextInputConnection extends BaseInputConnection {
            public TextInputConnection(ERSSurfaceView view) {
                // The false argument makes this a minimal connection without a full editor, since
                // the text lives only on the native side.
                super(view, false);
            }

            @Override
            public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
                // Reports an always-empty field, so the keyboard never sees earlier input.
                ExtractedText et = new ExtractedText();

                et.text = "";
                return et;
            }

            @Override
            public boolean performEditorAction(final int actionCode) {
                return super.performEditorAction(actionCode);
            }

            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {

                int textLen = text.length();
                // Each character is posted to the UI thread in its own runnable, keeping order,
                // and sent with key code 1 and the character value.
                for(int i = 0; i < textLen; i++) {
                    final int unicodeChar = text.charAt(i);

                    BaseActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NativeHelpers.nativeKeyEvent(42, 1, unicodeChar);
                        }
                    });
                }
                // Characters go straight to the native side; nothing is kept in the editable.
                return false;
            }

            @Override
            public boolean setComposingText(CharSequence text, int newCursorPosition) {
                // Composing text is dropped; only committed text reaches native code, which the
                // input type settings above rely on.
                return false;
            }

            @Override
            public boolean deleteSurroundingText(int leftLength, int rightLength) {
                // Sends a single delete press and release pair however many characters are asked
                // for; a request to delete 3 still sends one pair.
                if (leftLength > 0){
                    BaseActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NativeHelpers.nativeKeyEvent(42, KeyEvent.KEYCODE_DEL, '\b');
                        }
                    });
                    BaseActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NativeHelpers.nativeKeyEvent(43, KeyEvent.KEYCODE_DEL, '\b');
                        }
                    });
                }

                return super.deleteSurroundingText(leftLength, rightLength);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent keyEvent) {
                return super.sendKeyEvent(keyEvent);
            }
        }
        
    }

    //--------------------------------------------------
    // Purchase
    //--------------------------------------------------

    private void initializePurchases() {
        Log.d(TAG, "initializePurchases");
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_succeeded", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_askuser", "NOTIFICATION_PURCHASE_ASKUSER", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_failed", "NOTIFICATION_RESTORE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_completed", "NOTIFICATION_RESTORE_COMPLETED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_playhaven_virtual_good_promotion", "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_get_user_id_succeeded", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
        bfgPurchase.sharedInstance().setupService(bfgManager.getParentViewController());
    }

    //
    // Permissions
    //

    public boolean requestExtendedPermissions(final int requestCode) {
        boolean requestingPermission = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestingPermission = true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder permissionAlertBuilder = new AlertDialog.Builder(BaseActivity.this);
                        Log.d(TAG, "message user about permissions");
                        permissionAlertBuilder.setTitle("Permission required");

                        // Show a different message for the gallery permission request
                        if (requestCode == GALLERY_PERMISSIONS_REQUEST_CODE) {
                            permissionAlertBuilder.setMessage("You must enable this permission to save images to your photos.");
                        }
                        else {
                            permissionAlertBuilder.setMessage("You must enable this permission to play the game.");
                        }

                        permissionAlertBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                            }
                        });

                        AlertDialog permissionAlertDialog = permissionAlertBuilder.create();
                        // Touching outside does not close the dialog, so the user reaches OK and
                        // the actual permission request.
                        permissionAlertDialog.setCanceledOnTouchOutside(false);
                        permissionAlertDialog.show();
                    }
                });
            } else {
                Log.d(TAG, "request permissions");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        return requestingPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // First assume permission was denied.
        boolean bDenied = true;

        // Check whether permission was actually granted.
        if (grantResults.length > 0) {
            bDenied = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    bDenied = true;
                }
            }
        }

        Log.d(TAG, "onRequestPermissionsResult, requestCode: " + requestCode + ", permissions: " + permissions + ", denied: " + bDenied);

        // Respond to the request based on the provided code.
        switch (requestCode) {
            // Both outcomes continue startup. Denial only adds a toast, so the game still launches
            // without storage access.
            case LAUNCH_PERMISSIONS_REQUEST_CODE:{
                if (!bDenied) {
                    Log.d(TAG, "permissions granted");
                    launchBigfishSDK();
                    if (mProductSKU != null) {
                        Log.d(TAG, "Call bfgPurchase.startUsingService");
                        // Needed here because onStart ran while the SKU was still unknown and
                        // skipped this call.
                        bfgPurchase.sharedInstance().startUsingService();
                    }
                }
                else {
                    Log.d(TAG, "permissions denied");
                    // After a denial, a false value here means the system will no longer show the
                    // prompt, so the toast points the user to settings instead.
                    final boolean bRequestedPermissionsRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!bRequestedPermissionsRationale) {
                                Toast.makeText(getApplicationContext(), "Go to the Applications Manager and enable the Storage permission for this game in order to play it.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "You must enable this permission to play the game.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    launchBigfishSDK();
                    if (mProductSKU != null) {
                        Log.d(TAG, "Call bfgPurchase.startUsingService");
                        bfgPurchase.sharedInstance().startUsingService();
                    }
                }
            }
            break;
            case GALLERY_PERMISSIONS_REQUEST_CODE: {
                if (!bDenied) {
                    Log.d(TAG, "permissions granted");
                    if (null != mBFGHelpers) {
                        // Retries the save that started this request, if the helpers exist.
                        mBFGHelpers.saveImageToGalleryInternal();
                    }
                }
                else {
                    Log.d(TAG, "permissions denied");
                    final boolean bRequestedPermissionsRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!bRequestedPermissionsRationale) {
                                Toast.makeText(getApplicationContext(), "Go to the Applications Manager and enable the Storage permission for this game in order to save an image to your photos.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "You must enable this permission to save an image to your photos.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        try {
            if(hasFocus) {
                setImmersiveMode();
            }
            // Also resumes native code when focus comes back while still paused, which covers
            // immersive mode restoring focus without a matching onResume.
            if (hasFocus && mUseImmersiveMode) {
                if (mPaused) {
                    mPaused = false;
                    NativeHelpers.nativeSystemEvent(1002);
                    NativeHelpers.nativeSystemEvent(1006);
                }
            }
        } catch(Exception ex) {
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * ORs the hide and immersive flags into the current visibility so other bits are kept. Any
     * Throwable is only logged.
     */
    private void setImmersiveMode() {
        try {
            if (mUseImmersiveMode) {
                int uiOptions = getWindow().getDecorView().getSystemUiVisibility();

                int newUiOptions = uiOptions;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                }
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
            }
        } catch(Throwable t) {
            Log.e(TAG, "exception in setImmersiveMode: " + t.toString(), t);
        }
    }

    //--------------------------------------------------
    // Notification handlers
    //--------------------------------------------------

    public void _handleColdStart(NSNotification notification) {
        Log.d(TAG, "_handleColdStart");
        if (!mCreated) {
            mCreated = true;
            boolean bUsesObb = false;

            mExpansionFileSize = 0;
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                if (app.metaData != null) {
                    mExpansionFileSize = app.metaData.getInt("expansion", 0);
                }
            } catch(Exception e) {
            }

            if (0 != mExpansionFileSize) {
                bUsesObb = true;
            }

            if (bUsesObb) {
                String obbPath = getObbPath();
                boolean obbDownloaded = false;
                Log.d(TAG, "Check for expansion file: " + obbPath);
                try {
                    File f = new File(obbPath);
                    Log.d(TAG, "Obb size: " + f.length()+", expected: " + mExpansionFileSize);
                    // A missing file has length 0, so it never matches a configured size. A
                    // partial file, for example 10 MB against an expected 50 MB, also sends the
                    // user to the sideloader.
                    if (f.length() == mExpansionFileSize) {
                        obbDownloaded = true;
                    }
                } catch (Exception ex) {}
                if (obbDownloaded) {
                    launchNativeGame();
                } else {
                    showSideloader();
                }
            } else {
                launchNativeGame();
            }
        }
    }

    public void _handleMainMenuTapped(NSNotification notification) {
        Log.d(TAG, "_handleMainMenuTapped");
        NativeHelpers.nativeSystemEvent(1009);
    }

    /**
     * First step of the restore chain: billing ready leads to a product information request, which
     * leads to notification_productinformation.
     */
    public void notification_billing_init_succeeded(NSNotification notification) {
        Log.d(TAG, "notification_billing_init_succeeded");
        if (mProductSKU != null) {
            Log.d(TAG, "request information on " + mProductSKU);
            bfgManager.getParentViewController().runOnUiThread(new Runnable() {
                public void run() {
                    List<String> skus = new ArrayList<String>();
                    skus.add(mProductSKU);
                    bfgPurchase.sharedInstance().acquireProductInformation(skus);
                }
            });
        }
    }

    public void notification_productinformation(NSNotification notification) {
        Log.d(TAG, "notification_productinformation");

        // Restores are requested only when the store name equals "Google", ignoring case; on other
        // stores restore_completed is the only thing that can change the outcome.
        if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Google")) { 
            bfgPurchase.sharedInstance().restorePurchase(mProductSKU);
        }
    }

    public void notification_application_resigned(NSNotification notification) {
        Log.d(TAG, "notification_application_resigned");
    }

    public void notification_application_resumed(NSNotification notification) {
        Log.d(TAG, "notification_application_resumed");
        bfgPurchase.sharedInstance().resumeUsingService();
    }

    /**
     * Only a restore of this build's own SKU marks the purchase as restored.
     */
    public void notification_restore_succeeded(NSNotification notification) {
        Log.d(TAG, "notification_restore_succeeded");

        String restoredSKU = (String)notification.getObject();

        if (restoredSKU != null) {
            if (restoredSKU.equalsIgnoreCase(mProductSKU)) { 
                mPurchaseRestored = true;
            }
        }
    }

    public void notification_restore_failed(NSNotification notification) {
        Log.d(TAG, "notification_restore_failed");
    }

    /**
     * Decides the restore outcome from the flag collected while restoring; onRestoreFailed only
     * logs.
     */
    public void notification_restore_completed(NSNotification notification) {
        Log.d(TAG, "notification_restore_completed");

        if (mPurchaseRestored) {
            onRestoreSucceeded();
        } else {
            onRestoreFailed();
        }
    }

    public void notification_purchase_succeeded(NSNotification notification) {
        String productId = (String)notification.getObject();
        Log.d(TAG, "notification_purchase_succeeded, product id: " + productId);
        // The flag is cleared before the product check, so a later failure notification is no
        // longer treated as user-triggered.
        mUserTriggeredPurchase = false;
        // A success for any other product id is reported to native code as a failure.
        if (productId.equalsIgnoreCase(mProductSKU)) {
            onPurchaseSucceeded();
        } else {
            onPurchaseFailed();
        }
    }

    public void notification_purchase_failed(NSNotification notification) {
        Log.d(TAG, "notification_purchase_failed, product id: " + (String)notification.getObject());
        if (mUserTriggeredPurchase) {
            onPurchaseFailed();
        }
        mUserTriggeredPurchase = false;
    }

    public void notification_askuser(final NSNotification notification) {
        Log.d(TAG, "notification_askuser");
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            public void run() {
                bfgPurchase.sharedInstance().completePurchase((String)notification.getObject());
            }
        });
    }

    public void notification_playhaven_virtual_good_promotion(NSNotification notification) {
        Log.d(TAG, "notification_playhaven_virtual_good_promotion");
        purchase();
    }

    public void notification_get_user_id_succeeded(NSNotification notification) {
        Log.d(TAG, "notification_get_user_id_succeeded");
        // A fresh user id clears any restore result left from before.
        mPurchaseRestored = false;
    }

    //--------------------------------------------------
    // Native handlers
    //--------------------------------------------------

    private void onPurchaseSucceeded() {
        Log.d(TAG, "onPurchaseSucceeded");
        SharedPreferences cachedPreferences = getSharedPreferences("cached_data1", Context.MODE_PRIVATE);
        // commit writes synchronously before the native event, so a native call to isGamePurchased
        // made right after sees true.
        cachedPreferences.edit().putBoolean("widescreen", true).commit();
        NativeHelpers.nativeSystemEvent(2001);
    }

    private void onPurchaseFailed() {
        Log.d(TAG, "onPurchaseFailed");
        NativeHelpers.nativeSystemEvent(2002);
    }

    private void onRestoreSucceeded() {
        Log.d(TAG, "onRestoreSucceeded");
        SharedPreferences cachedPreferences = getSharedPreferences("cached_data1", Context.MODE_PRIVATE);
        cachedPreferences.edit().putBoolean("widescreen", true).commit();
        NativeHelpers.nativeSystemEvent(2001);
    }

    private void onRestoreFailed() {
        Log.d(TAG, "onRestoreFailed");
    }

    //--------------------------------------------------
    // SideloaderView.EventListener
    //--------------------------------------------------

    @Override
    public void onCompleted() {
        Log.d(TAG, "SideloaderView.EventListener: onCompleted");
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (mSideloaderView != null) {
                        ((ViewGroup)mSideloaderView.getParent()).removeView(mSideloaderView);
                        mSideloaderView.dispose();
                        mSideloaderView = null;
                    }
                }
                catch (Exception ex) {
                    Log.e(TAG, "exception removing sideloader view: " + ex.toString(), ex);
                }
                launchNativeGame();
            }
        });
    }

    @Override
    public void onQuit() {
        Log.d(TAG, "SideloaderView.EventListener: onQuit");
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (mSideloaderView != null) {
                        ((ViewGroup)mSideloaderView.getParent()).removeView(mSideloaderView);
                        mSideloaderView.dispose();
                        mSideloaderView = null;
                    }
                }
                catch (Exception ex) {
                    Log.e(TAG, "exception removing sideloader view: " + ex.toString(), ex);
                }
                finish();
            }
        });
    }
}
