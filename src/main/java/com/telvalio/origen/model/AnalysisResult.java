/*
 * Outcome of an origin analysis: a status, a confidence level and an unmodifiable copy of the
 * evidence codes, so later changes to the caller's list don't show through.
 */
package com.telvalio.origen.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AnalysisResult {
    private final OriginStatus status;
    private final ConfidenceLevel confidence;
    private final List<EvidenceCode> evidence;

    public AnalysisResult(OriginStatus status, ConfidenceLevel confidence, List<EvidenceCode> evidence) {
        this.status = status;
        this.confidence = confidence;
        // A null evidence list throws here.
        this.evidence = Collections.unmodifiableList(new ArrayList<>(evidence));
    }

    public OriginStatus getStatus() { return status; }
    public ConfidenceLevel getConfidence() { return confidence; }
    public List<EvidenceCode> getEvidence() { return evidence; }

    /**
     * Each status listed, UNKNOWN and CONFLICT among them, asks for a label check; any other
     * OriginStatus value returns false.
     */
    public boolean needsLabelConfirmation() {
        return status == OriginStatus.GS1_SPAIN_RELATION
                || status == OriginStatus.GS1_MOROCCO_RELATION
                || status == OriginStatus.GS1_ISRAEL_RELATION
                || status == OriginStatus.ISRAEL_STRONG_RELATION
                || status == OriginStatus.ISRAEL_REGISTRY_MATCH
                || status == OriginStatus.UNKNOWN
                || status == OriginStatus.MADE_IN_SPAIN
                || status == OriginStatus.MADE_IN_MOROCCO
                || status == OriginStatus.MADE_IN_ISRAEL
                || status == OriginStatus.PACKED_IN_SPAIN
                || status == OriginStatus.PACKED_IN_MOROCCO
                || status == OriginStatus.PACKED_IN_ISRAEL
                || status == OriginStatus.CONFLICT;
    }
}
