/*
 * Stand-in for ML Kit's on-device text recognition (com.google.mlkit:text-recognition), which no
 * registry here serves: the recognised text of one photo.
 */
package com.google.mlkit.vision.text;

public final class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
