/*
 * Decides a product's origin status, confidence and evidence codes from label text and product
 * database data. resolve runs OriginAnalyzer on the label and strengthens the result with explicit
 * origin phrases. Only when that gives no physical origin does it try, in turn, central verified
 * evidence, the origin catalog, the company catalog, and finally the product's origins and
 * manufacturing-place fields. Each step builds new evidence lists instead of editing earlier ones,
 * and every result resolve returns passes through withContextualEvidence, which appends context
 * codes without touching status or confidence. Keyword tests run on text from normalize or upper,
 * and both turn null into an empty string.
 */
package com.telvalio.origen.domain;

import com.telvalio.origen.model.AnalysisResult;
import com.telvalio.origen.model.ConfidenceLevel;
import com.telvalio.origen.model.EvidenceCode;
import com.telvalio.origen.model.OriginStatus;
import com.telvalio.origen.model.ProductData;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Resolves the origin of a product.
 *
 * Order of evidence:
 * 1. Explicit label of the product being analyzed
 * 2. Centrally verified evidence that is not context-only
 * 3. Verified origin catalog
 * 4. Verified company catalog
 * 5. Product-specific database origins and manufacturing places
 */
public final class OriginResolver {

    /**
     * The class has only static methods, so the private constructor blocks instances.
     */
    private OriginResolver() {
    }

