/*
 * Describes a verified corporate relation with a target country. At construction every text field
 * is normalized: null becomes empty, values are trimmed, and code-like fields are uppercased.
 * isVerifiedTargetAlert accepts only a verified, red, corporate-scope record whose country and
 * classification form one allowed pair. merge keeps only passing records. Two records with the
 * same country become one built from the stronger record, with its blanks filled from the other.
 * Two with different countries become a MULTI record that unions both, with combined fields
 * written as pipe-separated lists.
 */
package com.telvalio.origen.model;

import java.util.LinkedHashSet;
import java.util.Locale;

public final class CorporateRelationData {
    private final boolean relationVerified;
    private final boolean target;
    private final boolean alert;
    private final String alertLevel;
    private final String alertScope;
    private final String targetCountry;
    private final String classification;
    private final String entityKey;
    private final String entityName;
    private final String entityType;
    private final String entityCountry;
    private final String headquartersCountry;
    private final String relationType;
    private final String confidence;
    private final String sourceTier;
    private final String authority;
    private final String verifiedAt;
    private final String summary;
    private final String sourceUrl;
    private final String originSemantics;

    /**
     * Uppercasing lets isVerifiedTargetAlert compare codes exactly even when input case varies;
     * names, keys, sources and dates keep their case.
     */
    public CorporateRelationData(
            boolean relationVerified,
            boolean target,
            boolean alert,
            String alertLevel,
            String alertScope,
            String targetCountry,
            String classification,
            String entityKey,
            String entityName,
            String entityType,
            String entityCountry,
            String headquartersCountry,
            String relationType,
            String confidence,
            String sourceTier,
            String authority,
            String verifiedAt,
            String summary,
            String sourceUrl,
            String originSemantics
    ) {
        this.relationVerified = relationVerified;
        this.target = target;
        this.alert = alert;
        this.alertLevel = safe(alertLevel).toUpperCase(Locale.ROOT);
        this.alertScope = safe(alertScope).toUpperCase(Locale.ROOT);
        this.targetCountry = safe(targetCountry).toUpperCase(Locale.ROOT);
        this.classification = safe(classification).toUpperCase(Locale.ROOT);
        this.entityKey = safe(entityKey);
        this.entityName = safe(entityName);
        this.entityType = safe(entityType);
        this.entityCountry = safe(entityCountry).toUpperCase(Locale.ROOT);
        this.headquartersCountry = safe(headquartersCountry).toUpperCase(Locale.ROOT);
        this.relationType = safe(relationType).toUpperCase(Locale.ROOT);
        this.confidence = safe(confidence).toUpperCase(Locale.ROOT);
        this.sourceTier = safe(sourceTier);
        this.authority = safe(authority);
        this.verifiedAt = safe(verifiedAt);
        this.summary = safe(summary);
        this.sourceUrl = safe(sourceUrl);
        this.originSemantics = safe(originSemantics).toUpperCase(Locale.ROOT);
    }

    /**
     * Every flag must be true and the semantics must mark the relation as not physical origin.
     * Country and classification must then match, so MA with IL_CORPORATE_CONTROL fails, and MULTI
     * needs exactly MULTI_TARGET_CORPORATE_RELATION.
     */
    public boolean isVerifiedTargetAlert() {
        if (!relationVerified || !target || !alert) return false;
        if (!"RED".equals(alertLevel)) return false;
        if (!"CORPORATE_RELATION".equals(alertScope)) return false;
        if (!"CORPORATE_RELATION_NOT_PHYSICAL_ORIGIN".equals(originSemantics)) return false;
        if ("MA".equals(targetCountry)) {
            return "MA_CORPORATE_CONTROL".equals(classification) || "MA_ROYAL_CORPORATE_CONTROL".equals(classification);
        }
        if ("IL".equals(targetCountry)) {
            return "IL_CORPORATE_MANUFACTURER".equals(classification) || "IL_CORPORATE_CONTROL".equals(classification);
        }
        return "MULTI".equals(targetCountry) && "MULTI_TARGET_CORPORATE_RELATION".equals(classification);
    }

