/*
 * Checks how BaseActivity reacts to the expansion file at Game.obbFile(). Each test sets the
 * expected size, writes a file of some size or none, and launches the activity. It then checks
 * whether a SideloaderView sits among the content view's children and whether the engine list
 * holds a nativeOnCreate entry. When the sideloader is up, runDownloaderService takes the start
 * request Robolectric recorded and runs the service by hand, and the view's first child must then
 * show the string for the state that service reported.
 */
package com.pelronix.engine;

import static com.pelronix.engine.Game.engine;
import static com.pelronix.engine.Game.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class SideloaderTest {
    /**
     * Only the length matters: writeObb makes a file of this many bytes, and in the third test one
     * byte fewer (4095) keeps the sideloader up.
     */
    private static final int EXPANSION_SIZE = 4096;

    /**
     * Creates the file or resizes it in place to exactly size bytes, so a later call can grow the
     * same file; mkdirs runs first because the parent folder may not exist yet.
     */
    private static void writeObb(int size) throws Exception {
        File obb = Game.obbFile();
        obb.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
            file.setLength(size);
        }
    }

    /**
     * Looks only at the direct children of the content frame and returns the first SideloaderView,
     * or null when none is attached; the tests read null as "the game path was taken".
     */
    private static SideloaderView sideloader(BaseActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SideloaderView) {
                return (SideloaderView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** Starts the service of the last start request as Android would. */
    private static void runDownloaderService() {
        // getNextStartedService removes the request it returns, so each call uses up one start;
        // when no start was requested, the result is null and the next line throws.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GoogleDownloaderService.class.getName(), request.getComponent().getClassName());
        // Robolectric does not run services by itself; create then startCommand(0, 1) drives
        // onStartCommand with startId 1, which the service passes on to stopSelf.
        Robolectric.buildService(GoogleDownloaderService.class, request).create().startCommand(0, 1);
    }

    @Test
    public void obbOfTheExpectedSizeStartsTheGameWithTheObbPath() throws Exception {
        Game.setExpansion(EXPANSION_SIZE);
        writeObb(EXPANSION_SIZE);
        BaseActivity activity = launch().get();
        assertNull(sideloader(activity));
        // The trailing space after the path keeps a longer path that shares this prefix from
        // matching, so the path must be the whole first argument.
        assertTrue(engine().get(0).startsWith("nativeOnCreate " + Game.obbFile().getPath() + " "));
        // Game.field reads mBFGHelpers from the activity and then m_obbPath from that object,
        // which must hold the same path the engine got.
        assertEquals(Game.obbFile().getPath(), Game.field(Game.field(activity, "mBFGHelpers"), "m_obbPath"));
    }

    @Test
    public void missingObbShowsTheSideloaderWhichSaysTheLicenceWasRefused() throws Exception {
        Game.setExpansion(EXPANSION_SIZE);
        BaseActivity activity = launch().get();
        SideloaderView sideloader = sideloader(activity);
        assertTrue(sideloader != null);
        assertTrue(engine().isEmpty());
        // The network is up here, so the service's licence check refuses and it reports
        // STATE_FAILED_UNLICENSED, and the view's text follows that state.
        runDownloaderService();
        TextView state = (TextView) sideloader.getChildAt(0);
        assertEquals(activity.getString(com.telvator.gfapgoogfree.R.string.sideloader_unlicensed), state.getText().toString());

        // The dashboard's continue, posted by hand, must still not start the engine while the
        // sideloader is showing.
        Game.post("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        assertTrue(engine().isEmpty());
        // Clicking the second child and running queued work must finish the activity and detach
        // the sideloader.
        sideloader.getChildAt(1).performClick();
        Game.idle();
        assertTrue(activity.isFinishing());
        assertNull(sideloader(activity));
    }

    @Test
    public void obbFoundOnResumeStartsTheGameOnlyWithTheExpectedSize() throws Exception {
        Game.setExpansion(EXPANSION_SIZE);
        ActivityController<BaseActivity> controller = launch();
        // A file that exists but is one byte short must not count, so the resume below keeps the
        // sideloader.
        writeObb(EXPANSION_SIZE - 1);
        // The pause and resume pair is what makes the activity look at the file again, and
        // Game.idle runs whatever that posts to the main looper.
        controller.pause().resume();
        Game.idle();
        assertTrue(sideloader(controller.get()) != null);
        assertTrue(engine().isEmpty());
        writeObb(EXPANSION_SIZE);
        controller.pause().resume();
        Game.idle();
        assertNull(sideloader(controller.get()));
        assertTrue(engine().get(0).startsWith("nativeOnCreate " + Game.obbFile().getPath() + " "));
    }

    @Test
    public void offlineTheServiceWaitsAndItsAlarmRestartsIt() throws Exception {
        Game.setExpansion(EXPANSION_SIZE);
        BaseActivity activity = launch().get();
        // Must come before the service runs, because the service reads the active network in
        // onStartCommand.
        Game.goOffline();
        runDownloaderService();
        TextView state = (TextView) sideloader(activity).getChildAt(0);
        assertEquals(activity.getString(com.telvator.gfapgoogfree.R.string.sideloader_waiting_network), state.getText().toString());

        Application application = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GoogleDownloadAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // Robolectric does not fire alarms, so the receiver is called directly with the saved
        // intent.
        new GoogleDownloadAlarmReceiver().onReceive(application, fired);
        // The first start request was already used up by runDownloaderService, so the one returned
        // here must come from the receiver.
        assertEquals(GoogleDownloaderService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
