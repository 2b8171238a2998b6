/*
 * Checks how ProductData records from different sources merge, and how corporate relation alerts
 * qualify and merge. ProductData.merge chooses each field from either side, takes the central
 * evidence from the verified side as one block, joins source names, and reconciles manufacturer
 * and identity; CorporateRelationData.merge combines alerts by target country. All records come
 * from the Product test helpers.
 */
package com.telvalio.origen.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telvalio.origen.Product;

import org.junit.Test;

public class ProductDataTest {

    @Test
    public void missingOrUnfoundSidesYieldToTheOther() {
        ProductData found = Product.of(p -> p.name = "Agua");
        ProductData unfound = ProductData.notFound("db");
        // A not-found or null side yields to the found one in either position, and two nulls give
        // a non-null record that is not found.
        assertSame(found, ProductData.merge(unfound, found));
        assertSame(found, ProductData.merge(found, null));
        ProductData none = ProductData.merge(null, null);
        assertNotNull(none);
        assertFalse(none.isFound());
    }

    @Test
    public void mergeTakesFieldsFromTheStrongerAndEvidenceAsOneBlock() {
        ProductData named = Product.of(p -> {
            p.name = "Agua mineral";
            p.identity = 90;
            p.tier = "C_COMMUNITY";
            p.source = "community";
        });
        ProductData verified = Product.of(p -> {
            p.brands = "Fuente";
            p.origins = "España";
            p.identity = 40;
            p.central = true;
            p.status = "SPAIN_CONFIRMED";
            p.tier = "A_OFFICIAL";
            p.url = "https://a.example";
            p.source = "central; community";
        });
        // The name comes from the named side and brands and origins from the other; identity keeps
        // the higher 90; central flag, tier and URL come together from the verified side; sources
        // are split on ";" and joined without duplicates, first side first.
        ProductData merged = ProductData.merge(named, verified);
        assertEquals("Agua mineral", merged.getProductName());
        assertEquals("Fuente", merged.getBrands());
        assertEquals("España", merged.getOrigins());
        assertEquals(90, merged.getIdentityConfidence());
        assertTrue(merged.isCentrallyVerified());
        assertEquals("A_OFFICIAL", merged.getSourceTier());
        assertEquals("https://a.example", merged.getEvidenceUrl());
        assertEquals("community | central", merged.getSource());
    }

    @Test
    public void mergeKeepsOnlyAManufacturerBothSidesAgreeOn() {
        ProductData perez = Product.of(p -> {
            p.manufacturer = "Pérez S.A.";
            p.manufacturerSource = "registry";
            p.manufacturerVerified = true;
        });
        ProductData same = Product.of(p -> {
            p.manufacturer = "PEREZ SA";
            p.manufacturerSource = "label";
            p.manufacturerVerified = true;
        });
        ProductData other = Product.of(p -> {
            p.manufacturer = "Gómez S.L.";
            p.manufacturerSource = "label";
            p.manufacturerVerified = true;
        });
        // "Pérez S.A." and "PEREZ SA" agree once accents, case and punctuation are ignored; the
        // first spelling is kept and the sources are joined.
        ProductData agreed = ProductData.merge(perez, same);
        assertEquals("Pérez S.A.", agreed.getManufacturer());
        assertEquals("registry | label", agreed.getManufacturerSource());
        // Different manufacturers clear the verified flag, while a side with no manufacturer
        // leaves it set.
        assertFalse(ProductData.merge(perez, other).isManufacturerVerified());
        assertTrue(ProductData.merge(perez, Product.of(p -> { })).isManufacturerVerified());
    }

    @Test
    public void identityConflictQuarantinesTheMergedIdentity() {
        ProductData guarded = Product.of(p -> {
            p.name = "Galletas";
            p.identity = 95;
            p.identitySources = "Identity conflict guard";
        });
        // The guard text in identity sources sets merged identity to 0 even though both sides had
        // 95 and 80.
        ProductData merged = ProductData.merge(guarded, Product.of(p -> p.identity = 80));
        assertEquals(0, merged.getIdentityConfidence());
        assertFalse(merged.hasIdentity());
    }

    @Test
    public void corporateAlertsQualifyOnlyWhenFullyVerifiedForTheirCountry() {
        // An alert qualifies when its relation type carries the prefix of its own target country.
        assertTrue(Product.alert("MA", "MA_ROYAL_CORPORATE_CONTROL", "HIGH", "A", "").isVerifiedTargetAlert());
        assertTrue(Product.alert("IL", "IL_CORPORATE_MANUFACTURER", "HIGH", "A", "").isVerifiedTargetAlert());
        // A type for another country, or a target country unlike the type prefix, does not
        // qualify.
        assertFalse(Product.alert("MA", "IL_CORPORATE_CONTROL", "HIGH", "A", "").isVerifiedTargetAlert());
        assertFalse(Product.alert("FR", "MA_CORPORATE_CONTROL", "HIGH", "A", "").isVerifiedTargetAlert());
        // Records built directly with the AMBER level, or lower-case values with the first flag
        // false, do not qualify.
        assertFalse(new CorporateRelationData(true, true, true, "AMBER", "CORPORATE_RELATION", "MA",
                "MA_CORPORATE_CONTROL", "", "", "", "", "", "", "", "", "", "", "", "",
                "CORPORATE_RELATION_NOT_PHYSICAL_ORIGIN").isVerifiedTargetAlert());
        assertFalse(new CorporateRelationData(false, true, true, "red", "corporate_relation", "ma",
                "ma_corporate_control", "", "", "", "", "", "", "", "", "", "", "", "",
                "corporate_relation_not_physical_origin").isVerifiedTargetAlert());
    }

    @Test
    public void corporateAlertsMergeByCountry() {
        CorporateRelationData weak = Product.alert("MA", "MA_CORPORATE_CONTROL", "LOW", "Holding", "OMPIC");
        CorporateRelationData strong = Product.alert("MA", "MA_CORPORATE_CONTROL", "HIGH", "Atlas Holding", "Registro");
        // For the same country the stronger alert's entity and confidence are kept, and
        // authorities are joined with the stronger one first.
        CorporateRelationData same = CorporateRelationData.merge(weak, strong);
        assertEquals("Atlas Holding", same.getEntityName());
        assertEquals("HIGH", same.getConfidence());
        assertEquals("Registro | OMPIC", same.getAuthority());

        CorporateRelationData israel = Product.alert("IL", "IL_CORPORATE_CONTROL", "MEDIUM", "Kfar", "");
        // Different target countries become MULTI with entity names joined in argument order and
        // the higher confidence, MEDIUM over LOW; the result still qualifies.
        CorporateRelationData multi = CorporateRelationData.merge(weak, israel);
        assertEquals("MULTI", multi.getTargetCountry());
        assertEquals("Holding | Kfar", multi.getEntityName());
        assertEquals("MEDIUM", multi.getConfidence());
        assertTrue(multi.isVerifiedTargetAlert());

        // A non-qualifying alert is dropped: against null the result is null, and against a
        // qualifying alert that same instance is returned.
        assertNull(CorporateRelationData.merge(null, Product.alert("FR", "X", "HIGH", "A", "")));
        assertSame(israel, CorporateRelationData.merge(Product.alert("FR", "X", "HIGH", "A", ""), israel));
    }
}