    /**
     * Returns the first source that yields a result, in the class-level order, and never returns
     * null, because the label result is the final fallback. productData may be null or not found;
     * in that case only the label and the catalogs can decide. Every exit goes through
     * withContextualEvidence, so context codes are added whichever branch wins.
     */
    public static AnalysisResult resolve(String barcode, String labelText, ProductData productData) {
        AnalysisResult byLabel = OriginAnalyzer.analyze(barcode, labelText);
        byLabel = strengthenExplicitLabel(labelText, byLabel);
        // A label-derived physical origin, including CONFLICT, ends the search, so database or
        // catalog data can never override what the label itself states.
        if (hasExplicitPhysicalOrigin(byLabel.getStatus())) return withContextualEvidence(byLabel, productData);

        AnalysisResult byCentral = resolveCentralVerified(productData, byLabel);
        // Central evidence that only describes trade context is skipped here, which lets
        // resolution fall through to the catalogs. Its context codes are still added later by
        // withContextualEvidence.
        if (byCentral != null && !isContextOnlyCentralEvidence(productData)) {
            // Company presence is weaker than product data, so a company-catalog match takes over
            // status and confidence. The central evidence is merged in behind it. If the catalog
            // has no match, the central result stands.
            if (byCentral.getEvidence().contains(EvidenceCode.COMPANY_MOROCCO_PRESENCE)) {
                AnalysisResult productFallback = VerifiedCompanyCatalog.resolve(productData);
                if (productFallback != null) return withContextualEvidence(merge(productFallback, byCentral), productData);
            }
            return withContextualEvidence(byCentral, productData);
        }

        // Only the origin catalog receives the barcode, while the company catalog works from
        // productData alone. In both cases the catalog's status wins and the label's evidence
        // codes are appended.
        AnalysisResult byOriginCatalog = VerifiedOriginCatalog.resolve(barcode, productData);
        if (byOriginCatalog != null) return withContextualEvidence(merge(byOriginCatalog, byLabel), productData);

        AnalysisResult byCompanyCatalog = VerifiedCompanyCatalog.resolve(productData);
        if (byCompanyCatalog != null) return withContextualEvidence(merge(byCompanyCatalog, byLabel), productData);

        // From here on the decision rests on free-text database fields. Origins are checked before
        // manufacturing places, and within each the order is Morocco, Israel, then Spain.
        if (productData != null && productData.isFound()) {
            String normalizedOrigins = normalize(productData.getOrigins());
            boolean hasSpain = containsSpain(normalizedOrigins);
            boolean hasMorocco = containsMorocco(normalizedOrigins);
            boolean hasIsrael = containsIsrael(normalizedOrigins);

            // Counts how many of the three countries appear in the origins text. For example,
            // "España, Marruecos" normalizes to "espana, marruecos", giving 1 + 1 + 0 = 2, which
            // is more than 1, so the result is CONFLICT with UNCONFIRMED confidence.
            if ((hasSpain ? 1 : 0) + (hasMorocco ? 1 : 0) + (hasIsrael ? 1 : 0) > 1) {
                List<EvidenceCode> evidence = mergedEvidence(byLabel);
                addUnique(evidence, EvidenceCode.PRODUCT_DB_CONFLICT);
                return withContextualEvidence(new AnalysisResult(OriginStatus.CONFLICT, ConfidenceLevel.UNCONFIRMED, evidence), productData);
            }

            if (hasMorocco) {
                List<EvidenceCode> evidence = mergedEvidence(byLabel);
                addUnique(evidence, EvidenceCode.PRODUCT_DB_ORIGIN_MOROCCO);
                // upper(null) is "", so a missing tier fails every prefix test and the stronger
                // CONFIRMED status applies. For Morocco, only tier C is reduced to a strong
                // relation.
                if (upper(productData.getSourceTier()).startsWith("C_")) {
                    return withContextualEvidence(new AnalysisResult(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM, evidence), productData);
                }
                return withContextualEvidence(new AnalysisResult(OriginStatus.MOROCCO_CONFIRMED, ConfidenceLevel.MEDIUM, evidence), productData);
            }

            if (hasIsrael) {
                List<EvidenceCode> evidence = mergedEvidence(byLabel);
                addUnique(evidence, EvidenceCode.PRODUCT_DB_ORIGIN_ISRAEL);
                // For Israel, both tier C and tier D reduce the claim to a strong relation.
                if (upper(productData.getSourceTier()).startsWith("C_") || upper(productData.getSourceTier()).startsWith("D_")) {
                    return withContextualEvidence(new AnalysisResult(OriginStatus.ISRAEL_STRONG_RELATION, ConfidenceLevel.MEDIUM, evidence), productData);
                }
                return withContextualEvidence(new AnalysisResult(OriginStatus.ISRAEL_CONFIRMED, ConfidenceLevel.MEDIUM, evidence), productData);
            }

            if (hasSpain) {
                List<EvidenceCode> evidence = mergedEvidence(byLabel);
                addUnique(evidence, EvidenceCode.PRODUCT_DB_ORIGIN_SPAIN);
                // For Spain, a tier C or D source does not claim Spain at all; it gives UNKNOWN
                // with UNCONFIRMED confidence while still recording the database evidence code.
                if (upper(productData.getSourceTier()).startsWith("C_") || upper(productData.getSourceTier()).startsWith("D_")) {
                    return withContextualEvidence(new AnalysisResult(OriginStatus.UNKNOWN, ConfidenceLevel.UNCONFIRMED, evidence), productData);
                }
                return withContextualEvidence(new AnalysisResult(OriginStatus.SPAIN_CONFIRMED, ConfidenceLevel.MEDIUM, evidence), productData);
            }

            // The manufacturing-place checks are reached only when the origins text names none of
            // the three countries. These places have no conflict check, so the first country
            // matched in Morocco, Israel, Spain order wins.
            String normalizedPlaces = normalize(productData.getManufacturingPlaces());
            if (containsMorocco(normalizedPlaces)) {
                List<EvidenceCode> evidence = mergedEvidence(byLabel);
                addUnique(evidence, EvidenceCode.PRODUCT_DB_MADE_MOROCCO);
                if (upper(productData.getSourceTier()).startsWith("C_")) {
                    return withContextualEvidence(new AnalysisResult(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM, evidence), productData);
                }
                return withContextualEvidence(new AnalysisResult(OriginStatus.MADE_IN_MOROCCO, ConfidenceLevel.MEDIUM, evidence), productData);
            }

            if (containsIsrael(normalizedPlaces)) {
                List<EvidenceCode> evidence = mergedEvidence(byLabel);
                addUnique(evidence, EvidenceCode.PRODUCT_DB_MADE_ISRAEL);
                if (upper(productData.getSourceTier()).startsWith("C_") || upper(productData.getSourceTier()).startsWith("D_")) {
                    return withContextualEvidence(new AnalysisResult(OriginStatus.ISRAEL_STRONG_RELATION, ConfidenceLevel.MEDIUM, evidence), productData);
                }
                return withContextualEvidence(new AnalysisResult(OriginStatus.MADE_IN_ISRAEL, ConfidenceLevel.MEDIUM, evidence), productData);
            }

            if (containsSpain(normalizedPlaces)) {
                List<EvidenceCode> evidence = mergedEvidence(byLabel);
                addUnique(evidence, EvidenceCode.PRODUCT_DB_MADE_SPAIN);
                if (upper(productData.getSourceTier()).startsWith("C_") || upper(productData.getSourceTier()).startsWith("D_")) {
                    return withContextualEvidence(new AnalysisResult(OriginStatus.UNKNOWN, ConfidenceLevel.UNCONFIRMED, evidence), productData);
                }
                return withContextualEvidence(new AnalysisResult(OriginStatus.MADE_IN_SPAIN, ConfidenceLevel.MEDIUM, evidence), productData);
            }

            // This is reached only when neither the origins nor the manufacturing places name any
            // of the three countries. A match gives at most a strong relation, never a confirmed
            // origin.
            if (MoroccoOfficialCatalog.matches(productData)) {
                List<EvidenceCode> evidence = mergedEvidence(byLabel);
                addUnique(evidence, EvidenceCode.MOROCCO_OFFICIAL_COMPANY);
                addUnique(evidence, EvidenceCode.MADE_IN_MOROCCO_CERTIFIED);
                return withContextualEvidence(new AnalysisResult(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM, evidence), productData);
            }

            // The product was found but named no usable origin, so the label's status and
            // confidence are kept and only the PRODUCT_DB_FOUND_NO_ORIGIN code is added.
            List<EvidenceCode> evidence = mergedEvidence(byLabel);
            addUnique(evidence, EvidenceCode.PRODUCT_DB_FOUND_NO_ORIGIN);
            return withContextualEvidence(new AnalysisResult(byLabel.getStatus(), byLabel.getConfidence(), evidence), productData);
        }

        return withContextualEvidence(byLabel, productData);
    }

