/*
 * Decides when to look for updates. Each resume first lets ChannelUpdateManager pick up a pending
 * download or install, then starts a silent check at most once every six hours. checkNow always
 * checks and shows its result.
 */
package com.telvalio.origen.update;

import android.app.Activity;

public final class UpdateCoordinator {
    private static final String PREFS = "telvalio_updates";
    private static final String LAST_CHECK = "last_check_ms";
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private static final long AUTO_INTERVAL_MS = 6L * 60L * 60L * 1000L;

    private UpdateCoordinator() {
    }

    public static void onResume(Activity activity) {
        ChannelUpdateManager.onResume(activity);
        long now = System.currentTimeMillis();
        long last = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getLong(LAST_CHECK, 0L);
        // The stored default of 0 makes the difference large on the first run, so the first resume
        // always checks.
        if (now - last < AUTO_INTERVAL_MS) return;
        // The time is saved before the check runs, so a failed or slow check still waits the full
        // interval before the next automatic try.
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putLong(LAST_CHECK, now).apply();
        ChannelUpdateManager.check(activity, false);
    }

    public static void checkNow(Activity activity) {
        ChannelUpdateManager.check(activity, true);
    }
}
