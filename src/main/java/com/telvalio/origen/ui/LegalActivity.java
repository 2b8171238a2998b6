/*
 * Shows the current legal document and records the user's acceptance of it. loadCurrent fetches
 * the document through LegalService for a normalized locale and fills in the title, body and
 * version. It then either forwards to MainActivity, when the document is already accepted in
 * first-run mode, or waits for acceptance. In first-run mode the accept button is enabled only
 * once the text is scrolled to the bottom; in settings mode it is enabled at once if not yet
 * accepted, and stored identifiers are shown. registerAcceptance sends the acceptance and saves it
 * through LegalStore on success. The texts of the screen's chrome come from legalString, in the
 * document's language rather than the activity's.
 */
package com.telvalio.origen.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.button.MaterialButton;
import com.telvalio.origen.R;
import com.telvalio.origen.legal.LegalDocument;
import com.telvalio.origen.legal.LegalService;
import com.telvalio.origen.legal.LegalStore;
import com.telvalio.origen.util.LocaleHelper;

import java.util.Locale;

public class LegalActivity extends LocalizedActivity {

    /**
     * Intent extra key; true selects settings mode, where exit only closes the screen, contact and
     * identifiers are shown, and an accepted document never forwards to the main screen.
     */
    public static final String EXTRA_SETTINGS_MODE = "settings_mode";
    private static final String CONTACT_URL = "https://contact.example";

