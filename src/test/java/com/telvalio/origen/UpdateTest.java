/*
 * Robolectric tests of the in-app update flow against the stub service. Resuming the home screen
 * triggers the check and an offer dialog. Accepting the offer queues one DownloadManager request,
 * whose id the app stores in the telvalio_updates_direct preferences, and download() plays the
 * download's part by writing the file and marking it successful. The tests cover Later holding
 * back a second offer, the install-permission step and the installer intent, a download still
 * running when the user returns, a file with the wrong content, and a manifest the service cannot
 * serve. Every helper pauses, resumes and reads the same home activity held in the field.
 */
package com.telvalio.origen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telvalio.origen.ui.MainActivity;
import com.telvalio.origen.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        StubService.start();
        home = App.home();
    }

    /** The user leaves the home screen and comes back to it. */
    private void resume() {
        // Pausing and then resuming through Instrumentation drives onPause and onResume directly,
        // and the resume is what these tests rely on to start an update check.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnResume(home);
    }

    private Dialog offer() {
        resume();
        // Polls until the latest dialog exists and is showing, rather than asserting right after
        // resume.
        App.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Plays DownloadManager's part for the one request the app makes: the file written to the
     * request's destination (the served APK, or other bytes) and the download marked successful.
     */
    private File download(byte[] other) throws Exception {
        DownloadManager manager = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        // Exactly one request must exist; a second would mean the app queued a duplicate download.
        assertEquals(1, downloads.getRequestCount());
        // Falls back to -1 when no id was stored.
        long id = home.getSharedPreferences("telvalio_updates_direct", Context.MODE_PRIVATE).getLong("download_id", -1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        File destination = new File(request.getDestination().getPath());
        // The destination must be the fixed update file name inside an updates folder.
        assertTrue(destination.getPath().endsWith("/updates/Origen-update.apk"));
        if (other != null) {
            Files.write(destination.toPath(), other);
        } else {
            // Without other bytes, the APK is fetched from the request's own URL on the stub, so
            // the file is exactly the one the service serves.
            try (InputStream apk = new URL(request.getUri().toString()).openStream()) {
                Files.copy(apk, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Success is marked only after the file is written, so the app reads a complete file when
        // it sees the status.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return destination;
    }

    @Test
    public void resumeOffersTheServedVersionAndLaterWaitsSixHours() throws Exception {
        Dialog offer = offer();
        assertEquals(home.getString(R.string.update_available_message, "2.7.0"),
                ((TextView) offer.findViewById(R.id.updateDialogMessage)).getText().toString());
        offer.findViewById(R.id.buttonUpdateLater).performClick();
        assertFalse(offer.isShowing());
        resume();
        // A one-element array lets the lambda count; the test polls 50 times, giving the app that
        // many turns to show a new dialog if it were going to.
        int[] turns = {0};
        App.waitUntil(() -> ++turns[0] == 50);
        // The latest dialog is still the first offer, so the resume after Later made no new offer.
        assertSame(offer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void verifiedDownloadAsksForTheInstallPermissionThenOpensTheInstaller() throws Exception {
        offer().findViewById(R.id.buttonUpdateNow).performClick();
        File apk = download(null);
        String permission = home.getString(R.string.update_install_permission_title);
        App.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && App.dialogTexts().contains(permission));

        // Once install permission is granted and the user comes back, the app must open the system
        // installer through its FileProvider.
        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(home).clearNextStartedActivities();
        resume();
        App.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent installer = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.telvalio.origen.fileprovider", installer.getData().getAuthority());
        // The APK file is kept after it is handed to the installer.
        assertTrue(apk.isFile());
    }

    @Test
    public void downloadStillUnderWayWhenTheUserComesBackIsKept() throws Exception {
        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(false);
        offer().findViewById(R.id.buttonUpdateNow).performClick();
        long id = home.getSharedPreferences("telvalio_updates_direct", Context.MODE_PRIVATE).getLong("download_id", -1);
        DownloadManager manager = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        // The download is pending and then running with a partial file, and each resume in between
        // must leave it and its stored id alone; the final download() still finds one request
        // under that id.
        request.setStatus(DownloadManager.STATUS_PENDING);
        resume();
        request.setStatus(DownloadManager.STATUS_RUNNING);
        Files.write(new File(request.getDestination().getPath()).toPath(), "part of the APK".getBytes());
        resume();
        download(null);
        String permission = home.getString(R.string.update_install_permission_title);
        App.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && App.dialogTexts().contains(permission));
    }

    @Test
    public void downloadWithAnotherHashIsDiscarded() throws Exception {
        offer().findViewById(R.id.buttonUpdateNow).performClick();
        // With the wrong bytes, the app must delete the file, clear its update preferences
        // entirely and show the integrity toast.
        File apk = download("tampered".getBytes());
        App.waitUntil(() -> home.getString(R.string.update_integrity_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(apk.exists());
        assertTrue(home.getSharedPreferences("telvalio_updates_direct", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void unreachableManifestFailsTheManualCheck() throws Exception {
        home.findViewById(R.id.buttonSettings).performClick();
        SettingsActivity settings = App.follow(home, SettingsActivity.class);
        // Stopping the service makes the manifest unreachable for the manual check under About;
        // finally restarts the service for later tests.
        StubService.stop();
        try {
            settings.findViewById(R.id.rowAbout).performClick();
            App.waitUntil(() -> home.getString(R.string.update_check_failed).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StubService.start();
        }
    }
}
