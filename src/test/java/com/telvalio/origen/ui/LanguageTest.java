package com.telvalio.origen.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telvalio.origen.App;
import com.telvalio.origen.util.LocaleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    private final Context context = App.context();

    private void store(String language, boolean initialized) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("language", language)
                .putBoolean("fix184_system_default_initialized", initialized)
                .commit();
    }

    @Test
    public void savedChoiceIsResetOnceThenKeptUnlessUnsupported() {
        store("fr", false);
        LocaleHelper.applySavedLanguage(context);
        assertEquals(LocaleHelper.SYSTEM, LocaleHelper.getSelectedLanguage(context));
        store("de", true);
        LocaleHelper.applySavedLanguage(context);
        assertEquals(Locale.GERMANY, LocaleHelper.getEffectiveLocale(context));
        store("xx", true);
        LocaleHelper.applySavedLanguage(context);
        assertEquals(LocaleHelper.SYSTEM, LocaleHelper.getSelectedLanguage(context));
    }

    @Test
    public void chosenLanguageAndSystemLanguage() {
        LocaleHelper.setLanguage(context, "nb");
        assertEquals(new Locale("nb", "NO"), LocaleHelper.getEffectiveLocale(context));
        LocaleHelper.setLanguage(context, "ja");
        assertEquals(LocaleHelper.SYSTEM, LocaleHelper.getSelectedLanguage(context));
        // The device speaks English here, which the app supports.
        assertEquals(Locale.UK, LocaleHelper.getEffectiveLocale(context));
    }

    @Test
    public void evidenceSummariesShowOnlyInSpanish() {
        LocaleHelper.setLanguage(context, "en");
        assertEquals("", PresentationTextMapper.evidenceSummary(context, " Resumen "));
        LocaleHelper.setLanguage(context, "es");
        assertEquals("Resumen", PresentationTextMapper.evidenceSummary(context, " Resumen "));
    }
}
