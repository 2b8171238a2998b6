/*
 * Opens the first back-facing camera into a SurfaceView preview and tries each preview frame with
 * a ZXing reader limited to four retail formats until one decodes. The camera is opened in
 * onResume or after the permission is granted, and released in onPause. The done flag stops both
 * further decoding and reopening once the screen has a result or is cancelling.
 */
package com.telvalio.origen.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.telvalio.origen.R;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a retail barcode from the camera preview and hands it back to MainActivity as the
 * "barcode_value" extra. Frames are decoded with ZXing; frames without a code are skipped.
 */
@SuppressWarnings("deprecation")
public class ScannerActivity extends LocalizedActivity {

    /**
     * Reused for every frame; decodeWithState keeps the hints set in onCreate, and reset clears
     * its state after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    /**
     * Set once a result or cancellation is chosen; decode and startCamera check it so late frames
     * or resumes do nothing.
     */
    private boolean done;

    /**
     * Registered as a field because activity result launchers must exist before the activity is
     * started.
     */
    private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                if (granted) {
                    startCamera();
                } else {
                    cancel(R.string.scanner_camera_permission_denied);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
        reader.setHints(hints);
        findViewById(R.id.buttonScannerCancel).setOnClickListener(v -> cancel(0));
        // With the permission already granted, onResume opens the camera instead.
        if (!hasCameraPermission()) cameraPermission.launch(Manifest.permission.CAMERA);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) startCamera();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void startCamera() {
        // Guards against opening twice when the permission callback and onResume both arrive.
        if (camera != null || done) return;
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.previewView)).getHolder());
            // Frames arrive on the looper of the thread that called Camera.open, here the main
            // thread, so done needs no locking.
            camera.setPreviewCallback((frame, source) -> decode(frame, source));
            camera.startPreview();
        } catch (Exception e) {
            releaseCamera();
            cancel(R.string.error_scanner);
        }
    }

    private void decode(byte[] frame, Camera source) {
        if (done) return;
        Camera.Size size = source.getParameters().getPreviewSize();
        try {
            // Only the first width × height bytes, the luminance plane of the default preview
            // format, are read, and the crop covers the whole frame.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    frame, size.width, size.height, 0, 0, size.width, size.height, false))));
            done = true;
            setResult(RESULT_OK, new Intent().putExtra("barcode_value", result.getText()));
            finish();
        } catch (ReaderException noCode) {
            // Nothing readable in this frame: wait for the next one.
        } finally {
            // Runs after a success and after a miss alike.
            reader.reset();
        }
    }

    /** Closes with RESULT_CANCELED, first showing the message when one is given. */
    private void cancel(int messageRes) {
        // Set before finish so no later frame or resume acts on this screen.
        done = true;
        if (messageRes != 0) Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void releaseCamera() {
        if (camera == null) return;
        // The callback is cleared before stopping so no frame reaches decode after release, and
        // camera is nulled so startCamera can open it again.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