    /**
     * Scans the label text for explicit origin phrases. The first
     * matching group sets the status with HIGH confidence and keeps the base evidence. Origin
     * phrases are tried before made-in and packed-in phrases, and Morocco before Israel.
     */
    private static AnalysisResult strengthenExplicitLabel(String labelText, AnalysisResult base) {
        // Besides normalize's lower-casing and accent removal, every run of non-letter, non-digit
        // characters becomes one space. For example, "Pays d'origine: Maroc" becomes "pays d
        // origine maroc", which matches the plain phrases below.
        String normalized = normalize(labelText)
            .replaceAll("[^\\p{L}\\p{N}]+", " ")
            .replaceAll("\\s+", " ")
            .trim();
        // A null or blank label leaves the analyzer's result untouched.
        if (normalized.isEmpty()) return base;

        OriginStatus status = null;
        EvidenceCode evidence = null;

        // Country-of-origin phrases give the CONFIRMED statuses, made-in phrases give MADE_IN, and
        // packed-in phrases give PACKED_IN. Matching is by substring, so "origin morocco" is also
        // found inside "country of origin morocco".
        if (containsAny(normalized,
            "producto de marruecos", "pais de origen marruecos", "origen marruecos",
            "produto de marrocos", "pais de origem marrocos", "origem marrocos",
            "product of morocco", "country of origin morocco", "origin morocco",
            "produit du maroc", "pays d origine maroc", "origine maroc",
            "prodotto del marocco", "paese di origine marocco", "origine marocco",
            "ursprungsland marokko", "herkunft marokko",
            "kraj pochodzenia maroko", "pochodzenie maroko",
            "land van oorsprong marokko", "herkomst marokko",
            "ursprungsland marocko", "ursprung marocko",
            "opprinnelsesland marokko", "opprinnelse marokko",
            "\u00d1\u0081\u00d1\u201a\u00d1\u20ac\u00d0\u00b0\u00d0\u00bd\u00d0\u00b0 \u00d0\u00bf\u00d1\u20ac\u00d0\u00be\u00d0\u00b8\u00d1\u0081\u00d1\u2026\u00d0\u00be\u00d0\u00b6\u00d0\u00b4\u00d0\u00b5\u00d0\u00bd\u00d0\u00b8\u00d1\u008f \u00d0\u00bc\u00d0\u00b0\u00d1\u20ac\u00d0\u00be\u00d0\u00ba\u00d0\u00ba\u00d0\u00be",
            "\u00d0\u00bf\u00d1\u20ac\u00d0\u00be\u00d0\u00b8\u00d1\u0081\u00d1\u2026\u00d0\u00be\u00d0\u00b6\u00d0\u00b4\u00d0\u00b5\u00d0\u00bd\u00d0\u00b8\u00d0\u00b5 \u00d0\u00bc\u00d0\u00b0\u00d1\u20ac\u00d0\u00be\u00d0\u00ba\u00d0\u00ba\u00d0\u00be",
            "\u00d0\u00ba\u00d1\u20ac\u00d0\u00b0\u00d1\u2014\u00d0\u00bd\u00d0\u00b0 \u00d0\u00bf\u00d0\u00be\u00d1\u2026\u00d0\u00be\u00d0\u00b4\u00d0\u00b6\u00d0\u00b5\u00d0\u00bd\u00d0\u00bd\u00d1\u008f \u00d0\u00bc\u00d0\u00b0\u00d1\u20ac\u00d0\u00be\u00d0\u00ba\u00d0\u00ba\u00d0\u00be",
            "\u00d0\u00bf\u00d0\u00be\u00d1\u2026\u00d0\u00be\u00d0\u00b4\u00d0\u00b6\u00d0\u00b5\u00d0\u00bd\u00d0\u00bd\u00d1\u008f \u00d0\u00bc\u00d0\u00b0\u00d1\u20ac\u00d0\u00be\u00d0\u00ba\u00d0\u00ba\u00d0\u00be")) {
            status = OriginStatus.MOROCCO_CONFIRMED;
            evidence = EvidenceCode.LABEL_ORIGIN_MOROCCO;
        } else if (containsAny(normalized,
            "fabricado en marruecos", "fabricado em marrocos", "made in morocco",
            "fabrique au maroc", "prodotto in marocco", "hergestellt in marokko",
            "wyprodukowano w maroku", "gemaakt in marokko", "tillverkad i marocko",
            "produsert i marokko",
            "\u00d1\u0081\u00d0\u00b4\u00d0\u00b5\u00d0\u00bb\u00d0\u00b0\u00d0\u00bd\u00d0\u00be \u00d0\u00b2 \u00d0\u00bc\u00d0\u00b0\u00d1\u20ac\u00d0\u00be\u00d0\u00ba\u00d0\u00ba\u00d0\u00be",
            "\u00d0\u00b2\u00d0\u00b8\u00d0\u00b3\u00d0\u00be\u00d1\u201a\u00d0\u00be\u00d0\u00b2\u00d0\u00bb\u00d0\u00b5\u00d0\u00bd\u00d0\u00be \u00d0\u00b2 \u00d0\u00bc\u00d0\u00b0\u00d1\u20ac\u00d0\u00be\u00d0\u00ba\u00d0\u00ba\u00d0\u00be")) {
            status = OriginStatus.MADE_IN_MOROCCO;
            evidence = EvidenceCode.LABEL_MADE_MOROCCO;
        } else if (containsAny(normalized,
            "envasado en marruecos", "embalado em marrocos", "packed in morocco",
            "conditionne au maroc", "confezionato in marocco", "verpackt in marokko",
            "zapakowano w maroku", "verpakt in marokko", "forpackad i marocko",
            "pakket i marokko",
            "\u00d1\u0192\u00d0\u00bf\u00d0\u00b0\u00d0\u00ba\u00d0\u00be\u00d0\u00b2\u00d0\u00b0\u00d0\u00bd\u00d0\u00be \u00d0\u00b2 \u00d0\u00bc\u00d0\u00b0\u00d1\u20ac\u00d0\u00be\u00d0\u00ba\u00d0\u00ba\u00d0\u00be",
            "\u00d1\u0192\u00d0\u00bf\u00d0\u00b0\u00d0\u00ba\u00d0\u00be\u00d0\u00b2\u00d0\u00b0\u00d0\u00bd\u00d0\u00be \u00d0\u00b2 \u00d0\u00bc\u00d0\u00b0\u00d1\u20ac\u00d0\u00be\u00d0\u00ba\u00d0\u00ba\u00d0\u00be")) {
            status = OriginStatus.PACKED_IN_MOROCCO;
            evidence = EvidenceCode.LABEL_PACKED_MOROCCO;
        } else if (containsAny(normalized,
            "producto de israel", "pais de origen israel", "origen israel",
            "product of israel", "country of origin israel", "origin israel",
            "produit d israel", "pays d origine israel", "origine israel",
            "prodotto di israele", "paese di origine israele", "origine israele",
            "ursprungsland israel", "herkunft israel",
            "kraj pochodzenia izrael", "pochodzenie izrael",
            "produto de israel", "pais de origem israel", "origem israel")) {
            status = OriginStatus.ISRAEL_CONFIRMED;
            evidence = EvidenceCode.LABEL_ORIGIN_ISRAEL;
        } else if (containsAny(normalized,
            "fabricado en israel", "made in israel", "fabrique en israel",
            "prodotto in israele", "hergestellt in israel",
            "wyprodukowano w izraelu", "fabricado em israel",
            "gemaakt in israel")) {
            status = OriginStatus.MADE_IN_ISRAEL;
            evidence = EvidenceCode.LABEL_MADE_ISRAEL;
        } else if (containsAny(normalized,
            "envasado en israel", "packed in israel", "conditionne en israel",
            "confezionato in israele", "verpackt in israel",
            "zapakowano w izraelu", "embalado em israel",
            "verpakt in israel")) {
            status = OriginStatus.PACKED_IN_ISRAEL;
            evidence = EvidenceCode.LABEL_PACKED_ISRAEL;
        }

        if (status == null || evidence == null) return base;

        // The copy keeps the base evidence first and appends the label code once, so base's own
        // list is left unchanged.
        List<EvidenceCode> result = new ArrayList<>(base.getEvidence());
        addUnique(result, evidence);
        return new AnalysisResult(status, ConfidenceLevel.HIGH, result);
    }

