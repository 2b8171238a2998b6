/*
 * Turns origin-analysis outcomes into localized user-facing text by resolving Android string
 * resources through the supplied Context. The status-based methods (title, audio and the status
 * overload of nextStep) use one precedence: Morocco confirmed, then Morocco link, then Israel
 * confirmed, then Israel link, then CONFLICT, and otherwise a "no Morocco" fallback. The four
 * predicates at the bottom define those groups, so editing a predicate changes all three outputs
 * at once. The result-based methods (nextStep and confidenceLine) check evidence codes first and
 * then fall back to the status or the confidence level. No state is held, and every public method
 * is static.
 */
package com.telvalio.origen.ui;

import android.content.Context;

import com.telvalio.origen.R;
import com.telvalio.origen.model.AnalysisResult;
import com.telvalio.origen.model.ConfidenceLevel;
import com.telvalio.origen.model.EvidenceCode;
import com.telvalio.origen.model.OriginStatus;

/**
 * Final with only a private constructor, so it cannot be instantiated or subclassed; all access
 * goes through the static methods.
 */
public final class ResultTextMapper {

    private ResultTextMapper() {
    }

    /**
     * The four status groups are disjoint, so only the CONFLICT check and the fallback depend on
     * order. Spain statuses, OTHER_COUNTRY_CONFIRMED, UNKNOWN and null all pass every check and
     * get the "no Morocco" title. Because the predicates use ==, a null status reaches that
     * fallback rather than throwing.
     */
    public static String title(Context context, OriginStatus status) {
        if (isMoroccoConfirmed(status)) return context.getString(R.string.detector_morocco_detected_title);
        if (isMoroccoLink(status)) return context.getString(R.string.detector_morocco_link_title);
        if (isIsraelConfirmed(status)) return context.getString(R.string.detector_israel_detected_title);
        if (isIsraelLink(status)) return context.getString(R.string.detector_israel_link_title);
        if (status == OriginStatus.CONFLICT) return context.getString(R.string.status_conflict_title);
        return context.getString(R.string.detector_no_morocco_title);
    }

    /**
     * Unlike title, this gives each status its own subtitle instead of grouping them. Any constant
     * not listed falls to the unknown subtitle through default. A null status throws
     * NullPointerException, because a Java switch on an enum dereferences its argument.
     */
    public static String subtitle(Context context, OriginStatus status) {
        switch (status) {
            case SPAIN_100_CONFIRMED: return context.getString(R.string.status_spain_100_subtitle);
            case SPAIN_CONFIRMED: return context.getString(R.string.status_spain_subtitle);
            case MOROCCO_CONFIRMED: return context.getString(R.string.status_morocco_subtitle);
            case MOROCCO_STRONG_RELATION: return context.getString(R.string.status_morocco_strong_subtitle);
            case MOROCCO_REGISTRY_MATCH: return context.getString(R.string.status_morocco_registry_subtitle);
            case ISRAEL_CONFIRMED: return context.getString(R.string.status_israel_subtitle);
            case ISRAEL_STRONG_RELATION: return context.getString(R.string.status_israel_strong_subtitle);
            case ISRAEL_REGISTRY_MATCH: return context.getString(R.string.status_israel_registry_subtitle);
            case OTHER_COUNTRY_CONFIRMED: return context.getString(R.string.status_other_country_subtitle);
            case MADE_IN_SPAIN: return context.getString(R.string.status_made_spain_subtitle);
            case MADE_IN_MOROCCO: return context.getString(R.string.status_made_morocco_subtitle);
            case MADE_IN_ISRAEL: return context.getString(R.string.status_made_israel_subtitle);
            case PACKED_IN_SPAIN: return context.getString(R.string.status_packed_spain_subtitle);
            case PACKED_IN_MOROCCO: return context.getString(R.string.status_packed_morocco_subtitle);
            case PACKED_IN_ISRAEL: return context.getString(R.string.status_packed_israel_subtitle);
            case GS1_SPAIN_RELATION: return context.getString(R.string.status_gs1_spain_subtitle);
            case GS1_MOROCCO_RELATION: return context.getString(R.string.status_gs1_morocco_subtitle);
            case GS1_ISRAEL_RELATION: return context.getString(R.string.status_gs1_israel_subtitle);
            case CONFLICT: return context.getString(R.string.status_conflict_subtitle);
            case UNKNOWN:
            default: return context.getString(R.string.status_unknown_subtitle);
        }
    }

