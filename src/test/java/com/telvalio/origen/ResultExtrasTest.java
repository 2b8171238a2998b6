/*
 * Robolectric tests of the result screen's secondary controls: the source-method dialog, the OCR
 * preview toggle and the repeat-audio button. Each test opens a result through App.result, with
 * the stub service started in setUp. The MediaPlayer shadows collected by the create listener,
 * together with ToneGenerator's played tones, show which sound path the button took: an alarm
 * player for a Moroccan verdict, or a single beep for any other verdict.
 */
package com.telvalio.origen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioAttributes;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.TextView;

import com.telvalio.origen.ui.ResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultExtrasTest {
    /**
     * Filled only by the create listener set in setUp; JUnit makes a new test instance per method,
     * so the list holds only players made during the current test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // start() returns at once when the service process is already alive, so calling it before
        // every test costs little.
        StubService.start();
        // Lets Robolectric's MediaPlayer play any sound, and lists each player the app makes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void sourceMethodDialogAndOcrDetails() throws Exception {
        ResultActivity result = App.result("8437008459103");
        result.findViewById(R.id.buttonSourceMethod).performClick();
        assertTrue(App.dialogTexts().contains(result.getString(R.string.source_method_dialog_body)));

        TextView details = result.findViewById(R.id.buttonOcrDetails);
        View preview = result.findViewById(R.id.ocrPreview);
        // One button toggles both ways: the first click shows the preview and switches the label
        // to the hide text, and the second click hides the preview and restores the show text.
        details.performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(result.getString(R.string.ocr_details_hide), details.getText().toString());
        details.performClick();
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(result.getString(R.string.ocr_details_show), details.getText().toString());
    }

    @Test
    public void repeatAudioSoundsTheTargetAlarmOnAMoroccanVerdict() throws Exception {
        ResultActivity result = App.result("6111200000012");
        // Counting players before the click excludes any made while the screen opened, so exactly
        // one new player must come from the button.
        int before = players.size();
        result.findViewById(R.id.buttonSpeak).performClick();
        assertEquals(before + 1, players.size());
        ShadowMediaPlayer alarm = players.get(before);
        assertEquals(ShadowMediaPlayer.State.STARTED, alarm.getState());
        assertEquals(AudioAttributes.USAGE_ALARM, alarm.getAudioAttributes().getUsage());
        // No tone was played, so the alarm replaces the beep instead of sounding alongside it.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void repeatAudioPlaysTheResultToneOnAnotherVerdict() throws Exception {
        ResultActivity result = App.result("8437008459103");
        // Tones may already have played when the result opened, so the check is relative to this
        // count.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        result.findViewById(R.id.buttonSpeak).performClick();
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(tones).type());
        // No MediaPlayer was created on this path, not even while the result opened.
        assertTrue(players.isEmpty());
    }
}