    /**
     * Returns true on the first pattern that occurs anywhere in value, and false when no patterns
     * are given.
     */
    private static boolean containsAny(String value, String... patterns) {
        for (String pattern : patterns) {
            if (value.contains(pattern)) return true;
        }
        return false;
    }

    /**
     * Covers origin, made-in and packed-in statuses plus CONFLICT. Relation, registry and unknown
     * statuses fall outside it, so they let resolution continue to other sources.
     */
    private static boolean hasExplicitPhysicalOrigin(OriginStatus status) {
        return status == OriginStatus.SPAIN_100_CONFIRMED ||
            status == OriginStatus.SPAIN_CONFIRMED ||
            status == OriginStatus.MOROCCO_CONFIRMED ||
            status == OriginStatus.ISRAEL_CONFIRMED ||
            status == OriginStatus.MADE_IN_SPAIN ||
            status == OriginStatus.MADE_IN_MOROCCO ||
            status == OriginStatus.MADE_IN_ISRAEL ||
            status == OriginStatus.PACKED_IN_SPAIN ||
            status == OriginStatus.PACKED_IN_MOROCCO ||
            status == OriginStatus.PACKED_IN_ISRAEL ||
            status == OriginStatus.OTHER_COUNTRY_CONFIRMED ||
            status == OriginStatus.CONFLICT;
    }

