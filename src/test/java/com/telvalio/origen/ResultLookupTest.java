/*
 * End-to-end Robolectric tests of barcode lookups against the stub service. Each lookup test opens
 * a result screen for a fixed code and checks the verdict title, the product text, the card
 * background, the target banner or corporate alert, and the newest history entry. The last two
 * tests drive the label-photo contribution: a photo is attached, the confirmation dialog is
 * accepted, and send() waits for the dialog that reports the outcome. Because the stub keeps every
 * photo it receives, a repeat is judged by its bytes. A stopped service checks that a failed send
 * keeps the cached file for a retry.
 */
package com.telvalio.origen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.telvalio.origen.data.HistoryRepository;
import com.telvalio.origen.model.OriginStatus;
import com.telvalio.origen.ui.ResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ResultLookupTest {

    @Before
    public void setUp() throws Exception {
        StubService.start();
    }

    /**
     * Returns the drawable resource the result card's background was created from, so tests
     * compare verdict colours by resource id rather than by pixels.
     */
    private static int background(Activity activity) {
        return shadowOf(activity.findViewById(R.id.resultCard).getBackground()).getCreatedFromResId();
    }

    /**
     * Takes index 0 of the history list as the newest entry, so it must run right after the result
     * it checks.
     */
    private static void assertHistory(String code, OriginStatus status) {
        HistoryRepository.HistoryItem latest = HistoryRepository.list(App.context()).get(0);
        assertEquals(code, latest.getCode());
        assertEquals(status, latest.getStatus());
    }

    @Test
    public void catalogCodeIsSpainConfirmedWithTheCatalogSource() throws Exception {
        ResultActivity result = App.result("8437008459103");
        assertEquals(result.getString(R.string.result_origin_confirmed, "ESPAÑA"), App.text(result, R.id.resultTitle));
        assertTrue(App.text(result, R.id.productInfoText).startsWith(result.getString(R.string.product_lookup_found,
                "Agua de Bronchales · Agua mineral natural", result.getString(R.string.source_telvalio_verified_catalog))));
        // Even a confirmed Spanish verdict is expected on the partial Spain background, not a
        // separate confirmed one.
        assertEquals(R.drawable.bg_result_spain_partial, background(result));
        assertEquals(View.GONE, result.findViewById(R.id.resultTargetBanner).getVisibility());
        assertHistory("8437008459103", OriginStatus.SPAIN_CONFIRMED);
    }

    @Test
    public void servedMoroccanCodeIsRedWithTheTargetBanner() throws Exception {
        ResultActivity result = App.result("6111200000012");
        assertEquals(result.getString(R.string.detector_morocco_detected_title), App.text(result, R.id.resultTitle));
        assertEquals(R.drawable.bg_result_red, background(result));
        assertEquals(View.VISIBLE, result.findViewById(R.id.resultTargetBanner).getVisibility());
        assertHistory("6111200000012", OriginStatus.MOROCCO_CONFIRMED);
    }

    @Test
    public void redAlertCodeShowsTheCorporateAlert() throws Exception {
        ResultActivity result = App.result("8437654321007");
        String alert = App.text(result, R.id.corporateAlertText);
        assertEquals(View.VISIBLE, result.findViewById(R.id.corporateAlertText).getVisibility());
        assertTrue(alert.startsWith(result.getString(R.string.corporate_alert_title_ma)));
        assertTrue(alert.contains(result.getString(R.string.corporate_entity_value, "Holding Atlas Agro SA")));
        assertEquals(R.drawable.bg_result_red, background(result));
        assertTrue(HistoryRepository.list(App.context()).get(0).hasCorporateAlert());
    }

    @Test
    public void unknownCodeIsNotFound() throws Exception {
        ResultActivity result = App.result("8420000000015");
        assertEquals(result.getString(R.string.product_lookup_not_found), App.text(result, R.id.productInfoText));
        // A code the service does not find is still saved to history, with GS1_SPAIN_RELATION as
        // its status.
        assertHistory("8420000000015", OriginStatus.GS1_SPAIN_RELATION);
    }

    /** A label photo no earlier test has sent: the stub keeps every photo it was given. */
    private static byte[] freshPhoto() throws Exception {
        // The photo's bytes stay whole and a random UUID's 36 characters are appended after them,
        // so each call gives content the stub has never stored.
        byte[] photo = App.resource("label_morocco.png");
        byte[] unique = UUID.randomUUID().toString().getBytes();
        byte[] out = java.util.Arrays.copyOf(photo, photo.length + unique.length);
        System.arraycopy(unique, 0, out, photo.length, unique.length);
        return out;
    }

    private static void send() {
        // The confirmation dialog is captured before the click, so the wait below can tell it
        // apart from the dialog that follows.
        AlertDialog confirm = App.dialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a different dialog that is showing and no longer contains the sending text,
        // which means the outcome of the upload rather than its progress step.
        App.waitUntil(() -> App.dialog() != confirm && App.dialog().isShowing()
                && !App.dialogTexts().contains(App.context().getString(R.string.contribution_sending)));
    }

    @Test
    public void sendingAPhotoShowsTheVerdictAndTheSamePhotoAgainIsNotUsed() throws Exception {
        ResultActivity result = App.result("8420000000015");
        byte[] photo = freshPhoto();
        App.photo(result, photo);
        send();
        // The first send is accepted and reported twice, as a toast and inside the dialog.
        assertEquals(result.getString(R.string.contribution_queued), ShadowToast.getTextOfLatestToast());
        assertTrue(App.dialogTexts().contains(result.getString(R.string.contribution_queued)));

        // The same bytes again: the stub already holds this photo, so the outcome becomes "not
        // used".
        App.photo(result, photo);
        send();
        assertEquals(result.getString(R.string.contribution_not_used), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenTheServiceIsDownRetryResendsTheSameFile() throws Exception {
        ResultActivity result = App.result("8420000000015");
        App.photo(result, freshPhoto());
        // Attaching the photo caches it under label_photos before anything is sent; the first
        // listed file is taken as that photo.
        File pending = new File(result.getCacheDir(), "label_photos").listFiles()[0];
        // With the service down, the send must show the error text and leave the cached file in
        // place.
        StubService.stop();
        try {
            send();
            assertTrue(App.dialogTexts().contains(result.getString(R.string.contribution_error)));
            assertTrue(pending.isFile());
        } finally {
            // Restarted in finally so later tests find the service even after a failed assertion;
            // start() reuses the same root folder and does not copy the data again.
            StubService.start();
        }
        // The retry sends the file kept from the failed attempt; once it is accepted, the cached
        // copy is deleted.
        send();
        assertEquals(result.getString(R.string.contribution_queued), ShadowToast.getTextOfLatestToast());
        assertFalse(pending.exists());
    }
}
