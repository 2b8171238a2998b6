/*
 * Checks a remote JSON manifest for a newer build, then downloads that APK, checks its hash and
 * installs it. check fetches the manifest on a background thread and, if its versionCode is
 * higher, shows UpdateAvailableDialog. Confirming the dialog calls download, which enqueues a
 * DownloadManager job and stores its id, target path and expected SHA-256 in a private preferences
 * file. poll watches the job from the UI thread and passes a finished file to verifyAndInstall,
 * which hashes it off the main thread and hands it to requestInstall. onResume reads the same
 * preferences, so a download that finished, or an install blocked on permission, is picked up when
 * the app comes back.
 */
package com.telvalio.origen.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.telvalio.origen.BuildConfig;
import com.telvalio.origen.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ChannelUpdateManager {
    /**
     * The three keys below live in this preferences file and together describe at most one pending
     * update; every reset clears the whole file.
     */
    private static final String PREFS = "telvalio_updates_direct";
    private static final String DOWNLOAD_ID = "download_id";
    private static final String PENDING_PATH = "pending_apk";
    private static final String PENDING_SHA = "pending_sha256";

    private ChannelUpdateManager() {
    }

    /**
     * Runs the network work and parsing on a new single-thread executor and returns at once;
     * results reach the UI through runOnUiThread. userRequested decides whether an up-to-date
     * result or a failure is shown as a toast; automatic checks stay silent.
     */
    public static void check(Activity activity, boolean userRequested) {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                URL url = new URL(BuildConfig.UPDATE_MANIFEST_URL);
                // The manifest address, like the APK address later, must use https; any other
                // scheme throws here and ends as a failed check.
                if (!"https".equalsIgnoreCase(url.getProtocol())) throw new IllegalStateException("HTTPS required");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Connecting and reading are each limited to 7 seconds; a timeout throws and is
                // handled like any other failure below.
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                connection.setUseCaches(false);
                String body;
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                    body = new String(output.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    // Disconnecting in finally releases the connection whether reading succeeded
                    // or threw.
                    connection.disconnect();
                }
                JSONObject manifest = new JSONObject(body);
                // versionCode and apkUrl are required and throw if absent. versionName falls back
                // to the code as text, and sha256 falls back to empty, which later makes
                // verification fail.
                int versionCode = manifest.getInt("versionCode");
                String versionName = manifest.optString("versionName", String.valueOf(versionCode));
                String apkUrl = manifest.getString("apkUrl");
                String sha256 = manifest.optString("sha256", "");
                // Compared against the version code of this build
                if (versionCode > BuildConfig.VERSION_CODE) {
                    // The dialog and the toasts must run on the UI thread, so each branch switches
                    // back to it.
                    activity.runOnUiThread(() -> showAvailable(activity, versionName, apkUrl, sha256));
                } else if (userRequested) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, R.string.update_none, Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                if (userRequested) activity.runOnUiThread(() -> Toast.makeText(activity, R.string.update_check_failed, Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Shows the localized message with the version name; the download starts only when the user
     * confirms in the dialog.
     */
    private static void showAvailable(Activity activity, String versionName, String apkUrl, String sha256) {
        UpdateAvailableDialog.show(
                activity,
                activity.getString(R.string.update_available_message, versionName),
                () -> download(activity, apkUrl, sha256)
        );
    }

    /**
     * Returns the updates folder inside the app's external downloads directory, or null when that
     * storage is unavailable. It is the same folder the download request targets by relative path.
     */
    private static java.io.File updateDir(Activity activity) {
        java.io.File appDownloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (appDownloads == null) return null;
        return new java.io.File(appDownloads, "updates");
    }

    /**
     * Used on resume. When the stored APK file still exists it is kept for verification; otherwise
     * the recorded download is removed from DownloadManager, leftover APKs are deleted and all
     * stored state is cleared.
     */
    private static void cleanupOldUpdate(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        String pendingPath = prefs.getString(PENDING_PATH, "");
        if (!pendingPath.isEmpty() && new java.io.File(pendingPath).isFile()) return;
        long downloadId = prefs.getLong(DOWNLOAD_ID, -1L);
        if (downloadId >= 0) {
            try {
                DownloadManager manager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
                if (manager != null) manager.remove(downloadId);
            } catch (Exception ignored) {
            }
        }
        deleteUpdateApks(updateDir(activity));
        prefs.edit().clear().apply();
    }

    /**
     * Resets to no pending update unconditionally: removes the recorded download, deletes APKs in
     * the updates folder and clears the preferences. It runs before each new download and after
     * any failure.
     */
    private static void prepareFreshDownload(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        long oldDownloadId = prefs.getLong(DOWNLOAD_ID, -1L);
        // -1 is the stored default for no recorded download.
        if (oldDownloadId >= 0) {
            try {
                DownloadManager manager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
                // Removal errors are ignored so that cleanup still goes on to delete the files.
                if (manager != null) manager.remove(oldDownloadId);
            } catch (Exception ignored) {
            }
        }
        deleteUpdateApks(updateDir(activity));
        prefs.edit().clear().apply();
    }

    /**
     * Deletes only regular files whose names end in .apk, compared case-insensitively; other files
     * and subdirectories stay. A missing folder or a failed listing does nothing.
     */
    private static void deleteUpdateApks(java.io.File dir) {
        if (dir == null || !dir.exists()) return;
        java.io.File[] files = dir.listFiles();
        if (files == null) return;
        for (java.io.File file : files) {
            if (file.isFile() && !file.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) continue;
            if (file.isFile()) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Runs on the UI thread from the dialog's update button. Any exception, from a non-https
     * address to a missing DownloadManager, resets state and shows a failure toast.
     */
    private static void download(Activity activity, String apkUrl, String sha256) {
        try {
            Uri uri = Uri.parse(apkUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme())) throw new IllegalArgumentException("HTTPS required");
            // Clearing first removes the previous job and its file, so the fixed file name below
            // is free for this download.
            prepareFreshDownload(activity);
            java.io.File dir = updateDir(activity);
            if (dir == null || (!dir.exists() && !dir.mkdirs())) throw new IllegalStateException("dir");
            // This absolute path must match the relative destination given to the request below,
            // because it is the path that gets stored and checked later.
            java.io.File file = new java.io.File(dir, "Origen-update.apk");
            // The request allows metered networks but not roaming, and its notification stays
            // visible after completion.
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setTitle(activity.getString(R.string.app_name))
                    .setDescription(activity.getString(R.string.update_downloading))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false)
                    .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "updates/Origen-update.apk");
            DownloadManager manager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
            if (manager == null) throw new IllegalStateException("download manager");
            long downloadId = manager.enqueue(request);
            // Id, path and expected hash are saved together right after enqueue, so poll, onResume
            // and verifyAndInstall all read the same pending update.
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                    .edit()
                    .putLong(DOWNLOAD_ID, downloadId)
                    .putString(PENDING_PATH, file.getAbsolutePath())
                    .putString(PENDING_SHA, sha256)
                    .apply();
            Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT).show();
            poll(activity, downloadId);
        } catch (Exception e) {
            prepareFreshDownload(activity);
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the job every 1200 ms by posting to the decor view, so each check runs on the UI
     * thread. It stops on success, which starts verification, or on failure, which resets state
     * with a toast. Any other status, or no matching row, schedules another check unless the
     * activity is finishing.
     */
    private static void poll(Activity activity, long downloadId) {
        activity.getWindow().getDecorView().postDelayed(() -> {
            DownloadManager manager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
            if (manager == null) return;
            try (Cursor c = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                if (c != null && c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        verifyAndInstall(activity);
                        return;
                    }
                    if (status == DownloadManager.STATUS_FAILED) {
                        prepareFreshDownload(activity);
                        Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            if (!activity.isFinishing()) poll(activity, downloadId);
        }, 1200);
    }

    /**
     * Called on every resume. A download still queued, running or paused is left alone, as its file
     * is missing or incomplete; its poll, or a resume after it ends, takes it on. If the APK was
     * downloaded earlier, or install permission was just granted, verification runs again.
     */
    public static void onResume(Activity activity) {
        long downloadId = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getLong(DOWNLOAD_ID, -1L);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        if (downloadId >= 0 && manager != null) {
            try (Cursor c = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                if (c != null && c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) return;
                }
            }
        }
        // Reaching here means no id is stored, the job has finished, or DownloadManager has no row
        // for it; cleanup then keeps an existing APK and clears everything else.
        cleanupOldUpdate(activity);
        String path = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getString(PENDING_PATH, "");
        // The path is read again because cleanupOldUpdate may have just cleared it.
        if (!path.isEmpty() && new java.io.File(path).isFile()) verifyAndInstall(activity);
    }

    /**
     * Reads the path and expected hash on the calling thread, then hashes the file on a new
     * executor so a large APK does not block the UI.
     */
    private static void verifyAndInstall(Activity activity) {
        String path = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getString(PENDING_PATH, "");
        String expectedSha = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getString(PENDING_SHA, "");
        java.io.File file = new java.io.File(path);
        if (!file.isFile()) return;
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // An empty expected hash counts as a mismatch, so a manifest without sha256 never
                // leads to an install. A mismatch also deletes the file and clears state.
                if (expectedSha.isEmpty() || !expectedSha.equalsIgnoreCase(sha256(file))) {
                    prepareFreshDownload(activity);
                    activity.runOnUiThread(() -> Toast.makeText(activity, R.string.update_integrity_failed, Toast.LENGTH_LONG).show());
                    return;
                }
                activity.runOnUiThread(() -> requestInstall(activity, file));
            } catch (Exception e) {
                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.update_integrity_failed, Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * From Android 8.0, installing needs this app's unknown-sources permission. Without it, a
     * dialog offers the per-app settings screen and this method returns with the pending state
     * kept, so the resume after granting verifies the file and reaches this method again.
     */
    private static void requestInstall(Activity activity, java.io.File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.update_install_permission_title)
                    .setMessage(R.string.update_install_permission_message)
                    .setPositiveButton(R.string.update_continue, (d, w) -> activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton(R.string.update_later, null)
                    .show();
            return;
        }
        // The file is shared through the FileProvider authority, package name plus .fileprovider,
        // and the intent carries a read grant for the installer.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Pending path and hash are removed before the installer launches, so the next resume
        // finds no pending file and cleanupOldUpdate removes the download and the APK.
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().remove(PENDING_PATH).remove(PENDING_SHA).apply();
        activity.startActivity(intent);
    }

    /**
     * Streams the file through SHA-256 in 64 KB chunks and returns the digest as 64 lowercase hex
     * characters, two per byte; the caller compares case-insensitively.
     */
    private static String sha256(java.io.File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (java.io.FileInputStream stream = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        // %02x writes each signed byte as unsigned hex: -1 becomes ff and 10 becomes 0a.
        for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value));
        return out.toString();
    }
}
