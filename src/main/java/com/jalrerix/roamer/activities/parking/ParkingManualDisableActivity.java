/*
 * Drives the screen for removing call forwarding by hand while the user is parked. It shows the
 * user's phone number. Confirm opens a Yes/No dialog, and Yes starts un-parking through
 * ParkController with mUnParkReceiver. Cancel just closes the screen. The receiver's callbacks
 * show and hide the spinner and report errors. updateCallback runs once at creation and again
 * whenever the base class calls it, and it closes the screen once the park status drops below
 * PARKED.
 */
package com.jalrerix.roamer.activities.parking;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.parking.callbacks.UnParkReceiver;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.Utils;

public class ParkingManualDisableActivity extends RoamerActivity {

    TextView mDescription;
    ParkController mParkController;

    /**
     * Un-park callbacks: the start and success steps only log. Check start shows the spinner, and
     * both check outcomes notify observers and hide it; failures also show the error code.
     */
    UnParkReceiver mUnParkReceiver = new UnParkReceiver() {
        @Override
        public void onUnForwardStart() {
            Log.e("UnForwarding", "onUnForwardStart");
        }

        @Override
        public void onUnForwardSuccess() {
            Log.e("UnForwarding", "onUnForwardSuccess");
        }

        @Override
        public void onUnForwardFail(int error_code) {
            Log.e("UnForwarding", "onUnForwardFail");
            hideProgress();
            showError(error_code);
        }

        @Override
        public void onUnForwardCheckStart() {
            Log.e("UnForwarding", "onUnForwardCheckStart");
            showProgress(R.string.spinner_parking_un_parking);
        }

        @Override
        public void onUnForwardCheckSuccess() {
            Log.e("UnForwarding", "onUnForwardCheckSuccess");
            mRoamerUser.triggerObservers();
            hideProgress();
        }

        @Override
        public void onUnForwardCheckFail(int error_code) {
            Log.e("UnForwarding", "onUnForwardCheckFail");
            mRoamerUser.triggerObservers();
            hideProgress();
            showError(error_code);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parking_manual_disable);
        mParkController = ParkController.getInstance(this);
        mDescription = (TextView) findViewById(R.id.description);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the screen; forwarding and park status are left unchanged.
                finish();
            }
        });

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialogBuilder cancelParkingDialog = new AlertDialogBuilder(mRoamerActivity);
                cancelParkingDialog.setMessage(getString(R.string.cancel_parking_manual_dialog_body,
                        mRoamerUser.Preferences.PHONE_NUMBER.get()));
                cancelParkingDialog.setTitle(getString(R.string.cancel_parking_manual_dialog_title))
                        .setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int whichButton) {
                                // Same call as the Yes button in
                                // ParkingManualActivity.cancelParking.
                                mParkController.continueUnParking(mUnParkReceiver ,mRoamerActivity, true, true);

                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_button_no), null);
                cancelParkingDialog.showOnUIThread();
            }
        });

        TextView aboutHow = (TextView) findViewById(R.id.about_how);
        // The label is wrapped in <u> so that it renders underlined.
        aboutHow.setText(Html.fromHtml("<u>" + getString(R.string.call_forwarding_manual_disable_about_button) + "</u>"));
        aboutHow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialDialog();
            }
        });
        // Called directly so the description is filled and the status check runs at creation,
        // without waiting for an update to arrive.
        updateCallback();
    }

    /**
     * Uses the same manufacturer lookup as the enabling screen but with the "disable" prefix. When
     * there is no matching or non-empty resource, the exception or the empty check keeps the
     * default text.
     */
    private void tutorialDialog() {
        String currentDialogText = getString(R.string.call_forwarding_manual_disable_instruction_default);
        String phoneManufacturer = Build.MANUFACTURER;

        if(!Utils.isStringEmpty(phoneManufacturer)) {
            phoneManufacturer = phoneManufacturer.toLowerCase();

            // Manufacturer-specific instructions; keeps the default text if no such resource exists
            try {
                int stringResId = getResources().getIdentifier("call_forwarding_manual_disable_instruction_" + phoneManufacturer,
                        "string", getPackageName());

                currentDialogText = getString(stringResId);

                if(Utils.isStringEmpty(currentDialogText))
                    currentDialogText = getString(R.string.call_forwarding_manual_disable_instruction_default);
            } catch (Exception e) {
            }
        }

        new MaterialDialog.Builder(mRoamerActivity)
                .content(currentDialogText)
                .title(R.string.call_forwarding_manual_disable_instruction_dialog_title)
                .positiveText(R.string.dialog_button_ok)
                .show();
    }

    @Override
    protected void updateCallback() {
        super.updateCallback();

        // The description is posted to the UI thread on every call, whatever the status, before
        // the status check.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDescription.setText(getString(R.string.parking_manual_unparking_title_description,
                        mRoamerUser.Preferences.PHONE_NUMBER.get()));

            }
        });

        // PARK_STATUS is compared numerically, so any status ordered below PARKED closes the
        // screen, while PARKED or higher keeps it open.
        if (mRoamerUser.Preferences.PARK_STATUS.get() < User.ParkStatus.PARKED) {
            finish();

        }
    }
}