    /**
     * Null or failing inputs are ignored; if neither passes the result is null.
     */
    public static CorporateRelationData merge(CorporateRelationData first, CorporateRelationData second) {
        boolean a = first != null && first.isVerifiedTargetAlert();
        boolean b = second != null && second.isVerifiedTargetAlert();
        // With only one passing record, that same instance is returned, not a copy.
        if (!a) return b ? second : null;
        if (!b) return first;
        if (first.targetCountry.equals(second.targetCountry)) {
            // Ties go to first. A first record with HIGH and only a name scores 33, while a second
            // record with MEDIUM, name, relation type, authority and URL scores 28, so first is
            // primary.
            CorporateRelationData primary = strength(first) >= strength(second) ? first : second;
            CorporateRelationData secondary = primary == first ? second : first;
            // Single-value fields take the primary's value unless it is empty; authority, summary
            // and source URL become unions of both.
            return new CorporateRelationData(
                    true, true, true, "RED", "CORPORATE_RELATION", primary.targetCountry,
                    first(primary.classification, secondary.classification),
                    first(primary.entityKey, secondary.entityKey),
                    first(primary.entityName, secondary.entityName),
                    first(primary.entityType, secondary.entityType),
                    first(primary.entityCountry, secondary.entityCountry),
                    first(primary.headquartersCountry, secondary.headquartersCountry),
                    first(primary.relationType, secondary.relationType),
                    first(primary.confidence, secondary.confidence),
                    first(primary.sourceTier, secondary.sourceTier),
                    join(primary.authority, secondary.authority),
                    first(primary.verifiedAt, secondary.verifiedAt),
                    join(primary.summary, secondary.summary),
                    join(primary.sourceUrl, secondary.sourceUrl),
                    "CORPORATE_RELATION_NOT_PHYSICAL_ORIGIN"
            );
        }
        // For different countries the result is MULTI, with entity fields joined, relation type
        // MULTI_TARGET and the higher confidence. It still passes isVerifiedTargetAlert, so it can
        // be merged again.
        return new CorporateRelationData(
                true, true, true, "RED", "CORPORATE_RELATION", "MULTI",
                "MULTI_TARGET_CORPORATE_RELATION",
                join(first.entityKey, second.entityKey),
                join(first.entityName, second.entityName),
                join(first.entityType, second.entityType),
                join(first.entityCountry, second.entityCountry),
                join(first.headquartersCountry, second.headquartersCountry),
                "MULTI_TARGET",
                strongerConfidence(first.confidence, second.confidence),
                first(first.sourceTier, second.sourceTier),
                join(first.authority, second.authority),
                first(first.verifiedAt, second.verifiedAt),
                join(first.summary, second.summary),
                join(first.sourceUrl, second.sourceUrl),
                "CORPORATE_RELATION_NOT_PHYSICAL_ORIGIN"
        );
    }

    /**
     * Confidence dominates: each grade is worth 10, more than the at most 8 points from name,
     * relation type, authority and URL, so those only break ties between equal grades.
     */
    private static int strength(CorporateRelationData data) {
        int score = confidenceScore(data.confidence) * 10;
        if (!data.entityName.isEmpty()) score += 3;
        if (!data.relationType.isEmpty()) score += 2;
        if (!data.authority.isEmpty()) score += 2;
        if (!data.sourceUrl.isEmpty()) score += 1;
        return score;
    }

    /**
     * Ties keep a; an unknown grade scores like an empty one.
     */
    private static String strongerConfidence(String a, String b) {
        return confidenceScore(a) >= confidenceScore(b) ? safe(a) : safe(b);
    }

    /**
     * Anything other than HIGH, MEDIUM or LOW, empty included, scores 0.
     */
    private static int confidenceScore(String value) {
        switch (safe(value).toUpperCase(Locale.ROOT)) {
            case "HIGH": return 3;
            case "MEDIUM": return 2;
            case "LOW": return 1;
            default: return 0;
        }
    }

    private static String first(String a, String b) { return safe(a).isEmpty() ? safe(b) : safe(a); }

    /**
     * Splits both sides on '|' with any surrounding spaces, drops blanks and exact duplicates,
     * keeps first-seen order and rejoins with ' | '. For example, 'A | B' and 'B|C' give 'A | B |
     * C'.
     */
    private static String join(String a, String b) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (a != null) for (String item : a.split("\\s*\\|\\s*")) if (!item.trim().isEmpty()) values.add(item.trim());
        if (b != null) for (String item : b.split("\\s*\\|\\s*")) if (!item.trim().isEmpty()) values.add(item.trim());
        return String.join(" | ", values);
    }

    /**
     * The trimming here also applies to the fields that are not uppercased.
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }

    public boolean isRelationVerified() { return relationVerified; }
    public boolean isTarget() { return target; }
    public boolean isAlert() { return alert; }
    public String getAlertLevel() { return alertLevel; }
    public String getAlertScope() { return alertScope; }
    public String getTargetCountry() { return targetCountry; }
    public String getClassification() { return classification; }
    public String getEntityKey() { return entityKey; }
    public String getEntityName() { return entityName; }
    public String getEntityType() { return entityType; }
    public String getEntityCountry() { return entityCountry; }
    public String getHeadquartersCountry() { return headquartersCountry; }
    public String getRelationType() { return relationType; }
    public String getConfidence() { return confidence; }
    public String getSourceTier() { return sourceTier; }
    public String getAuthority() { return authority; }
    public String getVerifiedAt() { return verifiedAt; }
    public String getSummary() { return summary; }
    public String getSourceUrl() { return sourceUrl; }
    public String getOriginSemantics() { return originSemantics; }
}