    /**
     * Turns the central record into a result, or returns null so resolve moves on. It returns null
     * when the product is absent, not found or not centrally verified, or when the verified status
     * is not an OriginStatus name. It also returns null for a full origin from tier D, for a
     * non-Moroccan full origin backed only by company evidence, and when clampByTier rejects it.
     * The status adjustments below run in a fixed order, because later checks test the status
     * produced by earlier ones.
     */
    private static AnalysisResult resolveCentralVerified(ProductData productData, AnalysisResult baseResult) {
        if (productData == null || !productData.isFound() || !productData.isCentrallyVerified()) return null;

        OriginStatus status;
        try {
            // Enum.valueOf throws for null or unknown names, and the catch turns either case into
            // "no central result".
            status = OriginStatus.valueOf(productData.getVerifiedStatus());
        } catch (Exception e) {
            return null;
        }

        String tier = upper(productData.getSourceTier());
        String evidenceType = upper(productData.getEvidenceType());
        String authority = upper(productData.getAuthority());

        // All flags are computed once from the upper-cased evidence type and authority, so the
        // substring checks in the helpers are case-insensitive and safe on null.
        boolean strictManufacturerProof = isProductionSiteEvidence(evidenceType);
        boolean directOriginProof = isDirectProductOriginEvidence(evidenceType);
        boolean icexCompanyProof = authority.contains("ICEX");
        boolean icexPresence = icexCompanyProof && isIcexPresenceEvidence(evidenceType);
        boolean icexProductive = icexCompanyProof && isIcexProductiveEvidence(evidenceType);
        boolean moroccoProductiveCompanyProof = isMoroccoCompanyProductiveEvidence(evidenceType, authority);
        boolean camaraImporterProof = isCamaraSpainAuthority(authority) && isCamaraImporterMoroccoEvidence(evidenceType);
        boolean companyProof = isCompanyPresenceEvidence(evidenceType, authority) || icexPresence || icexProductive;
        boolean moroccoCompanyProof = moroccoProductiveCompanyProof || icexProductive;
        boolean productSpecificProductionProof = isProductSpecificProductionEvidence(evidenceType);

        // Community tags on a tier C source can only express a relation. Any Moroccan or Israeli
        // origin, made-in, packed-in or registry status is therefore lowered to the matching
        // strong relation.
        if (tier.startsWith("C_") &&
            (evidenceType.equals("COMMUNITY_ORIGIN_TAG") || evidenceType.equals("COMMUNITY_MANUFACTURING_TAG"))) {
            if (status == OriginStatus.MOROCCO_CONFIRMED || status == OriginStatus.MADE_IN_MOROCCO ||
                status == OriginStatus.PACKED_IN_MOROCCO || status == OriginStatus.MOROCCO_REGISTRY_MATCH) {
                status = OriginStatus.MOROCCO_STRONG_RELATION;
            } else if (status == OriginStatus.ISRAEL_CONFIRMED || status == OriginStatus.MADE_IN_ISRAEL ||
                status == OriginStatus.PACKED_IN_ISRAEL || status == OriginStatus.ISRAEL_REGISTRY_MATCH) {
                status = OriginStatus.ISRAEL_STRONG_RELATION;
            }
        }

        if (status == OriginStatus.ISRAEL_REGISTRY_MATCH) {
            status = OriginStatus.ISRAEL_STRONG_RELATION;
        }

        // A community label verified for this barcode raises a strong relation back to confirmed.
        // Because this runs after the tier C step, a tier C community label of this kind still
        // ends up confirmed.
        boolean barcodeSpecificPrivateLabel = productData.isCentrallyVerified() &&
            (evidenceType.contains("COMMUNITY_AUTO_VERIFIED_LABEL_MOROCCO") ||
                evidenceType.contains("COMMUNITY_VERIFIED_LABEL_ORIGIN_MOROCCO"));
        if (barcodeSpecificPrivateLabel && status == OriginStatus.MOROCCO_STRONG_RELATION) {
            status = OriginStatus.MOROCCO_CONFIRMED;
        }
        boolean barcodeSpecificIsraeliLabel = productData.isCentrallyVerified() &&
            (evidenceType.contains("COMMUNITY_AUTO_VERIFIED_LABEL_ISRAEL") ||
                evidenceType.contains("COMMUNITY_VERIFIED_LABEL_ORIGIN_ISRAEL"));
        if (barcodeSpecificIsraeliLabel && status == OriginStatus.ISRAEL_STRONG_RELATION) {
            status = OriginStatus.ISRAEL_CONFIRMED;
        }

        // An UNKNOWN status backed by a Moroccan company, productive-activity or importer signal
        // is raised to a Moroccan strong relation.
        if ((icexPresence || icexProductive || moroccoCompanyProof || camaraImporterProof) &&
            status == OriginStatus.UNKNOWN) {
            status = OriginStatus.MOROCCO_STRONG_RELATION;
        }

        // A Moroccan product claim backed only by company, productive-company or importer evidence
        // becomes a strong relation. It keeps its status only with direct origin proof or
        // product-specific production evidence. Every product-specific keyword is also a
        // production-site keyword, so the middle test is false only for product-specific evidence.
        if ((companyProof || moroccoCompanyProof || camaraImporterProof) &&
            isMoroccoProductClaim(status) && !directOriginProof &&
            (!productSpecificProductionProof || !strictManufacturerProof) &&
            status != OriginStatus.MOROCCO_REGISTRY_MATCH) {
            status = OriginStatus.MOROCCO_STRONG_RELATION;
        }

        if (tier.startsWith("D_") && isFullOrigin(status)) {
            return null;
        }

        // Company presence alone cannot confirm a country of origin. A Moroccan confirmation is
        // kept as a strong relation, while any other full origin discards the central result
        // entirely.
        if (isFullOrigin(status) && companyProof && !directOriginProof) {
            if (status == OriginStatus.MOROCCO_CONFIRMED) {
                status = OriginStatus.MOROCCO_STRONG_RELATION;
            } else {
                return null;
            }
        }

        // A missing or unrecognized stored confidence defaults to MEDIUM before the tier limits
        // are applied.
        ConfidenceLevel confidence;
        try {
            confidence = ConfidenceLevel.valueOf(productData.getVerifiedConfidence());
        } catch (Exception e) {
            confidence = ConfidenceLevel.MEDIUM;
        }
        confidence = clampByTier(confidence, tier, status, evidenceType);
        if (confidence == null) return null; // Tier D never confirms a full origin.

        // Strong relations never carry HIGH confidence, even from tier A.
        if ((status == OriginStatus.MOROCCO_STRONG_RELATION || status == OriginStatus.ISRAEL_STRONG_RELATION) &&
            confidence == ConfidenceLevel.HIGH) {
            confidence = ConfidenceLevel.MEDIUM;
        }

        // Evidence starts from the label result, then gains the central marker, one tier code for
        // the A to D prefixes (none for any other prefix), and codes for each recognized authority
        // or evidence flag.
        List<EvidenceCode> evidence = mergedEvidence(baseResult);
        addUnique(evidence, EvidenceCode.CENTRAL_VERIFIED);
        if (tier.startsWith("A_")) addUnique(evidence, EvidenceCode.SOURCE_TIER_A);
        else if (tier.startsWith("B_")) addUnique(evidence, EvidenceCode.SOURCE_TIER_B);
        else if (tier.startsWith("C_")) addUnique(evidence, EvidenceCode.SOURCE_TIER_C);
        else if (tier.startsWith("D_")) addUnique(evidence, EvidenceCode.SOURCE_TIER_D);

        if (authority.contains("ONSSA")) addUnique(evidence, EvidenceCode.ONSSA_REGISTRY_SIGNAL);
        if (authority.contains("OMPIC")) addUnique(evidence, EvidenceCode.OMPIC_REGISTRY_SIGNAL);
        if (icexCompanyProof) {
            addUnique(evidence, EvidenceCode.ICEX_OFFICIAL_SOURCE);
        }
        if (icexPresence || icexProductive) {
            addUnique(evidence, EvidenceCode.ICEX_COMPANY_MOROCCO_PRESENCE);
        }
        if (icexProductive) {
            addUnique(evidence, EvidenceCode.ICEX_PRODUCTIVE_ACTIVITY_MOROCCO);
        }
        if (moroccoCompanyProof) {
            addUnique(evidence, EvidenceCode.MOROCCO_PRODUCTIVE_COMPANY_PRESENCE);
        }
        if (camaraImporterProof) {
            addUnique(evidence, EvidenceCode.CAMARA_IMPORTER_MOROCCO);
        }
        if (authority.contains("TRACES")) addUnique(evidence, EvidenceCode.EU_TRACES_REGISTRY_SIGNAL);
        if (authority.contains("MADE IN MOROCCO") || authority.contains("MCINET")) {
            addUnique(evidence, EvidenceCode.MADE_IN_MOROCCO_CERTIFIED);
        }
        if (authority.contains("GS1") && status == OriginStatus.MOROCCO_STRONG_RELATION) {
            addUnique(evidence, EvidenceCode.GS1_LICENSEE_MOROCCO);
        }
        // Company presence is tied to Morocco either by the authority text or by the final status
        // being a Moroccan strong relation.
        if (companyProof && (authority.contains("MOROCC") || authority.contains("MAROC") ||
            authority.contains("ONSSA") || authority.contains("OMPIC") ||
            status == OriginStatus.MOROCCO_STRONG_RELATION)) {
            addUnique(evidence, EvidenceCode.COMPANY_MOROCCO_PRESENCE);
        }
        if (strictManufacturerProof && status == OriginStatus.MADE_IN_SPAIN) {
            addUnique(evidence, EvidenceCode.VERIFIED_PRODUCTION_SITE_SPAIN);
        }
        if (productData.isManufacturerVerified() && status == OriginStatus.MADE_IN_SPAIN) {
            addUnique(evidence, EvidenceCode.VERIFIED_MANUFACTURER_SPAIN);
        }

        return new AnalysisResult(status, confidence, evidence);
    }