    /**
     * One instance serves both the document fetch and the acceptance request.
     */
    private final LegalService service = new LegalService();
    private boolean settingsMode;
    // True while the acceptance request is under way, so scrolling does not enable accept again.
    private boolean registering;
    /**
     * Null until a fetch succeeds and reset to null after a failed fetch; while null, acceptance
     * cannot be sent and scrolling never enables accept.
     */
    private LegalDocument document;
    private TextView title;
    private TextView body;
    private TextView status;
    private TextView identifiers;
    private ProgressBar progress;
    private MaterialButton accept;
    private MaterialButton exit;
    private MaterialButton retry;
    private MaterialButton contact;
    private TextView scrollInstruction;
    /**
     * Locale tag read by legalString. It is set to the fallback when a load starts and replaced by
     * the server document's locale once the document arrives; empty means en-GB.
     */
    private String legalUiLocaleTag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);
        SupportUi.bind(this);

        settingsMode = getIntent().getBooleanExtra(EXTRA_SETTINGS_MODE, false);
        title = findViewById(R.id.legalTitle);
        body = findViewById(R.id.legalBody);
        status = findViewById(R.id.legalStatus);
        identifiers = findViewById(R.id.legalIdentifiers);
        progress = findViewById(R.id.legalProgress);
        accept = findViewById(R.id.buttonLegalAccept);
        exit = findViewById(R.id.buttonLegalExit);
        retry = findViewById(R.id.buttonLegalRetry);
        contact = findViewById(R.id.buttonLegalContact);
        scrollInstruction = findViewById(R.id.legalScrollInstruction);
        // Accept stays disabled until a loaded document and the scroll position, or settings mode,
        // allow it.
        accept.setEnabled(false);
        accept.setOnClickListener(v -> registerAcceptance());
        retry.setOnClickListener(v -> loadCurrent());
        contact.setOnClickListener(v -> openContact());

        // In first-run mode exit calls finishAndRemoveTask, which removes the app's task instead
        // of returning to an earlier screen.
        if (settingsMode) {
            exit.setText(R.string.legal_close);
            exit.setOnClickListener(v -> finish());
            contact.setVisibility(android.view.View.VISIBLE);
            identifiers.setVisibility(android.view.View.VISIBLE);
            showIdentifiers();
        } else {
            exit.setText(R.string.legal_exit);
            exit.setOnClickListener(v -> finishAndRemoveTask());
            contact.setVisibility(android.view.View.GONE);
            identifiers.setVisibility(android.view.View.GONE);
        }

        NestedScrollView scrollView = findViewById(R.id.legalScroll);
        // Every scroll change re-checks whether the bottom has been reached.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY)
                -> updateAcceptEnabled(scrollView));
        loadCurrent();
    }

    private void loadCurrent() {
        // The screen is reset before each fetch, so a retry starts from a blank, disabled state.
        setLoading(true);
        status.setText(R.string.legal_loading);
        body.setText("");
        title.setText(R.string.legal_title_default);
        accept.setEnabled(false);
        retry.setVisibility(android.view.View.GONE);

        Locale locale = LocaleHelper.getEffectiveLocale(this);
        String fallbackLegalLocale = normalizeLegalLocale(locale);
        // Set before the fetch so any chrome text built while loading uses the fallback locale.
        legalUiLocaleTag = fallbackLegalLocale;

        service.fetchCurrent(fallbackLegalLocale, (doc, error) -> {
            setLoading(false);
            // On failure retry is shown. In settings mode accept is hidden; in first-run mode it
            // stays visible but disabled, because updateAcceptEnabled returns early while document
            // is null.
            if (doc == null) {
                document = null;
                status.setText(R.string.legal_load_error);
                retry.setVisibility(android.view.View.VISIBLE);
                if (settingsMode) {
                    accept.setVisibility(android.view.View.GONE);
                }
                return;
            }

            document = doc;
            // The server tag is normalized the same way as the device locale, e.g. "fr_CA" becomes
            // "fr-CA" and then "fr-FR", and the chrome texts are re-localized to it.
            String serverLegalLocale = normalizeLegalLocaleTag(doc.locale, fallbackLegalLocale);
            applyLegalChromeLocale(serverLegalLocale);
            title.setText(doc.title);
            body.setText(doc.body);
            status.setText(legalString(R.string.legal_version_format, doc.version));
            boolean accepted = LegalStore.isAccepted(this, doc);
            // Accept is hidden only in settings mode when this exact document is already accepted.
            accept.setVisibility(settingsMode && accepted ? android.view.View.GONE : android.view.View.VISIBLE);
            retry.setVisibility(android.view.View.GONE);

            // A first-run user who already accepted this document goes straight to the main
            // screen.
            if (!settingsMode && accepted) {
                openMain();
                return;
            }

            if (settingsMode) {
                accept.setEnabled(!accepted);
                showIdentifiers();
                return;
            }

            // The check is posted so it runs after the new body is laid out; a body short enough
            // not to scroll enables accept at once, because canScrollVertically(1) is false.
            accept.setEnabled(false);
            NestedScrollView scrollView = findViewById(R.id.legalScroll);
            scrollView.post(() -> updateAcceptEnabled(scrollView));
        });
    }

    private void updateAcceptEnabled(NestedScrollView scrollView) {
        // Scroll enabling applies only in first-run mode, with a loaded document, a visible button
        // and no request in flight.
        if (settingsMode || registering || document == null || accept.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        // canScrollVertically(1) stays true while content remains below, so accept turns on only
        // at the bottom.
        boolean canScrollMore = scrollView.canScrollVertically(1);
        accept.setEnabled(!canScrollMore);
    }

    private void registerAcceptance() {
        if (document == null) return;
        // Set before the request so scroll callbacks cannot re-enable accept while it is pending.
        registering = true;
        accept.setEnabled(false);
        retry.setVisibility(android.view.View.GONE);
        status.setText(legalString(R.string.legal_registering));

        String installationUuid = LegalStore.installationUuid(this);
        Locale locale = LocaleHelper.getEffectiveLocale(this);
        // Source label passed with the acceptance to tell a settings re-acceptance apart from the
        // first-run button.
        String source = settingsMode ? "SETTINGS_REACCEPT" : "FIRST_RUN_BUTTON";
        // The language tag sent is the app's effective locale, not the normalized legal tag.
        service.accept(document, installationUuid, locale.toLanguageTag(), source, (success, acceptanceUuid, acceptedAt, error) -> {
            registering = false;
            // Success without a non-empty acceptance UUID is handled like a failure.
            if (success && acceptanceUuid != null && !acceptanceUuid.isEmpty()) {
                LegalStore.saveAcceptance(this, document, acceptanceUuid, acceptedAt);
                Toast.makeText(this, legalString(R.string.legal_accept_success), Toast.LENGTH_SHORT).show();
                if (settingsMode) {
                    accept.setVisibility(android.view.View.GONE);
                    status.setText(legalString(R.string.legal_version_format, document.version));
                    showIdentifiers();
                } else {
                    openMain();
                }
                return;
            }
            // On failure accept is re-enabled directly for another try, and retry is also offered,
            // which reloads the document.
            status.setText(legalString(R.string.legal_accept_error));
            accept.setEnabled(true);
            retry.setVisibility(android.view.View.VISIBLE);
        });
    }

    /**
     * Reads the stored values; a missing acceptance UUID shows the not-accepted text, and an empty
     * version or date shows "-".
     */
    private void showIdentifiers() {
        String installation = LegalStore.installationUuid(this);
        String acceptance = LegalStore.acceptanceUuid(this);
        String version = LegalStore.acceptedVersion(this);
        String acceptedAt = LegalStore.acceptedAt(this);
        String acceptanceText = acceptance.isEmpty() ? legalString(R.string.legal_not_accepted) : acceptance;
        String versionText = version.isEmpty() ? "-" : version;
        String acceptedAtText = acceptedAt.isEmpty() ? "-" : acceptedAt;
        identifiers.setText(legalString(R.string.legal_identifiers_format, installation, acceptanceText, versionText, acceptedAtText));
    }

    /**
     * Maps only the language to a fixed regional tag and ignores the region, so es-MX becomes
     * es-ES. The Norwegian codes no, nn and nb all become nb-NO, and a null locale or unlisted
     * language becomes en-GB.
     */
    private String normalizeLegalLocale(Locale locale) {
        if (locale == null) {
            return "en-GB";
        }

        String language = locale.getLanguage() == null ? "" : locale.getLanguage().toLowerCase(Locale.ROOT);

        switch (language) {
            case "es":
                return "es-ES";
            case "en":
                return "en-GB";
            case "de":
                return "de-DE";
            case "fr":
                return "fr-FR";
            case "it":
                return "it-IT";
            case "pt":
                return "pt-PT";
            case "nl":
                return "nl-NL";
            case "pl":
                return "pl-PL";
            case "ru":
                return "ru-RU";
            case "uk":
                return "uk-UA";
            case "sv":
                return "sv-SE";
            case "no":
            case "nn":
            case "nb":
                return "nb-NO";
            default:
                return "en-GB";
        }
    }

    /**
     * A blank server locale uses the fallback. Underscores are replaced with hyphens so tags like
     * "pt_BR" parse, and any parsing exception yields en-GB.
     */
    private String normalizeLegalLocaleTag(String serverLocale, String fallbackLocale) {
        if (serverLocale == null || serverLocale.trim().isEmpty()) {
            return fallbackLocale;
        }

        String value = serverLocale.trim().replace('_', '-');

        try {
            Locale locale = Locale.forLanguageTag(value);
            return normalizeLegalLocale(locale);
        } catch (Exception ignored) {
            return "en-GB";
        }
    }

    /**
     * Builds a context from a copy of the current configuration with the legal locale set, so
     * resources resolve in the document's language whatever locale the activity uses.
     */
    private Context legalContext() {
        String tag = legalUiLocaleTag == null || legalUiLocaleTag.isEmpty()
                ? "en-GB"
                : legalUiLocaleTag;

        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return createConfigurationContext(configuration);
    }

    /**
     * With no arguments the plain getString is used; otherwise the resource is formatted with
     * them.
     */
    private String legalString(int resId, Object... args) {
        Context context = legalContext();
        return args == null || args.length == 0
                ? context.getString(resId)
                : context.getString(resId, args);
    }

    /**
     * The tag is stored first because every legalString call below reads it; then each button and
     * the instruction are relabeled, and views that are null are skipped.
     */
    private void applyLegalChromeLocale(String localeTag) {
        legalUiLocaleTag = localeTag;

        if (scrollInstruction != null) {
            scrollInstruction.setText(legalString(R.string.legal_scroll_instruction));
        }

        if (accept != null) {
            accept.setText(legalString(R.string.legal_accept));
        }

        if (retry != null) {
            retry.setText(legalString(R.string.legal_retry));
        }

        if (contact != null) {
            contact.setText(legalString(R.string.legal_contact));
        }

        if (exit != null) {
            exit.setText(legalString(settingsMode ? R.string.legal_close : R.string.legal_exit));
        }
    }

    /**
     * Only the progress bar reflects loading; buttons are handled by the callers.
     */
    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /**
     * CLEAR_TOP with NEW_TASK, followed by finish, keeps back navigation from returning to the
     * legal screen.
     */
    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * If no app can open the link, startActivity throws; that is caught and a long toast is shown
     * instead.
     */
    private void openContact() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CONTACT_URL)));
        } catch (Exception ignored) {
            Toast.makeText(this, R.string.legal_contact_error, Toast.LENGTH_LONG).show();
        }
    }
}
