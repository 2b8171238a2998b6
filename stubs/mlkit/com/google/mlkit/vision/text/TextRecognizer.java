/*
 * Stand-in for ML Kit's on-device text recognition (com.google.mlkit:text-recognition), which no
 * registry here serves. The reading is handed to Debian's tesseract (packages tesseract-ocr and
 * tesseract-ocr-spa), run as a process on the photo's bytes off the main thread; the returned Task
 * (play-services-tasks) then calls its listeners on the main thread, as ML Kit's does.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TextRecognizer {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> result = new TaskCompletionSource<>();
        executor.execute(() -> {
            try {
                result.setResult(new Text(tesseract(image.getBytes())));
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    /** Lets a reading under way finish, then stops the thread. */
    public void close() {
        executor.shutdown();
    }

    /** A photo tesseract can't read (not an image, say) ends with a non-zero exit: the task fails. */
    private static String tesseract(byte[] photo) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", "spa")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try (OutputStream input = process.getOutputStream()) {
            input.write(photo);
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream output = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = output.read(buffer)) > 0) text.write(buffer, 0, read);
        }
        int exit = process.waitFor();
        if (exit != 0) throw new IOException("tesseract exited with " + exit);
        return new String(text.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
