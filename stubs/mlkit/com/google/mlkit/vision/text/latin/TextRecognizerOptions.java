/*
 * Stand-in for ML Kit's on-device text recognition (com.google.mlkit:text-recognition), which no
 * registry here serves: the Latin-script options the app passes.
 */
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
