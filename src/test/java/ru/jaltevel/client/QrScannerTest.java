package ru.jaltevel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class QrScannerTest extends AppTestBase {
    private interface User {
        void act(KptQrScannerActivity scanner) throws Exception;
    }

    /** scanQr as the web layer calls it; the scanner runs as Android starts it and its result goes back. */
    private JSONObject scan(User user) throws Exception {
        String id = post("scanQr", "{}");
        // Skips the permission dialogs that earlier scanners asked for.
        ShadowActivity.IntentForResult request = waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            return next == null || next.intent.getAction() == null ? next : null;
        });
        KptQrScannerActivity scanner = Robolectric.buildActivity(KptQrScannerActivity.class, request.intent).setup().get();
        user.act(scanner);
        assertTrue(scanner.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return reply(id).getJSONObject("data");
    }

    @Test public void previewFrameWithQrCodeResolvesItsValue() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        JSONObject result = scan(scanner -> {
            Camera camera = ReflectionHelpers.getField(scanner, "camera");
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(240, 240);
            camera.setParameters(parameters);
            // NV21 frame: the code's modules as dark luminance, then neutral chroma.
            BitMatrix code = new QRCodeWriter().encode("jaltevel://add/https://example.org/sub", BarcodeFormat.QR_CODE, 240, 240);
            byte[] frame = new byte[240 * 240 * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) frame[y * 240 + x] = (byte) (code.get(x, y) ? 0 : 255);
            shadowOf(camera).invokePreviewCallback(new byte[240 * 240 * 3 / 2]);
            assertFalse(scanner.isFinishing());
            shadowOf(camera).invokePreviewCallback(frame);
        });
        assertTrue(result.getBoolean("success"));
        assertEquals("jaltevel://add/https://example.org/sub", result.getString("rawValue"));
    }

    @Test public void backCancelsAndRefusedPermissionFails() throws Exception {
        JSONObject cancelled = scan(scanner -> scanner.onBackPressed());
        assertFalse(cancelled.getBoolean("success"));
        assertTrue(cancelled.getBoolean("cancelled"));

        JSONObject refused = scan(scanner -> {
            assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
            scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        });
        assertFalse(refused.getBoolean("cancelled"));
        assertEquals("Нет разрешения на камеру", refused.getString("error"));
    }
}
