/*
 * Checks OriginResolver.resolve, which combines a code, label text and a ProductData record from
 * catalogs or product databases into one verdict. The tests fix the order of sources: a label
 * claim beats the catalog, a central record is weighed by its source tier and evidence type, and
 * database origins and manufacturing places come after that, with the Moroccan official catalog
 * checked against brands. Most cases build a record with the Product helpers and resolve it
 * against one fixed code and an empty label, so the verdict comes from the record.
 */
package com.telvalio.origen.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvalio.origen.Product;
import com.telvalio.origen.model.AnalysisResult;
import com.telvalio.origen.model.ConfidenceLevel;
import com.telvalio.origen.model.EvidenceCode;
import com.telvalio.origen.model.OriginStatus;
import com.telvalio.origen.model.ProductData;

import org.junit.Test;

public class OriginResolverTest {
    /**
     * On its own this code's prefix gives UNKNOWN, so any other status in these tests comes from
     * the product record.
     */
    private static final String CODE = "5000000000000";

    private static AnalysisResult resolve(ProductData product) {
        return OriginResolver.resolve(CODE, "", product);
    }

    private static void assertVerdict(OriginStatus status, ConfidenceLevel confidence, AnalysisResult result) {
        assertEquals(status, result.getStatus());
        assertEquals(confidence, result.getConfidence());
    }

    @Test
    public void labelBeatsCatalogsAndDatabases() {
        String code = "8437008459103";
        // The catalog record for this code makes the product Spanish, yet the Moroccan label claim
        // wins and no central or official-Spain evidence is kept.
        AnalysisResult result = OriginResolver.resolve(code, "Producto de Marruecos", VerifiedProductCatalog.identify(code));
        assertVerdict(OriginStatus.MOROCCO_CONFIRMED, ConfidenceLevel.HIGH, result);
        assertFalse(result.getEvidence().contains(EvidenceCode.CENTRAL_VERIFIED));
        assertFalse(result.getEvidence().contains(EvidenceCode.VERIFIED_OFFICIAL_SPAIN));
        // Without a label the catalog's central record decides.
        assertVerdict(OriginStatus.SPAIN_CONFIRMED, ConfidenceLevel.HIGH,
                OriginResolver.resolve(code, "", VerifiedProductCatalog.identify(code)));
    }

    @Test
    public void centralEvidenceByTierAndType() {
        // Tier A with an official-origin type keeps the status at HIGH and adds CENTRAL_VERIFIED
        // and SOURCE_TIER_A.
        AnalysisResult official = resolve(Product.central("SPAIN_CONFIRMED", "HIGH", "A_OFFICIAL", "", "OFFICIAL_ORIGIN"));
        assertVerdict(OriginStatus.SPAIN_CONFIRMED, ConfidenceLevel.HIGH, official);
        assertTrue(official.getEvidence().contains(EvidenceCode.CENTRAL_VERIFIED));
        assertTrue(official.getEvidence().contains(EvidenceCode.SOURCE_TIER_A));
        // Tier B keeps HIGH only for a made-in status proved by a production site.
        assertVerdict(OriginStatus.MADE_IN_SPAIN, ConfidenceLevel.HIGH,
                resolve(Product.central("MADE_IN_SPAIN", "HIGH", "B_MANUFACTURER", "", "OFFICIAL_PRODUCTION_SITE")));
        // The same tier and production-site type with a packed-in status falls to MEDIUM.
        assertVerdict(OriginStatus.PACKED_IN_SPAIN, ConfidenceLevel.MEDIUM,
                resolve(Product.central("PACKED_IN_SPAIN", "HIGH", "B_MANUFACTURER", "", "OFFICIAL_PRODUCTION_SITE")));
        // A missing confidence counts as MEDIUM; an unknown status drops the central record.
        assertVerdict(OriginStatus.SPAIN_CONFIRMED, ConfidenceLevel.MEDIUM,
                resolve(Product.central("SPAIN_CONFIRMED", "", "A_OFFICIAL", "", "OFFICIAL_ORIGIN")));
        assertVerdict(OriginStatus.UNKNOWN, ConfidenceLevel.UNCONFIRMED,
                resolve(Product.central("SOMEWHERE", "HIGH", "A_OFFICIAL", "", "OFFICIAL_ORIGIN")));
    }

