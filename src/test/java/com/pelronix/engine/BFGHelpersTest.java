/*
 * Checks BFGHelpers inside a launched BaseActivity by reading what the SDK classes and the engine
 * logged. It covers page links, the ad flag, newsletter, reporting and rating calls, buying online
 * and offline, and saving an image from the OBB to Pictures. Before each test, startTheGame
 * launches the game with the storage permission granted, reads the private mBFGHelpers field and
 * installs a MediaStore provider that records every insert. Dialogs and toasts are read through
 * Robolectric shadows, and Game.idle runs the queued main-thread work before the assertions.
 */
package com.pelronix.engine;

import static com.pelronix.engine.Game.engine;
import static com.pelronix.engine.Game.launch;
import static com.pelronix.engine.Game.logs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BFGHelpersTest {
    private BaseActivity activity;
    private BFGHelpers helpers;
    /**
     * Rows the MediaStore provider received, in insert order; the gallery tests read the _data,
     * title and size columns from them.
     */
    private final List<ContentValues> mediaStore = new ArrayList<ContentValues>();

    @Before
    public void startTheGame() throws Exception {
        activity = launch().get();
        helpers = Game.field(activity, "mBFGHelpers");
        // The MediaStore as it serves an app that targets SDK 28 (legacy storage takes _data);
        // Robolectric's own fake refuses _data.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return null;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                mediaStore.add(values);
                // Appends the running row count to the table URI, for example /1 for the first
                // insert, so each insert returns a distinct URI.
                return Uri.withAppendedPath(uri, String.valueOf(mediaStore.size()));
            }

            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
    }

    private static String latestDialogText() {
        // The caller must have caused a dialog first: with none, dialog is null and isShowing
        // throws. A dismissed dialog gives null, and a showing one gives "title: message".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog.isShowing() ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : null;
    }

    @Test
    public void pagesOpenOnlineAndShowTheOfflineDialogOffline() {
        helpers.showMoreGames();
        helpers.showSupport();
        helpers.showPrivacy();
        helpers.showTerms();
        // Online, each page call is logged by name under bfgManager and no dialog appears.
        assertTrue(logs("bfgManager").containsAll(List.of("showMoreGames", "showSupport", "showPrivacy", "showTerms")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Game.goOffline();
        // Offline, the same call shows the no-connection dialog instead of reaching bfgManager, so
        // showPrivacy stays logged once.
        helpers.showPrivacy();
        assertEquals("No connection: This needs an internet connection. Please connect and try again.", latestDialogText());
        assertEquals(1, logs("bfgManager").stream().filter("showPrivacy"::equals).count());
    }

    @Test
    public void adsFlagFlipsOnlyOnChange() {
        // Two starts produce one start line, and hideAds plus stopAds produce one stop line, so a
        // call made while the flag already has that value logs nothing.
        helpers.startAds(1);
        helpers.startAds(2);
        helpers.hideAds();
        helpers.stopAds();
        List<String> log = logs("ERSEngine::BFGHelpers");
        assertEquals(1, log.stream().filter("do start ads now"::equals).count());
        assertEquals(1, log.stream().filter("do stop ads now"::equals).count());
    }

    @Test
    public void newsletterReportingAndRatingReachTheSdk() {
        helpers.showNewsLetter();
        assertTrue(logs("bfgSplash").contains("displayNewsletter"));
        // Opening the newsletter goes through the splash and does not mark it as sent.
        assertFalse(helpers.getNewsLetterSent());
        helpers.logLevelStart("level1");
        helpers.logPurchasePayWallShown();
        // logPurchasePayWallShown reaches reporting with the fixed placement name paywall.
        assertEquals(List.of("logLevelStart level1", "logPurchasePayWallShown paywall"), logs("bfgGameReporting"));
        helpers.mainMenuFeedback();
        helpers.userDidSignificantEvent();
        assertEquals(List.of("mainMenuGiveFeedback", "userDidSignificantEvent"), logs("bfgRating"));
        assertFalse(helpers.alreadyRatedOrDeclined());
        // Feedback and a significant event leave the flag false; only mainMenuRate turns it true.
        helpers.mainMenuRate();
        assertTrue(helpers.alreadyRatedOrDeclined());
    }

    @Test
    public void buyingOnlineGoesToThePurchaseAndOfflineShowsTheStoreDialogAnd2002() {
        assertTrue(helpers.isInternetAvailible());
        helpers.beginPurchaseDefaultProduct();
        assertTrue(logs("bfgPurchase").contains("beginPurchase " + Game.SKU));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Runs the work queued by the online purchase before going offline, so none of it lands in
        // the slice measured from start.
        Game.idle();
        Game.goOffline();
        assertFalse(helpers.isInternetAvailible());
        // engine() holds every call since launch, so the size recorded here lets the assertion
        // compare only what the offline attempt sent: a single 2002.
        int start = engine().size();
        helpers.beginPurchaseDefaultProduct();
        assertEquals("No connection: Google Play can't be reached. Please connect to the internet and try again.", latestDialogText());
        assertEquals(List.of("nativeSystemEvent 2002"), engine().subList(start, engine().size()));
    }

    /**
     * Writes a two-entry zip to the cache dir, first a decoy assets/other.png and then the entry
     * under test. It points the helpers at the zip and returns the public Pictures folder where
     * saves are expected. Callers create that folder themselves.
     */
    private File obbWith(String entry, byte[] data) throws Exception {
        File obb = new File(activity.getCacheDir(), "main.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("assets/other.png"));
            zip.write(new byte[] { 9 });
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(data);
        }
        helpers.setObbPath(obb.getPath());
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @Test
    public void savesTheImageFromTheObbToPicturesWithTheCheckmark() throws Exception {
        // 3000 bytes with a nonzero last byte, so a truncated copy fails the byte comparison and
        // the size column can be checked against 3000.
        byte[] image = new byte[3000];
        image[2999] = 7;
        File pictures = obbWith("assets/images/pic.png", image);
        pictures.mkdirs();
        // The path is relative to assets/, and only its last segment names the saved file:
        // images/pic.png becomes Enchanted_pic.png.
        helpers.saveImageToGallery("images/pic.png", "Pic");
        Game.idle();
        File saved = new File(pictures, "Enchanted_pic.png");
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
        assertEquals(1, mediaStore.size());
        assertEquals(saved.getPath(), mediaStore.get(0).getAsString("_data"));
        assertEquals("Pic", mediaStore.get(0).getAsString(MediaStore.Images.Media.TITLE));
        assertEquals(3000L, (long) mediaStore.get(0).getAsLong(MediaStore.Images.ImageColumns.SIZE));
        // The confirmation toast holds an ImageView rather than text.
        assertTrue(ShadowToast.getLatestToast().getView() instanceof ImageView);
        assertEquals(1, ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
    }

    @Test
    public void imageMissingFromTheObbWritesNothingAndStopsTheSpinner() throws Exception {
        File pictures = obbWith("assets/pic.png", new byte[] { 1 });
        pictures.mkdirs();
        // Zip entry names are case-sensitive, so Pic.png does not find assets/pic.png, while
        // pic.png in the last test does.
        helpers.saveImageToGallery("Pic.png", "Pic");
        Game.idle();
        assertEquals(0, pictures.list().length);
        assertEquals(0, mediaStore.size());
        assertNull(ShadowToast.getLatestToast());
        // The failure path still logs stopSpinner even though nothing is written, inserted or
        // toasted.
        assertTrue(logs("ERSEngine::BFGHelpers").contains("stopSpinner"));
    }

    @Test
    public void galleryPermissionGrantedSavesAndDeniedShowsToast() throws Exception {
        File pictures = obbWith("assets/pic.png", new byte[] { 1 });
        pictures.mkdirs();
        // With the permission denied, saveImageToGallery requests it under the gallery code and
        // writes nothing yet.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        helpers.saveImageToGallery("pic.png", "Pic");
        assertEquals(BaseActivity.GALLERY_PERMISSIONS_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(new File(pictures, "Enchanted_pic.png").exists());
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // A denial answer only shows the settings toast. A later grant for the same code still
        // completes the save, so the pending save survives the denial.
        activity.onRequestPermissionsResult(BaseActivity.GALLERY_PERMISSIONS_REQUEST_CODE, storage, new int[] { PackageManager.PERMISSION_DENIED });
        Game.idle();
        assertEquals("Go to the Applications Manager and enable the Storage permission for this game in order to save an image to your photos.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(pictures, "Enchanted_pic.png").exists());
        activity.onRequestPermissionsResult(BaseActivity.GALLERY_PERMISSIONS_REQUEST_CODE, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        Game.idle();
        assertTrue(new File(pictures, "Enchanted_pic.png").exists());
    }
}
