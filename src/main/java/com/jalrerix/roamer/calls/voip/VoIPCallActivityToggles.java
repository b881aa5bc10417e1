/*
 * The protected fields and methods serve subclasses, which drive the call through mSipApplication.
 * stopVibrate silences the alert, callEnded schedules the close, and releaseWakeLock returns the
 * screen from the proximity sensor.
 */
package com.jalrerix.roamer.calls.voip;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.framework.application.RoamerSipApplication;
import com.jalrerix.roamer.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The call screen's base: sets the call layout, reads the call from the extras (EXTRA_NUMBER, a
 * number or a SIP URI; EXTRA_OUTGOING, false for an incoming call), rings and vibrates for an
 * incoming call, turns the screen off near the ear, and closes the screen after the call ends.
 */
public class VoIPCallActivityToggles extends RoamerActivity {

    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_OUTGOING = "outgoing";

    /**
     * Starts at once, vibrates one second, then pauses one second. The repeat index 0 in vibrate
     * loops the whole pattern until cancel.
     */
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    protected RoamerSipApplication mSipApplication;
    protected String mInNumber;
    protected boolean isOutgoing;
    protected boolean callInProgress = false;

    private Vibrator mVibrator;
    private Ringtone mIncomingRingtone;
    private PowerManager.WakeLock mProximityWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let an incoming call show over the lock screen and wake the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_voip_call);

        mSipApplication = (RoamerSipApplication) getApplicationContext();
        mInNumber = getIntent().getStringExtra(EXTRA_NUMBER);
        isOutgoing = getIntent().getBooleanExtra(EXTRA_OUTGOING, false);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Acquired in onCreate and held until releaseWakeLock. While it is held, the display turns
        // off whenever the proximity sensor is covered.
        mProximityWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "roamer:voip_call");
        mProximityWakeLock.acquire();

        if (!isOutgoing) {
            mIncomingRingtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            // Null when the device has no ringtone set.
            if (mIncomingRingtone != null) {
                mIncomingRingtone.play();
            }
            vibrate();
        }
    }

    @Override
    protected void onDestroy() {
        // Silences the alert even when the screen closes without callEnded, so ringing does not
        // outlive the screen.
        stopVibrate();
        super.onDestroy();
    }

    /**
     * The call is over: stop alerting and close the screen a second later, leaving the end status
     * shown meanwhile.
     */
    protected void callEnded() {
        callInProgress = false;
        stopVibrate();
        // A new Timer is made for each call, and its thread runs finish once after 1000 ms.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    protected void vibrate() {
        mVibrator.vibrate(VIBRATE_PATTERN, 0);
    }

    /**
     * Stops the incoming-call alert: the vibration and the ringtone.
     */
    protected void stopVibrate() {
        mVibrator.cancel();
        if (mIncomingRingtone != null) {
            mIncomingRingtone.stop();
        }
    }

    protected void releaseWakeLock() {
        // isHeld guards against a second release, which throws for a reference-counted wake lock.
        if (mProximityWakeLock.isHeld()) {
            mProximityWakeLock.release();
        }
    }
}
