/*
 * Builds the title, subtitle and next-step texts for an analysis result. Each of the three public
 * methods first hands the Morocco, Israel and conflict statuses to ResultTextMapper, then answers
 * the GS1 and confirmed statuses from resources. Only after that does it fall back to
 * product-database evidence and to countries read from the product's origin and manufacturing
 * fields or from the label text. Country detection normalizes text to lowercase ASCII words, takes
 * the first row of a fixed table that appears as a token, and returns its Spanish name. Morocco
 * and Israel found this way never count as an indicated country, and isPositiveNonMorocco applies
 * the same fallback tests that choose nextStep's indicated step.
 */
package com.telvalio.origen.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telvalio.origen.R;
import com.telvalio.origen.model.AnalysisResult;
import com.telvalio.origen.model.EvidenceCode;
import com.telvalio.origen.model.OriginStatus;
import com.telvalio.origen.model.ProductData;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Capa visual para el resultado: títulos, subtítulos y siguiente paso
 * según el estado y los países indicados en los datos del producto.
 */
public final class ResultPresentation {

    private ResultPresentation() {
    }

    @NonNull
    public static String title(@NonNull Context context,
                               @Nullable AnalysisResult result,
                               @Nullable ProductData product,
                               @Nullable String labelText) {

        // A null result stands in as UNKNOWN, and the later hasEvidence checks are null-safe too,
        // so every branch can run without a result.
        OriginStatus status = result == null ? OriginStatus.UNKNOWN : result.getStatus();

        // Branch order sets priority: these delegated statuses win over any country found in the
        // product data or the label.
        if (ResultTextMapper.isMoroccoConfirmed(status)) {
            return ResultTextMapper.title(context, status);
        }
        if (ResultTextMapper.isMoroccoLink(status)) {
            return ResultTextMapper.title(context, status);
        }
        if (ResultTextMapper.isIsraelConfirmed(status)) {
            return ResultTextMapper.title(context, status);
        }
        if (ResultTextMapper.isIsraelLink(status)) {
            return ResultTextMapper.title(context, status);
        }
        if (status == OriginStatus.CONFLICT) {
            return ResultTextMapper.title(context, status);
        }
        if (status == OriginStatus.GS1_SPAIN_RELATION) {
            return context.getString(R.string.result_gs1_spain_title);
        }

        // Both countries are computed once for the remaining branches. The product field is
        // preferred, and label text is used only when it carries an origin or manufacturing
        // phrase.
        String originCountry = originCountry(product, labelText);
        String manufacturingCountry = manufacturingCountry(product, labelText);

        // Spain statuses pass a fixed "ESPAÑA" rather than the detected country, so a label naming
        // another country does not change these titles.
        if (status == OriginStatus.SPAIN_100_CONFIRMED || status == OriginStatus.SPAIN_CONFIRMED) {
            return context.getString(R.string.result_origin_confirmed, "ESPAÑA");
        }

        if (status == OriginStatus.MADE_IN_SPAIN) {
            return context.getString(R.string.result_manufacturing_confirmed, "ESPAÑA");
        }

        if (status == OriginStatus.PACKED_IN_SPAIN) {
            return context.getString(R.string.result_packed_confirmed, "ESPAÑA");
        }

        // The label text is read here without the origin or manufacturing phrase gate, so a bare
        // "Portugal" is enough. When no country is found, the generic confirmed title is used.
        if (status == OriginStatus.OTHER_COUNTRY_CONFIRMED) {
            String country = firstNonEmpty(originCountry, manufacturingCountry, countryFromText(labelText));
            if (country.isEmpty()) return context.getString(R.string.result_other_country_confirmed);
            return context.getString(R.string.result_origin_confirmed, country.toUpperCase(Locale.ROOT));
        }

        // Spain evidence from the product database outranks any country read from the fields or
        // the label.
        if (hasEvidence(result, EvidenceCode.PRODUCT_DB_ORIGIN_SPAIN)) {
            return context.getString(R.string.result_origin_indicated, "ESPAÑA");
        }

        if (hasEvidence(result, EvidenceCode.PRODUCT_DB_MADE_SPAIN)) {
            return context.getString(R.string.result_manufacturing_indicated, "ESPAÑA");
        }

        // Morocco and Israel are skipped here. A product whose only detected country is one of
        // them falls through to its name or to the unknown title; for example, origins "Marruecos"
        // with no evidence gives the product name when the product was found with positive
        // identity confidence.
        if (!originCountry.isEmpty() && !isMorocco(originCountry) && !isIsrael(originCountry)) {
            return context.getString(R.string.result_origin_indicated, originCountry.toUpperCase(Locale.ROOT));
        }

        if (!manufacturingCountry.isEmpty() && !isMorocco(manufacturingCountry) && !isIsrael(manufacturingCountry)) {
            return context.getString(R.string.result_manufacturing_indicated, manufacturingCountry.toUpperCase(Locale.ROOT));
        }

        // The name is used only for a found product with identity confidence above zero and a
        // non-blank display name.
        if (product != null && product.isFound() && product.getIdentityConfidence() > 0) {
            String name = product.displayName();
            if (!name.trim().isEmpty()) return name;
        }

        return context.getString(R.string.result_origin_unknown_title);
    }

