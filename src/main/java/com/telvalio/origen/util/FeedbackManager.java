/*
 * Gives sound and vibration feedback for scan results and target alerts, each gated by the "audio"
 * and "vibration" flags in the "settings" preferences, which are read fresh on every call.
 * alertTarget and alertMorocco vibrate with the alarm pattern and then play a raw alarm sound
 * through a MediaPlayer that releases itself when playback ends or fails. speak plays a short
 * notification beep, and vibrate picks one of three waveforms by OriginStatus. After shutdown, new
 * sounds are skipped and queued tone releases on the main-thread handler are dropped, while
 * vibration does not check that flag.
 */
package com.telvalio.origen.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.telvalio.origen.R;
import com.telvalio.origen.model.OriginStatus;

public final class FeedbackManager {

    /**
     * Application context, so holding it here does not keep an Activity alive.
     */
    private final Context context;
    /**
     * Main-looper handler used only to schedule delayed ToneGenerator releases; shutdown clears
     * its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by shutdown and never cleared; it blocks new sounds but not vibrations.
     */
    private boolean released;

    public FeedbackManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The message is not read; only the result beep plays, subject to the audio setting.
     */
    public void speak(String message) {
        playResultTone();
    }

    public void alertMorocco(String message) {
        alertTarget(message);
    }

    public void alertTarget(String message) {
        // Vibration runs before the audio checks, so it still happens when audio is off or the
        // manager has been shut down.
        vibrateTargetAlarm();
        if (!audioEnabled() || released) return;

        try {
            MediaPlayer player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());

            AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.target_alarm);
            if (afd == null) return;

            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has returned, because the player has
            // taken what it needs from it.
            afd.close();
            // Each call creates its own player, and these listeners release it when playback ends
            // or fails. The error listener returns true so the completion listener is not also
            // called.
            player.setOnCompletionListener(mp -> {
                try {
                    mp.release();
                } catch (Exception ignored) {
                }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                try {
                    mp.release();
                } catch (Exception ignored) {
                }
                return true;
            });
            // Prepares synchronously on the caller's thread; any failure is swallowed and no sound
            // plays.
            player.prepare();
            player.start();
        } catch (Exception ignored) {
        }
    }

    private void playResultTone() {
        if (!audioEnabled() || released) return;
        try {
            // Volume 82 on ToneGenerator's 0–100 scale, played on the notification stream.
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 82);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 160);
            // The 160 ms beep is released 320 ms later, leaving time for it to finish.
            mainHandler.postDelayed(() -> safeRelease(tone), 320);
        } catch (Exception ignored) {
        }
    }

    public void vibrate(OriginStatus status) {
        if (!vibrationEnabled()) return;

        Vibrator vibrator = vibrator();
        if (vibrator == null || !vibrator.hasVibrator()) return;

        // Confirmed, made-in and packed-in statuses for either country get the longest waveform:
        // 260 on, 100 off, 260 on, 100 off, 320 on, about 1040 ms in total.
        boolean strongConfirmation = status == OriginStatus.MOROCCO_CONFIRMED
                || status == OriginStatus.MADE_IN_MOROCCO
                || status == OriginStatus.PACKED_IN_MOROCCO
                || status == OriginStatus.ISRAEL_CONFIRMED
                || status == OriginStatus.MADE_IN_ISRAEL
                || status == OriginStatus.PACKED_IN_ISRAEL;
        // Registry, relation and conflict statuses get a double pulse of 150 ms with a 90 ms gap.
        // Any other status, null included, falls to a single 110 ms pulse.
        boolean warningPattern = status == OriginStatus.MOROCCO_REGISTRY_MATCH
                || status == OriginStatus.MOROCCO_STRONG_RELATION
                || status == OriginStatus.GS1_MOROCCO_RELATION
                || status == OriginStatus.ISRAEL_STRONG_RELATION
                || status == OriginStatus.ISRAEL_REGISTRY_MATCH
                || status == OriginStatus.GS1_ISRAEL_RELATION
                || status == OriginStatus.CONFLICT;

        if (strongConfirmation) {
            vibratePattern(vibrator, new long[]{0, 260, 100, 260, 100, 320});
        } else if (warningPattern) {
            vibratePattern(vibrator, new long[]{0, 150, 90, 150});
        } else {
            vibratePattern(vibrator, new long[]{0, 110});
        }
    }

    private void vibrateTargetAlarm() {
        if (!vibrationEnabled()) return;

        Vibrator vibrator = vibrator();
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // Slightly longer than the strong confirmation: 280+140+280+140+330 = 1170 ms.
        vibratePattern(vibrator, new long[]{0, 280, 140, 280, 140, 330});
    }

    private Vibrator vibrator() {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * The pattern is a start delay followed by alternating on/off durations in ms, and repeat
     * index -1 plays it once. API 26 and later use VibrationEffect; older versions use the array
     * overload.
     */
    private static void vibratePattern(Vibrator vibrator, long[] pattern) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * Defaults to enabled when the key has never been written.
     */
    private boolean audioEnabled() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("audio", true);
    }

    private boolean vibrationEnabled() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("vibration", true);
    }

    private static void safeRelease(ToneGenerator tone) {
        try {
            tone.release();
        } catch (Exception ignored) {
        }
    }

    public void shutdown() {
        released = true;
        // Passing null removes every pending callback, including scheduled tone releases.
        mainHandler.removeCallbacksAndMessages(null);
    }
}
