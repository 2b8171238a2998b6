/*
 * Tests the camera scanning flow from the home screen. openScanner clicks the scan button,
 * captures the activity-for-result request and builds ScannerActivity from that intent. frame()
 * feeds synthetic camera frames, and returnHome() delivers the scanner's result back so the home
 * screen decides what to open. The fields home, request and scanner carry state between these
 * steps, so openScanner must run before frame or returnHome. The tests cover a decoded code
 * opening its result with a session id, a cancel, and a refused camera permission.
 */
package com.telvalio.origen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.telvalio.origen.ui.MainActivity;
import com.telvalio.origen.ui.ResultActivity;
import com.telvalio.origen.ui.ScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private MainActivity home;
    private ShadowActivity.IntentForResult request;
    private ScannerActivity scanner;

    @Before
    public void setUp() throws Exception {
        StubService.start();
        home = App.home();
    }

    private void openScanner(boolean cameraAllowed) {
        // Granting CAMERA beforehand lets the scanner start without asking; when it is not
        // granted, the scanner requests it, and the permission test relies on that.
        if (cameraAllowed) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.findViewById(R.id.buttonScan).performClick();
        request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), request.intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so it is fully running
        // before any frame is delivered.
        scanner = Robolectric.buildActivity(ScannerActivity.class, request.intent).setup().get();
    }

    /** Hands the scanner's camera (Robolectric's ShadowCamera, the device stand-in) one NV21 frame. */
    private void frame(String code) throws Exception {
        // The camera is read by reflection from a private field named camera, so renaming that
        // field breaks these tests.
        Field field = ScannerActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width × height luma bytes plus half as many interleaved chroma
        // bytes; for example, 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma 255 makes the picture white and chroma 128 makes it colourless, so with no code the
        // frame is blank.
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        if (code != null) {
            // The EAN-13 symbol is drawn at the full preview size, and each dark module sets its
            // luma byte to 0 on the white background; the chroma plane is left untouched.
            BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, size.width, size.height);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) if (bars.get(x, y)) nv21[y * size.width + x] = 0;
            }
        }
        // Delivers the bytes through the preview callback the scanner registered, as a camera
        // frame would arrive.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** Hands the scanner's result back to the home screen, as the system does when it closes. */
    private void returnHome() {
        shadowOf(home).clearNextStartedActivities();
        // Hands home the scanner's recorded result code and data together with the original
        // request intent, which Robolectric uses to match the request code.
        shadowOf(home).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void scannedCodeOpensItsResult() throws Exception {
        openScanner(true);
        // A blank frame must leave the scanner open; only a decoded code finishes it.
        frame(null);
        assertFalse(scanner.isFinishing());
        frame("8437008459103");
        assertTrue(scanner.isFinishing());
        returnHome();
        Intent result = shadowOf(home).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("8437008459103", result.getStringExtra("code"));
        // Throws if the session id is not a UUID string; that parse is the whole check.
        UUID.fromString(result.getStringExtra("sessionId"));
    }

    @Test
    public void cancelReturnsHomeAndOpensNothing() {
        openScanner(true);
        scanner.findViewById(R.id.buttonScannerCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        returnHome();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionShowsTheMessageAndOpensNothing() {
        openScanner(false);
        ShadowActivity.PermissionsRequest ask = shadowOf(scanner).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        // Answers the scanner's own permission request with a denial, reusing the request code the
        // scanner asked with.
        scanner.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(scanner.getString(R.string.scanner_camera_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
        returnHome();
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
