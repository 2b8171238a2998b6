/*
 * Keeps the app's UI language in the "settings" preferences and applies it through
 * AppCompatDelegate per-app locales. The stored value is "system" or one of the supported language
 * codes, and both applySavedLanguage and setLanguage coerce anything else to "system" before
 * applying it. For "system", the device language is followed if supported; otherwise English is
 * set explicitly. getEffectiveLocale resolves the same choice to a concrete Locale with a country
 * for callers that need one.
 */
package com.telvalio.origen.util;

import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class LocaleHelper {

    /**
     * Same preferences file that FeedbackManager reads its audio and vibration flags from.
     */
    public static final String PREFS = "settings";
    public static final String KEY_LANGUAGE = "language";
    public static final String SYSTEM = "system";

    /**
     * Marker that the one-time reset to system has run; once it is true, startup leaves the saved
     * language alone.
     */
    private static final String KEY_SYSTEM_DEFAULT_INITIALIZED =
            "fix184_system_default_initialized";

    /**
     * Language codes the app accepts; "nb" is the only Norwegian code kept, and the others are
     * mapped to it.
     */
    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
            "es", "en", "fr", "de", "it", "pt", "pl", "ru", "uk", "sv", "nl", "nb"
    ));

    private LocaleHelper() {
        // Utility class: no instances.
    }

    /**
     * Applies the saved language.
     * - On the first run the selection is reset to SYSTEM once.
     * - An unsupported value falls back to SYSTEM.
     */
    public static void applySavedLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // On a launch where this marker is unset, any earlier choice is overwritten with system.
        // commit writes synchronously, so the read below sees the new value.
        if (!prefs.getBoolean(KEY_SYSTEM_DEFAULT_INITIALIZED, false)) {
            prefs.edit()
                    .putString(KEY_LANGUAGE, SYSTEM)
                    .putBoolean(KEY_SYSTEM_DEFAULT_INITIALIZED, true)
                    .commit();
        }

        String selected = getSelectedLanguage(context);
        // A stored value outside the set, such as "ja", is replaced by system and saved back.
        if (!SYSTEM.equals(selected) && !SUPPORTED.contains(selected)) {
            selected = SYSTEM;
            prefs.edit().putString(KEY_LANGUAGE, SYSTEM).commit();
        }
        applyLanguageTag(context, selected);
    }

    /** Persists and applies a new language selection. */
    public static void setLanguage(Context context, String language) {
        // Null or unsupported input is stored as system, so "ja" becomes "system".
        String safe = (language == null || (!SYSTEM.equals(language) && !SUPPORTED.contains(language)))
                ? SYSTEM
                : language;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LANGUAGE, safe)
                .commit();
        applyLanguageTag(context, safe);
    }

    public static String getSelectedLanguage(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, SYSTEM);
    }

    public static Locale getEffectiveLocale(Context context) {
        String selected = getSelectedLanguage(context);
        // An explicit choice maps straight to a Locale. With system, the device language is
        // normalized first: de_AT gives "de" and then Locale.GERMANY, while ja_JP gives "en" and
        // then Locale.UK.
        if (!SYSTEM.equals(selected)) return localeForTag(selected);
        return localeForTag(normalizeSupportedLanguage(getSystemLocale(context)));
    }

    public static boolean isSpanish(Context context) {
        return "es".equals(getEffectiveLocale(context).getLanguage());
    }

    private static void applyLanguageTag(Context context, String selected) {
        androidx.core.os.LocaleListCompat next;
        // An empty list lets the app follow the device language; when that language is
        // unsupported, English is set explicitly instead.
        if (SYSTEM.equals(selected)) {
            Locale systemLocale = getSystemLocale(context);
            String systemLanguage = normalizeSupportedLanguage(systemLocale);
            next = systemLocale == null || !SUPPORTED.contains(systemLanguage)
                    ? androidx.core.os.LocaleListCompat.forLanguageTags("en")
                    : androidx.core.os.LocaleListCompat.getEmptyLocaleList();
        } else {
            next = androidx.core.os.LocaleListCompat.forLanguageTags(selected);
        }

        androidx.core.os.LocaleListCompat current = AppCompatDelegate.getApplicationLocales();
        // Locales are only set when the tag string differs, so repeated calls with the same choice
        // do nothing.
        if (!current.toLanguageTags().equals(next.toLanguageTags())) {
            AppCompatDelegate.setApplicationLocales(next);
        }
    }

    private static Locale getSystemLocale(Context context) {
        // On API 33 and later, LocaleManager reports the device locales regardless of the app's
        // own locale. Earlier versions read the system Resources configuration, using the single
        // pre-N locale as the last resort.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager localeManager = (LocaleManager) context.getSystemService(Context.LOCALE_SERVICE);
            if (localeManager != null) {
                LocaleList locales = localeManager.getSystemLocales();
                if (locales != null && !locales.isEmpty()) return locales.get(0);
            }
        }
        Configuration config = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = config.getLocales();
            return locales == null || locales.isEmpty() ? Locale.getDefault() : locales.get(0);
        }
        return config.locale;
    }

    private static String normalizeSupportedLanguage(Locale locale) {
        String language = locale == null ? "en" : locale.getLanguage();
        if (language == null || language.trim().isEmpty()) language = "en";
        language = language.toLowerCase(Locale.ROOT);
        // Both Norwegian codes fold into "nb", so a device set to nn_NO resolves to "nb".
        if ("no".equals(language) || "nn".equals(language)) language = "nb";
        // Unsupported or blank languages become "en".
        return SUPPORTED.contains(language) ? language : "en";
    }

    private static Locale localeForTag(String tag) {
        // Each code gets a fixed country; "en" and any unknown tag give Locale.UK.
        switch (tag) {
            case "es":
                return new Locale("es", "ES");
            case "en":
                return Locale.UK;
            case "fr":
                return Locale.FRANCE;
            case "de":
                return Locale.GERMANY;
            case "it":
                return Locale.ITALY;
            case "pt":
                return new Locale("pt", "PT");
            case "pl":
                return new Locale("pl", "PL");
            case "ru":
                return new Locale("ru", "RU");
            case "uk":
                return new Locale("uk", "UA");
            case "sv":
                return new Locale("sv", "SE");
            case "nl":
                return new Locale("nl", "NL");
            case "nb":
                return new Locale("nb", "NO");
            default:
                return Locale.UK;
        }
    }
}
