/*
 * Maps a verified manufacturer name to a fixed origin verdict. resolve normalizes the product's
 * manufacturer and compares it with one known company name. On a match it returns a made-in-Spain
 * result with high confidence and two evidence codes; when the manufacturer is missing, unverified
 * or different, it returns null.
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

public final class VerifiedCompanyCatalog {
    private VerifiedCompanyCatalog() {
    }

    public static AnalysisResult resolve(ProductData data) {
        if (data == null || !data.isFound() || !data.isManufacturerVerified()) return null;
        String manufacturer = normalize(data.getManufacturer());
        List<EvidenceCode> evidence = new ArrayList<>();
        if (sameCompany(manufacturer, "ANITIN PANES ESPECIALES SLU")) {
            evidence.add(EvidenceCode.VERIFIED_MANUFACTURER_SPAIN);
            evidence.add(EvidenceCode.VERIFIED_PRODUCTION_SITE_SPAIN);
            return new AnalysisResult(OriginStatus.MADE_IN_SPAIN, ConfidenceLevel.HIGH, evidence);
        }
        return null;
    }

    private static boolean sameCompany(String name, String other) {
        // An empty normalized name never matches, even when the other name would also normalize to
        // empty.
        return !name.isEmpty() && name.equals(normalize(other));
    }

    /**
     * Uppercases and keeps only A-Z and 0-9, so spacing, dots, commas and accents do not affect
     * equality: "Ñandú, S.L." becomes "NANDUSL".
     */
    static String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9]+", "")
                .trim();
    }
}
