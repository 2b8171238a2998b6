/*
 * Checks OriginAnalyzer.analyze, which turns a scanned code and label text into a status, a
 * confidence level and evidence codes. Cases cover explicit label claims in several languages,
 * conflicts between claims, Moroccan registry numbers and operator signals, and the fallback to
 * the code prefix when the label names no origin. The assertVerdict helper passes the label text
 * as the assertion message, so a failing case shows which input broke.
 */
package com.telvalio.origen.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvalio.origen.model.AnalysisResult;
import com.telvalio.origen.model.ConfidenceLevel;
import com.telvalio.origen.model.EvidenceCode;
import com.telvalio.origen.model.OriginStatus;

import org.junit.Test;

public class OriginAnalyzerTest {

    private static void assertVerdict(OriginStatus status, ConfidenceLevel confidence, String code, String text) {
        AnalysisResult result = OriginAnalyzer.analyze(code, text);
        assertEquals(text, status, result.getStatus());
        assertEquals(text, confidence, result.getConfidence());
    }

    @Test
    public void labelClaimsPerCountryAndLanguage() {
        // A "100%" claim gives the stronger SPAIN_100_CONFIRMED; origin claims are HIGH while
        // made-in and packed-in claims for Spain drop to MEDIUM.
        assertVerdict(OriginStatus.SPAIN_100_CONFIRMED, ConfidenceLevel.HIGH, "", "Aceite 100% español");
        assertVerdict(OriginStatus.SPAIN_CONFIRMED, ConfidenceLevel.HIGH, "", "Origen: España");
        assertVerdict(OriginStatus.MADE_IN_SPAIN, ConfidenceLevel.MEDIUM, "", "Fabricado en España por X");
        assertVerdict(OriginStatus.PACKED_IN_SPAIN, ConfidenceLevel.MEDIUM, "", "Envasado en España por X");
        assertVerdict(OriginStatus.MOROCCO_CONFIRMED, ConfidenceLevel.HIGH, "", "Pays d'origine : Maroc");
        // A non-breaking space before the colon, as in French typography, must still match the
        // origin phrase.
        assertVerdict(OriginStatus.MOROCCO_CONFIRMED, ConfidenceLevel.HIGH, "", "Pays d'origine\u00a0: Maroc");
        assertVerdict(OriginStatus.MOROCCO_CONFIRMED, ConfidenceLevel.HIGH, "", "Importado de Marruecos");
        assertVerdict(OriginStatus.MOROCCO_CONFIRMED, ConfidenceLevel.HIGH, "", "بلد المنشأ: المغرب");
        // Unlike Spain, a made-in claim for Morocco keeps HIGH confidence.
        assertVerdict(OriginStatus.MADE_IN_MOROCCO, ConfidenceLevel.HIGH, "", "Hergestellt in Marokko");
        // For other countries an origin claim is HIGH and a made-in claim MEDIUM.
        assertVerdict(OriginStatus.OTHER_COUNTRY_CONFIRMED, ConfidenceLevel.HIGH, "", "Country of origin: Turkey");
        assertVerdict(OriginStatus.OTHER_COUNTRY_CONFIRMED, ConfidenceLevel.MEDIUM, "", "Made in Portugal for X");
    }

    @Test
    public void moroccanClaimsAgainstOtherClaimsConflictAndPackingInMoroccoComesFirst() {
        // A Spanish origin against Moroccan manufacture gives CONFLICT with UNCONFIRMED confidence
        // and CONFLICTING_ORIGIN evidence.
        AnalysisResult conflict = OriginAnalyzer.analyze("", "Origen: España. Fabricado en Marruecos");
        assertEquals(OriginStatus.CONFLICT, conflict.getStatus());
        assertEquals(ConfidenceLevel.UNCONFIRMED, conflict.getConfidence());
        assertTrue(conflict.getEvidence().contains(EvidenceCode.CONFLICTING_ORIGIN));
        // Packing in Morocco overrides an origin claim for China or Spain and stays HIGH instead
        // of producing a conflict.
        assertVerdict(OriginStatus.PACKED_IN_MOROCCO, ConfidenceLevel.HIGH, "", "Origin: China, packed in Morocco");
        assertVerdict(OriginStatus.PACKED_IN_MOROCCO, ConfidenceLevel.HIGH, "", "Origen: España. Envasado en Marruecos");
    }

