/*
 * Holds one immutable product record from a lookup source, with origin text, central verification
 * evidence, an optional verified manufacturer and an identity confidence score. Five shorter
 * constructors fill in defaults and delegate to the full one. The full constructor trims every
 * string to non-null, clamps confidence to 0..100 and drops unverified manufacturer or corporate
 * data. merge combines two records field by field: descriptive text comes from the side with the
 * higher strength, evidence fields from the side with the higher evidenceStrength, and sources are
 * joined into one deduplicated list. Accessors and displayName then read these normalized values.
 */
package com.telvalio.origen.model;

import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class ProductData {
    private final boolean found;
    private final String productName;
    private final String brands;
    private final String origins;
    private final String manufacturingPlaces;
    private final String categories;
    private final String countries;
    private final String source;
    private final boolean centrallyVerified;
    private final String verifiedStatus;
    private final String verifiedConfidence;
    private final String evidenceSummary;
    private final String evidenceUrl;
    private final String sourceTier;
    private final String authority;
    private final String evidenceType;
    private final String verifiedAt;
    private final String manufacturer;
    private final boolean manufacturerVerified;
    private final String manufacturerSource;
    /**
     * Kept within 0..100 by clamp in the full constructor; merge sets it to 0 when either input is
     * quarantined.
     */
    private final int identityConfidence;
    private final String identitySources;
    /**
     * Null unless the relation passed in reported isVerifiedTargetAlert at construction.
     */
    private final CorporateRelationData corporateRelation;

    /**
     * Community-tier record with no verification evidence: identityConfidence defaults to 55 when
     * found and 0 otherwise, and identitySources repeats source.
     */
    public ProductData(
            boolean found,
            String productName,
            String brands,
            String origins,
            String manufacturingPlaces,
            String categories,
            String countries,
            String source) {
        this(found, productName, brands, origins, manufacturingPlaces, categories,
                countries, source, false, "", "", "", "", "C_COMMUNITY", "", "", "", "",
                found ? 55 : 0, source, false, "");
    }

    /**
     * Tier follows the verification flag, A_OFFICIAL when centrally verified and C_COMMUNITY
     * otherwise; the 17-argument constructor then gives found records confidence 70.
     */
    public ProductData(
            boolean found,
            String productName,
            String brands,
            String origins,
            String manufacturingPlaces,
            String categories,
            String countries,
            String source,
            boolean centrallyVerified,
            String verifiedStatus,
            String verifiedConfidence,
            String evidenceSummary,
            String evidenceUrl) {
        this(found, productName, brands, origins, manufacturingPlaces, categories,
                countries, source, centrallyVerified, verifiedStatus, verifiedConfidence,
                evidenceSummary, evidenceUrl, centrallyVerified ? "A_OFFICIAL" : "C_COMMUNITY",
                "", "", "");
    }

    /**
     * Records no manufacturer; identityConfidence is 70 for found records and 0 otherwise, and
     * identitySources equals source.
     */
    public ProductData(
            boolean found,
            String productName,
            String brands,
            String origins,
            String manufacturingPlaces,
            String categories,
            String countries,
            String source,
            boolean centrallyVerified,
            String verifiedStatus,
            String verifiedConfidence,
            String evidenceSummary,
            String evidenceUrl,
            String sourceTier,
            String authority,
            String evidenceType,
            String verifiedAt) {
        this(found, productName, brands, origins, manufacturingPlaces, categories,
                countries, source, centrallyVerified, verifiedStatus, verifiedConfidence,
                evidenceSummary, evidenceUrl, sourceTier, authority, evidenceType, verifiedAt, "",
                found ? 70 : 0, source, false, "");
    }

    /**
     * manufacturerVerified is passed as false, so the full constructor clears the given
     * manufacturer; only the confidence and identity sources take effect.
     */
    public ProductData(
            boolean found,
            String productName,
            String brands,
            String origins,
            String manufacturingPlaces,
            String categories,
            String countries,
            String source,
            boolean centrallyVerified,
            String verifiedStatus,
            String verifiedConfidence,
            String evidenceSummary,
            String evidenceUrl,
            String sourceTier,
            String authority,
            String evidenceType,
            String verifiedAt,
            String manufacturer,
            int identityConfidence,
            String identitySources) {
        this(found, productName, brands, origins, manufacturingPlaces, categories, countries,
                source, centrallyVerified, verifiedStatus, verifiedConfidence, evidenceSummary,
                evidenceUrl, sourceTier, authority, evidenceType, verifiedAt, manufacturer,
                identityConfidence, identitySources, false, "");
    }

    /**
     * Delegates with no corporate relation.
     */
    public ProductData(
            boolean found,
            String productName,
            String brands,
            String origins,
            String manufacturingPlaces,
            String categories,
            String countries,
            String source,
            boolean centrallyVerified,
            String verifiedStatus,
            String verifiedConfidence,
            String evidenceSummary,
            String evidenceUrl,
            String sourceTier,
            String authority,
            String evidenceType,
            String verifiedAt,
            String manufacturer,
            int identityConfidence,
            String identitySources,
            boolean manufacturerVerified,
            String manufacturerSource) {
        this(found, productName, brands, origins, manufacturingPlaces, categories, countries,
                source, centrallyVerified, verifiedStatus, verifiedConfidence, evidenceSummary,
                evidenceUrl, sourceTier, authority, evidenceType, verifiedAt, manufacturer,
                identityConfidence, identitySources, manufacturerVerified, manufacturerSource, null);
    }

    /**
     * Canonical constructor that every other constructor and notFound end in. Strings are trimmed
     * and null becomes empty, so the later isEmpty checks never meet null.
     */
    public ProductData(
            boolean found,
            String productName,
            String brands,
            String origins,
            String manufacturingPlaces,
            String categories,
            String countries,
            String source,
            boolean centrallyVerified,
            String verifiedStatus,
            String verifiedConfidence,
            String evidenceSummary,
            String evidenceUrl,
            String sourceTier,
            String authority,
            String evidenceType,
            String verifiedAt,
            String manufacturer,
            int identityConfidence,
            String identitySources,
            boolean manufacturerVerified,
            String manufacturerSource,
            CorporateRelationData corporateRelation) {
        this.found = found;
        this.productName = safe(productName);
        this.brands = safe(brands);
        this.origins = safe(origins);
        this.manufacturingPlaces = safe(manufacturingPlaces);
        this.categories = safe(categories);
        this.countries = safe(countries);
        this.source = safe(source);
        this.centrallyVerified = centrallyVerified;
        this.verifiedStatus = safe(verifiedStatus);
        this.verifiedConfidence = safe(verifiedConfidence);
        this.evidenceSummary = safe(evidenceSummary);
        this.evidenceUrl = safe(evidenceUrl);
        this.sourceTier = safe(sourceTier);
        this.authority = safe(authority);
        this.evidenceType = safe(evidenceType);
        this.verifiedAt = safe(verifiedAt);
        String safeManufacturer = safe(manufacturer);
        String safeManufacturerSource = safe(manufacturerSource);
        // A manufacturer survives only when it is flagged verified and both name and source are
        // non-blank. Otherwise name, flag and source are cleared together, so getManufacturer is
        // non-empty exactly when isManufacturerVerified is true.
        boolean verifiedManufacturer = manufacturerVerified
                && !safeManufacturer.isEmpty()
                && !safeManufacturerSource.isEmpty();
        this.manufacturer = verifiedManufacturer ? safeManufacturer : "";
        this.manufacturerVerified = verifiedManufacturer;
        this.manufacturerSource = verifiedManufacturer ? safeManufacturerSource : "";
        // For example, 130 becomes 100 and -5 becomes 0.
        this.identityConfidence = clamp(identityConfidence);
        this.identitySources = safe(identitySources);
        // A relation that is not a verified target alert is discarded rather than stored.
        this.corporateRelation = corporateRelation != null
                && corporateRelation.isVerifiedTargetAlert()
                ? corporateRelation : null;
    }

    /**
     * Empty record with confidence 0 that still keeps the source in both source and
     * identitySources.
     */
    public static ProductData notFound(String source) {
        return new ProductData(false, "", "", "", "", "", "", source,
                false, "", "", "", "", "", "", "", "", "", 0, source, false, "");
    }

    /**
     * Combines two lookups of the same product. A missing or unfound side yields the other side
     * unchanged; if both are unfound, second is returned, or notFound("") when second is null.
     */
    public static ProductData merge(ProductData first, ProductData second) {
        if (first == null || !first.found) {
            return second == null ? notFound("") : second;
        }
        if (second == null || !second.found) {
            return first;
        }
        // Ties go to first. Example: first with confidence 70, a name and a brand scores
        // 70+20+10=100; second with confidence 55, a name and central verification scores
        // 55+20+15=90. First is therefore stronger and supplies every non-blank text field.
        ProductData stronger = strength(first) >= strength(second) ? first : second;
        ProductData weaker = stronger == first ? second : first;
        String brands = first(stronger.brands, weaker.brands);
        String manufacturer = "";
        String manufacturerSource = "";
        boolean manufacturerVerified = false;
        // When both sides verified a manufacturer, it is kept only if the names normalize to the
        // same text; a disagreement leaves the merged record without one rather than picking a
        // side.
        if (first.manufacturerVerified && second.manufacturerVerified) {
            if (sameManufacturer(first.manufacturer, second.manufacturer)) {
                manufacturer = first.manufacturer;
                manufacturerSource = joinSources(first.manufacturerSource, second.manufacturerSource);
                manufacturerVerified = true;
            }
        } else if (first.manufacturerVerified) {
            manufacturer = first.manufacturer;
            manufacturerSource = first.manufacturerSource;
            manufacturerVerified = true;
        } else if (second.manufacturerVerified) {
            manufacturer = second.manufacturer;
            manufacturerSource = second.manufacturerSource;
            manufacturerVerified = true;
        }
        // Both sides' identity sources and source names go into one ordered, deduplicated list,
        // which also becomes the merged source. A conflict marker in either input therefore stays
        // visible to isIdentityConflictQuarantined after repeated merges.
        String identitySources = joinSources(
                first.identitySources, first.source,
                second.identitySources, second.source);
        // Evidence fields travel as a group from one record, so status, tier, authority and date
        // are never mixed across inputs; ties again favour first.
        ProductData evidenceWinner = evidenceStrength(first) >= evidenceStrength(second)
                ? first : second;
        CorporateRelationData corporateRelation = CorporateRelationData.merge(
                first.corporateRelation, second.corporateRelation);
        // Si alguno de los registros esta en cuarentena por conflicto de identidad,
        // la confianza combinada queda en 0.
        int identityConfidence = first.isIdentityConflictQuarantined()
                || second.isIdentityConflictQuarantined()
                ? 0
                : Math.max(first.identityConfidence, second.identityConfidence);
        // The merged record is always found; each text field takes the stronger side's value
        // unless that value is blank.
        return new ProductData(true, first(stronger.productName, weaker.productName), brands,
                first(stronger.origins, weaker.origins),
                first(stronger.manufacturingPlaces, weaker.manufacturingPlaces),
                first(stronger.categories, weaker.categories),
                first(stronger.countries, weaker.countries),
                identitySources,
                evidenceWinner.centrallyVerified,
                evidenceWinner.verifiedStatus,
                evidenceWinner.verifiedConfidence,
                evidenceWinner.evidenceSummary,
                evidenceWinner.evidenceUrl,
                evidenceWinner.sourceTier,
                evidenceWinner.authority,
                evidenceWinner.evidenceType,
                evidenceWinner.verifiedAt,
                manufacturer,
                identityConfidence,
                identitySources,
                manufacturerVerified,
                manufacturerSource,
                corporateRelation);
    }

    public boolean isFound() {
        return found;
    }
    public String getProductName() {
        return productName;
    }
    public String getBrands() {
        return brands;
    }

    public String getOrigins() {
        return origins;
    }

    public String getManufacturingPlaces() {
        return manufacturingPlaces;
    }

    public String getCategories() {
        return categories;
    }

    public String getCountries() {
        return countries;
    }

    public String getSource() {
        return source;
    }

    public boolean isCentrallyVerified() {
        return centrallyVerified;
    }

    public String getVerifiedStatus() {
        return verifiedStatus;
    }

    public String getVerifiedConfidence() {
        return verifiedConfidence;
    }

    public String getEvidenceSummary() {
        return evidenceSummary;
    }

    public String getEvidenceUrl() {
        return evidenceUrl;
    }

    public String getSourceTier() {
        return sourceTier;
    }

    public String getAuthority() {
        return authority;
    }

    public String getEvidenceType() {
        return evidenceType;
    }

    public String getVerifiedAt() {
        return verifiedAt;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public boolean isManufacturerVerified() {
        return manufacturerVerified;
    }

    public String getManufacturerSource() {
        return manufacturerSource;
    }

    public int getIdentityConfidence() {
        return identityConfidence;
    }

    public String getIdentitySources() {
        return identitySources;
    }

    public CorporateRelationData getCorporateRelation() {
        return corporateRelation;
    }

    /**
     * Rechecks the alert flag on the stored relation, which the constructor keeps only when that
     * flag held.
     */
    public boolean hasCorporateRedAlert() {
        return corporateRelation != null && corporateRelation.isVerifiedTargetAlert();
    }

    /**
     * True only for found records with positive confidence and at least one usable label: a name,
     * a brand or a verified manufacturer.
     */
    public boolean hasIdentity() {
        return found
                && identityConfidence > 0
                && (!productName.isEmpty() || !brands.isEmpty() || manufacturerVerified);
    }

    /**
     * Searches identitySources and source together, case-insensitively, for either conflict marker
     * substring.
     */
    private boolean isIdentityConflictQuarantined() {
        String marker = (identitySources + "|" + source).toLowerCase(Locale.ROOT);
        return marker.contains("identity conflict") || marker.contains("conflict guard");
    }

    /**
     * Example: brand "Sol" and name "Tomate" give "Sol · Tomate". Otherwise it falls back to the
     * name, then the brand, then the verified manufacturer, and finally an empty string.
     */
    public String displayName() {
        if (!productName.isEmpty() && !brands.isEmpty()) {
            return brands + " · " + productName;
        }
        if (!productName.isEmpty()) {
            return productName;
        }
        if (!brands.isEmpty()) {
            return brands;
        }
        return manufacturerVerified ? manufacturer : "";
    }

    /**
     * Ranks how complete a record's identity is for merge: confidence plus 20 for a name, 10 for a
     * brand, 5 for a verified manufacturer and 15 for central verification.
     */
    private static int strength(ProductData data) {
        int score = data.identityConfidence;
        if (!data.productName.isEmpty()) {
            score += 20;
        }
        if (!data.brands.isEmpty()) {
            score += 10;
        }
        if (data.manufacturerVerified) {
            score += 5;
        }
        if (data.centrallyVerified) {
            score += 15;
        }
        return score;
    }

    /**
     * Scores only centrally verified records that carry a status; any other record scores 0. The
     * tier prefix is matched case-insensitively: A_ gives 40, B_ 30, C_ 20, D_ 10, and any other
     * tier, including blank, gives 5.
     */
    private static int evidenceStrength(ProductData data) {
        if (data == null || !data.centrallyVerified || data.verifiedStatus.isEmpty()) {
            return 0;
        }
        String tier = data.sourceTier.toUpperCase(Locale.ROOT);
        if (tier.startsWith("A_")) {
            return 40;
        }
        if (tier.startsWith("B_")) {
            return 30;
        }
        if (tier.startsWith("C_")) {
            return 20;
        }
        if (tier.startsWith("D_")) {
            return 10;
        }
        return 5;
    }

    private static boolean sameManufacturer(String first, String second) {
        String left = normalizeManufacturer(first);
        String right = normalizeManufacturer(second);
        // Two blank names never match, even though their normalized forms are equal.
        return !left.isEmpty() && left.equals(right);
    }

    /**
     * Decomposes accents with NFD, strips combining marks, lowercases, and removes everything
     * except letters and digits. Example: "Café-Sol S.A." becomes "cafesolsa".
     */
    private static String normalizeManufacturer(String value) {
        String normalized = Normalizer.normalize(safe(value), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
        return normalized.replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    /**
     * Splits each value on | or ; with any surrounding spaces, trims and drops blank parts, skips
     * null values, and keeps first-seen order. Deduplication is case-sensitive. Example: "OFF;
     * Central" and "Central|Lab" give "OFF | Central | Lab".
     */
    private static String joinSources(String... values) {
        Set<String> unique = new LinkedHashSet<>();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            for (String part : value.split("\\s*[|;]\\s*")) {
                String clean = part.trim();
                if (!clean.isEmpty()) {
                    unique.add(clean);
                }
            }
        }
        StringBuilder joined = new StringBuilder();
        for (String item : unique) {
            if (joined.length() > 0) {
                joined.append(" | ");
            }
            joined.append(item);
        }
        return joined.toString();
    }

    /**
     * Prefers the stronger value after trimming; null on either side counts as blank.
     */
    private static String first(String stronger, String weaker) {
        return safe(stronger).isEmpty() ? safe(weaker) : safe(stronger);
    }

    /**
     * Bounds confidence to 0..100 so strength scores stay comparable between records.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Null becomes empty and other values are trimmed, so every stored string field is non-null.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
