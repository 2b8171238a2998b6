/*
 * Shows the origin verdict for a scanned code and optional label text, and lets the user
 * photograph a label and upload it as evidence. onCreate reads the code and label from the intent
 * or saved state, renders once silently, then starts an online lookup whose answer is merged into
 * productData. Every change to code, labelText or productData goes through render, which resolves
 * a new AnalysisResult, fills the card, writes history and decides whether to announce. A capture
 * runs through the camera launcher, ML Kit text recognition, a render, a registry check and a
 * consent dialog before submitPendingPhoto uploads the file held in pendingPhotoFile.
 */
package com.telvalio.origen.ui;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.telvalio.origen.R;
import com.telvalio.origen.data.HistoryRepository;
import com.telvalio.origen.domain.OriginResolver;
import com.telvalio.origen.model.AnalysisResult;
import com.telvalio.origen.model.CorporateRelationData;
import com.telvalio.origen.model.EvidenceCode;
import com.telvalio.origen.model.OriginStatus;
import com.telvalio.origen.model.ProductData;
import com.telvalio.origen.network.ProductLookupService;
import com.telvalio.origen.util.FeedbackManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class ResultActivity extends LocalizedActivity {
    /**
     * Intent extra keys; EXTRA_SESSION_ID and EXTRA_LABEL_TEXT also serve as keys in the
     * saved-instance bundle, so the intent and restored state use the same names.
     */
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_LABEL_TEXT = "labelText";
    public static final String EXTRA_SESSION_ID = "sessionId";
    public static final String EXTRA_CONTINUOUS_SCANNER = "continuousScanner";
    /**
     * Bundle key for the absolute path of the photo waiting for upload; only the path is saved,
     * and onCreate rebuilds the content URI from it.
     */
    private static final String STATE_PENDING_PHOTO = "pendingPhoto";

    // Abre la cámara para capturar nuevas etiquetas desde la pantalla de resultado.
    private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            saved -> {
                // A capture counts only if the camera reports it saved and a target URI still
                // exists; otherwise the temp file made by captureLabel is deleted and both photo
                // fields are cleared.
                if (Boolean.TRUE.equals(saved) && this.pendingPhotoUri != null) {
                    analyzePhoto(this.pendingPhotoUri);
                } else {
                    deletePendingPhoto();
                }
            });

    /**
     * Speech, vibration and alarm output, created in onCreate and shut down in onDestroy.
     */
    private FeedbackManager feedback;
    /**
     * Asynchronous client for the product lookup, the registry check and the contribution upload;
     * shut down in onDestroy.
     */
    private ProductLookupService lookupService;

    private TextView productInfoText;

    private TextView evidenceText;
    private TextView ocrPreview;
    /**
     * Status last handled by an announcing render; it starts null, so the first announced
     * non-alarm result is always spoken.
     */
    private OriginStatus lastAnnouncedStatus;
    /**
     * Set when the alarm sounds and never reset, so this instance plays the automatic alarm at
     * most once.
     */
    private boolean targetAlarmPlayed;

    private String sessionId;
    private String code;
    private String labelText;
    /**
     * True from the start of lookupOnline until its callback runs; while set, render shows the
     * searching text and makes no announcement.
     */
    private boolean lookupPending;
    /**
     * Content URI for pendingPhotoFile that is handed to the camera; the two are set and cleared
     * together.
     */
    private Uri pendingPhotoUri;
    // Conserva la foto pendiente en local para enviarla si el usuario acepta la contribución.
    private File pendingPhotoFile;
    /**
     * Result of the last resolve in render; null until the first render, which the speak button
     * checks.
     */
    private AnalysisResult currentResult;
    /**
     * Product details from the online lookup, possibly replaced by a registry match; null until an
     * answer arrives.
     */
    private ProductData productData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        SupportUi.bind(this);

        sessionId = getIntent().getStringExtra(EXTRA_SESSION_ID);
        // With no session id in the intent, a random one is created and kept across recreation.
        // Every render passes it to HistoryRepository.upsert, so all renders of this screen share
        // one id.
        if (sessionId == null && savedInstanceState != null) sessionId = savedInstanceState.getString(EXTRA_SESSION_ID);
        if (sessionId == null) sessionId = UUID.randomUUID().toString();
        // Missing extras become empty strings, so later code can call trim() on code and labelText
        // without null checks.
        code = safe(getIntent().getStringExtra(EXTRA_CODE));
        labelText = safe(getIntent().getStringExtra(EXTRA_LABEL_TEXT));
        // A recreated screen (a turn, or the process ended while the camera was open) takes up
        // the label text read so far and the pending photo, so the camera's result is still read.
        if (savedInstanceState != null) {
            // The saved label text takes priority over the intent extra, so text recognised after
            // launch survives; the intent value is only the fallback.
            labelText = safe(savedInstanceState.getString(EXTRA_LABEL_TEXT, labelText));
            final String pendingPath = savedInstanceState.getString(STATE_PENDING_PHOTO);
            if (pendingPath != null) {
                pendingPhotoFile = new File(pendingPath);
                // Uses the same authority string as captureLabel, so the rebuilt URI points
                // through the same provider to the restored file.
                pendingPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pendingPhotoFile);
            }
        }

        feedback = new FeedbackManager(this);
        lookupService = new ProductLookupService();

        // resultTargetBanner and corporateAlertText are null-checked wherever they are used; the
        // other views are used without checks.
        resultCard = findViewById(R.id.resultCard);
        resultTargetBanner = findViewById(R.id.resultTargetBanner);

        corporateAlertText = findViewById(R.id.corporateAlertText);
        resultIcon = findViewById(R.id.resultIcon);
        resultTitle = findViewById(R.id.resultTitle);
        resultSubtitle = findViewById(R.id.resultSubtitle);
        confidenceText = findViewById(R.id.confidenceText);
        nextStepText = findViewById(R.id.nextStepText);
        codeText = findViewById(R.id.codeText);

        productInfoText = findViewById(R.id.productInfoText);
        evidenceText = findViewById(R.id.evidenceText);
        ocrPreview = findViewById(R.id.ocrPreview);

        final TextView back = findViewById(R.id.buttonBack);
        back.setOnClickListener(v -> finish());
        // In continuous scanning the back button shows the platform OK text, but it still only
        // finishes the screen.
        if (getIntent().getBooleanExtra(EXTRA_CONTINUOUS_SCANNER, false)) {
            back.setText(android.R.string.ok);
        }
        findViewById(R.id.buttonAnalyzeLabel).setOnClickListener(v -> captureLabel());
        findViewById(R.id.buttonSourceMethod).setOnClickListener(v -> showSourceMethodology());
        findViewById(R.id.buttonOcrDetails).setOnClickListener(v -> toggleOcrDetails());
        findViewById(R.id.buttonContribute).setOnClickListener(v -> contributeEvidence());
        findViewById(R.id.buttonSpeak).setOnClickListener(v -> {
            if (currentResult == null) return;
            // With a target origin or a corporate red alert, the speak button replays the target
            // alert rather than the status text, matching the alarm path in render.
            if (isTargetAlarmStatus(currentResult.getStatus()) || hasCorporateRedAlert()) {
                feedback.alertTarget("");
            } else {
                feedback.speak(ResultTextMapper.audio(this, currentResult.getStatus()));
            }
        });

        // The first render uses only the intent's code and label text and stays silent; with a
        // code, the announcement waits for the lookup answer, and without one the second render
        // announces at once.
        render(false);
        if (!code.trim().isEmpty()) {
            lookupOnline();
        } else {
            render(true);
        }
    }

    /**
     * Shows the searching text in two places, then asks the service for the code; the callback
     * clears the pending flag, merges the answer into existing productData and renders with
     * announcement.
     */
    private void lookupOnline() {
        lookupPending = true;
        productInfoText.setText(R.string.product_lookup_searching);
        nextStepText.setText(R.string.product_lookup_searching);
        lookupService.lookup(code, data -> {
            lookupPending = false;
            productData = ProductData.merge(productData, data);
            // If merge yields null the raw answer is kept; when both are null productData stays
            // null and render shows the not-found text.
            if (productData == null) productData = data;
            render(true);
        });
    }

    /**
     * Resolves a fresh result from code, labelText and productData each time, so any change to
     * those fields reaches the screen only through a render. It fills every text view, sets
     * colours, saves history, then, only when announce is true and no lookup is pending, plays the
     * alarm or speaks the status.
     */
    private void render(boolean announce) {
        currentResult = OriginResolver.resolve(code, labelText, productData);

        codeText.setText(code.trim().isEmpty()
                ? getString(R.string.code_not_scanned)
                : getString(R.string.code_value, code));

        resultTitle.setText(ResultPresentation.title(this, currentResult, productData, labelText));
        resultSubtitle.setText(ResultPresentation.subtitle(this, currentResult, productData, labelText));
        confidenceText.setText(ResultTextMapper.confidenceLine(this, currentResult));
        renderCorporateAlert();
        // While a lookup runs, the next-step and product lines keep the searching text instead of
        // advice based on incomplete data.
        if (lookupPending) {
            nextStepText.setText(R.string.product_lookup_searching);
        } else {
            nextStepText.setText(ResultPresentation.nextStep(this, currentResult, productData, labelText));
        }

        if (lookupPending) {
            productInfoText.setText(R.string.product_lookup_searching);
        } else if (productData != null && productData.isFound()) {
            String name = productData.displayName();
            String text;
            // Sin confianza de identidad solo se muestra la confianza, no el nombre ni la fuente.
            if (productData.getIdentityConfidence() > 0) {
                text = name.trim().isEmpty()
                        ? getString(R.string.product_lookup_generic_name)
                        : name;
                text = getString(R.string.product_lookup_found,
                        text,
                        PresentationTextMapper.source(this, productData.getSource()))
                        + "\n" + getString(R.string.identity_confidence_value,
                        identityConfidenceLabel(productData.getIdentityConfidence()));
            } else {
                text = getString(R.string.identity_confidence_value,
                        identityConfidenceLabel(productData.getIdentityConfidence()));
            }

            // An unverified manufacturer is shown as unknown even when a name was returned.
            String manufacturer = productData.isManufacturerVerified()
                    ? productData.getManufacturer()
                    : getString(R.string.manufacturer_unknown);
            text += "\n" + getString(R.string.manufacturer_value, manufacturer);

            if (!productData.getCategories().trim().isEmpty()) {
                text += "\n" + getString(R.string.category_value,
                        PresentationTextMapper.category(this, productData.getCategories()));
            }
            if (!productData.getIdentitySources().trim().isEmpty()) {
                text += "\n" + getString(R.string.identity_sources_value,
                        PresentationTextMapper.sourceList(this, productData.getIdentitySources()));
            }
            // All three conditions are needed: no identity confidence, sources containing identity
            // conflict in any case, and a non-empty country list; for example confidence 0,
            // sources Identity conflict and countries FR add the line with the country_france
            // string.
            if (productData.getIdentityConfidence() <= 0
                    && productData.getIdentitySources().toLowerCase(Locale.ROOT).contains("identity conflict")
                    && !productData.getCountries().trim().isEmpty()) {
                text += "\n" + getString(R.string.identity_market_only_value,
                        localizedIdentityMarket(productData.getCountries()));
            }
            // The corporate heading is added whenever the alert is set, even with a null relation;
            // each detail line needs a non-empty field.
            if (productData.hasCorporateRedAlert()) {
                CorporateRelationData cr = productData.getCorporateRelation();
                text += "\n\n" + getString(R.string.corporate_details_heading);
                if (cr != null) text += "\n" + getString(corporateAlertTitleRes(cr));
                if (cr != null && !cr.getEntityName().isEmpty()) text += "\n" + getString(R.string.corporate_entity_value, cr.getEntityName());
                if (cr != null && !cr.getRelationType().isEmpty()) text += "\n" + getString(R.string.corporate_relation_value, corporateRelationLabel(cr.getRelationType()));
                if (cr != null && !cr.getAuthority().isEmpty()) text += "\n" + getString(R.string.corporate_source_value, cr.getAuthority());
                if (cr != null && !cr.getVerifiedAt().isEmpty()) text += "\n" + getString(R.string.source_verified_at_value, cr.getVerifiedAt());
                if (cr != null && !cr.getSourceUrl().isEmpty()) text += "\n" + getString(R.string.corporate_reference_value, cr.getSourceUrl());
            }
            // Central verification always adds the tier line, and adds authority, evidence type,
            // verification time, summary and URL only when each is non-empty.
            if (productData.isCentrallyVerified()) {
                text += "\n" + getString(R.string.source_level_value,
                        sourceTierLabel(productData.getSourceTier()));
                if (!productData.getAuthority().trim().isEmpty()) {
                    text += "\n" + getString(R.string.source_authority_value,
                            PresentationTextMapper.authority(this, productData.getAuthority()));
                }
                if (!productData.getEvidenceType().trim().isEmpty()) {
                    text += "\n" + getString(R.string.source_evidence_type_value,
                            PresentationTextMapper.evidenceType(this, productData.getEvidenceType()));
                }
                if (!productData.getVerifiedAt().trim().isEmpty()) {
                    text += "\n" + getString(R.string.source_verified_at_value,
                            productData.getVerifiedAt());
                }
                // The summary is mapped first, and only a non-empty mapped text is appended.
                final String evidenceSummary = PresentationTextMapper.evidenceSummary(this, productData.getEvidenceSummary());
                if (!evidenceSummary.isEmpty()) {
                    text += "\n" + evidenceSummary;
                }
                if (!productData.getEvidenceUrl().trim().isEmpty()) {
                    text += "\n" + getString(R.string.source_url_value,
                            productData.getEvidenceUrl());
                }
            }
            productInfoText.setText(text);
        } else if (!code.trim().isEmpty()) {
            productInfoText.setText(R.string.product_lookup_not_found);
        } else {
            productInfoText.setText(R.string.product_lookup_not_used);
        }

        evidenceText.setText(formatEvidence(currentResult));
        // Long label text is cut to 900 characters by trimPreview.
        ocrPreview.setText(labelText.trim().isEmpty() ? getString(R.string.ocr_not_analyzed_optional) : trimPreview(labelText));
        applyVisualState(currentResult.getStatus());
        HistoryRepository.upsert(this, sessionId, code, currentResult, productData);

        // La alarma suena una sola vez; el resto de estados se anuncian solo al cambiar.
        if (announce && !lookupPending) {
            // For example, a first announced render with MADE_IN_MOROCCO plays the alarm and
            // stores that status; a later SPAIN_CONFIRMED differs from it, so it is spoken and
            // vibrated; a repeated SPAIN_CONFIRMED produces nothing, and a second alarm status
            // stays silent.
            final boolean alarm = isTargetAlarmStatus(currentResult.getStatus()) || hasCorporateRedAlert();
            if (alarm && !targetAlarmPlayed) {
                targetAlarmPlayed = true;
                feedback.alertTarget("");
            } else if (!alarm && currentResult.getStatus() != lastAnnouncedStatus) {
                feedback.speak(ResultTextMapper.audio(this, currentResult.getStatus()));
                feedback.vibrate(currentResult.getStatus());
            }
            lastAnnouncedStatus = currentResult.getStatus();
        }
    }

    /**
     * Maps the status to card background, accent colour and icon glyph; a corporate red alert
     * overrides every status with the red look. The accent also tints the analyse-label button,
     * and alarm cases get the blinking banner.
     */
    private void applyVisualState(OriginStatus status) {
        final int background;
        final int accent;
        final String icon;
        // Same rule as the alarm in render, so the banner and the sound agree on which results
        // count as alarms.
        final boolean targetAlarm = hasCorporateRedAlert() || isTargetAlarmStatus(status);
        if (hasCorporateRedAlert()) {
            background = R.drawable.bg_result_red;
            accent = getColorCompat(R.color.brand_red);
            icon = "!";
        } else {
            switch (status) {
            case SPAIN_100_CONFIRMED:
                background = R.drawable.bg_result_green;
                accent = getColorCompat(R.color.brand_green);
                icon = "✓";
                break;
            case MADE_IN_SPAIN:
            case SPAIN_CONFIRMED:
                background = R.drawable.bg_result_spain_partial;
                accent = getColorCompat(R.color.brand_green);
                icon = "✓";
                break;
            // Only the six statuses in isTargetAlarmStatus sound the alarm; MOROCCO_REGISTRY_MATCH
            // shares the red look but gets no alarm or banner unless a corporate alert is present.
            case MADE_IN_MOROCCO:
            case MADE_IN_ISRAEL:
            case MOROCCO_CONFIRMED:
            case ISRAEL_CONFIRMED:
            case PACKED_IN_MOROCCO:
            case PACKED_IN_ISRAEL:
            case MOROCCO_REGISTRY_MATCH:
                background = R.drawable.bg_result_red;
                accent = getColorCompat(R.color.brand_red);
                icon = "!";
                break;
            case MOROCCO_STRONG_RELATION:
            case ISRAEL_STRONG_RELATION:
            case ISRAEL_REGISTRY_MATCH:
            case CONFLICT:
                background = R.drawable.bg_result_orange;
                accent = getColorCompat(R.color.brand_orange);
                icon = "!";
                break;
            case PACKED_IN_SPAIN:
            case OTHER_COUNTRY_CONFIRMED:
                background = R.drawable.bg_result_blue;
                accent = getColorCompat(R.color.electric_blue);
                icon = "i";
                break;
            case GS1_MOROCCO_RELATION:
            case GS1_ISRAEL_RELATION:
                background = R.drawable.bg_result_orange;
                accent = getColorCompat(R.color.brand_orange);
                icon = "!";
                break;
            case GS1_SPAIN_RELATION:
                background = R.drawable.bg_result_blue;
                accent = getColorCompat(R.color.electric_blue);
                icon = "i";
                break;
            default:
                // Statuses not listed above, UNKNOWN included, are grey with a question mark,
                // except UNKNOWN for a found product, which gets the informational blue look.
                if (status == OriginStatus.UNKNOWN && productData != null && productData.isFound()) {
                    background = R.drawable.bg_result_blue;
                    accent = getColorCompat(R.color.electric_blue);
                    icon = "i";
                } else {
                    background = R.drawable.bg_result_gray;
                    accent = getColorCompat(R.color.brand_gray);
                    icon = "?";
                }
                break;
            }
        }
        resultCard.setBackgroundResource(background);
        resultIcon.setText(icon);
        resultIcon.setTextColor(accent);
        // El banner parpadeante solo aparece con una alarma de origen o una alerta corporativa roja.
        if (resultTargetBanner != null) {
            // Any running blink is cleared first, so repeated renders don't stack animations and a
            // non-alarm result stops the blink.
            resultTargetBanner.clearAnimation();
            resultTargetBanner.setVisibility(targetAlarm ? View.VISIBLE : View.GONE);
            if (targetAlarm) {
                // Opacity swings between 1.0 and 0.45, 650 ms each way, reversing until cleared by
                // a later call.
                final android.view.animation.AlphaAnimation blinking =
                        new android.view.animation.AlphaAnimation(1.0f, 0.45f);
                blinking.setDuration(650L);
                blinking.setRepeatMode(android.view.animation.Animation.REVERSE);
                blinking.setRepeatCount(android.view.animation.Animation.INFINITE);
                resultTargetBanner.startAnimation(blinking);
            }
        }
        findViewById(R.id.buttonAnalyzeLabel)
                .setBackgroundTintList(android.content.res.ColorStateList.valueOf(accent));
    }

    private int getColorCompat(int id) {
        return ContextCompat.getColor(this, id);
    }

    /**
     * Depends only on the status; registry matches, strong relations and GS1 relations are not in
     * the list.
     */
    private static boolean isTargetAlarmStatus(OriginStatus status) {
        return status == OriginStatus.MOROCCO_CONFIRMED
                || status == OriginStatus.MADE_IN_MOROCCO
                || status == OriginStatus.PACKED_IN_MOROCCO
                || status == OriginStatus.ISRAEL_CONFIRMED
                || status == OriginStatus.MADE_IN_ISRAEL
                || status == OriginStatus.PACKED_IN_ISRAEL;
    }

    /**
     * False while no product data exists, so early renders never show corporate alerts.
     */
    private boolean hasCorporateRedAlert() {
        return productData != null && productData.hasCorporateRedAlert();
    }

    /**
     * Shows a short alert with title, fixed body, and entity and relation when present; the longer
     * list with authority, date and reference is added to productInfoText by render.
     */
    private void renderCorporateAlert() {
        if (corporateAlertText == null) return;
        if (!hasCorporateRedAlert()) {
            corporateAlertText.setVisibility(View.GONE);
            corporateAlertText.setText("");
            return;
        }
        final CorporateRelationData relation = productData.getCorporateRelation();
        // A red alert without relation details hides the box instead of showing an empty alert.
        if (relation == null) {
            corporateAlertText.setVisibility(View.GONE);
            return;
        }
        final int titleRes = corporateAlertTitleRes(relation);
        final StringBuilder text = new StringBuilder(getString(titleRes));
        text.append("\n").append(getString(R.string.corporate_alert_body));
        if (!relation.getEntityName().isEmpty()) {
            text.append("\n").append(getString(R.string.corporate_entity_value, relation.getEntityName()));
        }
        if (!relation.getRelationType().isEmpty()) {
            text.append("\n").append(getString(R.string.corporate_relation_value,
                    corporateRelationLabel(relation.getRelationType())));
        }
        corporateAlertText.setText(text.toString());
        corporateAlertText.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the title by the target country code: MA and IL have their own titles, and anything
     * else, including a null relation or null country, gets the multi title.
     */
    private int corporateAlertTitleRes(CorporateRelationData relation) {
        if (relation == null) return R.string.corporate_alert_title_multi;
        if ("MA".equals(relation.getTargetCountry())) {
            return R.string.corporate_alert_title_ma;
        }
        if ("IL".equals(relation.getTargetCountry())) {
            return R.string.corporate_alert_title_il;
        }
        return R.string.corporate_alert_title_multi;
    }

    /**
     * Trims and upper-cases before matching, so " manufacturer " maps like MANUFACTURER; unknown
     * values are shown with underscores as spaces, so PARENT_COMPANY becomes PARENT COMPANY, and
     * null gives an empty string.
     */
    private String corporateRelationLabel(String relationType) {
        final String value = relationType == null ? "" : relationType.trim().toUpperCase(Locale.ROOT);
        switch (value) {
        case "MANUFACTURER":
            return getString(R.string.corporate_relation_manufacturer);
        case "MANUFACTURER_GROUP_CONTROL":
            return getString(R.string.corporate_relation_manufacturer_group_control);
        case "MULTI_TARGET":
            return getString(R.string.corporate_relation_multi_target);
        default:
            return value.replace('_', ' ');
        }
    }

    /**
     * The preview's current visibility is the only state; the button label is set to match the new
     * state.
     */
    private void toggleOcrDetails() {
        final MaterialButton button = findViewById(R.id.buttonOcrDetails);
        final boolean show = ocrPreview.getVisibility() != View.VISIBLE;
        ocrPreview.setVisibility(show ? View.VISIBLE : View.GONE);
        button.setText(show ? R.string.ocr_details_hide : R.string.ocr_details_show);
    }

    /**
     * Deletes any earlier tracked photo first, so only one capture is pending; the new temp JPEG
     * in the cache's label_photos folder is exposed through FileProvider, and the camera's answer
     * arrives in takePicture.
     */
    private void captureLabel() {
        try {
            deletePendingPhoto();
            final File dir = new File(getCacheDir(), "label_photos");
            // Checking exists first keeps an existing folder from being treated as a mkdirs
            // failure; a real failure ends in the toast below.
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("cache");
            pendingPhotoFile = File.createTempFile("label_", ".jpg", dir);
            pendingPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pendingPhotoFile);
            takePicture.launch(pendingPhotoUri);
        } catch (IOException e) {
            Toast.makeText(this, R.string.error_prepare_camera, Toast.LENGTH_LONG).show();
        }
    }

    private void showSourceMethodology() {
        final int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        final int sidePadding = Math.round(22 * getResources().getDisplayMetrics().density);
        final TextView body = new TextView(this);
        body.setText(R.string.source_method_dialog_body);
        body.setTextColor(getColorCompat(R.color.ink_secondary));
        body.setTextSize(14);
        body.setLineSpacing(0, 1.12f);
        body.setPadding(sidePadding, padding, sidePadding, padding);
        body.setTextIsSelectable(true);
        // Justified text needs API 26; older devices keep the default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            body.setJustificationMode(android.text.Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        final ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(false);
        scroller.addView(body);

        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.source_method_dialog_title)
                .setView(scroller)
                .setPositiveButton(R.string.source_method_close, null)
                .create();
        // Centering waits for show because the dialog's buttons are not available before it is
        // shown.
        dialog.setOnShowListener(shown -> centerDialogButtons(dialog));
        dialog.show();
    }

    /**
     * Runs on-device text recognition on the captured file. On success the recognised text
     * replaces labelText, the screen re-renders and the consent dialog opens, then a registry
     * check runs with the new text. On failure the text is cleared and the photo can still be
     * offered for upload.
     */
    private void analyzePhoto(Uri uri) {
        try {
            final InputImage image = InputImage.fromFilePath(this, uri);
            final TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            recognizer.process(image)
                .addOnSuccessListener(text -> {
                    labelText = text.getText();
                    recognizer.close();
                    // Announces only when no lookup is pending; otherwise the lookup callback
                    // announces later.
                    render(!lookupPending);
                    showPhotoSendConfirmation();
                    // A found registry result replaces productData outright rather than merging;
                    // otherwise productData stays as it is, and either way the screen re-renders
                    // silently.
                    lookupService.verifyMoroccoRegistry(code, labelText, productData, moroccoResult -> {
                        if (moroccoResult != null && moroccoResult.isFound()) {
                            productData = moroccoResult;
                        }
                        render(false);
                    });
                })
                .addOnFailureListener(error -> {
                    recognizer.close();
                    // The recognizer is closed on both paths, and the label text is emptied so
                    // later renders and uploads carry no stale text.
                    labelText = "";
                    // Aunque el OCR local falle, la foto aún puede enviarse para su análisis en el servidor.
                    Toast.makeText(this, R.string.ocr_local_unavailable_server_can_analyze, Toast.LENGTH_LONG).show();
                    showPhotoSendConfirmation();
                });
        } catch (IOException e) {
            // If the file cannot be opened the photo is discarded, so it cannot be offered for
            // upload.
            deletePendingPhoto();
            Toast.makeText(this, R.string.error_open_photo, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no stored capture this starts the camera, and that path reaches the consent dialog
     * through analyzePhoto.
     */
    private void contributeEvidence() {
        if (pendingPhotoFile != null && pendingPhotoFile.isFile()) {
            // Reenviar una foto ya capturada evitando abrir otra vez la cámara.
            showPhotoSendConfirmation();
            return;
        }
        captureLabel();
    }

    /**
     * An upload needs both a scanned code and a photo file on disk; each missing one gets its own
     * explanatory dialog before consent is asked.
     */
    private void showPhotoSendConfirmation() {
        if (code.trim().isEmpty()) {
            showReadableMessageDialog(R.string.contribute_title, R.string.contribute_need_code);
            return;
        }
        if (pendingPhotoFile == null || !pendingPhotoFile.isFile()) {
            showReadableMessageDialog(R.string.contribute_title, R.string.contribute_need_label);
            return;
        }
        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.contribute_title)
                .setView(buildContributionConsentView())
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.contribute_send, null)
                .create();
        dialog.setOnShowListener(shown -> {
            centerDialogButtons(dialog);
            // Setting the listener after show replaces the default one, so the dialog is dismissed
            // here before the upload starts.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                dialog.dismiss();
                submitPendingPhoto();
            });
        });
        dialog.show();
    }

    private void submitPendingPhoto() {
        // Checked again because the retry dialog also calls this method.
        if (pendingPhotoFile == null || !pendingPhotoFile.isFile()) {
            showReadableMessageDialog(R.string.contribute_title, R.string.contribute_need_label);
            return;
        }
        // The progress dialog cannot be cancelled and stays until the callback dismisses it.
        final AlertDialog progress = showSendingDialog();
        // Sends the code, current label text, the status name or UNKNOWN when no result exists,
        // the photo file and the per-install id.
        lookupService.submitContribution(code, labelText,
                currentResult == null ? "UNKNOWN" : currentResult.getStatus().name(),
                pendingPhotoFile, contributionAppUuid(), (success, message, verdict) -> {
                    if (progress.isShowing()) progress.dismiss();
                    if (success) {
                        // El mensaje depende del veredicto devuelto para la contribución.
                        int messageRes = R.string.contribution_success;
                        // Verdicts match regardless of case, so QUARANTINED selects
                        // contribution_quarantined; any other or null verdict keeps the generic
                        // success message.
                        if ("queued_auto_verification".equalsIgnoreCase(verdict)) {
                            messageRes = R.string.contribution_queued;
                        } else if ("auto_verified".equalsIgnoreCase(verdict)) {
                            messageRes = R.string.contribution_auto_verified;
                        } else if ("quarantined".equalsIgnoreCase(verdict)) {
                            messageRes = R.string.contribution_quarantined;
                        } else if ("auto_discarded".equalsIgnoreCase(verdict) || "duplicate_ignored".equalsIgnoreCase(verdict)) {
                            messageRes = R.string.contribution_not_used;
                        }
                        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                        // The photo is deleted only after success; on failure it stays so a retry
                        // sends the same file.
                        deletePendingPhoto();

                        // En escaneo continuo se cierra sin diálogo bloqueante para seguir con el siguiente código.
                        if (getIntent().getBooleanExtra(EXTRA_CONTINUOUS_SCANNER, false)) {
                            finish();
                        } else {
                            // Usar el mismo componente de diálogos en todos los mensajes textuales finales del proceso.
                            showReadableMessageDialog(R.string.contribute_title, messageRes);
                        }
                    } else {
                        showContributionRetryDialog();
                    }
                });
    }

    // Ofrece reintentar el envío cuando la contribución no se ha podido completar.
    private void showContributionRetryDialog() {
        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.contribute_title)
                .setMessage(R.string.contribution_error)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.contribution_retry, null)
                .create();
        dialog.setOnShowListener(shown -> {
            centerDialogButtons(dialog);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                dialog.dismiss();
                submitPendingPhoto();
            });
        });
        dialog.show();
    }

    /**
     * A spinner above a message; the caller must dismiss the returned dialog, since the user
     * cannot cancel it.
     */
    private AlertDialog showSendingDialog() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        final int spacing = dp(24);
        final int topSpacing = dp(20);
        layout.setPadding(spacing, topSpacing, spacing, topSpacing);

        layout.addView(new ProgressBar(this), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final TextView message = createDialogTextView(R.string.contribution_sending);
        final LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(14);
        layout.addView(message, messageParams);

        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.contribute_title)
                .setView(layout)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }

    // Presenta los mensajes informativos y de error en un diálogo con texto desplazable y botones centrados.
    private void showReadableMessageDialog(int titleRes, int messageRes) {
        final ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(false);
        scroller.setVerticalScrollBarEnabled(true);
        final TextView message = createDialogTextView(messageRes);
        scroller.addView(message, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(titleRes)
                .setView(scroller)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(shown -> centerDialogButtons(dialog));
        dialog.show();

        // Sizing happens after show, once the scroll view is attached to the dialog; the minimum
        // height is 150 dp capped at 58% of screen height, so at density 3 on a 2000 px screen it
        // is min(450, 1160) = 450 px.
        final int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.58f);
        scroller.setMinimumHeight(Math.min(dp(150), maxHeight));
        final ViewGroup.LayoutParams params = scroller.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            scroller.setLayoutParams(params);
        }
    }

    /**
     * Shared body style for the sending and message dialogs: 15 sp text with 24 dp side padding.
     */
    private TextView createDialogTextView(int messageRes) {
        final TextView body = new TextView(this);
        body.setText(messageRes);
        body.setTextColor(getColorCompat(R.color.ink));
        body.setTextSize(15);
        body.setLineSpacing(0, 1.15f);
        body.setTextIsSelectable(true);
        body.setPadding(dp(24), dp(12), dp(24), dp(18));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            body.setJustificationMode(android.text.Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        return body;
    }

    // Centra la botonera de los diálogos.
    private void centerDialogButtons(AlertDialog dialog) {
        if (dialog == null) return;
        final Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        final Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Only the first button found inside a LinearLayout is used, and setting that layout's
        // gravity centers every button it holds.
        if (positive != null && positive.getParent() instanceof LinearLayout) {
            ((LinearLayout) positive.getParent()).setGravity(Gravity.CENTER);
        } else if (negative != null && negative.getParent() instanceof LinearLayout) {
            ((LinearLayout) negative.getParent()).setGravity(Gravity.CENTER);
        } else if (neutral != null && neutral.getParent() instanceof LinearLayout) {
            ((LinearLayout) neutral.getParent()).setGravity(Gravity.CENTER);
        }
    }

    /**
     * Consent text in a scroll view fixed at 52% of screen height, with a minimum of 180 dp or
     * that height, whichever is smaller; on a 2000 px screen the view is 1040 px high.
     */
    private ScrollView buildContributionConsentView() {
        final int side = dp(24);
        final int top = dp(8);
        final TextView body = new TextView(this);
        body.setText(R.string.contribute_body);
        body.setTextColor(getColorCompat(R.color.ink));
        body.setTextSize(14);
        body.setLineSpacing(0, 1.12f);
        body.setTextIsSelectable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            body.setJustificationMode(android.text.Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        final int bottom = dp(20);
        body.setPadding(side, top, side, bottom);

        final ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(false);
        scroller.setVerticalScrollBarEnabled(true);
        scroller.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.52f);
        scroller.setMinimumHeight(Math.min(dp(180), maxHeight));
        scroller.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));
        return scroller;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(24) is 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Creates a random id on first use and stores it in private preferences, so each upload from
     * this install carries the same id; a blank stored value is replaced.
     */
    private String contributionAppUuid() {
        final SharedPreferences prefs = getSharedPreferences("telvalio_origin_contrib", MODE_PRIVATE);
        String uuid = prefs.getString("app_uuid", "");
        if (uuid == null || uuid.trim().isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("app_uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * Fields are cleared even when the file is already gone, so later checks treat the photo as
     * absent; a failed delete is ignored.
     */
    private void deletePendingPhoto() {
        if (pendingPhotoFile != null && pendingPhotoFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            pendingPhotoFile.delete();
        }
        pendingPhotoFile = null;
        pendingPhotoUri = null;
    }

    /**
     * A heading plus one bullet per evidence code in result order; an empty list gives a single
     * none bullet.
     */
    private String formatEvidence(AnalysisResult result) {
        final StringBuilder builder = new StringBuilder(getString(R.string.evidence_heading));
        for (EvidenceCode code : result.getEvidence()) {
            builder.append("\n• ").append(ResultTextMapper.evidence(this, code));
        }
        if (result.getEvidence().isEmpty()) {
            builder.append("\n• ").append(getString(R.string.evidence_none));
        }
        return builder.toString();
    }

    /**
     * Only France, by name or FR in any case, is translated; any other value comes back trimmed as
     * given, so ES stays ES.
     */
    private String localizedIdentityMarket(String market) {
        final String value = market == null ? "" : market.trim();
        if (value.equalsIgnoreCase("France") || value.equalsIgnoreCase("FR")) {
            return getString(R.string.country_france);
        }
        return value;
    }

    /**
     * Thresholds: 85 and above is high, 55 to 84 medium, below 55 low; for example 70 gives
     * medium.
     */
    private String identityConfidenceLabel(int confidence) {
        if (confidence >= 85) return getString(R.string.identity_confidence_high);
        if (confidence >= 55) return getString(R.string.identity_confidence_medium);
        return getString(R.string.identity_confidence_low);
    }

    /**
     * Only the letter prefix counts after trimming and upper-casing, so a_official maps to tier A;
     * null or any other prefix gives unknown.
     */
    private String sourceTierLabel(String tier) {
        final String value = tier == null ? "" : tier.trim().toUpperCase(Locale.ROOT);
        if (value.startsWith("A_")) {
            return getString(R.string.source_tier_a);
        }
        if (value.startsWith("B_")) {
            return getString(R.string.source_tier_b);
        }
        if (value.startsWith("C_")) {
            return getString(R.string.source_tier_c);
        }
        if (value.startsWith("D_")) {
            return getString(R.string.source_tier_d);
        }
        return getString(R.string.source_tier_unknown);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Trims, then caps at 900 characters with an ellipsis; 1200 trimmed characters show as the
     * first 900 plus the ellipsis.
     */
    private static String trimPreview(String text) {
        final String clean = text.trim();
        return clean.length() <= 900 ? clean : clean.substring(0, 900) + "…";
    }

    /**
     * Assigned in onCreate; these two are null-checked before every use.
     */
    private ImageView resultTargetBanner;
    private TextView corporateAlertText;

    private TextView confidenceText;
    private TextView resultIcon;
    private TextView resultTitle;
    private TextView resultSubtitle;
    private TextView nextStepText;
    private TextView codeText;
    private View resultCard;

    /**
     * Saves only the session id, label text and photo path; the code comes back from the intent,
     * and product data is not saved but fetched again by the lookup that onCreate starts.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_SESSION_ID, sessionId);
        outState.putString(EXTRA_LABEL_TEXT, labelText);
        if (pendingPhotoFile != null) outState.putString(STATE_PENDING_PHOTO, pendingPhotoFile.getAbsolutePath());
    }

    /**
     * Shuts down feedback and lookup services and, when the screen is finishing, deletes any
     * pending photo, so an unsent capture doesn't outlive this screen. A screen destroyed only to
     * be recreated keeps it.
     */
    @Override protected void onDestroy() {
        if (feedback != null) feedback.shutdown();
        if (lookupService != null) lookupService.shutdown();
        if (isFinishing()) deletePendingPhoto();
        super.onDestroy();
    }

}