    /**
     * Caps confidence by source tier. Tier A is unchanged. Tier B keeps HIGH only for a made-in
     * status backed by production-site evidence. Tier C and unknown prefixes turn HIGH into
     * MEDIUM. Tier D gives LOW, or null for a full origin. For example, tier "B_X" with HIGH and
     * SPAIN_CONFIRMED gives MEDIUM, while tier "D_X" with HIGH and MADE_IN_MOROCCO gives LOW.
     */
    private static ConfidenceLevel clampByTier(ConfidenceLevel confidence, String tier, OriginStatus status, String evidenceType) {
        if (tier.startsWith("A_")) return confidence;

        if (tier.startsWith("B_")) {
            if (confidence == ConfidenceLevel.HIGH
                && (status == OriginStatus.MADE_IN_SPAIN
                    || status == OriginStatus.MADE_IN_MOROCCO
                    || status == OriginStatus.MADE_IN_ISRAEL)
                && isProductionSiteEvidence(evidenceType)) {
                return ConfidenceLevel.HIGH;
            }

            return confidence == ConfidenceLevel.HIGH ? ConfidenceLevel.MEDIUM : confidence;
        }

        if (tier.startsWith("C_")) {
            return confidence == ConfidenceLevel.HIGH ? ConfidenceLevel.MEDIUM : confidence;
        }

        if (tier.startsWith("D_")) {
            return isFullOrigin(status) ? null : ConfidenceLevel.LOW;
        }

        return confidence == ConfidenceLevel.HIGH ? ConfidenceLevel.MEDIUM : confidence;
    }

    /**
     * This is a substring test on the upper-cased evidence type, so any type that contains one of
     * these keywords counts, whatever its prefix or suffix.
     */
    private static boolean isProductionSiteEvidence(String evidenceType) {
        return evidenceType.contains("VERIFIED_PRODUCTION_SITE") ||
            evidenceType.contains("OFFICIAL_PRODUCTION_SITE") ||
            evidenceType.contains("PRODUCT_PRODUCTION_SITE") ||
            evidenceType.contains("GTIN_PRODUCTION_SITE") ||
            evidenceType.contains("PRODUCT_MANUFACTURING_SITE") ||
            evidenceType.contains("GTIN_MANUFACTURING_SITE") ||
            evidenceType.contains("LABEL_PRODUCTION_SITE_MATCH") ||
            evidenceType.contains("FACTORY_PRODUCTION") ||
            evidenceType.contains("MANUFACTURER_PRODUCTION");
    }

    /**
     * Any evidence type containing one of these keywords counts as direct origin proof. That proof
     * blocks the company-only downgrades in resolveCentralVerified and excludes the record from
     * the authority-based context rules.
     */
    private static boolean isDirectProductOriginEvidence(String evidenceType) {
        return evidenceType.contains("OFFICIAL_ORIGIN") ||
            evidenceType.contains("PRODUCT_ORIGIN") ||
            evidenceType.contains("LABEL_ORIGIN") ||
            evidenceType.contains("ORIGIN_CERTIFICATE") ||
            evidenceType.contains("COMMUNITY_AUTO_VERIFIED_LABEL_MOROCCO") ||
            evidenceType.contains("COMMUNITY_VERIFIED_LABEL_ORIGIN_MOROCCO") ||
            evidenceType.contains("COMMUNITY_AUTO_VERIFIED_LABEL_ISRAEL") ||
            evidenceType.contains("COMMUNITY_VERIFIED_LABEL_ORIGIN_ISRAEL");
    }

