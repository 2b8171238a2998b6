/*
 * Builds the settings screen: a language picker that stores the choice through LocaleHelper, two
 * switches written straight to the settings preferences, a link to the legal screen in settings
 * mode, and an about row that shows the version name and starts an update check.
 */
package com.telvalio.origen.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.telvalio.origen.BuildConfig;
import com.telvalio.origen.R;
import com.telvalio.origen.update.UpdateCoordinator;
import com.telvalio.origen.util.LocaleHelper;

import java.util.Arrays;

/**
 * Language, sound and vibration, the legal document in settings mode, and the app's version with a
 * manual update check.
 */
public class SettingsActivity extends LocalizedActivity {

    /**
     * In the order of R.array.language_labels: the system language, then each language LocaleHelper
     * supports.
     */
    private static final String[] LANGUAGES = {
            LocaleHelper.SYSTEM, "es", "en", "fr", "de", "it", "pt", "pl", "ru", "uk", "sv", "nl", "nb"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        SupportUi.bind(this);

        findViewById(R.id.rowLanguage).setOnClickListener(v -> chooseLanguage());
        LinearLayout sound = findViewById(R.id.rowSound);
        // Both switches are added to the sound row in this order, after whatever the layout
        // already holds there.
        sound.addView(toggle(R.string.audio_results, "audio"));
        sound.addView(toggle(R.string.vibration, "vibration"));
        findViewById(R.id.rowLegalPrivacy).setOnClickListener(v -> startActivity(
                new Intent(this, LegalActivity.class).putExtra(LegalActivity.EXTRA_SETTINGS_MODE, true)));
        MaterialButton about = findViewById(R.id.rowAbout);
        about.setText(getString(R.string.settings_about_template, BuildConfig.VERSION_NAME));
        about.setOnClickListener(v -> UpdateCoordinator.checkNow(this));
    }

    private void chooseLanguage() {
        // A stored value not in LANGUAGES gives -1, which preselects no item.
        int selected = Arrays.asList(LANGUAGES).indexOf(LocaleHelper.getSelectedLanguage(this));
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.language)
                .setSingleChoiceItems(R.array.language_labels, selected, (dialog, which) -> {
                    dialog.dismiss();
                    // which indexes LANGUAGES directly, so that array and R.array.language_labels
                    // must keep the same length and order.
                    LocaleHelper.setLanguage(this, LANGUAGES[which]);
                })
                .show();
    }

    /**
     * A switch for one of the "settings" flags that FeedbackManager reads; both are on until turned
     * off.
     */
    private SwitchMaterial toggle(int label, String key) {
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        SwitchMaterial toggle = new SwitchMaterial(this);
        toggle.setText(label);
        // A key never written reads as true, so both settings start on.
        toggle.setChecked(prefs.getBoolean(key, true));
        // apply writes in the background, so each change is saved as soon as the switch moves
        // without blocking the UI.
        toggle.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(key, checked).apply());
        return toggle;
    }
}