    @NonNull
    public static String subtitle(@NonNull Context context,
                                  @Nullable AnalysisResult result,
                                  @Nullable ProductData product,
                                  @Nullable String labelText) {

        OriginStatus status = result == null ? OriginStatus.UNKNOWN : result.getStatus();

        if (ResultTextMapper.isMoroccoConfirmed(status)) {
            return ResultTextMapper.subtitle(context, status);
        }
        if (ResultTextMapper.isMoroccoLink(status)) {
            return ResultTextMapper.subtitle(context, status);
        }
        if (ResultTextMapper.isIsraelConfirmed(status)) {
            return ResultTextMapper.subtitle(context, status);
        }
        if (ResultTextMapper.isIsraelLink(status)) {
            return ResultTextMapper.subtitle(context, status);
        }
        if (status == OriginStatus.CONFLICT) {
            return ResultTextMapper.subtitle(context, status);
        }
        if (status == OriginStatus.GS1_SPAIN_RELATION) {
            return context.getString(R.string.result_gs1_spain_subtitle);
        }
        // Confirmed statuses take their subtitle from ResultTextMapper, whatever country they
        // refer to.
        if (status == OriginStatus.SPAIN_100_CONFIRMED
                || status == OriginStatus.SPAIN_CONFIRMED
                || status == OriginStatus.MADE_IN_SPAIN
                || status == OriginStatus.PACKED_IN_SPAIN
                || status == OriginStatus.OTHER_COUNTRY_CONFIRMED) {
            return ResultTextMapper.subtitle(context, status);
        }

        // A missing or blank source is replaced by the unknown-source string before it is
        // formatted into the subtitle.
        boolean community = isCommunityTier(product == null ? "" : product.getSourceTier());
        String source = product == null ? "" : safe(product.getSource());
        if (source.isEmpty()) source = context.getString(R.string.result_source_unknown);

        if (isConfirmedNonMorocco(result)) {
            return context.getString(R.string.result_non_morocco_confirmed_subtitle);
        }

        String originCountry = originCountry(product, labelText);
        String manufacturingCountry = manufacturingCountry(product, labelText);
        // These tests mirror the indicated branches of title. For the statuses that reach this
        // point, the subtitle says "indicated" exactly when title shows an indicated origin or
        // manufacturing country.
        boolean knownOrigin = hasEvidence(result, EvidenceCode.PRODUCT_DB_ORIGIN_SPAIN)
                || (!originCountry.isEmpty() && !isMorocco(originCountry) && !isIsrael(originCountry));
        boolean knownManufacturing = hasEvidence(result, EvidenceCode.PRODUCT_DB_MADE_SPAIN)
                || (!manufacturingCountry.isEmpty() && !isMorocco(manufacturingCountry) && !isIsrael(manufacturingCountry));

        if (knownOrigin || knownManufacturing) {
            if (community) return context.getString(R.string.result_indicated_community_subtitle, source);
            return context.getString(R.string.result_indicated_subtitle, source);
        }

        return context.getString(R.string.result_origin_unknown_subtitle);
    }

    @NonNull
    public static String nextStep(@NonNull Context context,
                                  @Nullable AnalysisResult result,
                                  @Nullable ProductData product,
                                  @Nullable String labelText) {

        OriginStatus status = result == null ? OriginStatus.UNKNOWN : result.getStatus();

        if (ResultTextMapper.isMoroccoConfirmed(status)) {
            // Unlike title and subtitle, these delegated calls pass the whole result, not just its
            // status.
            return ResultTextMapper.nextStep(context, result);
        }
        if (ResultTextMapper.isMoroccoLink(status)) {
            return ResultTextMapper.nextStep(context, result);
        }
        if (ResultTextMapper.isIsraelConfirmed(status)) {
            return ResultTextMapper.nextStep(context, result);
        }
        if (ResultTextMapper.isIsraelLink(status)) {
            return ResultTextMapper.nextStep(context, result);
        }
        if (status == OriginStatus.CONFLICT) {
            return ResultTextMapper.nextStep(context, result);
        }

        if (status == OriginStatus.GS1_SPAIN_RELATION) {
            return context.getString(R.string.result_gs1_spain_next);
        }

        if (isConfirmedNonMorocco(result)) {
            return context.getString(R.string.result_non_morocco_confirmed_next);
        }

        // The confirmed statuses already returned above, so here only the evidence and country
        // tests inside isPositiveNonMorocco decide.
        if (isPositiveNonMorocco(result, product, labelText)) {
            return context.getString(R.string.result_indicated_next);
        }

        return context.getString(R.string.result_origin_unknown_next);
    }