    @Test
    public void centralEvidenceDowngrades() {
        // Community tags at tier C give only a strong relation, unless a verified label restores it.
        assertVerdict(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM,
                resolve(Product.central("MOROCCO_CONFIRMED", "HIGH", "C_COMMUNITY", "", "COMMUNITY_ORIGIN_TAG")));
        // Adding verified-label evidence restores MOROCCO_CONFIRMED, but confidence stays MEDIUM
        // instead of returning to HIGH.
        assertVerdict(OriginStatus.MOROCCO_CONFIRMED, ConfidenceLevel.MEDIUM,
                resolve(Product.central("MOROCCO_CONFIRMED", "HIGH", "C_COMMUNITY", "",
                        "COMMUNITY_ORIGIN_TAG COMMUNITY_VERIFIED_LABEL_ORIGIN_MOROCCO")));
        // Even at tier A an Israeli registry match becomes ISRAEL_STRONG_RELATION at MEDIUM.
        assertVerdict(OriginStatus.ISRAEL_STRONG_RELATION, ConfidenceLevel.MEDIUM,
                resolve(Product.central("ISRAEL_REGISTRY_MATCH", "HIGH", "A_OFFICIAL", "", "REGISTRY")));
        // Tier D never yields a full origin: the record is dropped.
        assertVerdict(OriginStatus.UNKNOWN, ConfidenceLevel.UNCONFIRMED,
                resolve(Product.central("SPAIN_CONFIRMED", "HIGH", "D_HINT", "", "OFFICIAL_ORIGIN")));
        // A prefix relation survives tier D, capped at LOW.
        assertVerdict(OriginStatus.GS1_MOROCCO_RELATION, ConfidenceLevel.LOW,
                resolve(Product.central("GS1_MOROCCO_RELATION", "HIGH", "D_HINT", "", "PREFIX")));
        // Company presence alone caps a Moroccan origin and drops any other.
        AnalysisResult company = resolve(Product.central("MOROCCO_CONFIRMED", "HIGH", "A_OFFICIAL", "OMPIC", "COMPANY_PRESENCE"));
        assertVerdict(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM, company);
        assertTrue(company.getEvidence().contains(EvidenceCode.COMPANY_MOROCCO_PRESENCE));
        assertTrue(company.getEvidence().contains(EvidenceCode.OMPIC_REGISTRY_SIGNAL));
        // The same evidence behind a Spanish origin drops the record, leaving UNKNOWN and
        // UNCONFIRMED.
        assertVerdict(OriginStatus.UNKNOWN, ConfidenceLevel.UNCONFIRMED,
                resolve(Product.central("SPAIN_CONFIRMED", "HIGH", "A_OFFICIAL", "", "COMPANY_PRESENCE")));
        // ICEX productive activity lifts an unknown status.
        AnalysisResult icex = resolve(Product.central("UNKNOWN", "HIGH", "A_OFFICIAL", "ICEX", "ICEX_PRODUCTIVE_ACTIVITY"));
        assertEquals(OriginStatus.MOROCCO_STRONG_RELATION, icex.getStatus());
        assertTrue(icex.getEvidence().contains(EvidenceCode.ICEX_PRODUCTIVE_ACTIVITY_MOROCCO));
    }

    @Test
    public void contextOnlyEvidenceIsRecordedButDecidesNothing() {
        // Trade statistics only add DATACOMEX_MOROCCO_CONTEXT: the record's MOROCCO_CONFIRMED
        // status is ignored, and the origins field "España" gives SPAIN_CONFIRMED.
        ProductData trade = Product.of(p -> {
            p.central = true;
            p.status = "MOROCCO_CONFIRMED";
            p.confidence = "HIGH";
            p.authority = "DATACOMEX";
            p.type = "TRADE_STATISTICS";
            p.origins = "España";
            p.tier = "B_PRODUCER";
        });
        AnalysisResult result = resolve(trade);
        assertEquals(OriginStatus.SPAIN_CONFIRMED, result.getStatus());
        assertTrue(result.getEvidence().contains(EvidenceCode.DATACOMEX_MOROCCO_CONTEXT));
        assertTrue(result.getEvidence().contains(EvidenceCode.PRODUCT_DB_ORIGIN_SPAIN));
    }

