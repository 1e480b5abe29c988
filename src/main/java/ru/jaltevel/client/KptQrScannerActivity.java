package ru.jaltevel.client;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Camera preview that decodes frames until a QR code is read. Returns qr_value, or qr_error when
 * there is no camera or no permission for it; back is a plain cancel.
 */
public class KptQrScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final int CAMERA_REQUEST = 7101;

    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceHolder holder;
    private Camera camera;
    private Camera.Size previewSize;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted permission needs nothing here: onResume, which follows, opens the camera.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == CAMERA_REQUEST && !granted) fail("Нет разрешения на камеру");
    }

    @Override protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera();
    }

    @Override protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        if (camera != null || isFinishing()) return;
        try {
            if (Camera.getNumberOfCameras() == 0) throw new IllegalStateException("no camera");
            camera = Camera.open();
            if (camera == null) camera = Camera.open(0);
            camera.setPreviewCallback(this);
            if (holder != null) startPreview();
        } catch (Exception error) {
            releaseCamera();
            fail("Камера недоступна");
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception error) {
            releaseCamera();
            fail("Камера недоступна");
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        previewSize = null;
    }

    @Override public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) startPreview();
    }

    @Override public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        if (camera != null) camera.stopPreview();
    }

    /** Each preview frame (NV21: luminance first) is decoded until one holds a QR code. */
    @Override public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (data == null || frameCamera == null || isFinishing()) return;
        if (previewSize == null) previewSize = frameCamera.getParameters().getPreviewSize();
        int width = previewSize.width;
        int height = previewSize.height;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            String value = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra("qr_value", value));
            finish();
        } catch (ReaderException | IllegalArgumentException notFound) {
            // No QR code in this frame: wait for the next one.
        } finally {
            reader.reset();
        }
    }

    private void fail(String message) {
        setResult(RESULT_CANCELED, new Intent().putExtra("qr_error", message));
        finish();
    }
}
