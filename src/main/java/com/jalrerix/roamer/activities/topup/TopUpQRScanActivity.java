/*
 * Scans QR codes from the camera preview with ZBar and returns the text after the "roamer_code:"
 * marker as the "code" extra with RESULT_OK. A frame is scanned only while canScan is set. A frame
 * that decodes only other codes shows an error label for three seconds and pauses scanning for
 * four. Autofocus reruns one second after each focus completes while previewing is set, and any
 * pause finishes the activity and releases the camera.
 */
package com.jalrerix.roamer.activities.topup;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;
import com.qr.CameraPreview;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class TopUpQRScanActivity extends RoamerActivity {

	View mClose;
	TextView mQRError;
	Timer qrErrorTimer;
	/**
	 * mRoamerCode holds the text after the marker, e.g. "roamer_code:AB12" gives "AB12". It is set
	 * on the preview callback before gotCode reads it.
	 */
	ImageScanner scanner; String mRoamerCode = null;

	private final String mRoamerCodeToken = "roamer_code:";

	static {System.loadLibrary("iconv");}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up_qr_scan);

		mQRError = (TextView)findViewById(R.id.qr_error);
		mClose = findViewById(R.id.close);
		mClose.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            finish();
		}});

		autoFocusHandler = new Handler();

		mCamera = getCameraInstance();
		scanner = new ImageScanner();
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
		FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
		preview.addView(mPreview);

		if (barcodeScanned) {
			barcodeScanned = false;
			mCamera.setPreviewCallback(previewCb);
			mCamera.startPreview();
			previewing = true;
			mCamera.autoFocus(autoFocusCB);
		}
	}

	/**
	 * Returns null when Camera.open throws, e.g. when another app holds the camera.
	 */
	public static Camera getCameraInstance(){
		Camera c = null;
		try {
			c = Camera.open();
		}
		catch (Exception e){}
		return c;
	}
	private Camera mCamera;
	private CameraPreview mPreview;

	private Handler autoFocusHandler;

	private boolean barcodeScanned = false;
	private boolean previewing = true;

	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * The activity finishes on any pause, and the camera is released so it can be opened again.
	 */
	@Override
	public void onPause() {
		finish();
		super.onPause();
		releaseCamera();
	}

	/**
	 * Checking previewing stops the autofocus loop once releaseCamera or a successful scan clears
	 * it.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
        }
	};

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	/**
	 * AtomicBoolean because the preview callback reads the flag while a Timer thread resets it.
	 */
	AtomicBoolean canScan = new AtomicBoolean(true);

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {

			if(canScan.get()) {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();

				Image barcode = new Image(size.width, size.height, "Y800");
				barcode.setData(data);

				int result = scanner.scanImage(barcode);

				if (result != 0) {
					SymbolSet syms = scanner.getResults();
					boolean foundRoamerCode = false;
					String scanData = null;
					for (Symbol sym : syms) {

						scanData = sym.getData();

						if (sym.getData().contains(mRoamerCodeToken)) {
							// The marker may sit anywhere in the symbol; everything after its
							// first occurrence is kept.
							mRoamerCode = scanData.substring(scanData.indexOf(mRoamerCodeToken) + mRoamerCodeToken.length());
							foundRoamerCode = true;
							break;
						}
					}
					if (foundRoamerCode) {
						// The preview callback is removed and the preview stopped before gotCode,
						// so later frames cannot overwrite mRoamerCode.
						previewing = false;
						mCamera.setPreviewCallback(null);
						mCamera.stopPreview();
						barcodeScanned = true;
						Log.e("QR SCANNER", "GOT ROAMER CODE:" + mRoamerCode);

						gotCode();
					} else {
						// Scanning pauses for 4 s while the error label shows for 3 s, so a wrong
						// code held in view is not reported on every frame.
						canScan.set(false);
						showQRError();

						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								canScan.set(true);
							}
						}, 4000);

						Log.e("QR SCANNER", "WRONG CODE! " + scanData);
					}
				}
			}
		}
	};

	private void showQRError()
	{
		// Cancels any pending hide timer, so a new error restarts the three-second window.
		if (qrErrorTimer != null) {
			qrErrorTimer.cancel();
			qrErrorTimer.purge();
		}

		runOnUiThread(new Runnable() {
			public void run() {
				mQRError.setVisibility(View.VISIBLE);
				qrErrorTimer = new Timer();
				qrErrorTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								mQRError.setVisibility(View.GONE);
							}
						});
					}
				}, 3000);
			}
		});
	}

	private void gotCode()
	{
		Intent result = new Intent();
		result.putExtra("code", mRoamerCode);
		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
