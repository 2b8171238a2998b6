/*
 * Lists the fixed set of origin verdicts: confirmed, strong-relation, registry-match, made-in,
 * packed-in and GS1 outcomes for each named country, plus CONFLICT and UNKNOWN.
 */
package com.telvalio.origen.model;

public enum OriginStatus {
    SPAIN_100_CONFIRMED,
    SPAIN_CONFIRMED,
    MOROCCO_CONFIRMED,
    MOROCCO_STRONG_RELATION,
    MOROCCO_REGISTRY_MATCH,
    ISRAEL_CONFIRMED,
    ISRAEL_STRONG_RELATION,
    ISRAEL_REGISTRY_MATCH,
    OTHER_COUNTRY_CONFIRMED,
    MADE_IN_SPAIN,
    MADE_IN_MOROCCO,
    MADE_IN_ISRAEL,
    PACKED_IN_SPAIN,
    PACKED_IN_MOROCCO,
    PACKED_IN_ISRAEL,
    GS1_SPAIN_RELATION,
    GS1_MOROCCO_RELATION,
    GS1_ISRAEL_RELATION,
    CONFLICT,
    UNKNOWN
}
