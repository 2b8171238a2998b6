/*
 * Gives a fixed origin verdict for a few products, recognized either by exact barcode or by a
 * brand word together with a water-like word in the product text. resolve strips the barcode to
 * digits and builds one lowercase, accent-free text from brands, name and categories. It then
 * checks the cases in order and returns the first hit, or null when none applies. A null product
 * leaves the text empty, so only a barcode can match.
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

public final class VerifiedOriginCatalog {

    private VerifiedOriginCatalog() {
    }

    public static AnalysisResult resolve(String barcode, ProductData product) {
        String cleanBarcode = digitsOnly(barcode);
        String searchable = normalize(safe(product == null ? "" : product.getBrands()) + " "
                + safe(product == null ? "" : product.getProductName()) + " "
                + safe(product == null ? "" : product.getCategories()));
        List<EvidenceCode> evidence = new ArrayList<>();

        // The text tests are plain substring checks, not whole-word ones, so "agua" or "eau" also
        // match inside longer words.
        boolean bronchalesWater = cleanBarcode.equals("8437008459103")
                || (searchable.contains("bronchales") && looksLikeWater(searchable));
        boolean lanjaronWater = cleanBarcode.equals("8410728180120")
                || cleanBarcode.equals("8410728100036")
                || (searchable.contains("lanjaron") && looksLikeWater(searchable));

        if (bronchalesWater) {
            evidence.add(EvidenceCode.VERIFIED_OFFICIAL_SPAIN);
            return new AnalysisResult(OriginStatus.SPAIN_CONFIRMED, ConfidenceLevel.HIGH, evidence);
        }
        if (lanjaronWater) {
            evidence.add(EvidenceCode.VERIFIED_OFFICIAL_SPAIN);
            return new AnalysisResult(OriginStatus.SPAIN_CONFIRMED, ConfidenceLevel.HIGH, evidence);
        }

        // This barcode case has no text fallback and gives only medium confidence, unlike the two
        // water cases above.
        if (cleanBarcode.equals("8426373578540")) {
            evidence.add(EvidenceCode.VERIFIED_MANUFACTURER_SPAIN);
            return new AnalysisResult(OriginStatus.MADE_IN_SPAIN, ConfidenceLevel.MEDIUM, evidence);
        }
        return null;
    }

    private static boolean looksLikeWater(String searchable) {
        return searchable.contains("agua")
                || searchable.contains("water")
                || searchable.contains("eau")
                || searchable.contains("mineral")
                || searchable.contains("beverage")
                || searchable.contains("bebida");
    }

    private static String normalize(String value) {
        // Unlike the other catalogues' normalizers, this one keeps punctuation. It only removes
        // accents, lowercases and collapses whitespace.
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static String digitsOnly(String value) {
        // Removing non-digits lets spaced or hyphenated barcodes compare equal to the plain
        // literals. Null becomes empty, which equals none of them.
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
