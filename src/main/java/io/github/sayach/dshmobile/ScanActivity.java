/*
 * Shows a full-screen camera preview with a cancel button, and hands each preview frame to a
 * QrPreviewCallback built around this activity. The camera is opened when the preview surface is
 * created and released when it is destroyed, so it is held only while the surface exists. The
 * public fields are the state shared with that callback: the open camera, the frame size read when
 * the camera opens, and two volatile flags that this class never writes. The cancel button's
 * clicks go through a ClickRouter.
 */
package io.github.sayach.dshmobile;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.discovery.ClickRouter;
import app.discovery.QrPreviewCallback;

/** The camera preview that reads a pairing QR code and returns its text as "qr_result". */
public final class ScanActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Null until surfaceCreated opens a camera, and null again once surfaceDestroyed releases it;
     * PairingTest assigns it directly, with no surface.
     */
    public Camera camera;
    /**
     * Copied from the camera's preview size before the preview starts, so it is set before any
     * frame reaches the callback.
     */
    public int previewWidth;
    public int previewHeight;
    /**
     * Volatile, so a write made on one thread is seen by the others.
     */
    public volatile boolean decoding;
    public volatile boolean resultFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview);
        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new ClickRouter(2, this));
        // -2 is WRAP_CONTENT, so the button is sized to its text. Because it is added after the
        // preview, it is drawn on top of it at the bottom centre.
        root.addView(cancel, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Every failure ends here with a toast and finish(): a camera that cannot be opened, a
        // null from Camera.open() when there is no back-facing camera (the NPE from getParameters
        // is caught too), or a display that cannot be set.
        try {
            camera = Camera.open();
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // Rotates only what is shown on screen; the byte arrays passed to the preview callback
            // are not rotated.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            // The callback is set before startPreview so that it receives the first frame.
            camera.setPreviewCallback(new QrPreviewCallback(this));
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is cleared before the preview stops and the camera is released, so no
            // frame arrives for a released camera. Setting the field to null makes a second
            // destroy a no-op and lets a later surfaceCreated open the camera again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
