/*
 * Four confidence grades for an analysis result.
 */
package com.telvalio.origen.model;

public enum ConfidenceLevel { HIGH, MEDIUM, LOW, UNCONFIRMED }
