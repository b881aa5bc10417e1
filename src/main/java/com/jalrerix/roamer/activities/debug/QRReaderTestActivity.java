/*
 * Debug scanner that opens the camera, shows its preview and passes every preview frame to a ZBar
 * scanner, writing any decoded text to the screen. Autofocus repeats in a loop: each focus result
 * posts another focus run a second later, as long as mPreviewing stays true. onPause clears that
 * flag and releases the camera, which stops both the frame callback and the focus loop.
 */
package com.jalrerix.roamer.activities.debug;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;
import com.qr.CameraPreview;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

/**
 * Debug screen that scans camera frames for codes the way the top-up QR scan does and shows the
 * text of every code it decodes. Pausing ends it.
 */
public class QRReaderTestActivity extends RoamerActivity {

    TextView mResult;
    ImageScanner mScanner;
    Camera mCamera;
    Handler mAutoFocusHandler;
    /**
     * Read by the focus loop; onPause sets it to false so the next focus run does nothing.
     */
    boolean mPreviewing = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_qr_reader);

        mResult = (TextView) findViewById(R.id.qr_result);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mAutoFocusHandler = new Handler();

        try {
            mCamera = Camera.open();
        } catch (Exception e) {
        }
        mScanner = new ImageScanner();
        // ZBar scans every third pixel column and row, trading thoroughness for speed.
        mScanner.setConfig(0, Config.X_DENSITY, 3);
        mScanner.setConfig(0, Config.Y_DENSITY, 3);
        ((FrameLayout) findViewById(R.id.cameraPreview)).addView(new CameraPreview(this, mCamera, mPreviewCallback, mAutoFocusCallback));
    }

    @Override
    public void onPause() {
        finish();
        super.onPause();
        if (mCamera != null) {
            mPreviewing = false;
            // The callback is removed before release so no frame reaches the scanner after the
            // camera is gone.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private Runnable mDoAutoFocus = new Runnable() {
        public void run() {
            if (mPreviewing) {
                mCamera.autoFocus(mAutoFocusCallback);
            }
        }
    };

    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Runs whether focus succeeded or not, so focusing is retried every second.
            mAutoFocusHandler.postDelayed(mDoAutoFocus, 1000);
        }
    };

    Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Size size = camera.getParameters().getPreviewSize();

            // Y800 reads the buffer as one grey byte per pixel, which matches the luminance bytes
            // at the front of a default preview frame.
            Image frame = new Image(size.width, size.height, "Y800");
            frame.setData(data);

            // A non-zero count means at least one code was found in this frame.
            if (mScanner.scanImage(frame) != 0) {
                final StringBuilder text = new StringBuilder();
                for (Symbol symbol : mScanner.getResults()) {
                    // Several codes in one frame are shown one per line.
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(symbol.getData());
                }

                // The text is posted to the UI thread, the only thread that may touch the view.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mResult.setText(text.toString());
                    }
                });
            }
        }
    };
}