    /**
     * Only ESTABLISHMENT and OPERATOR must match exactly; the rest match as substrings. Certain
     * authorities also count as company presence on their own, unless the evidence type is direct
     * origin or product-specific production evidence.
     */
    private static boolean isCompanyPresenceEvidence(String evidenceType, String authority) {
        return evidenceType.contains("COMPANY_PRESENCE") ||
            evidenceType.contains("COMMERCIAL_REGISTRY") ||
            evidenceType.contains("OPERATOR_REGISTRATION") ||
            evidenceType.contains("COMPANY_REGISTRATION") ||
            evidenceType.contains("ESTABLISHMENT_REGISTRATION") ||
            evidenceType.equals("ESTABLISHMENT") ||
            evidenceType.equals("OPERATOR") ||
            ((authority.contains("OMPIC") || authority.contains("ICEX")) &&
                !isDirectProductOriginEvidence(evidenceType) &&
                !isProductSpecificProductionEvidence(evidenceType));
    }


    private static boolean isIcexPresenceEvidence(String evidenceType) {
        return evidenceType.contains("ICEX_COMPANY_ESTABLISHED") ||
            evidenceType.contains("ICEX_INVESTMENT") ||
            evidenceType.contains("ICEX_COMPANY_PRESENCE") ||
            evidenceType.contains("SPANISH_COMPANY_ESTABLISHED_MOROCCO") ||
            evidenceType.contains("COMPANY_PRESENCE");
    }

    private static boolean isIcexProductiveEvidence(String evidenceType) {
        return evidenceType.contains("ICEX_PRODUCTIVE_ACTIVITY") ||
            evidenceType.contains("ICEX_LOCAL_PRODUCTION") ||
            evidenceType.contains("ICEX_MANUFACTURING_ACTIVITY") ||
            evidenceType.contains("ICEX_AGRICULTURAL_ACTIVITY");
    }

    /**
     * Matches the listed chamber names in the upper-cased authority text, both with and without
     * accented spellings.
     */
    private static boolean isCamaraSpainAuthority(String authority) {
        return authority.contains("CAMARA DE ESPANA") ||
            authority.contains("CAMARA ESPANA") ||
            authority.contains("CAMARA DE COMERCIO DE ESPANA") ||
            authority.contains("CAMARA OFICIAL") ||
            authority.contains("C\u00c3\u0081MARA DE ESPA\u00c3\u2018A") ||
            authority.contains("C\u00c3\u0081MARA ESPA\u00c3\u2018A") ||
            authority.contains("C\u00c3\u0081MARA DE COMERCIO DE ESPA\u00c3\u2018A") ||
            authority.contains("C\u00c3\u0081MARA OFICIAL");
    }

    private static boolean isCamaraImporterMoroccoEvidence(String evidenceType) {
        return evidenceType.contains("CAMARA_IMPORTER_MOROCCO") ||
            evidenceType.contains("IMPORTER_MOROCCO_PRODUCT") ||
            evidenceType.contains("MOROCCO_IMPORT_TRADE_LINK") ||
            evidenceType.contains("IMPORTER_COUNTRY_PRODUCT_MATCH");
    }

    /**
     * Marks a verified record as context only when its evidence type names a trade or alert
     * context, or when its authority is one of the context sources checked below. A record that is
     * absent or not centrally verified is never context only.
     */
    private static boolean isContextOnlyCentralEvidence(ProductData productData) {
        if (productData == null || !productData.isFound() || !productData.isCentrallyVerified()) return false;

        String authority = upper(productData.getAuthority());
        String evidenceType = upper(productData.getEvidenceType());
        if (evidenceType.contains("DATACOMEX_") || evidenceType.contains("MAPA_TRADE_CONTEXT")) return true;
        if (evidenceType.contains("RASFF_") && evidenceType.contains("CONTEXT")) return true;

        return authority.contains("DATACOMEX") ||
            (authority.contains("MAPA") && evidenceType.contains("TRADE")) ||
            (authority.contains("RASFF") && !isDirectProductOriginEvidence(evidenceType));
    }

    /**
     * Company-level production sites count as productive presence. An authority-backed production
     * site counts only when it is not tied to a specific product.
     */
    private static boolean isMoroccoCompanyProductiveEvidence(String evidenceType, String authority) {
        return evidenceType.contains("COMPANY_PRODUCTION_SITE") ||
            evidenceType.contains("MANUFACTURER_MOROCCO_SITE") ||
            evidenceType.contains("ONSSA_PRODUCTION_SITE") ||
            evidenceType.contains("AGRICULTURAL_PRODUCTION_SITE") ||
            (authority.contains("ONSSA") && isProductionSiteEvidence(evidenceType) && !isProductSpecificProductionEvidence(evidenceType));
    }

    private static boolean isProductSpecificProductionEvidence(String evidenceType) {
        return evidenceType.contains("PRODUCT_PRODUCTION_SITE") ||
            evidenceType.contains("GTIN_PRODUCTION_SITE") ||
            evidenceType.contains("PRODUCT_MANUFACTURING_SITE") ||
            evidenceType.contains("GTIN_MANUFACTURING_SITE") ||
            evidenceType.contains("LABEL_PRODUCTION_SITE_MATCH");
    }

