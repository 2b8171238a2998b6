/*
 * Checks the static catalogs consulted during origin analysis: verified origin and company
 * lookups, whole-phrase brand matching, month-based seasonality for fresh produce, and detection
 * and extraction of Moroccan registry numbers in label text. Each test calls the catalogs directly
 * on products built with the Product.of helper, and no state is shared between tests.
 */
package com.telvalio.origen.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvalio.origen.Product;
import com.telvalio.origen.model.AnalysisResult;
import com.telvalio.origen.model.ConfidenceLevel;
import com.telvalio.origen.model.OriginStatus;
import com.telvalio.origen.model.ProductData;

import org.junit.Test;

public class CatalogsTest {

    @Test
    public void verifiedOriginCatalogMatchesCodesAndWaterNames() {
        // The hyphenated code still matches, and a null product is accepted when the code alone
        // decides.
        assertEquals(OriginStatus.SPAIN_CONFIRMED, VerifiedOriginCatalog.resolve("8437-0084-59103", null).getStatus());
        assertEquals(OriginStatus.SPAIN_CONFIRMED,
                VerifiedOriginCatalog.resolve("1", Product.of(p -> p.name = "Agua de Lanjarón")).getStatus());
        // The bare water name without the "Agua de" phrase resolves to null, so the name match
        // needs the fuller phrase.
        assertNull(VerifiedOriginCatalog.resolve("1", Product.of(p -> p.name = "Lanjarón")));
        AnalysisResult spray = VerifiedOriginCatalog.resolve("8426373578540", null);
        assertEquals(OriginStatus.MADE_IN_SPAIN, spray.getStatus());
        assertEquals(ConfidenceLevel.MEDIUM, spray.getConfidence());
        // A code the catalog lacks gives null rather than an UNKNOWN result, so callers must check
        // for null.
        assertNull(VerifiedOriginCatalog.resolve("8420000000015", null));
    }

    @Test
    public void verifiedCompanyCatalogNeedsAVerifiedManufacturer() {
        ProductData verified = Product.of(p -> {
            p.manufacturer = "Anitín Panes Especiales, S.L.U.";
            p.manufacturerSource = "label";
            p.manufacturerVerified = true;
        });
        assertEquals(OriginStatus.MADE_IN_SPAIN, VerifiedCompanyCatalog.resolve(verified).getStatus());
        // The same company spelled differently, with no source and no verified flag, resolves to
        // null.
        assertNull(VerifiedCompanyCatalog.resolve(Product.of(p -> p.manufacturer = "Anitín Panes Especiales SLU")));
    }

    @Test
    public void moroccoOfficialCatalogMatchesWholePhrases() {
        assertTrue(MoroccoOfficialCatalog.matches(Product.of(p -> p.brands = "Suta Maroc")));
        // The phrase inside a longer word does not match, and a product marked not found never
        // matches even with a listed brand.
        assertFalse(MoroccoOfficialCatalog.matches(Product.of(p -> p.brands = "Sutax")));
        assertFalse(MoroccoOfficialCatalog.matches(Product.of(p -> {
            p.found = false;
            p.brands = "Suta";
        })));
    }

    @Test
    public void seasonalityOfFreshProduce() {
        ProductData strawberries = Product.of(p -> p.name = "Fresas");
        assertTrue(SpanishSeasonalityCatalog.isFreshProduce(strawberries));
        // Month 3 falls inside the strawberry season and month 10 outside it.
        assertFalse(SpanishSeasonalityCatalog.isOutOfSpanishSeason(strawberries, 3));
        assertTrue(SpanishSeasonalityCatalog.isOutOfSpanishSeason(strawberries, 10));
        // The first entry that matches decides: "flat peach" gets the peach months.
        assertFalse(SpanishSeasonalityCatalog.isOutOfSpanishSeason(Product.of(p -> p.name = "Flat peach"), 4));
        // Category text alone marks produce as fresh; this generic fruit is not reported out of
        // season in month 1.
        ProductData fruit = Product.of(p -> p.categories = "Fruta variada");
        assertTrue(SpanishSeasonalityCatalog.isFreshProduce(fruit));
        assertFalse(SpanishSeasonalityCatalog.isOutOfSpanishSeason(fruit, 1));
        assertFalse(SpanishSeasonalityCatalog.isFreshProduce(Product.of(p -> p.name = "Galletas")));
    }

    @Test
    public void registryDetector() {
        assertTrue(MoroccoRegistryDetector.hasStrongRegistrySignal("Établissement AGR-4389"));
        // An SA approval number alone is not strong; a Moroccan city name or a .ma web address
        // beside it makes it strong.
        assertFalse(MoroccoRegistryDetector.hasStrongRegistrySignal("SA.12.345.67"));
        assertTrue(MoroccoRegistryDetector.hasStrongRegistrySignal("SA.12.345.67 Fès"));
        assertTrue(MoroccoRegistryDetector.hasStrongRegistrySignal("SA.12.345.67 www.conserves.ma"));
        // A letter directly before the SA prefix stops the approval-number match.
        assertFalse(MoroccoRegistryDetector.hasOnssaApprovalNumber("XSA.12.345.67"));
        // Spaces around the hyphen are removed and the prefix upper-cased; the AGR code is
        // returned even though the SA number comes first.
        assertEquals("AGR-1172", MoroccoRegistryDetector.extractRegistryCode("SA.12.345.67 y agr - 1172,"));
        // Spaces inside the SA number are dropped, and null input yields an empty string.
        assertEquals("SA.12.345.67", MoroccoRegistryDetector.extractRegistryCode("Agrément : SA . 12.345.67 Maroc"));
        assertEquals("", MoroccoRegistryDetector.extractRegistryCode(null));
        // French typography puts a non-breaking space between the prefix and the number.
        assertEquals("AGR 4389", MoroccoRegistryDetector.extractRegistryCode("Établissement AGR\u00a04389"));
    }
}