    /**
     * Uses the same precedence as title but returns the spoken variant. For example,
     * GS1_MOROCCO_RELATION fails isMoroccoConfirmed, passes isMoroccoLink, and yields the Morocco
     * link audio.
     */
    public static String audio(Context context, OriginStatus status) {
        if (isMoroccoConfirmed(status)) return context.getString(R.string.audio_detector_morocco_detected);
        if (isMoroccoLink(status)) return context.getString(R.string.audio_detector_morocco_link);
        if (isIsraelConfirmed(status)) return context.getString(R.string.audio_detector_israel_detected);
        if (isIsraelLink(status)) return context.getString(R.string.audio_detector_israel_link);
        if (status == OriginStatus.CONFLICT) return context.getString(R.string.audio_conflict);
        return context.getString(R.string.audio_detector_no_morocco);
    }

    /**
     * A null result gives the same detail text as the status fallback. Only confirmed Morocco or
     * Israel statuses take precedence over evidence. Link statuses do not, so for a
     * GS1_MOROCCO_RELATION result whose evidence holds both CAMARA_IMPORTER_MOROCCO and
     * COMPANY_MOROCCO_PRESENCE, the camara importer step is returned, since it is checked first.
     */
    public static String nextStep(Context context, AnalysisResult result) {
        if (result == null) {
            return context.getString(R.string.detector_no_morocco_detail);
        }
        if (isMoroccoConfirmed(result.getStatus())) return context.getString(R.string.detector_morocco_detected_detail);
        if (isIsraelConfirmed(result.getStatus())) return context.getString(R.string.detector_israel_detected_detail);
        // Either productive-activity code leads to the same productive-company step.
        if (result.getEvidence().contains(EvidenceCode.ICEX_PRODUCTIVE_ACTIVITY_MOROCCO)
                || result.getEvidence().contains(EvidenceCode.MOROCCO_PRODUCTIVE_COMPANY_PRESENCE)) {
            return context.getString(R.string.next_step_icex_productive);
        }
        if (result.getEvidence().contains(EvidenceCode.ICEX_COMPANY_MOROCCO_PRESENCE)) {
            return context.getString(R.string.next_step_icex_company);
        }
        if (result.getEvidence().contains(EvidenceCode.CAMARA_IMPORTER_MOROCCO)) {
            return context.getString(R.string.next_step_camara_importer);
        }
        if (result.getEvidence().contains(EvidenceCode.COMPANY_MOROCCO_PRESENCE)) {
            return context.getString(R.string.next_step_morocco_company_presence);
        }
        // Seasonality and fresh-produce hints are reached only when none of the Morocco company or
        // trade evidence codes above is present.
        if (result.getEvidence().contains(EvidenceCode.SPANISH_SEASONALITY_OUT_OF_SEASON)) {
            return context.getString(R.string.next_step_seasonality_warning);
        }
        if (result.getEvidence().contains(EvidenceCode.FRESH_PRODUCE_ORIGIN_LABEL_REQUIRED)) {
            return context.getString(R.string.next_step_fresh_produce_origin);
        }
        // No evidence rule matched, so the status overload supplies the link, conflict or fallback
        // detail text.
        return nextStep(context, result.getStatus());
    }

