/*
 * Home screen, gated on legal acceptance. onCreate draws nothing until LegalService returns the
 * current document. If LegalStore shows that document as accepted, setupMainUi inflates the home
 * layout, hides the ad banner through MonetizationManager, and wires the scan, history and
 * settings buttons. Otherwise, including when the fetch fails, LegalActivity is opened and this
 * activity finishes. A scan launched from here returns a barcode string, which opens
 * ResultActivity with a fresh session id.
 */
package com.telvalio.origen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.telvalio.origen.R;
import com.telvalio.origen.legal.LegalService;
import com.telvalio.origen.legal.LegalStore;
import com.telvalio.origen.monetization.MonetizationManager;
import com.telvalio.origen.update.UpdateCoordinator;
import com.telvalio.origen.util.LocaleHelper;

import java.util.UUID;

public class MainActivity extends LocalizedActivity {

    private final LegalService legalService = new LegalService();
    /**
     * Guards setupMainUi against running twice, and keeps onResume from running the update check
     * before the UI exists.
     */
    private boolean uiReady = false;

    /**
     * The launcher is registered at field initialization, as the Activity Result API requires
     * registration before the activity is started.
     */
    private final ActivityResultLauncher<Intent> barcodeScannerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A cancelled scan or a result without data is ignored silently; only a
                        // blank barcode shows a toast.
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            String barcode = result.getData().getStringExtra("barcode_value");
                            if (barcode != null && !barcode.trim().isEmpty()) {
                                // Each scan gets a new random UUID as its session id and an empty
                                // label text.
                                openResult(UUID.randomUUID().toString(), barcode.trim(), "");
                            } else {
                                Toast.makeText(this, R.string.error_empty_code, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifyLegalBeforeDrawingUi();
    }

    private void verifyLegalBeforeDrawingUi() {
        // The full effective locale tag is sent here, without the language-to-region normalization
        // that LegalActivity applies.
        String legalLocale = LocaleHelper.getEffectiveLocale(this).toLanguageTag();
        legalService.fetchCurrent(legalLocale, (doc, error) -> {
            // The callback can arrive after the activity is closing, so it is dropped then to
            // avoid touching a dead activity.
            if (isFinishing() || isDestroyed()) return;
            // A null document, meaning a failed fetch, also routes to the legal screen, which
            // offers a retry.
            if (doc != null && LegalStore.isAccepted(this, doc)) {
                setupMainUi();
            } else {
                startActivity(new Intent(this, LegalActivity.class));
                finish();
            }
        });
    }

    private void setupMainUi() {
        if (uiReady) return;
        uiReady = true;

        setContentView(R.layout.activity_main);
        MonetizationManager.initialize(this);
        MonetizationManager.bindBanner(this, findViewById(R.id.adSlotHome));

        findViewById(R.id.buttonScan).setOnClickListener(v -> startScanner());
        findViewById(R.id.buttonHistory).setOnClickListener(v -> startActivity(new Intent(this, HistoryActivity.class)));
        findViewById(R.id.buttonSettings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

        SupportUi.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume runs before the fetch returns, so no update check happens then; later
        // resumes call it once the UI is ready.
        if (uiReady) {
            UpdateCoordinator.onResume(this);
        }
    }

    private void startScanner() {
        Intent intent = new Intent(this, ScannerActivity.class);
        barcodeScannerLauncher.launch(intent);
    }

    /**
     * ResultActivity receives these three values under the keys "sessionId", "code" and
     * "labelText".
     */
    private void openResult(String sessionId, String code, String labelText) {
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("code", code);
        intent.putExtra("labelText", labelText);
        startActivity(intent);
    }
}
