/*
 * Bridges game-engine calls to the bfg library and the Android UI. It covers support, privacy and
 * terms pages behind an online check, offline alert dialogs, a purchase request, a newsletter,
 * rating prompts, event reporting, and saving a bundled image to the device gallery. Calls that
 * show UI are posted to the UI thread through m_activity, while reporting calls and reachability
 * checks run on the caller's thread. Shared state is small. m_adsRunning and m_spinnerView are
 * only touched inside UI-thread runnables, and m_galleryImgName/m_galleryImgTitle carry a save
 * request from saveImageToGallery to saveImageToGalleryInternal. setObbPath must be called before
 * a save for the image to be read from the expansion zip instead of the APK assets.
 */
package com.pelronix.engine;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.gfapgoogfree.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BFGHelpers 
{
    /**
     * Host activity. It supplies the freemium and purchase state, the UI thread, assets, the
     * content resolver and permission requests; several methods return early when it is null.
     */
    private BaseActivity    m_activity;
    /**
     * Layout that the save spinner is added to and removed from; when null, startSpinner and
     * stopSpinner do nothing.
     */
    private RelativeLayout  m_rootLayout;
    private     final static String TAG = "ERSEngine::BFGHelpers";

    /**
     * Non-null exactly while a spinner is attached to m_rootLayout; it is read and written only on
     * the UI thread.
     */
    private ProgressBar     m_spinnerView;

    /**
     * Starts false and is flipped only inside UI-thread runnables, so a repeated startAds or
     * stopAds call finds the flag already set and logs nothing further.
     */
    private boolean         m_adsRunning;

    /**
     * Null means gallery images are read from the APK assets; otherwise it is the path of a zip
     * file searched for an entry named "assets/" plus the image name.
     */
    private String m_obbPath;
    
    public BFGHelpers(BaseActivity activity, final RelativeLayout rootLayout) {
        m_activity = activity;
        m_rootLayout = rootLayout;
        m_obbPath = null;
    }
    
    public void setObbPath(String obbPath)
    {
        m_obbPath = obbPath;
    }
    
    public boolean isFreemiumBuild()
    {
        // True only for an unpurchased freemium build. For example, freemium and purchased gives
        // false, and a non-freemium build gives false.
        return m_activity.isFreemiumBuild() && !m_activity.isGamePurchased();
    }
    
    public boolean isGamePurchased()
    {
        // Always the exact negation of isFreemiumBuild, so a non-freemium build counts as
        // purchased.
        return !m_activity.isFreemiumBuild() || m_activity.isGamePurchased();
    }

  //----------------------
  // bfg Wrapper
  //----------------------

    void showMoreGames()
    {
        Log.d(TAG, "showMoreGames");
        // The library call opens UI, so it is posted to the UI thread; the method returns before
        // the page appears.
        m_activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                bfgManager.sharedInstance().showMoreGames();
            }
         });

    }

    void hideMoreGames()
    {
        Log.d(TAG, "hideMoreGames");
    }

    void showSupport()
    {
        Log.d(TAG, "showSupport");
        m_activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                // A reachability status of 0 takes the offline branch and any other value counts
                // as online; the same rule is used in every reachability check in this class.
                if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0)
                {
                    Log.d(TAG, "device is online, show support page");
                    bfgManager.sharedInstance().showSupport();
                }
                else
                {
                    Log.d(TAG, "device is offline");
                    // Already on the UI thread here, which the dialog builder in
                    // showGenericOfflineMessage needs.
                    showGenericOfflineMessage();
                }
            }
         });
        
    }

    void showPrivacy()
    {
        Log.d(TAG, "showPrivacy");
        m_activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0)
                {
                    Log.d(TAG, "device is online, show privacy page");
                    bfgManager.sharedInstance().showPrivacy();
                }
                else
                {
                    Log.d(TAG, "device is offline");
                    showGenericOfflineMessage();
                }
            }
         });
    }

    void showTerms()
    {
        Log.d(TAG, "showTerms");
        m_activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0)
                {
                    Log.d(TAG, "device is online, show terms page");
                    bfgManager.sharedInstance().showTerms();
                }
                else
                {
                    Log.d(TAG, "device is offline");
                    showGenericOfflineMessage();
                }
            }
         });
    }

    /**
     * Builds a one-button alert from string resources looked up by name. It is not posted itself,
     * so callers must already be on the UI thread, as the shown callers are.
     */
    void showGenericOfflineMessage()
    {

        // Get the strings
        String strMessage = bfgUtils.getStringFromRes("no_connection");
        String strTitle = bfgUtils.getStringFromRes("no_connection_title");
        String strAccept = bfgUtils.getStringFromRes("ok");

        // Setup the alert view
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        
        // With cancelable off, only the OK button closes the dialog; back presses and outside
        // touches do not.
        builder.setCancelable(false);
        builder.setTitle(strTitle);
        builder.setMessage(strMessage);
        builder.setPositiveButton(strAccept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertView = builder.create();
        // Ties the dialog to m_activity as its owner before it is shown.
        alertView.setOwnerActivity(m_activity);
        alertView.show();
    }

    void showStoreOfflineMessage() 
    {

        // Get the strings
        String strTitle = bfgUtils.getStringFromRes("no_connection_title");
        String strAccept = bfgUtils.getStringFromRes("ok");
        String strMessage;
        // Exact, case-sensitive match: any store name other than "Amazon" gets the Google wording.
        if (bfgPurchase.sharedInstance().getAppstoreName().equals("Amazon"))
        {
            strMessage = bfgUtils.getStringFromRes("no_connection_store_amazon");
        }
        else
        {
            strMessage = bfgUtils.getStringFromRes("no_connection_store_google");
        }

        // Setup the alert view
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        
        builder.setCancelable(false);
        builder.setTitle(strTitle);
        builder.setMessage(strMessage);
        builder.setPositiveButton(strAccept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertView = builder.create();
        alertView.setOwnerActivity(m_activity);
        alertView.show();

    }


  //----------------------
  // Ads
  //----------------------

    void startAds(final int adsOrigin)
    {
        Log.d(TAG, "startAds " + adsOrigin);
        m_activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                // The check and the update both run on the UI thread, so start and stop requests
                // are applied in the order they were posted.
                if (!m_adsRunning)
                {
                    m_adsRunning = true;
                    Log.d(TAG, "do start ads now");
                }
            }
         });
    }

    void stopAds()
    {
        Log.d(TAG, "stopAds");
        m_activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                if (m_adsRunning)
                {
                    m_adsRunning = false;
                    Log.d(TAG, "do stop ads now");
                }
            }
         });
    }

    void showAds()
    {
        Log.d(TAG, "showAds");
    }

    void hideAds()
    {
        Log.d(TAG, "hideAds");
        // Hiding goes through stopAds and clears m_adsRunning; showAds does not set it again.
        stopAds();
    }

  
  //----------------------
  // Log session
  //----------------------

    void beginLogSession()
    {
        Log.d(TAG, "beginLogSession");
    }

    void endLogSession()
    {
        Log.d(TAG, "endLogSession");
    }


  //----------------------
  // TellAFriend
  //----------------------

    void showTellAFriend()
    {
        Log.d(TAG, "showTellAFriend");
    }


  //----------------------
  // Newsletter
  //----------------------

    void showNewsLetter()
    {
        Log.d(TAG, "showNewsLetter");

        m_activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                // The library needs the activity to display the newsletter, and is called on the
                // UI thread.
                bfgSplash.displayNewsletter(m_activity);
            }
         });
    }

    boolean getNewsLetterSent()
    {
        // Runs on the caller's thread and returns whatever the library reports.
        return bfgSplash.getNewsletterSent();
    }


  //----------------------
  // Purchase
  //----------------------

    void beginPurchaseDefaultProduct()       
    {
        Log.d(TAG, "beginPurchaseDefaultProduct");

        // Reachability is checked on the caller's thread. The online path calls purchase directly
        // on that thread, while the offline path posts its work to the UI thread.
        if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0)
        {
            Log.d(TAG, "device is online, request purchase");
            m_activity.purchase();
        }
        else
        {
            m_activity.runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    Log.d(TAG, "device is offline");
                    // The dialog must be built on the UI thread, so it and the following native
                    // event share one runnable, and the event is sent right after the dialog is
                    // shown.
                    showStoreOfflineMessage();
                    NativeHelpers.nativeSystemEvent(2002);
                }
             });
        }
    }

    void restorePurchaseDefaultProduct()     
    {
        Log.d(TAG, "restorePurchaseDefaultProduct");
    }

    void cancelPurchaseDefaultProduct()      
    {
        Log.d(TAG, "cancelPurchaseDefaultProduct");
    }

  
  //----------------------
  // Game Reporting
  //----------------------
    
    void logMainMenuShown() 
    {
        Log.d(TAG, "logMainMenuShown");
        // Reporting calls are not posted to the UI thread; they run on whichever thread calls
        // these methods.
        bfgGameReporting.sharedInstance().logMainMenuShown();
    }
    
    void logRateMainMenuCanceled()
    {
        Log.d(TAG, "logRateMainMenuCanceled");
        bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
    }
    
    void logOptionsShown() 
    {
        Log.d(TAG, "logOptionsShown");
        bfgGameReporting.sharedInstance().logOptionsShown();
    }
    
    void logPurchaseSuccessful() 
    {
        Log.d(TAG, "logPurchaseSuccessful");
    }
    
    void logPurchaseMainMenuShown() 
    {
        Log.d(TAG, "logPurchaseMainMenuShown");
        bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
    }
    
    void logPurchasePayWallShown() 
    {        
        Log.d(TAG, "logPurchasePayWallShown");
        // The paywall-shown event always passes the fixed id "paywall", whereas
        // logPurchasePayWallClosed passes the caller's id through.
        bfgGameReporting.sharedInstance().logPurchasePayWallShown("paywall");
    }
    
    void logLevelStart(final String levelName)
    {
        Log.d(TAG, "logLevelStart " + levelName);
        bfgGameReporting.sharedInstance().logLevelStart(levelName);
    }
  
    void logLevelFinished(final String levelName)  
    {
        Log.d(TAG, "logLevelFinished " + levelName);
        bfgGameReporting.sharedInstance().logLevelFinished(levelName);
    }

    void logMiniGameStart(final String minigameName)
    {
        Log.d(TAG, "logMiniGameStart " + minigameName);
        bfgGameReporting.sharedInstance().logMiniGameStart(minigameName);
    }
  
    void logMiniGameSkipped(final String minigameName)
    {
        Log.d(TAG, "logMiniGameSkipped " + minigameName);
        bfgGameReporting.sharedInstance().logMiniGameSkipped(minigameName);
    }

    void logMiniGameFinished(final String minigameName)
    {
        Log.d(TAG, "logMiniGameFinished " + minigameName);
        bfgGameReporting.sharedInstance().logMiniGameFinished(minigameName);
    }
        
    void logTellAFriendTapped()  
    {
        Log.d(TAG, "logTellAFriendTapped");
    }
    
    void logIAPButtonTapped(int buttonId)
    {
        Log.d(TAG, "logIAPButtonTapped " + buttonId);
    }
        
    void logGameCompleted()  
    {
        Log.d(TAG, "logGameCompleted");
        bfgGameReporting.sharedInstance().logGameCompleted();
    }
    
    void logPurchaseMainMenuClosed() 
    {
        Log.d(TAG, "logPurchaseMainMenuClosed");
        bfgGameReporting.sharedInstance().logPurchaseMainMenuClosed();
    }
    
    void logPurchasePayWallClosed(final String paywallID) 
    {         
        Log.d(TAG, "logPurchasePayWallClosed " + paywallID);
        bfgGameReporting.sharedInstance().logPurchasePayWallClosed(paywallID);
    }
  
  
  //----------------------
  // Rating
  //----------------------
    
    void mainMenuRate() 
    {
        Log.d(TAG, "mainMenuRate");
        m_activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                // Rating prompts show UI, so each rating call here is posted to the UI thread.
                bfgRating.sharedInstance().mainMenuRateApp();
            }
         });
    }
    
    void mainMenuFeedback() 
    {
        Log.d(TAG, "mainMenuFeedback");
        m_activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                bfgRating.sharedInstance().mainMenuGiveFeedback(m_activity);
            }
         });
    }

    void showRating()
    {
        Log.d(TAG, "showRating");
    }
    
    void userDidSignificantEvent()
    {
        Log.d(TAG, "userDidSignificantEvent");
        m_activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                bfgRating.sharedInstance().userDidSignificantEvent(m_activity);
            }
         });
    }
    
    boolean alreadyRatedOrDeclined() 
    {
        // True exactly when the library reports that the main-menu rate button cannot be shown.
        return bfgRating.sharedInstance().canShowMainMenuRateButton() == false;
    }


  //----------------------
  // Network Detection
  //----------------------
    
    boolean isInternetAvailible()
    {
        Log.d(TAG, "isInternetAvailible");
        // Same rule as the other checks: any nonzero status is reported as available.
        return (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != 0);
    }
    

  //----------------------
  // Social
  //----------------------
    
    void clickGooglePlusOne() 
    {
        Log.d(TAG, "clickGooglePlusOne");
    }
    
    boolean isPlusOneButtonClicked() 
    {
        Log.d(TAG, "isPlusOneButtonClicked");
        return false;
    }

    /**
     * Holds the request between saveImageToGallery and saveImageToGalleryInternal, which may run
     * later once a permission answer arrives; a second request made before then overwrites the
     * first.
     */
    String m_galleryImgName;
    String m_galleryImgTitle;

    void saveImageToGallery(String imgName, String title) 
    {
        Log.d(TAG, "saveImageToGallery, imgName: " + imgName + ", title: " + title);
		
		if (m_activity == null)
			return;
        
        m_galleryImgName = imgName;
        m_galleryImgTitle = title;
        
        // saves right away unless a permission request is pending
        if (!m_activity.requestExtendedPermissions(BaseActivity.GALLERY_PERMISSIONS_REQUEST_CODE))
            saveImageToGalleryInternal();
    }
    
    /**
     * Shows the spinner, opens the image stream, copies it into the public Pictures folder,
     * registers the copy with MediaStore, then shows a checkmark toast. Any exception is logged by
     * the outer catch, and the spinner is stopped in every case.
     */
    void saveImageToGalleryInternal() 
    {
        Log.d(TAG, "saveImageToGalleryInternal, imgName: " + m_galleryImgName + ", title: " + m_galleryImgTitle);
        
        if (m_activity == null)
            return;
        
        startSpinner();
        
        try {
            
            // extract image from apk's asset or from the obb
            InputStream is = null;
            // Asset reads use the name as given; the zip branch below adds the "assets/" prefix.
            // For example, "gallery/pic01.jpg" is looked up as "assets/gallery/pic01.jpg".
            if (m_obbPath == null)
            {
                Log.d(TAG, "saveImageToGallery: read image from apk's assets");
                is = m_activity.getAssets().open(m_galleryImgName);
            }
            else
            {
                Log.d(TAG, "saveImageToGallery: read image from obb: "+m_obbPath);
                ZipInputStream zis = null;
                String imgPath = "assets/" + m_galleryImgName;
                try
                {
                    FileInputStream fis = new FileInputStream(m_obbPath);
                    zis = new ZipInputStream(new BufferedInputStream(fis));
                    ZipEntry ze = null;
                    // Scans entries in order. On a match, the ZipInputStream itself becomes the
                    // source, positioned at that entry, so reads return only that entry's bytes.
                    while ((ze = zis.getNextEntry()) != null) {
                        if (ze.getName().equals(imgPath)) {
                            Log.d(TAG, " found");
                            is = zis;
                            break;
                        }      
                        // Skips the rest of a non-matching entry before the next getNextEntry
                        // call.
                        zis.closeEntry();
                    }
                }
                catch (Exception e)
                {
                    // A failed open or scan leaves is null, so nothing is saved and no toast
                    // appears, though the spinner is still stopped.
                    Log.e(TAG, "exception reading from obb: "+e.getMessage(), e);
                }
                finally
                {
                    // Without a matching entry the zip stream is not handed on, so close it here.
                    if (is == null && zis != null)
                        zis.close();
                }
            }

            if (is != null)
            {
                int len;
                String picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                // The file name is the text after the last '/', or else after the last '\'. For
                // example, "gallery/pic01.jpg" becomes "pic01.jpg", saved as
                // "Enchanted_pic01.jpg". When both separators occur, '/' wins.
                int slashIndex = m_galleryImgName.lastIndexOf("/");
                String name = null;
                String prefix = null;

                if (slashIndex >= 0)
                {
                    name = m_galleryImgName.substring(slashIndex+1);
                }
                else
                {
                    int backslashIndex = m_galleryImgName.lastIndexOf("\\");
                    if (backslashIndex >= 0)
                    {
                        name = m_galleryImgName.substring(backslashIndex+1);
                    }
                    else
                    {
                        name = m_galleryImgName;
                    }
                }

                prefix = "Enchanted_";

                String dstPath = picturesPath + "/"+prefix + name;
                Log.v(TAG, "save extracted image to photo roll: " + dstPath);
                // The File is used after the copy to read the parent folder and the final length
                // for the MediaStore row.
                File file = new File(dstPath);
                try
                {
                    // FileOutputStream replaces any earlier file at this path, so saving the same
                    // image twice overwrites it.
                    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(dstPath ));
                    try
                    {
                        // Copies in chunks of up to 1024 bytes until read returns -1 at the end of
                        // the stream or zip entry.
                        byte[] buf = new byte[1024];
                        while ((len = is.read(buf)) != -1) {
                            os.write(buf, 0, len);
                        }
                    }
                    finally
                    {
                        // The nested finally blocks close the output before the input, and both
                        // are closed even when the copy throws.
                        os.close();
                    }
                }
                finally
                {
                    is.close();
                }

                // save image to the MediaStore so that it would display in the default gallery app
                ContentValues image = new ContentValues();
                image.put(Images.Media.TITLE, m_galleryImgTitle);
                image.put(Images.Media.DISPLAY_NAME, m_galleryImgTitle);
                // The MIME type is always image/jpeg, whatever the file's extension.
                image.put(Images.Media.MIME_TYPE, "image/jpeg");
                image.put(Images.Media.ORIENTATION, 0);

                // The bucket id is the hash of the lowercased parent path, and the bucket name is
                // the lowercased folder name, for example "pictures".
                String folder = file.getParentFile().toString().toLowerCase();
                String folderName = file.getParentFile().getName().toLowerCase();
                image.put(Images.ImageColumns.BUCKET_ID, folder.hashCode());
                image.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, folderName);
                // Read after the output stream is closed, so the size covers all the written
                // bytes.
                image.put(Images.ImageColumns.SIZE, file.length());
                // The raw "_data" column points the MediaStore row at the file that was just
                // written.
                image.put("_data", dstPath);

                ContentResolver resolver = m_activity.getContentResolver();
                // The returned Uri is not used; an exception thrown here skips the toast but not
                // stopSpinner.
                resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, image);

                // and show toast message that the image was successfully saved to the gallery
                m_activity.runOnUiThread(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        // The toast carries only the checkmark image and no text; it is built on
                        // the UI thread because this method may run elsewhere.
                        Toast message = new Toast(m_activity);
                        ImageView messageImage = new ImageView(m_activity);
                        message.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        message.setDuration(Toast.LENGTH_LONG);
                        messageImage.setImageResource(R.drawable.checkmark);
                        message.setView(messageImage);
                        message.show();
                    }
                 });
            }
        }
        catch (Exception e) 
        {
          Log.e(TAG, "exception while saving the image: "+e.getMessage(), e);
        }
        // Reached after success, after a missing image, and after any caught exception.
        stopSpinner();
    }
    
    /**
     * Adds at most one large indeterminate spinner, centered at the bottom of m_rootLayout. A call
     * while one is already shown does nothing.
     */
    private void startSpinner()
    {
        if (m_activity != null && m_rootLayout != null)
        {
            m_activity.runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                  // Throwable is caught so that a failure to add the view is logged rather than
                  // propagated.
                  try
                  {
                    if (m_spinnerView == null)
                    {
                        Log.d(TAG, "startSpinner");
                        m_spinnerView = new ProgressBar(m_activity, null, android.R.attr.progressBarStyleLarge);
                        m_spinnerView.setIndeterminate(true);

                        RelativeLayout.LayoutParams spinnerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        spinnerLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        spinnerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        m_rootLayout.addView(m_spinnerView, spinnerLp);
                    }
                  }
                  catch (Throwable e)
                  {
                    Log.e(TAG, "error in startSpinner: "+e.toString(), e);
                  }               
                }
             });
        }
    }
    
    /**
     * Removes the spinner if present and clears the field so that a later startSpinner can add a
     * new one. Both methods go through runOnUiThread, so a start followed by a stop from the same
     * thread runs in that order.
     */
    private void stopSpinner()
    {
        if (m_activity != null && m_rootLayout != null)
        {
            m_activity.runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                  try 
                  { 
                    if (m_spinnerView != null)
                    {
                        Log.d(TAG, "stopSpinner");
                        m_rootLayout.removeView(m_spinnerView);
                        m_spinnerView = null;
                    }
                  }
                  catch (Throwable e) 
                  {
                    Log.e(TAG, "exception in stopSpinner: "+e.toString(), e);
                  }
                }
             });
        }
    }
    
}
