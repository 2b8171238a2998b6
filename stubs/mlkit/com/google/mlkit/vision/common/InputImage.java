/*
 * Stand-in for ML Kit's on-device text recognition (com.google.mlkit:text-recognition), which no
 * registry here serves: only the members the app calls. The photo's bytes are read here; the
 * reading itself is handed to Debian's tesseract by TextRecognizer.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InputImage {
    private final byte[] bytes;

    private InputImage(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Reads the whole photo through the content resolver; a Uri that can't be read throws. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("Cannot open " + uri);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            return new InputImage(output.toByteArray());
        }
    }

    /** The photo as read, for TextRecognizer. */
    public byte[] getBytes() {
        return bytes;
    }
}
