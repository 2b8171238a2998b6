/*
 * Robolectric tests of the settings screen, which setUp opens from home: the language choice, the
 * vibration switch, the legal document view and the manual update check. The update test works in
 * the stub's served folder, whose root StubService.start() returns. It renames the served APK so
 * that only the 2.6.5 file remains, expects the "no update" toast, then restores the name.
 */
package com.telvalio.origen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.telvalio.origen.legal.LegalStore;
import com.telvalio.origen.ui.LegalActivity;
import com.telvalio.origen.ui.SettingsActivity;
import com.telvalio.origen.util.LocaleHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The stub's root folder; its data/ subfolder is what the service serves.
     */
    private Path stub;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        stub = StubService.start();
        com.telvalio.origen.ui.MainActivity home = App.home();
        home.findViewById(R.id.buttonSettings).performClick();
        settings = App.follow(home, SettingsActivity.class);
    }

    @Test
    public void chosenLanguageIsStoredAndApplied() {
        settings.findViewById(R.id.rowLanguage).performClick();
        // Position 3 in the language list is expected to be French; both the stored choice and
        // AppCompat's application locales must then read "fr".
        App.dialog().getListView().performItemClick(null, 3, 3);
        assertEquals("fr", LocaleHelper.getSelectedLanguage(settings));
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }

    private void vibration(boolean on) {
        // The vibration switch has no id of its own, so it is found among rowSound's children by
        // its label text.
        ViewGroup sound = settings.findViewById(R.id.rowSound);
        for (int i = 0; i < sound.getChildCount(); i++) {
            View row = sound.getChildAt(i);
            if (row instanceof CompoundButton && ((TextView) row).getText().equals(settings.getString(R.string.vibration))) {
                ((CompoundButton) row).setChecked(on);
                return;
            }
        }
        throw new AssertionError("no vibration switch");
    }

    private long[] verdictVibration() throws Exception {
        // Opening a result produces a verdict, and the vibrator shadow's pattern is read right
        // after.
        App.result("8437008459103");
        Vibrator vibrator = (Vibrator) App.context().getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern stays null when the verdict did not vibrate, which the switched-off check
        // expects.
        return shadowOf(vibrator).getPattern();
    }

    @Test
    public void vibrationSwitchDecidesWhetherTheNextVerdictVibrates() throws Exception {
        vibration(false);
        assertNull(verdictVibration());
        vibration(true);
        // With the switch on, the pattern is no delay followed by 110 ms of vibration.
        assertArrayEquals(new long[] {0, 110}, verdictVibration());
    }

    @Test
    public void legalRowShowsTheAcceptedDocumentWithItsIdentifiers() {
        settings.findViewById(R.id.rowLegalPrivacy).performClick();
        LegalActivity legal = App.follow(settings, LegalActivity.class);
        // The legal text loads without blocking the test, so the test waits until the progress
        // view is gone.
        App.waitUntil(() -> legal.findViewById(R.id.legalProgress).getVisibility() == View.GONE);
        String identifiers = ((TextView) legal.findViewById(R.id.legalIdentifiers)).getText().toString();
        assertTrue(identifiers.contains(LegalStore.installationUuid(legal)));
        assertTrue(identifiers.contains(LegalStore.acceptanceUuid(legal)));
        // The document was already accepted, so the accept button is hidden and the exit button
        // reads as close.
        assertEquals(View.GONE, legal.findViewById(R.id.buttonLegalAccept).getVisibility());
        assertEquals(settings.getString(R.string.legal_close), ((TextView) legal.findViewById(R.id.buttonLegalExit)).getText());
    }

    @Test
    public void updateCheckWithNoNewerVersionSaysSo() throws Exception {
        // With only the 2.6.5 file left in data/update, the manual check must find nothing newer;
        // finally puts the 2.7.0 name back so later tests see the offer.
        Path served = stub.resolve("data/update/Origen-2.7.0-43.apk");
        Path current = stub.resolve("data/update/Origen-2.6.5-42.apk");
        Files.move(served, current);
        try {
            settings.findViewById(R.id.rowAbout).performClick();
            App.waitUntil(() -> settings.getString(R.string.update_none).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Files.move(current, served);
        }
    }
}