    /**
     * MOROCCO_REGISTRY_MATCH is not a product claim here, so it is never caught by the
     * company-only downgrade.
     */
    private static boolean isMoroccoProductClaim(OriginStatus status) {
        return status == OriginStatus.MOROCCO_CONFIRMED ||
            status == OriginStatus.MADE_IN_MOROCCO ||
            status == OriginStatus.PACKED_IN_MOROCCO ||
            status == OriginStatus.MOROCCO_STRONG_RELATION;
    }

    /**
     * Only country-of-origin confirmations count as a full origin. Made-in and packed-in statuses
     * are excluded, so tier D can still report them, with LOW confidence.
     */
    private static boolean isFullOrigin(OriginStatus status) {
        return status == OriginStatus.SPAIN_100_CONFIRMED ||
            status == OriginStatus.SPAIN_CONFIRMED ||
            status == OriginStatus.MOROCCO_CONFIRMED ||
            status == OriginStatus.ISRAEL_CONFIRMED ||
            status == OriginStatus.OTHER_COUNTRY_CONFIRMED;
    }

    /**
     * Appends importer, trade, alert and seasonality context codes to any result while keeping its
     * status and confidence. A null result, or a product that is absent or not found, is returned
     * unchanged.
     */
    private static AnalysisResult withContextualEvidence(AnalysisResult result, ProductData productData) {
        if (result == null || productData == null || !productData.isFound()) return result;

        List<EvidenceCode> evidence = new ArrayList<>(result.getEvidence());
        String authority = upper(productData.getAuthority());
        String evidenceType = upper(productData.getEvidenceType());

        if (isCamaraSpainAuthority(authority) && isCamaraImporterMoroccoEvidence(evidenceType)) {
            addUnique(evidence, EvidenceCode.CAMARA_IMPORTER_MOROCCO);
        }
        if (authority.contains("DATACOMEX") || evidenceType.contains("DATACOMEX_MOROCCO_CONTEXT")) {
            addUnique(evidence, EvidenceCode.DATACOMEX_MOROCCO_CONTEXT);
        }
        if ((authority.contains("RASFF") && !isDirectProductOriginEvidence(evidenceType)) ||
            evidenceType.contains("RASFF_MOROCCO_CONTEXT")) {
            addUnique(evidence, EvidenceCode.RASFF_MOROCCO_CONTEXT);
        }
        if ((authority.contains("MAPA") && evidenceType.contains("TRADE")) ||
            evidenceType.contains("MAPA_MOROCCO_TRADE_CONTEXT")) {
            addUnique(evidence, EvidenceCode.MAPA_MOROCCO_TRADE_CONTEXT);
        }
        // The season check runs only for fresh produce, so the out-of-season code always appears
        // together with the origin-label-required code.
        if (SpanishSeasonalityCatalog.isFreshProduce(productData)) {
            addUnique(evidence, EvidenceCode.FRESH_PRODUCE_ORIGIN_LABEL_REQUIRED);
            if (SpanishSeasonalityCatalog.isOutOfSpanishSeason(productData)) {
                addUnique(evidence, EvidenceCode.SPANISH_SEASONALITY_OUT_OF_SEASON);
            }
        }
        return new AnalysisResult(result.getStatus(), result.getConfidence(), evidence);
    }

    /**
     * Keeps primary's status and confidence, then appends extra's codes after primary's own in
     * their existing order, skipping duplicates.
     */
    private static AnalysisResult merge(AnalysisResult primary, AnalysisResult extra) {
        List<EvidenceCode> evidence = new ArrayList<>(primary.getEvidence());
        for (EvidenceCode code : extra.getEvidence()) {
            addUnique(evidence, code);
        }
        return new AnalysisResult(primary.getStatus(), primary.getConfidence(), evidence);
    }

    private static List<EvidenceCode> mergedEvidence(AnalysisResult base) {
        return new ArrayList<>(base.getEvidence());
    }

    /**
     * The linear contains check keeps each code at most once while keeping insertion order.
     */
    private static void addUnique(List<EvidenceCode> evidence, EvidenceCode code) {
        if (!evidence.contains(code)) evidence.add(code);
    }

    /**
     * Expects normalized input: lower case with accents removed, so "España" arrives as "espana".
     * Matches are substrings, so a country name inside a longer word also counts.
     */
    private static boolean containsSpain(String value) {
        return value.contains("spain") ||
            value.contains("espana") ||
            value.contains("espan") ||
            value.contains("spanien") ||
            value.contains("spagna") ||
            value.contains("hiszpania");
    }

    private static boolean containsMorocco(String value) {
        return value.contains("morocco") ||
            value.contains("marruecos") ||
            value.contains("maroc") ||
            value.contains("marokko") ||
            value.contains("marocco") ||
            value.contains("marrocos") ||
            value.contains("maroko") ||
            value.contains("\u00d8\u00a7\u00d9\u201e\u00d9\u2026\u00d8\u00ba\u00d8\u00b1\u00d8\u00a8");
    }


    private static boolean containsIsrael(String value) {
        return value.contains("israel") || value.contains("israele") || value.contains("izrael") || value.contains("\u00d7\u2122\u00d7\u00a9\u00d7\u00a8\u00d7\u0090\u00d7\u0153");
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the \p{M} pass
     * removes. For example, " Fabriqué  au Maroc" becomes "fabrique au maroc".
     */
    private static String normalize(String value) {
        String text = value == null ? "" : value;
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * Returns "" for null, so every prefix and contains test on tier, authority and evidence type
     * is null-safe.
     */
    private static String upper(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }
}
