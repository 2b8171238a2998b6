/*
 * Turns raw data strings (source names, categories, authorities and evidence-type codes) into
 * display text by matching known values to Android string resources. Every method first trims its
 * input and reads null as empty. Any value it does not recognize comes back trimmed instead of
 * dropped, so unknown data still shows. Names match by case-insensitive equality, an ICEX
 * authority by substring, and evidence codes through an uppercased switch. sourceList runs source
 * on each item of a delimited list, and the class holds no state.
 */
package com.telvalio.origen.ui;

import android.content.Context;

import com.telvalio.origen.R;
import com.telvalio.origen.util.LocaleHelper;

import java.util.Locale;

public final class PresentationTextMapper {

    private PresentationTextMapper() {
    }

    /**
     * Compares the trimmed value with three fixed source names, ignoring case. For example, "
     * telvalio CENTRAL " becomes the localized central-source string, while an unmatched name
     * comes back trimmed.
     */
    public static String source(Context context, String source) {
        String clean = clean(source);

        if (clean.equalsIgnoreCase("Northwind catálogo verificado")) {
            return context.getString(R.string.source_telvalio_verified_catalog);
        }
        if (clean.equalsIgnoreCase("TelvaLio central")) {
            return context.getString(R.string.source_telvalio_central);
        }
        if (clean.equalsIgnoreCase("TelvaLio Morocco Registry")) {
            return context.getString(R.string.source_telvalio_morocco_registry);
        }

        return clean;
    }

    public static String sourceList(Context context, String sources) {
        // The regex splits on either | or ; and absorbs the spaces around it. For example,
        // "TelvaLio central ; ;Other" gives "TelvaLio central", "" and "Other", and null input
        // gives one empty part.
        String[] parts = clean(sources).split("\\s*[|;]\\s*");
        StringBuilder out = new StringBuilder();

        for (String part : parts) {
            String mapped = source(context, part);
            // Empty parts, from doubled or leading separators, are skipped, so the result never
            // has an empty slot between " | " joins; an all-empty list yields "".
            if (mapped.isEmpty()) continue;
            if (out.length() > 0) out.append(" | ");
            out.append(mapped);
        }

        return out.toString();
    }

    /**
     * Only two exact category texts are localized, matched ignoring case; anything else passes
     * through trimmed.
     */
    public static String category(Context context, String category) {
        String clean = clean(category);

        if (clean.equalsIgnoreCase("Automoción · limpieza interior · aerosol")) {
            return context.getString(R.string.category_auto_interior_aerosol);
        }
        if (clean.equalsIgnoreCase("Agua mineral natural")) {
            return context.getString(R.string.category_natural_mineral_water);
        }

        return clean;
    }

    public static String authority(Context context, String authority) {
        String clean = clean(authority);

        // The ICEX test is a case-insensitive substring check, and it runs before the exact
        // matches. Any authority text that mentions ICEX anywhere, in any case, gets the ICEX
        // label.
        if (clean.toUpperCase(Locale.ROOT).contains("ICEX")) {
            return context.getString(R.string.authority_icex);
        }

        if (clean.equalsIgnoreCase("Registro oficial / fabricante")) {
            return context.getString(R.string.authority_official_manufacturer);
        }

        if (clean.equalsIgnoreCase("Lanjarón / registro de aguas")) {
            return context.getString(R.string.authority_lanjaron_water_registry);
        }

        return clean;
    }

    public static String evidenceType(Context context, String type) {
        // Codes are matched after trimming and uppercasing, so " official_origin" hits
        // OFFICIAL_ORIGIN. Several related codes collapse onto one shared label.
        String code = clean(type).toUpperCase(Locale.ROOT);

        switch (code) {
            case "PRODUCT_IDENTITY":
                return context.getString(R.string.evidence_type_product_identity);

            case "OFFICIAL_ORIGIN":
                return context.getString(R.string.evidence_type_official_origin);

            case "MANUFACTURER_PRODUCTION":
                return context.getString(R.string.evidence_type_manufacturer_production);

            case "PRODUCT_DATABASE":
                return context.getString(R.string.evidence_type_product_database);

            case "COMPANY_PRESENCE":
            case "OPERATOR_REGISTRATION":
            case "ESTABLISHMENT_REGISTRATION":
            case "COMMERCIAL_REGISTRY_COMPANY_PRESENCE":
                return context.getString(R.string.evidence_type_company_presence);

            case "MAPA_TRADE_CONTEXT":
            case "MAPA_MOROCCO_TRADE_CONTEXT":
                return context.getString(R.string.evidence_type_mapa_trade_context);

            case "IMPORTER_MOROCCO_PRODUCT":
            case "IMPORTER_COUNTRY_PRODUCT_MATCH":
            case "MOROCCO_IMPORT_TRADE_LINK":
            case "CAMARA_IMPORTER_MOROCCO":
            case "CAMARA_IMPORTER_MOROCCO_PRODUCT":
                return context.getString(R.string.evidence_type_camara_importer);

            case "ICEX_COMPANY_PRESENCE":
            case "ICEX_COMPANY_ESTABLISHED":
            case "ICEX_INVESTMENT_PROJECT":
                return context.getString(R.string.evidence_type_icex_company_presence);

            case "SPANISH_COMPANY_ESTABLISHED_MOROCCO":
                return context.getString(R.string.evidence_type_icex_company_presence);

            case "ICEX_LOCAL_PRODUCTION":
            case "ICEX_PRODUCTIVE_ACTIVITY":
            case "ICEX_MANUFACTURING_ACTIVITY":
            case "ICEX_AGRICULTURAL_ACTIVITY":
                return context.getString(R.string.evidence_type_icex_productive_activity);

            case "VERIFIED_PRODUCTION_SITE":
            case "OFFICIAL_PRODUCTION_SITE":
            case "PRODUCT_PRODUCTION_SITE":
                return context.getString(R.string.evidence_type_verified_production_site);

            case "DATACOMEX_MOROCCO_CONTEXT":
                return context.getString(R.string.evidence_type_datacomex_context);

            case "RASFF_MOROCCO_CONTEXT":
                return context.getString(R.string.evidence_type_rasff_context);

            default:
                // An unknown code is returned trimmed in its original case, not in the uppercased
                // form used for matching.
                return clean(type);
        }
    }

    public static String evidenceSummary(Context context, String code) {
        if (!LocaleHelper.isSpanish(context)) {
            // Los resúmenes sólo se muestran con la app en español.
            return "";
        }

        // In Spanish the trimmed input itself is the summary; no resource lookup is done.
        return clean(code);
    }

    /**
     * Null becomes "" here, so every public method accepts null and each returns a non-null
     * string.
     */
    private static String clean(String value) {
        if (value == null) return "";
        return value.trim();
    }
}
