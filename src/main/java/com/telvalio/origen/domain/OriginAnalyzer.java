/*
 * Classifies a product's stated origin, centred on Morocco and Spain, from label text and a
 * barcode. The static analyze method normalizes the combined text and runs fixed regular
 * expressions built from multilingual cue and country alternations. It also reads the GS1 prefix
 * from the barcode digits, counts loose Moroccan contact signals and asks MoroccoRegistryDetector
 * for registry hints. Each hit adds an EvidenceCode to one list, and a fixed precedence of checks
 * then picks a single OriginStatus and ConfidenceLevel. The class holds no mutable state, so
 * separate calls do not affect each other.
 */
package com.telvalio.origen.domain;

import com.telvalio.origen.model.AnalysisResult;
import com.telvalio.origen.model.ConfidenceLevel;
import com.telvalio.origen.model.EvidenceCode;
import com.telvalio.origen.model.OriginStatus;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class OriginAnalyzer {
    /**
     * Cue words that introduce an origin, growing, harvest or raising claim in several languages.
     * They are written without accents because the search text is accent-stripped before matching,
     * so "élevé" is searched as "eleve".
     */
    private static final String ORIGIN_CUE = "(?:pais\\s+de\\s+origen|origen|procedencia|country\\s+of\\s+origin|origin|product\\s+of|pays\\s+d['’]?origine|origine|produit\\s+de|ursprungsland|ursprung|herkunft|produkt\\s+aus|paese\\s+di\\s+origine|origine|prodotto\\s+di|pais\\s+de\\s+origem|origem|produto\\s+de|kraj\\s+pochodzenia|pochodzenie|produkt\\s+z|cultivado|cultivada|grown|cultive|cultivee|angebaut|coltivato|coltivata|uprawiano|cosechado|cosechada|harvested|recolte|geerntet|raccolto|colhido|zebrano|criado|criada|raised|eleve|aufgezogen|allevato|hodowany)";
    private static final String IMPORT_CUE = "(?:importado|importada|imported|importe|importee|importiert|importato|importata|importowany|importowana)";
    private static final String MADE_CUE = "(?:fabricado|fabricada|elaborado|elaborada|producido|producida|made|manufactured|produced|fabrique|fabriquee|elabore|elaboree|produit|produite|hergestellt|produziert|prodotto|prodotta|fabbricato|fabbricata|produzido|produzida|wyprodukowano|wyprodukowany|wyprodukowana)";
    private static final String PACKED_CUE = "(?:envasado|envasada|embotellado|embotellada|packed|bottled|conditionne|conditionnee|embouteille|embouteillee|verpackt|abgefullt|confezionato|confezionata|imbottigliato|imbottigliata|embalado|embalada|engarrafado|engarrafada|zapakowano|butelkowano)";

    /**
     * Country names and adjectives are lowercase and unaccented so they match normalized text.
     */
    private static final String MOROCCO = "(?:marruecos|morocco|maroc|marokko|marocco|marrocos|maroko|maroku|"
        + "marroqui|moroccan|marocain|marocaine|marokkanisch|marocchino|marocchina|marroquino|marroquina|marokanski|marokanska)";
    private static final String SPAIN = "(?:espana|spain|espagne|spanien|spagna|espanha|hiszpania|hiszpanii|espanol|espanola|spanish|"
        + "espagnol|espagnole|spanisch|spagnolo|spagnola|espanhol|espanhola|hiszpanski|hiszpanska)";
    private static final String OTHER_COUNTRY = "(?:china|chine|cina|chiny|france|francia|frankreich|franca|franca|germany|alemania|allemagne|deutschland|germania|alemanha|"
        + "italy|italia|italie|portugal|poland|polonia|pologne|polska|turkey|turquia|turquie|turkei|turchia|turcja|tunisia|tunez|tunisie|tunesien|tunisia|algieria|algeria|argelia|algerie|"
        + "india|inde|indien|vietnam|vietname|bangladesh|pakistan|netherlands|paises bajos|pays bas|niederlande|paesi bassi|"
        + "belgium|belgica|belgique|belgien|belgio|united states|usa|estados unidos|etats unis|vereinigte staaten|stati uniti|united kingdom|reino unido|royaume uni|vereinigtes konigreich|regno unito|"
        + "romania|roumanie|rumania|bulgaria|bulgarie|greece|grecia|grece|griechenland|grecia|czech republic|czechia|republica checa|tchequie|slowakia|slovakia|eslovaquia|slovaquie|hungary|hungria|hongrie|ungarn|"
        + "ukraine|ucrania|ukraine|indonesia|thailand|tailandia|thailande)";

    /**
     * Finds "100 %" and a Spain term in either order, with at most 28 characters between them and
     * no period, semicolon or comma. "100% producto de espana" matches with 13 characters between,
     * while "100%. espana" does not.
     */
    private static final Pattern SPAIN_100 = Pattern.compile("(?:100\\s*%[^.;,]{0,28}" + SPAIN
        + "|" + SPAIN + "[^.;,]{0,28}100\\s*%)");
    /**
     * Each countryPattern pairs one cue group with one country group; these are compiled once at
     * class load and shared by every call.
     */
    private static final Pattern SPAIN_ORIGIN = countryPattern(ORIGIN_CUE, SPAIN);
    private static final Pattern MOROCCO_ORIGIN = countryPattern(ORIGIN_CUE, MOROCCO);
    private static final Pattern MOROCCO_IMPORTED = countryPattern(IMPORT_CUE, MOROCCO);
    private static final Pattern MADE_SPAIN = countryPattern(MADE_CUE, SPAIN);
    private static final Pattern MADE_MOROCCO = countryPattern(MADE_CUE, MOROCCO);
    private static final Pattern PACKED_SPAIN = countryPattern(PACKED_CUE, SPAIN);
    private static final Pattern PACKED_MOROCCO = countryPattern(PACKED_CUE, MOROCCO);
    private static final Pattern OTHER_ORIGIN = countryPattern(ORIGIN_CUE, OTHER_COUNTRY);
    private static final Pattern OTHER_MADE = countryPattern(MADE_CUE, OTHER_COUNTRY);
    /**
     * Arabic origin and made-in phrases, written without combining marks because normalize strips
     * them before matching.
     */
    private static final Pattern AR_MOROCCO_ORIGIN = Pattern.compile(
        "(?:بلد\\s*المنشا|المنشا|الاصل|اصل)[^\\n\\r]{0,35}(?:المغرب|مغربي)"
    );
    private static final Pattern AR_MOROCCO_MADE = Pattern.compile("(?:صنع|مصنوع|انتاج)[^\\n\\r]{0,25}(?:في\\s*)?المغرب");

    /**
     * Weaker Moroccan hints that make no origin claim: the country word alone, a +212 or 00212
     * dialing prefix, a host ending in .ma, or a city name.
     */
    private static final Pattern MOROCCO_WORD = Pattern.compile("(?:^|\\W)" + MOROCCO + "(?:$|\\W)");
    private static final Pattern MOROCCO_PHONE = Pattern.compile("(?:\\+|00)212(?:\\s|[-.]|\\d)");
    private static final Pattern MOROCCO_DOMAIN = Pattern.compile("(?:https?://|www\\.)?[^\\s/]+\\.ma(?:\\W|$)");
    private static final Pattern MOROCCO_CITY = Pattern.compile("(?:^|\\W)(?:casablanca|rabat|tanger|tangier|agadir|marrakech|marrakesh|fes|meknes|kenitra|oujda|"
        + "tetouan|bouskoura|mohammedia|larache|nador|berrechid)(?:$|\\W)");

    private OriginAnalyzer() {
    }

    /**
     * Checks run in a fixed order and the first matching branch returns. Evidence gathered before
     * that branch stays in the result even when it did not decide the status.
     */
    public static AnalysisResult analyze(String barcode, String text) {
        // The barcode joins the search text only when it contains a letter, so label patterns can
        // fire from such a code even when text is blank.
        String normalized = normalize(buildSearchText(barcode, text));
        List<EvidenceCode> evidence = new ArrayList<EvidenceCode>();

        boolean textAvailable = !isBlank(text);
        // Counted on the raw text without the barcode: "Hecho en" has 7 letters and is too short,
        // while 12 or more letters or digits is enough.
        boolean textTooShort = textAvailable && alphanumericCount(text) < 12;
        boolean spain100 = matches(SPAIN_100, normalized);
        boolean spainOrigin = matches(SPAIN_ORIGIN, normalized);
        boolean moroccoOrigin = matches(MOROCCO_ORIGIN, normalized) || matches(MOROCCO_IMPORTED, normalized) || matches(AR_MOROCCO_ORIGIN, normalized);
        boolean spainMade = matches(MADE_SPAIN, normalized);
        boolean moroccoMade = matches(MADE_MOROCCO, normalized) || matches(AR_MOROCCO_MADE, normalized);
        boolean spainPacked = matches(PACKED_SPAIN, normalized);
        boolean moroccoPacked = matches(PACKED_MOROCCO, normalized);
        boolean otherOrigin = matches(OTHER_ORIGIN, normalized);
        boolean otherMade = matches(OTHER_MADE, normalized);
        if (spain100) {
            evidence.add(EvidenceCode.LABEL_100_SPAIN);
        }
        if (spainOrigin) {
            evidence.add(EvidenceCode.LABEL_ORIGIN_SPAIN);
        }
        if (moroccoOrigin) {
            evidence.add(EvidenceCode.LABEL_ORIGIN_MOROCCO);
        }
        if (spainMade) {
            evidence.add(EvidenceCode.LABEL_MADE_SPAIN);
        }
        if (moroccoMade) {
            evidence.add(EvidenceCode.LABEL_MADE_MOROCCO);
        }
        if (spainPacked) {
            evidence.add(EvidenceCode.LABEL_PACKED_SPAIN);
        }
        if (moroccoPacked) {
            evidence.add(EvidenceCode.LABEL_PACKED_MOROCCO);
        }
        if (otherOrigin || otherMade) {
            evidence.add(EvidenceCode.LABEL_OTHER_COUNTRY);
        }

        // GS1 country prefix: 611 is Morocco, 840-849 is Spain
        String digits = digitsOnly(barcode);
        // Only the first three digits count: "8410076472100" gives 841 and GS1_SPAIN. Fewer than
        // three digits gives -1, which is in no checked range.
        int gs1Prefix = digits.length() >= 3 ? safeParsePrefix(digits.substring(0, 3)) : -1;
        if (gs1Prefix == 611) {
            evidence.add(EvidenceCode.GS1_MOROCCO);
        }
        if (gs1Prefix >= 840 && gs1Prefix <= 849) {
            evidence.add(EvidenceCode.GS1_SPAIN);
        }

        // Gated on textAvailable, so letters in the barcode alone never raise these signals. Each
        // of the four kinds counts once, giving 0 to 4.
        int moroccoSignals = 0;
        if (textAvailable && matches(MOROCCO_WORD, normalized)) {
            moroccoSignals++;
        }
        if (textAvailable && matches(MOROCCO_PHONE, normalized)) {
            moroccoSignals++;
        }
        if (textAvailable && matches(MOROCCO_DOMAIN, normalized)) {
            moroccoSignals++;
        }
        if (textAvailable && matches(MOROCCO_CITY, normalized)) {
            moroccoSignals++;
        }
        if (moroccoSignals > 0) {
            evidence.add(EvidenceCode.MOROCCO_OPERATOR_SIGNAL);
        }
        // Both detectors receive the raw, unnormalized text. The two flags share one evidence code
        // but are tested separately further down.
        boolean exactOfficialRegistry = MoroccoRegistryDetector.hasExactOfficialEstablishmentSignal(text);
        boolean onssaApprovalNumber = MoroccoRegistryDetector.hasOnssaApprovalNumber(text);
        if (exactOfficialRegistry || onssaApprovalNumber) {
            evidence.add(EvidenceCode.ONSSA_REGISTRY_SIGNAL);
        }

        // A Moroccan origin claim combined with any other origin claim is a conflict
        if ((moroccoOrigin || moroccoMade) && (spain100 || spainOrigin || spainMade || otherOrigin || otherMade)) {
            evidence.add(EvidenceCode.CONFLICTING_ORIGIN);
            return result(OriginStatus.CONFLICT, ConfidenceLevel.UNCONFIRMED, evidence);
        }
        if ((spain100 || spainOrigin) && moroccoOrigin) {
            evidence.add(EvidenceCode.CONFLICTING_ORIGIN);
            return result(OriginStatus.CONFLICT, ConfidenceLevel.UNCONFIRMED, evidence);
        }

        // After conflicts, Moroccan label claims come first, then registry hints, then other
        // countries, then Spain. A label saying "made in Spain" and "packed in Morocco" returns
        // PACKED_IN_MOROCCO, because moroccoPacked is checked before spainMade.
        if (moroccoOrigin) {
            return result(OriginStatus.MOROCCO_CONFIRMED, ConfidenceLevel.HIGH, evidence);
        }
        if (moroccoMade) {
            return result(OriginStatus.MADE_IN_MOROCCO, ConfidenceLevel.HIGH, evidence);
        }
        if (moroccoPacked) {
            return result(OriginStatus.PACKED_IN_MOROCCO, ConfidenceLevel.HIGH, evidence);
        }
        if (exactOfficialRegistry) {
            return result(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM, evidence);
        }
        if (onssaApprovalNumber) {
            return result(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM, evidence);
        }
        // An explicit origin cue for another country gives HIGH confidence, a made-in cue only
        // MEDIUM.
        if (otherOrigin) {
            return result(OriginStatus.OTHER_COUNTRY_CONFIRMED, ConfidenceLevel.HIGH, evidence);
        }
        if (otherMade) {
            return result(OriginStatus.OTHER_COUNTRY_CONFIRMED, ConfidenceLevel.MEDIUM, evidence);
        }

        if (spain100) {
            return result(OriginStatus.SPAIN_100_CONFIRMED, ConfidenceLevel.HIGH, evidence);
        }
        if (spainOrigin) {
            return result(OriginStatus.SPAIN_CONFIRMED, ConfidenceLevel.HIGH, evidence);
        }
        if (spainMade) {
            return result(OriginStatus.MADE_IN_SPAIN, ConfidenceLevel.MEDIUM, evidence);
        }
        if (spainPacked) {
            return result(OriginStatus.PACKED_IN_SPAIN, ConfidenceLevel.MEDIUM, evidence);
        }

        // Loose signals need corroboration: a city name plus a .ma address counts 2, or a 611
        // prefix plus one signal is enough. A single signal alone falls through to the GS1 or
        // unknown branches.
        if (moroccoSignals >= 2 || (gs1Prefix == 611 && moroccoSignals >= 1)) {
            return result(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM, evidence);
        }
        // Reached only when no claim settled the status, so these codes record why the text gave
        // no answer.
        if (textTooShort) {
            evidence.add(EvidenceCode.LABEL_TEXT_TOO_SHORT);
        } else if (textAvailable) {
            evidence.add(EvidenceCode.LABEL_READ_NO_ORIGIN);
        }
        // With no label claim left, a bare GS1 prefix only gives LOW confidence.
        if (gs1Prefix == 611) {
            return result(OriginStatus.GS1_MOROCCO_RELATION, ConfidenceLevel.LOW, evidence);
        }
        if (gs1Prefix >= 840 && gs1Prefix <= 849) {
            return result(OriginStatus.GS1_SPAIN_RELATION, ConfidenceLevel.LOW, evidence);
        }
        // A non-blank barcode whose prefix is outside 611 and 840-849, or that has fewer than
        // three digits, is recorded as giving no origin.
        if (!isBlank(barcode)) {
            evidence.add(EvidenceCode.CODE_ONLY_NO_ORIGIN);
        }
        return result(OriginStatus.UNKNOWN, ConfidenceLevel.UNCONFIRMED, evidence);
    }

    // Matches a cue word, an optional preposition or separator, then a country name
    private static Pattern countryPattern(String cue, String country) {
        // The optional connector covers prepositions from the supported languages plus ":" and
        // "-", so "origen: espana", "made in spain" and "hergestellt in spanien" all match. With
        // no word boundaries, a cue or country can also match inside a longer word.
        return Pattern.compile(cue + "\\s*(?:de|del|da|do|di|della|du|from|of|en|in|au|a|em|w|aus|z|:|-)?\\s*" + country);
    }

    private static boolean matches(Pattern pattern, String text) {
        // Blank input returns false before any regex runs; find searches anywhere in the string
        // rather than requiring a full match.
        return !isBlank(text) && pattern.matcher(text).find();
    }

    private static AnalysisResult result(OriginStatus status, ConfidenceLevel confidence, List<EvidenceCode> evidence) {
        return new AnalysisResult(status, confidence, evidence);
    }

    /**
     * Label text goes first, and the barcode follows after one space only when it contains a
     * letter. A purely numeric code stays out, so its digits cannot reach text patterns such as
     * MOROCCO_PHONE.
     */
    private static String buildSearchText(String barcode, String text) {
        StringBuilder builder = new StringBuilder();
        if (!isBlank(text)) {
            builder.append(text);
        }
        if (!isBlank(barcode) && containsLetter(barcode)) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(barcode);
        }
        return builder.toString();
    }

    private static boolean containsLetter(String value) {
        if (value == null) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isLetter(value.charAt(index))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Uses Character.isLetterOrDigit, so letters of any script, Arabic included, count toward the
     * threshold.
     */
    private static int alphanumericCount(String value) {
        if (value == null) {
            return 0;
        }
        int count = 0;
        for (int index = 0; index < value.length(); index++) {
            if (Character.isLetterOrDigit(value.charAt(index))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Decomposes to NFD and deletes combining marks, so "España" becomes "espana", and lowercases
     * with Locale.ROOT to avoid locale-specific case rules. The no-break space is replaced
     * explicitly because Java's default \s does not match it, and then whitespace runs collapse to
     * one space.
     */
    static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String withoutAccents = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return withoutAccents
            .toLowerCase(Locale.ROOT)
            .replace('\n', ' ')
            .replace('\r', ' ')
            .replace('\u00a0', ' ')
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * Removes every non-digit, so "84 10076 47210" yields "841007647210"; Java's default \D keeps
     * only ASCII 0-9.
     */
    static String digitsOnly(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("\\D", "");
    }

    /**
     * Returns -1 when the string does not parse, a value outside both GS1 ranges tested in
     * analyze.
     */
    private static int safeParsePrefix(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }
}
