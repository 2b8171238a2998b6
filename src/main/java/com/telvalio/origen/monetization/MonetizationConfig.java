/*
 * Compile-time switches for ads and ad removal, plus a scan count for interstitials; holds only
 * static constants and is never instantiated.
 */
package com.telvalio.origen.monetization;

public final class MonetizationConfig {
    public static final boolean ADS_ENABLED = false;
    public static final boolean REMOVE_ADS_ENABLED = false;
    public static final boolean TEST_MODE = true;

    public static final int INTERSTITIAL_EVERY_COMPLETED_SCANS = 7;

    private MonetizationConfig() {
    }
}