    /**
     * Same precedence as title, with CONFLICT mapped to its own next-step text. Any status outside
     * the groups, or null, gets the "no Morocco" detail.
     */
    public static String nextStep(Context context, OriginStatus status) {
        if (isMoroccoConfirmed(status)) return context.getString(R.string.detector_morocco_detected_detail);
        if (isMoroccoLink(status)) return context.getString(R.string.detector_morocco_link_detail);
        if (isIsraelConfirmed(status)) return context.getString(R.string.detector_israel_detected_detail);
        if (isIsraelLink(status)) return context.getString(R.string.detector_israel_link_detail);
        if (status == OriginStatus.CONFLICT) return context.getString(R.string.next_step_conflict);
        return context.getString(R.string.detector_no_morocco_detail);
    }

    /**
     * A null result is treated as UNCONFIRMED and produces the plain formatted level line. For
     * MOROCCO_STRONG_RELATION or a confirmed Morocco status, ICEX evidence yields a fixed link
     * sentence that leaves out the level. For other statuses, the same evidence yields a sentence
     * with the level label inserted. GS1_MOROCCO_RELATION is not part of the first branch, because
     * isMoroccoLink is not used here.
     */
    public static String confidenceLine(Context context, AnalysisResult result) {
        ConfidenceLevel level = result == null ? ConfidenceLevel.UNCONFIRMED : result.getConfidence();
        if (result != null) {
            // Both productive codes count as the same signal and are computed once for both
            // branches below.
            boolean icexProductive = result.getEvidence().contains(EvidenceCode.ICEX_PRODUCTIVE_ACTIVITY_MOROCCO)
                    || result.getEvidence().contains(EvidenceCode.MOROCCO_PRODUCTIVE_COMPANY_PRESENCE);
            boolean icexCompany = result.getEvidence().contains(EvidenceCode.ICEX_COMPANY_MOROCCO_PRESENCE);
            // Example: with status MOROCCO_STRONG_RELATION and evidence
            // {ICEX_COMPANY_MOROCCO_PRESENCE}, this returns confidence_icex_company_link. With the
            // same evidence and status UNKNOWN, it returns confidence_product_with_icex_company
            // formatted with the MEDIUM label when the confidence is MEDIUM.
            if (result.getStatus() == OriginStatus.MOROCCO_STRONG_RELATION || isMoroccoConfirmed(result.getStatus())) {
                if (icexProductive) {
                    return context.getString(R.string.confidence_icex_productive_link);
                }
                if (icexCompany) {
                    return context.getString(R.string.confidence_icex_company_link);
                }
            }
            // The productive check comes before the company check, so a result holding both codes
            // uses the productive wording.
            if (icexProductive) {
                return context.getString(R.string.confidence_product_with_icex_productive, confidence(context, level));
            }
            if (icexCompany) {
                return context.getString(R.string.confidence_product_with_icex_company, confidence(context, level));
            }
            // The camara and company-presence lines are fixed strings that never include the
            // confidence level, whatever the status is.
            if (result.getEvidence().contains(EvidenceCode.CAMARA_IMPORTER_MOROCCO)) {
                return context.getString(R.string.confidence_camara_trade_link);
            }
            if (result.getEvidence().contains(EvidenceCode.COMPANY_MOROCCO_PRESENCE)) {
                return context.getString(R.string.confidence_morocco_company_link);
            }
        }
        // Fallback: the confidence_value resource takes the level label produced by confidence as
        // its format argument.
        return context.getString(R.string.confidence_value, confidence(context, level));
    }

    /**
     * Maps each level to its label, and any constant not listed falls to the unconfirmed label
     * through default. A null level throws NullPointerException at the switch.
     */
    public static String confidence(Context context, ConfidenceLevel level) {
        switch (level) {
            case HIGH: return context.getString(R.string.confidence_high);
            case MEDIUM: return context.getString(R.string.confidence_medium);
            case LOW: return context.getString(R.string.confidence_low);
            case UNCONFIRMED:
            default: return context.getString(R.string.confidence_unconfirmed);
        }
    }

