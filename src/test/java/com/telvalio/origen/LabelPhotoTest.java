/*
 * Takes label photos on the result screen of one code and checks what follows. A Moroccan label
 * changes the verdict and the history entry and offers to send the photo, and a registry number
 * brings in the registry match. An unreadable image is still kept for sending, a photo returning
 * after the screen is recreated is still read, and a cancelled camera leaves no temporary file.
 */
package com.telvalio.origen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.MediaStore;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.telvalio.origen.data.HistoryRepository;
import com.telvalio.origen.model.OriginStatus;
import com.telvalio.origen.ui.ResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LabelPhotoTest {
    /**
     * A fresh result screen for the same code, opened with its look-up finished, before each test.
     */
    private ResultActivity result;

    @Before
    public void setUp() throws Exception {
        StubService.start();
        result = App.result("8420000000015");
    }

    /**
     * Photos are kept in the label_photos folder of the cache; listFiles gives null when the
     * folder does not exist.
     */
    private File[] photos() {
        return new File(result.getCacheDir(), "label_photos").listFiles();
    }

    @Test
    public void moroccanLabelGivesTheMoroccoVerdictAndOffersThePhoto() throws Exception {
        App.photo(result, App.resource("label_morocco.png"));
        assertEquals(result.getString(R.string.detector_morocco_detected_title), App.text(result, R.id.resultTitle));
        // The card's background is checked by the drawable resource it was created from.
        assertEquals(R.drawable.bg_result_red, shadowOf(result.findViewById(R.id.resultCard).getBackground()).getCreatedFromResId());
        assertEquals("Producto de Marruecos", App.text(result, R.id.ocrPreview));
        List<HistoryRepository.HistoryItem> history = HistoryRepository.list(result);
        assertEquals(1, history.size());
        // The scan and the photo together leave a single entry, now with the Moroccan status.
        assertEquals(OriginStatus.MOROCCO_CONFIRMED, history.get(0).getStatus());
        assertTrue(App.dialogTexts().contains(result.getString(R.string.contribute_body)));
    }

    @Test
    public void registryNumberOnTheLabelShowsTheRegistryMatch() throws Exception {
        App.photo(result, App.resource("label_registry.png"));
        String match = result.getString(R.string.product_lookup_found, "Conserverie Atlas Sud",
                result.getString(R.string.source_telvalio_morocco_registry));
        // The registry match arrives from a further request after the label is read, so the test
        // waits for it.
        App.waitUntil(() -> App.text(result, R.id.productInfoText).startsWith(match));
        assertEquals(result.getString(R.string.detector_morocco_detected_title), App.text(result, R.id.resultTitle));
        assertEquals(OriginStatus.MOROCCO_REGISTRY_MATCH, HistoryRepository.list(result).get(0).getStatus());
    }

    @Test
    public void unreadablePhotoIsKeptForSending() throws Exception {
        // Bytes that are not an image make local text reading unavailable, yet the photo file is
        // still written and offered for sending.
        App.photo(result, "not an image".getBytes(StandardCharsets.UTF_8));
        assertEquals(result.getString(R.string.ocr_local_unavailable_server_can_analyze), ShadowToast.getTextOfLatestToast());
        assertEquals(1, photos().length);
        assertTrue(App.dialogTexts().contains(result.getString(R.string.contribute_body)));
    }

    @Test
    public void photoTakenWhileTheScreenTurnsIsStillRead() throws Exception {
        result.findViewById(R.id.buttonAnalyzeLabel).performClick();
        ShadowActivity.IntentForResult request = shadowOf(result).getNextStartedActivityForResult();
        // Recreating between the camera request and its reply mimics a rotation; the reply then
        // goes to the new activity.
        result.recreate();
        App.waitUntil(result::isDestroyed);
        // The recreated screen is the only resumed activity.
        ResultActivity turned = (ResultActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        try (OutputStream out = turned.getContentResolver().openOutputStream(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(App.resource("label_morocco.png"));
        }
        // The original request code is replayed against the new activity, which must still know
        // where the photo was written.
        shadowOf(turned).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        App.waitUntil(() -> "Producto de Marruecos".equals(App.text(turned, R.id.ocrPreview)));
        assertEquals(turned.getString(R.string.detector_morocco_detected_title), App.text(turned, R.id.resultTitle));
    }

    @Test
    public void cancelledCameraDeletesTheTemporaryPhoto() throws Exception {
        // A null photo answers the camera request with RESULT_CANCELED.
        App.photo(result, null);
        assertEquals(0, photos().length);
    }
}
