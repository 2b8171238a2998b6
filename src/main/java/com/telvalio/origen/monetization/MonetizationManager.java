package com.telvalio.origen.monetization;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Punto único de acceso a anuncios/GDPR/quitar anuncios.
 *
 * Los anuncios quedan desactivados: el banner se oculta y no se solicitan anuncios.
 */
public final class MonetizationManager {
    private MonetizationManager() {
    }

    /**
     * Does nothing.
     */
    public static void initialize(Context ignoredContext) {
        // No se inicializa AdMob ni consentimiento publicitario.
    }

    /**
     * The slot is hidden rather than removed. A null slot is ignored, so layouts without one still
     * work.
     */
    public static void bindBanner(Activity ignoredActivity, ViewGroup banner) {
        if (banner == null) return;
        banner.setVisibility(View.GONE);
    }

    /**
     * Always false, so no caller ever requests ads.
     */
    public static boolean shouldRequestAds(Context ignoredContext) {
        return false;
    }

    public static boolean hasRemoveAdsEntitlement(Context ignoredContext) {
        return false;
    }
}