    /**
     * Each evidence code gets its own resource. The default branch returns the raw enum constant
     * name, so a code without a mapping shows its identifier instead of failing. A null code
     * throws NullPointerException at the switch.
     */
    public static String evidence(Context context, EvidenceCode code) {
        switch (code) {
            case LABEL_100_SPAIN: return context.getString(R.string.evidence_label_100_spain);
            case LABEL_ORIGIN_SPAIN: return context.getString(R.string.evidence_label_origin_spain);
            case LABEL_ORIGIN_MOROCCO: return context.getString(R.string.evidence_label_origin_morocco);
            case LABEL_ORIGIN_ISRAEL: return context.getString(R.string.evidence_label_origin_israel);
            case LABEL_MADE_SPAIN: return context.getString(R.string.evidence_label_made_spain);
            case LABEL_MADE_MOROCCO: return context.getString(R.string.evidence_label_made_morocco);
            case LABEL_MADE_ISRAEL: return context.getString(R.string.evidence_label_made_israel);
            case LABEL_PACKED_SPAIN: return context.getString(R.string.evidence_label_packed_spain);
            case LABEL_PACKED_MOROCCO: return context.getString(R.string.evidence_label_packed_morocco);
            case LABEL_PACKED_ISRAEL: return context.getString(R.string.evidence_label_packed_israel);
            case LABEL_OTHER_COUNTRY: return context.getString(R.string.evidence_label_other_country);
            case MOROCCO_OPERATOR_SIGNAL: return context.getString(R.string.evidence_morocco_operator_signal);
            case MOROCCO_OFFICIAL_COMPANY: return context.getString(R.string.evidence_morocco_official_company);
            case ONSSA_REGISTRY_SIGNAL: return context.getString(R.string.evidence_onssa_registry);
            case EU_TRACES_REGISTRY_SIGNAL: return context.getString(R.string.evidence_eu_traces_registry);
            case MADE_IN_MOROCCO_CERTIFIED: return context.getString(R.string.evidence_made_in_morocco_certified);
            case GS1_LICENSEE_MOROCCO: return context.getString(R.string.evidence_gs1_licensee_morocco);
            case GS1_SPAIN: return context.getString(R.string.evidence_gs1_spain);
            case GS1_MOROCCO: return context.getString(R.string.evidence_gs1_morocco);
            case LABEL_READ_NO_ORIGIN: return context.getString(R.string.evidence_label_no_origin);
            case LABEL_TEXT_TOO_SHORT: return context.getString(R.string.evidence_label_too_short);
            case CODE_ONLY_NO_ORIGIN: return context.getString(R.string.evidence_code_only);
            case CONFLICTING_ORIGIN: return context.getString(R.string.evidence_conflict);
            case VERIFIED_OFFICIAL_SPAIN: return context.getString(R.string.evidence_verified_official_spain);
            case VERIFIED_MANUFACTURER_SPAIN: return context.getString(R.string.evidence_verified_manufacturer_spain);
            case VERIFIED_PRODUCTION_SITE_SPAIN: return context.getString(R.string.evidence_verified_production_site_spain);
            case COMPANY_MOROCCO_PRESENCE: return context.getString(R.string.evidence_company_morocco_presence);
            case OMPIC_REGISTRY_SIGNAL: return context.getString(R.string.evidence_ompic_registry);
            case ICEX_OFFICIAL_SOURCE: return context.getString(R.string.evidence_icex_official_source);
            case ICEX_COMPANY_MOROCCO_PRESENCE: return context.getString(R.string.evidence_icex_company_morocco);
            case ICEX_PRODUCTIVE_ACTIVITY_MOROCCO: return context.getString(R.string.evidence_icex_productive_morocco);
            case MOROCCO_PRODUCTIVE_COMPANY_PRESENCE: return context.getString(R.string.evidence_morocco_productive_company_presence);
            case CAMARA_IMPORTER_MOROCCO: return context.getString(R.string.evidence_camara_importer_morocco);
            case DATACOMEX_MOROCCO_CONTEXT: return context.getString(R.string.evidence_datacomex_morocco_context);
            case RASFF_MOROCCO_CONTEXT: return context.getString(R.string.evidence_rasff_morocco_context);
            case MAPA_MOROCCO_TRADE_CONTEXT: return context.getString(R.string.evidence_mapa_morocco_trade_context);
            case SPANISH_SEASONALITY_OUT_OF_SEASON: return context.getString(R.string.evidence_seasonality_out_of_season_spain);
            case FRESH_PRODUCE_ORIGIN_LABEL_REQUIRED: return context.getString(R.string.evidence_fresh_produce_origin_label_required);
            case PRODUCT_DB_ORIGIN_SPAIN: return context.getString(R.string.evidence_db_origin_spain);
            case PRODUCT_DB_ORIGIN_MOROCCO: return context.getString(R.string.evidence_db_origin_morocco);
            case PRODUCT_DB_ORIGIN_ISRAEL: return context.getString(R.string.evidence_db_origin_israel);
            case PRODUCT_DB_MADE_SPAIN: return context.getString(R.string.evidence_db_made_spain);
            case PRODUCT_DB_MADE_MOROCCO: return context.getString(R.string.evidence_db_made_morocco);
            case PRODUCT_DB_MADE_ISRAEL: return context.getString(R.string.evidence_db_made_israel);
            case PRODUCT_DB_FOUND_NO_ORIGIN: return context.getString(R.string.evidence_db_no_origin);
            case PRODUCT_DB_CONFLICT: return context.getString(R.string.evidence_db_conflict);
            case CENTRAL_VERIFIED: return context.getString(R.string.evidence_central_verified);
            case SOURCE_TIER_A: return context.getString(R.string.evidence_source_tier_a);
            case SOURCE_TIER_B: return context.getString(R.string.evidence_source_tier_b);
            case SOURCE_TIER_C: return context.getString(R.string.evidence_source_tier_c);
            case SOURCE_TIER_D: return context.getString(R.string.evidence_source_tier_d);
            default: return code.name();
        }
    }