    /**
     * Builds a non-central record carrying only database origins, manufacturing places and a
     * source tier.
     */
    private static ProductData database(String origins, String places, String tier) {
        return Product.of(p -> {
            p.origins = origins;
            p.places = places;
            p.tier = tier;
        });
    }

    @Test
    public void databaseOriginsWithConflictsAndTiers() {
        // Two countries in the origins give CONFLICT with PRODUCT_DB_CONFLICT, even at tier A.
        AnalysisResult conflict = resolve(database("España, Marruecos", "", "A_OFFICIAL"));
        assertVerdict(OriginStatus.CONFLICT, ConfidenceLevel.UNCONFIRMED, conflict);
        assertTrue(conflict.getEvidence().contains(EvidenceCode.PRODUCT_DB_CONFLICT));
        // Morocco named in Spanish, French and German: tier B and tier D confirm at MEDIUM, while
        // tier C gives only a strong relation.
        assertVerdict(OriginStatus.MOROCCO_CONFIRMED, ConfidenceLevel.MEDIUM, resolve(database("Marruecos", "", "B_PRODUCER")));
        assertVerdict(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM, resolve(database("Maroc", "", "C_COMMUNITY")));
        assertVerdict(OriginStatus.MOROCCO_CONFIRMED, ConfidenceLevel.MEDIUM, resolve(database("Marokko", "", "D_HINT")));
        // Israel in the origins gives a strong relation, not a confirmed origin.
        assertVerdict(OriginStatus.ISRAEL_STRONG_RELATION, ConfidenceLevel.MEDIUM, resolve(database("Israel", "", "D_HINT")));
        // A Spanish origin at tier C is only recorded as evidence, and the verdict stays UNKNOWN.
        AnalysisResult spain = resolve(database("España", "", "C_COMMUNITY"));
        assertVerdict(OriginStatus.UNKNOWN, ConfidenceLevel.UNCONFIRMED, spain);
        assertTrue(spain.getEvidence().contains(EvidenceCode.PRODUCT_DB_ORIGIN_SPAIN));
        // A found record with empty origins adds PRODUCT_DB_FOUND_NO_ORIGIN.
        AnalysisResult none = resolve(database("", "", "A_OFFICIAL"));
        assertEquals(OriginStatus.UNKNOWN, none.getStatus());
        assertTrue(none.getEvidence().contains(EvidenceCode.PRODUCT_DB_FOUND_NO_ORIGIN));
    }

    @Test
    public void manufacturingPlacesAndTheMoroccoOfficialCatalog() {
        // A Moroccan place gives MADE_IN_MOROCCO; "Spain; Israel" gives MADE_IN_ISRAEL; a Spanish
        // place at tier D leaves UNKNOWN.
        assertVerdict(OriginStatus.MADE_IN_MOROCCO, ConfidenceLevel.MEDIUM, resolve(database("", "Casablanca, Maroc", "B_PRODUCER")));
        assertVerdict(OriginStatus.MADE_IN_ISRAEL, ConfidenceLevel.MEDIUM, resolve(database("", "Spain; Israel", "B_PRODUCER")));
        assertVerdict(OriginStatus.UNKNOWN, ConfidenceLevel.UNCONFIRMED, resolve(database("", "Valencia, España", "D_HINT")));
        // Origins come first: places are read only when origins name no country.
        assertVerdict(OriginStatus.SPAIN_CONFIRMED, ConfidenceLevel.MEDIUM, resolve(database("España", "Tanger, Maroc", "B_PRODUCER")));

        // With no origins or places, a brand listed in the Moroccan official catalog gives a
        // strong relation with MOROCCO_OFFICIAL_COMPANY.
        AnalysisResult official = resolve(Product.of(p -> p.brands = "Lesieur-Cristal"));
        assertVerdict(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM, official);
        assertTrue(official.getEvidence().contains(EvidenceCode.MOROCCO_OFFICIAL_COMPANY));
    }
}
