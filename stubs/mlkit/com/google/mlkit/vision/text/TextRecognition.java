/*
 * Stand-in for ML Kit's on-device text recognition (com.google.mlkit:text-recognition), which no
 * registry here serves: hands out the recognizer.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