    /**
     * MOROCCO_REGISTRY_MATCH counts as confirmed here, while ISRAEL_REGISTRY_MATCH belongs to the
     * Israel link group below. Returns false for null.
     */
    public static boolean isMoroccoConfirmed(OriginStatus status) {
        return status == OriginStatus.MOROCCO_CONFIRMED
                || status == OriginStatus.MADE_IN_MOROCCO
                || status == OriginStatus.PACKED_IN_MOROCCO
                || status == OriginStatus.MOROCCO_REGISTRY_MATCH;
    }

    /**
     * Only these two statuses get the Morocco link title, audio and detail text.
     * MOROCCO_STRONG_RELATION is also named directly in confidenceLine.
     */
    public static boolean isMoroccoLink(OriginStatus status) {
        return status == OriginStatus.MOROCCO_STRONG_RELATION
                || status == OriginStatus.GS1_MOROCCO_RELATION;
    }

    /**
     * Unlike the Morocco group, this has no registry-match member. Callers check it only after
     * both Morocco predicates.
     */
    public static boolean isIsraelConfirmed(OriginStatus status) {
        return status == OriginStatus.ISRAEL_CONFIRMED
                || status == OriginStatus.MADE_IN_ISRAEL
                || status == OriginStatus.PACKED_IN_ISRAEL;
    }

    /**
     * Last group checked before CONFLICT. Returns false for null and for every Spain or
     * other-country status.
     */
    public static boolean isIsraelLink(OriginStatus status) {
        return status == OriginStatus.ISRAEL_STRONG_RELATION
                || status == OriginStatus.ISRAEL_REGISTRY_MATCH
                || status == OriginStatus.GS1_ISRAEL_RELATION;
    }
}
