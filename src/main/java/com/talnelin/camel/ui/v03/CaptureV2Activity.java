/*
 * The camera is opened in onResume and released in onPause, while the preview surface comes and
 * goes through SurfaceHolder callbacks; hasSurface lets whichever of the two arrives second start
 * the preview. Each preview frame is decoded whole, and the first hit sets done, builds the next
 * screen's Intent in onScanned and finishes this one.
 */
package com.talnelin.camel.ui.v03;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talnelin.camel.R;
import com.talnelin.camel.logic.UniqueKey;
import com.talnelin.camel.ui.common.BaseActivity;
import com.talnelin.camel.ui.v06.ScanSignSummitActivity;

import java.util.Collections;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * QR scanner: camera preview frames are decoded with ZXing. A truck's QR holds its plate (opens
 * ViewBindVehicleActivity); a transfer centre's QR holds "CODE,NAME" (opens ScanSignSummitActivity),
 * chosen by the SCAN extra.
 */
@ContentView(R.layout.activity_capture)
public class CaptureV2Activity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    @ViewInject(R.id.title)
    private TextView title;
    @ViewInject(R.id.surface_view)
    private SurfaceView surface_view;

    /**
     * Non-null only between a successful onResume and onPause.
     */
    private Camera camera;
    private boolean hasSurface;
    private boolean done;// 已识别，忽略后续帧

    @Override
    protected void initPages() {
        title.setText("扫一扫");
        surface_view.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // If opening fails, or open() returns null on a device without a back camera so that
            // the next call throws, the catch shows the permission toast.
            camera = Camera.open();
            // This rotates only the on-screen preview; frame bytes stay in sensor orientation, and
            // QR decoding works in any rotation.
            camera.setDisplayOrientation(90);
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFocusModes();
            // Set only when listed, since setParameters with an unsupported mode throws.
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(p);
            }
            // Frames are delivered on the main thread because open() ran there, so decoding runs
            // on the UI thread.
            camera.setPreviewCallback(this);
            // If the surface already exists, the preview starts here; otherwise surfaceCreated
            // starts it.
            if (hasSurface) {
                startPreview(surface_view.getHolder());
            }
        } catch (Exception e) {
            e.printStackTrace();
            toastCenter("无法打开相机，请检查相机权限");
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is removed before release so that no frame reaches a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (done) {
            return;
        }
        // The size comes from the camera's parameters so that it matches the frame buffer's
        // layout.
        Camera.Size size = cam.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            done = true;
            onScanned(text);
        }
    }

    /** Decodes a QR code from an NV21 frame; null when none is found. */
    static String decode(byte[] data, int width, int height) {
        try {
            // The whole frame is read with no crop; in NV21 the first width*height bytes are the
            // luminance plane, which is all this source uses.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
        } catch (Exception e) {
            // Any failure, including a frame with no code in it, gives null, so scanning goes on
            // with the next frame.
            return null;
        }
    }

    private void onScanned(String text) {
        String scan = getIntent().getStringExtra(UniqueKey.SCAN.toString());
        Intent i;
        if ("FROM_SCAN_CENTER_ARRIVE".equals(scan) || "FROM_SCAN_CENTER_LEAVE".equals(scan)) {
            // 转运中心二维码："编码,名称"
            int k = text.indexOf(',');
            i = new Intent(this, ScanSignSummitActivity.class);
            i.putExtra("location_code", k < 0 ? text : text.substring(0, k));
            i.putExtra("location_name", text.substring(k + 1));
            i.putExtra("trans_number", getIntent().getStringExtra("trans_number"));
            i.putExtra("choice_from", scan);
            i.putExtra("view_from", getIntent().getStringExtra("from_view"));
        } else {
            // 车辆二维码：车牌号
            i = new Intent(this, ViewBindVehicleActivity.class);
            i.putExtra(UniqueKey.VEHICLE_NO.toString(), text);
            i.putExtra(UniqueKey.BIND.toString(), ViewBindVehicleActivity.FROM_SCAN_VIEW);
            // A null scan becomes "" so the next screen always gets a string.
            i.putExtra("from", scan == null ? "" : scan);
        }
        startActivity(i);
        // Finishing removes the scanner, so back does not return to it.
        finish();
    }

    @Event(R.id.back)
    private void onClick(View v) {
        finish();
    }
}