    @Test
    public void registryNumbersAndOperatorSignals() {
        // A registry number on its own gives MOROCCO_STRONG_RELATION at MEDIUM; an SA number also
        // adds ONSSA_REGISTRY_SIGNAL.
        assertVerdict(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM, "", "Établissement AGR 1172");
        AnalysisResult onssa = OriginAnalyzer.analyze("", "Agrément SA.12.345.67");
        assertEquals(OriginStatus.MOROCCO_STRONG_RELATION, onssa.getStatus());
        assertTrue(onssa.getEvidence().contains(EvidenceCode.ONSSA_REGISTRY_SIGNAL));
        // Two operator signals, or one backed by the 611 prefix, make a strong relation.
        assertVerdict(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM, "", "Distribuido desde Casablanca, tel +212 522 000 000");
        assertVerdict(OriginStatus.MOROCCO_STRONG_RELATION, ConfidenceLevel.MEDIUM, "6111200000012", "Distribuido desde Casablanca");
        // With a code outside the 611 prefix, one city signal is kept as MOROCCO_OPERATOR_SIGNAL
        // evidence but the status stays UNKNOWN.
        AnalysisResult single = OriginAnalyzer.analyze("5000000000000", "Distribuido desde Casablanca");
        assertEquals(OriginStatus.UNKNOWN, single.getStatus());
        assertTrue(single.getEvidence().contains(EvidenceCode.MOROCCO_OPERATOR_SIGNAL));
        // A city's name inside a longer word ("profesional", "ganador") is no signal.
        assertVerdict(OriginStatus.GS1_MOROCCO_RELATION, ConfidenceLevel.LOW, "6111200000012", "Para uso profesional, sabor ganador");
        // Signals count only on label text: a numeric code starting 00212 is no phone number.
        assertFalse(OriginAnalyzer.analyze("0021234567890", "").getEvidence().contains(EvidenceCode.MOROCCO_OPERATOR_SIGNAL));
    }

    @Test
    public void codePrefixesAndLabelsWithoutOrigin() {
        // A hyphenated 611 code still gives GS1_MOROCCO_RELATION at LOW, and an 84 prefix gives
        // the Spanish relation.
        AnalysisResult morocco = OriginAnalyzer.analyze("611-1200000012", "");
        assertEquals(OriginStatus.GS1_MOROCCO_RELATION, morocco.getStatus());
        assertEquals(ConfidenceLevel.LOW, morocco.getConfidence());
        assertVerdict(OriginStatus.GS1_SPAIN_RELATION, ConfidenceLevel.LOW, "8437008459103", "");
        // A prefix with no country relation leaves UNKNOWN and records CODE_ONLY_NO_ORIGIN.
        AnalysisResult other = OriginAnalyzer.analyze("5000000000000", "");
        assertEquals(OriginStatus.UNKNOWN, other.getStatus());
        assertTrue(other.getEvidence().contains(EvidenceCode.CODE_ONLY_NO_ORIGIN));

        // "Origen: ES" is too short to count as a read label, so LABEL_TEXT_TOO_SHORT is recorded.
        assertTrue(OriginAnalyzer.analyze("", "Origen: ES").getEvidence().contains(EvidenceCode.LABEL_TEXT_TOO_SHORT));
        // A label read without any origin keeps the prefix verdict and adds LABEL_READ_NO_ORIGIN,
        // telling it apart from a label that was never read.
        AnalysisResult noOrigin = OriginAnalyzer.analyze("8437008459103", "Ingredientes: harina, agua, sal");
        assertEquals(OriginStatus.GS1_SPAIN_RELATION, noOrigin.getStatus());
        assertTrue(noOrigin.getEvidence().contains(EvidenceCode.LABEL_READ_NO_ORIGIN));
    }
}
