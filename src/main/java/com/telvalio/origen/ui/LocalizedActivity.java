/*
 * Base activity that applies the saved app language before the platform's onCreate runs, so
 * subclasses start in that locale.
 */
package com.telvalio.origen.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telvalio.origen.util.LocaleHelper;

public abstract class LocalizedActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applySavedLanguage(this);
        super.onCreate(savedInstanceState);
    }
}
