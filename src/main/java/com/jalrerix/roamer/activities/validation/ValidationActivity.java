/*
 * Picks the first step from stored preferences, then swaps one of two fragments into
 * R.id.container as showValidateNumber or showValidatePin is called. foreignSim chooses which
 * stored step is read. Both flags are public so the fragments can branch on them, and mConnection
 * is fetched once for their use.
 */
package com.jalrerix.roamer.activities.validation;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.utils.ConnectionUtils;

import java.util.Calendar;

/**
 * Hosts the number step and the PIN step in one container. Extras: foreign_sim (link a local
 * SIM), change_home_number (change the home number); neither means sign-in. It reopens on the PIN
 * step when the last visit left the flow there (AUTH_STEP 1) and the PIN was requested recently.
 */
public class ValidationActivity extends RoamerActivity {

    /**
     * Ten minutes in milliseconds (600000). Past this the PIN step is not resumed.
     */
    private static final long PIN_STEP_VALID_MILLIS = 10 * 60 * 1000;

    public boolean foreignSim = false;
    public boolean changeHomeNumber = false;
    public ConnectionUtils mConnection;

    ValidationNumberFragment mNumberFragment;
    ValidationPinFragment mPinFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_validation);

        mConnection = getConnectionUtils();
        foreignSim = getIntent().getBooleanExtra("foreign_sim", false);
        changeHomeNumber = getIntent().getBooleanExtra("change_home_number", false);

        mNumberFragment = new ValidationNumberFragment();
        // Both fragments are made once and reused, so each switch puts the same instance back into
        // the container.
        mPinFragment = new ValidationPinFragment();

        int authStep = foreignSim ? mRoamerUser.Preferences.AUTH_STEP_FOREIGN.get() : mRoamerUser.Preferences.AUTH_STEP.get();
        long sinceAuth = Calendar.getInstance().getTimeInMillis() - mRoamerUser.Preferences.AUTH_TIME.get();

        // Example: AUTH_STEP 1 with AUTH_TIME stamped four minutes ago gives 240000, which is
        // under the limit, so the PIN step opens. At eleven minutes it falls back to the number
        // step.
        if (authStep == 1 && sinceAuth < PIN_STEP_VALID_MILLIS) {
            showValidatePin(false);
        } else {
            showValidateNumber(false);
        }
    }

    public void showValidateNumber(boolean withAnimation) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (withAnimation) {
            transaction.setCustomAnimations(R.anim.slide_in_right_fast, R.anim.slide_out_right_fast);
        }
        transaction.replace(R.id.container, mNumberFragment, "validation_number");

        // The commit is posted to the UI thread so either show method can be called from a
        // background callback. commitAllowingStateLoss keeps it from throwing when the activity
        // has already saved its state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transaction.commitAllowingStateLoss();
            }
        });
    }

    public void showValidatePin(boolean withAnimation) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (withAnimation) {
            transaction.setCustomAnimations(R.anim.slide_in_left_fast, R.anim.slide_out_left_fast);
        }
        transaction.replace(R.id.container, mPinFragment, "validation_pin");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                transaction.commitAllowingStateLoss();
            }
        });
    }
}
