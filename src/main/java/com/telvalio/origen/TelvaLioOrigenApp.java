/*
 * Application entry point that reapplies the saved language as soon as the process starts.
 */
package com.telvalio.origen;

import android.app.Application;

import com.telvalio.origen.util.LocaleHelper;

public final class TelvaLioOrigenApp extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    LocaleHelper.applySavedLanguage(this);
  }
}