    /**
     * True for the four Spain statuses and OTHER_COUNTRY_CONFIRMED. A null result is false.
     */
    public static boolean isConfirmedNonMorocco(@Nullable AnalysisResult result) {
        if (result == null) return false;
        switch (result.getStatus()) {
            case SPAIN_100_CONFIRMED:
            case SPAIN_CONFIRMED:
            case MADE_IN_SPAIN:
            case PACKED_IN_SPAIN:
            case OTHER_COUNTRY_CONFIRMED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Order matters. The Israel statuses return false before the confirmed check, and a confirmed
     * status returns true before GS1 returns false. Only then are Spain evidence and countries
     * other than Morocco or Israel tried, origin before manufacturing.
     */
    public static boolean isPositiveNonMorocco(@Nullable AnalysisResult result,
                                               @Nullable ProductData product,
                                               @Nullable String labelText) {
        if (result == null) return false;

        if (ResultTextMapper.isIsraelConfirmed(result.getStatus())) return false;
        if (ResultTextMapper.isIsraelLink(result.getStatus())) return false;
        if (isConfirmedNonMorocco(result)) return true;
        if (result.getStatus() == OriginStatus.GS1_SPAIN_RELATION) return false;

        if (hasEvidence(result, EvidenceCode.PRODUCT_DB_ORIGIN_SPAIN)
                || hasEvidence(result, EvidenceCode.PRODUCT_DB_MADE_SPAIN)) {
            return true;
        }

        String originCountry = originCountry(product, labelText);
        if (!originCountry.isEmpty() && !isMorocco(originCountry) && !isIsrael(originCountry)) return true;

        String manufacturingCountry = manufacturingCountry(product, labelText);
        return !manufacturingCountry.isEmpty()
                && !isMorocco(manufacturingCountry)
                && !isIsrael(manufacturingCountry);
    }

    /**
     * Null-safe on both the result and its evidence collection; membership is the collection's own
     * contains.
     */
    private static boolean hasEvidence(@Nullable AnalysisResult result, @NonNull EvidenceCode code) {
        return result != null && result.getEvidence() != null && result.getEvidence().contains(code);
    }

    @NonNull
    private static String originCountry(@Nullable ProductData product, @Nullable String labelText) {
        if (product != null) {
            String fromField = countryFromText(product.getOrigins());
            if (!fromField.isEmpty()) return fromField;
        }
        return countryFromOriginPhrase(labelText);
    }

    @NonNull
    private static String manufacturingCountry(@Nullable ProductData product, @Nullable String labelText) {
        if (product != null) {
            String fromField = countryFromText(product.getManufacturingPlaces());
            if (!fromField.isEmpty()) return fromField;
        }
        return countryFromManufacturingPhrase(labelText);
    }

    @NonNull
    private static String countryFromOriginPhrase(@Nullable String value) {
        // The phrase test runs on normalized text, so "País de origen: España" matches "pais de
        // origen". The country is then read from the whole label, not just the words after the
        // phrase.
        String n = normalize(value);
        if (n.isEmpty()) return "";
        if (!containsAny(n,
                "producto de ", "pais de origen ", "origen ", "product of ", "country of origin ",
                "produit du ", "origine ", "prodotto del ", "paese di origine ",
                "origem ", "produto de ")) return "";
        return countryFromText(value);
    }

    @NonNull
    private static String countryFromManufacturingPhrase(@Nullable String value) {
        // Same pattern with manufacturing phrases. For example, "Fabriqué en France" normalizes to
        // "fabrique en france", passes the gate and yields Francia.
        String n = normalize(value);
        if (n.isEmpty()) return "";
        if (!containsAny(n,
                "fabricado en ", "made in ", "fabrique en ", "fabrique au ", "prodotto in ",
                "hergestellt in ", "wyprodukowano w ", "fabricado em ", "gemaakt in ")) return "";
        return countryFromText(value);
    }

    @NonNull
    private static String countryFromText(@Nullable String value) {
        String n = normalize(value);
        if (n.isEmpty()) return "";

        // Rows are tried in table order and the first hit wins, wherever it sits in the text;
        // Morocco and Israel come first. For example, "Producto de España, envasado en Marruecos"
        // returns Marruecos. The returned names are the Spanish forms that isMorocco and isIsrael
        // compare against.
        String[][] map = new String[][]{
                {"marruecos|maroc|morocco|marocco|marokko|maroko|marrocos", "Marruecos"},
                {"israel|israele|izrael", "Israel"},
                {"espana|spain|espagne|spagna|spanien|hiszpania|espanha", "España"},
                {"francia|france|frankreich|franca", "Francia"},
                {"italia|italy|italie|italien|wlochy", "Italia"},
                {"portugal", "Portugal"},
                {"alemania|germany|allemagne|germania|deutschland|niemcy", "Alemania"},
                {"belgica|belgium|belgique|belgio|belgien", "Bélgica"},
                {"paises bajos|netherlands|nederland|holanda", "Países Bajos"},
                {"polonia|poland|pologne|polska", "Polonia"},
                {"reino unido|united kingdom|great britain|gran bretana|uk", "Reino Unido"},
                {"irlanda|ireland", "Irlanda"},
                {"dinamarca|denmark|danmark", "Dinamarca"},
                {"suecia|sweden|sverige", "Suecia"},
                {"noruega|norway|norge", "Noruega"},
                {"finlandia|finland", "Finlandia"},
                {"grecia|greece|grece|griechenland", "Grecia"},
                {"turquia|turkey|turkiye", "Turquía"},
                {"china|chine|cina", "China"},
                {"estados unidos|united states|usa|u s a", "Estados Unidos"},
                {"canada", "Canadá"},
                {"mexico|mejico", "México"},
                {"brasil|brazil", "Brasil"},
                {"argentina", "Argentina"},
                {"chile", "Chile"},
                {"peru", "Perú"},
                {"ecuador", "Ecuador"},
                {"colombia", "Colombia"},
                {"tunez|tunisia|tunisie", "Túnez"},
                {"argelia|algeria|algerie", "Argelia"},
                {"egipto|egypt|egypte", "Egipto"},
                {"sudafrica|south africa|afrique du sud", "Sudáfrica"}
        };

        for (String[] pair : map) {
            // Alternatives are split on the literal pipe. Multi-word ones such as "paises bajos"
            // still match, because normalize collapses spacing in both the text and the token.
            for (String alternative : pair[0].split("\\|")) {
                if (containsToken(n, alternative)) return pair[1];
            }
        }
        return "";
    }

    /**
     * A token matches when it is the whole text, when spaces delimit it, or when it follows a
     * colon and ends with its word. So "origen:espana" matches "espana", while "espanadas" and
     * "origen:ukraine" (for "uk") do not.
     */
    private static boolean containsToken(@NonNull String text, @NonNull String token) {
        // The token is normalized like the text, so accents and case match on both sides. Colons
        // survive normalization, which is why the colon-anchored pattern is needed for text with
        // no space before the country.
        String clean = normalize(token);
        return text.equals(clean)
                || text.contains(" " + clean + " ")
                || text.startsWith(clean + " ")
                || text.endsWith(" " + clean)
                || Pattern.compile(":" + Pattern.quote(clean) + "(?![a-z0-9])").matcher(text).find()
                || text.contains("-" + clean)
                || text.contains("_" + clean);
    }

    /**
     * Needles go through normalize too, so their accents and case don't matter and any surrounding
     * spaces are trimmed off before the plain substring test.
     */
    private static boolean containsAny(@NonNull String text, @NonNull String... needles) {
        for (String needle : needles) {
            if (text.contains(normalize(needle))) return true;
        }
        return false;
    }

    @NonNull
    private static String normalize(@Nullable String value) {
        if (value == null) return "";
        String s = Normalizer.normalize(value, Normalizer.Form.NFD);
        s = s.replaceAll("\\p{M}+", "");
        s = s.toLowerCase(Locale.ROOT);
        s = s.replaceAll("[^a-z0-9:]+", " ");
        s = s.replaceAll("\\s+", " ");
        return s.trim();
    }

    /**
     * Compares the whole normalized value, so it recognizes the canonical name returned by
     * countryFromText, not text that merely mentions Morocco.
     */
    private static boolean isMorocco(@Nullable String value) {
        return "marruecos".equals(normalize(value));
    }

    private static boolean isIsrael(@Nullable String value) {
        return "israel".equals(normalize(value));
    }

    /**
     * Trimmed and uppercased before the prefix test, so " c_x" counts as community; null or blank
     * is not community.
     */
    private static boolean isCommunityTier(@Nullable String tier) {
        String t = safe(tier).toUpperCase(Locale.ROOT);
        return t.startsWith("C_") || t.startsWith("D_");
    }

    @NonNull
    private static String safe(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    @NonNull
    private static String firstNonEmpty(@Nullable String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }
}
