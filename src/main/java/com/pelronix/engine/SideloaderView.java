/*
 * Shows a status label and a Quit button while the expansion file downloads. The constructor
 * connects a downloader stub to the activity and starts the download service. The activity must
 * forward its start and stop to connect and disconnect the stub, and its resume to the size check.
 * The library then calls onDownloadStateChanged, which either updates the label or reports
 * completion. Listener calls are skipped while no listener is set, and dispose drops the listener
 * and disconnects the stub.
 */
package com.pelronix.engine;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.telvator.gfapgoogfree.R;

import java.io.File;

/**
 * Gets the expansion file (OBB) onto the device: starts GoogleDownloaderService, shows its state
 * while the activity is started, and tells its listener when the file is there or the user quits.
 */
public class SideloaderView extends LinearLayout implements IDownloaderClient {
    private static final String TAG = "ERSEngine::SideloaderView";

    public interface EventListener {
        void onCompleted();
        void onQuit();
    }

    private final BaseActivity mActivity;
    private final int mExpansionFileSize;
    private final TextView mStateText;
    private final IStub mDownloaderStub;
    /**
     * Null until setEventListener is called and again after dispose; every use checks for null, so
     * events that arrive before or after are dropped.
     */
    private EventListener mEventListener;

    public SideloaderView(BaseActivity activity, int expansionFileSize) {
        super(activity);
        mActivity = activity;
        mExpansionFileSize = expansionFileSize;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        mStateText = new TextView(activity);
        mStateText.setText(R.string.sideloader_connecting);
        addView(mStateText);

        Button quitButton = new Button(activity);
        quitButton.setText(R.string.sideloader_quit);
        quitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mEventListener != null) {
                    mEventListener.onQuit();
                }
            }
        });
        addView(quitButton);

        // The stub delivers the service's progress to this view's IDownloaderClient methods. It is
        // connected here and again on every activity start.
        mDownloaderStub = DownloaderClientMarshaller.CreateStub(this, GoogleDownloaderService.class);
        mDownloaderStub.connect(activity);
        GoogleDownloadAlarmReceiver.startDownloadService(activity);
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    public void onActivityStart() {
        mDownloaderStub.connect(mActivity);
    }

    public void onActivityStop() {
        mDownloaderStub.disconnect(mActivity);
    }

    public void onActivityPause() {
    }

    /** An OBB of exactly the expected size (a download, or a file copied there by hand) completes the view. */
    public void onActivityResume() {
        File obb = new File(mActivity.getObbPath());
        Log.d(TAG, "onActivityResume, obb size: " + obb.length() + ", expected: " + mExpansionFileSize);
        // Only an exact match counts. A partial file, such as 1000 of 2000 bytes, leaves the view
        // waiting, and so does a missing file, whose length is 0.
        if (obb.length() == mExpansionFileSize && mEventListener != null) {
            mEventListener.onCompleted();
        }
    }

    public void dispose() {
        mDownloaderStub.disconnect(mActivity);
        mEventListener = null;
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.d(TAG, "onDownloadStateChanged " + newState);
        // Only completion reaches the listener. The network-paused and unlicensed states get their
        // own text, and every other state falls to the generic downloading text.
        switch (newState) {
            case STATE_COMPLETED:
                if (mEventListener != null) {
                    mEventListener.onCompleted();
                }
                return;
            case STATE_PAUSED_NETWORK_UNAVAILABLE:
                mStateText.setText(R.string.sideloader_waiting_network);
                return;
            case STATE_FAILED_UNLICENSED:
                mStateText.setText(R.string.sideloader_unlicensed);
                return;
            default:
                mStateText.setText(R.string.sideloader_downloading);
        }
    }
}
