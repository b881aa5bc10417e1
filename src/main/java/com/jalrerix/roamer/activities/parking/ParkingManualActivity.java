/*
 * Drives the screen shown while parking waits for the user to set up call forwarding by hand. It
 * shows the proxy number to forward to and lets the user copy it. The confirm button asks
 * ParkController to validate the forwarding. Cancel, or the back key, asks for confirmation and
 * then starts un-parking. Progress and errors come back through mParkReceiver and mUnParkReceiver,
 * which show and hide a spinner and report error codes. On resume the controller's in-progress
 * flags are cleared and a status update is requested; updateCallback then fills in the texts or
 * closes the screen.
 */
package com.jalrerix.roamer.activities.parking;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.framework.views.RoamerTextView;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.parking.callbacks.ParkReceiver;
import com.jalrerix.roamer.activities.parking.callbacks.UnParkReceiver;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.Utils;

public class ParkingManualActivity extends RoamerActivity {

    /**
     * Description text, filled by updateCallback with the user's phone number.
     */
    TextView mDescription;
    ParkController mParkController;
    /**
     * Step 1 text, filled by updateCallback with the proxy number prefixed by "+".
     */
    RoamerTextView mStep1;

    /**
     * Receives the validation flow started by the confirm button. Each start step shows the
     * spinner with its own message. The request and forward successes leave it showing, so only a
     * check success or any failure hides it.
     */
    ParkReceiver mParkReceiver = new ParkReceiver() {
        @Override
        public void onRequestPark() {
            showProgress(R.string.spinner_parking_request_proxy);
        }

        @Override
        public void onRequestParkSuccess(boolean manual) {

        }

        @Override
        public void onRequestParkFail(int error_code) {
            // The spinner is hidden before the error is shown, so no spinner is left running
            // behind the error.
            hideProgress();
            showError(error_code);
        }

        @Override
        public void onForwardStart() {
            showProgress(R.string.spinner_parking_forwarding);
        }

        @Override
        public void onForwardSuccess() {

        }

        @Override
        public void onForwardFail(int error_code) {
            hideProgress();
            showError(error_code);
        }

        @Override
        public void onForwardCheckStart() {
            showProgress(R.string.spinner_parking_validating_forward);
        }

        @Override
        public void onForwardCheckSuccess() {
            hideProgress();
        }

        @Override
        public void onForwardCheckFail(int error_code) {
            hideProgress();
            showError(error_code);
        }
    };

    /**
     * Receives the un-parking flow started from cancelParking. The unforward start and success
     * steps only log; the spinner first appears at the check start.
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
            // Observers are notified after both a check success and a check failure, before the
            // spinner is hidden.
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

        setContentView(R.layout.activity_parking_manual);
        // The controller comes from getInstance, so flags set on it here, such as
        // mValidatingForward, live on that returned instance.
        mParkController = ParkController.getInstance(this);

        mDescription = (TextView) findViewById(R.id.description);
        mStep1 = (RoamerTextView) findViewById(R.id.step_1);

        findViewById(R.id.copy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored proxy gets a "+" prefix here and in updateCallback, so the copied
                    // number matches step 1. For example, a stored value of 15550100 is copied as
                    // "+15550100".
                    String number = "+" + mRoamerUser.Preferences.PROXY.get();
                    // This is the legacy android.text.ClipboardManager; setText replaces whatever
                    // the clipboard held.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(number);

                    // The error-message helper is reused to show a plain notice that names the
                    // copied number.
                    ErrorUtils.showErrorMessage(getString(R.string.foreign_number_copied_message, number),
                            mRoamerActivity);
                }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelParking();
                }
        });

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mValidatingForward is cleared on every tap before the controller is asked to
                    // validate, with mParkReceiver receiving the progress callbacks.
                    mParkController.mValidatingForward = false;

                    mParkController.requestForwardingValidation(mParkReceiver, mRoamerActivity);
                }
        });

        TextView aboutHow = (TextView) findViewById(R.id.about_how);
        // The label is wrapped in <u> so that it renders underlined.
        aboutHow.setText(Html.fromHtml("<u>" + getString(R.string.call_forwarding_manual_enable_about_button) + "</u>"));
        aboutHow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialDialog();
            }
        });
    }

    /**
     * Builds a resource name from the lowercased manufacturer, so "Acme" looks up
     * "call_forwarding_manual_enable_instruction_acme". If no such string exists, getIdentifier
     * returns 0 and getString(0) throws; the exception is swallowed and the default text is kept.
     */
    private void tutorialDialog() {
        String currentDialogText = getString(R.string.call_forwarding_manual_enable_instruction_default);
        String phoneManufacturer = Build.MANUFACTURER;

        if(!Utils.isStringEmpty(phoneManufacturer)) {
            phoneManufacturer = phoneManufacturer.toLowerCase();

            // Manufacturer-specific instructions; keeps the default text if no such resource exists
            try {
                int stringResId = getResources().getIdentifier("call_forwarding_manual_enable_instruction_" + phoneManufacturer,
                        "string", getPackageName());

                currentDialogText = getString(stringResId);

                // A manufacturer resource that exists but is empty also falls back to the default
                // text.
                if(Utils.isStringEmpty(currentDialogText))
                    currentDialogText = getString(R.string.call_forwarding_manual_enable_instruction_default);
            } catch (Exception e) {
            }
        }

        new MaterialDialog.Builder(mRoamerActivity)
                .content(currentDialogText)
                .title(R.string.call_forwarding_manual_enable_instruction_dialog_title)
                .positiveText(R.string.dialog_button_ok)
                .show();
    }

    /**
     * Asks for confirmation, naming the user's phone number. Yes starts un-parking through
     * continueUnParking, with mUnParkReceiver receiving the callbacks. No only closes the dialog.
     */
    public void cancelParking() {
        AlertDialogBuilder cancelParkingDialog = new AlertDialogBuilder(mRoamerActivity);
        cancelParkingDialog.setMessage(getString(R.string.cancel_parking_manual_dialog_body,
                mRoamerUser.Preferences.PHONE_NUMBER.get()));
        cancelParkingDialog.setTitle(getString(R.string.cancel_parking_manual_dialog_title))
                    .setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int whichButton) {
                            mParkController.continueUnParking(mUnParkReceiver ,mRoamerActivity, true, true);
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_button_no), null);
        cancelParkingDialog.showOnUIThread();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is intercepted so the screen does not simply close. Returning true consumes the
        // key, and the user gets the cancel-parking confirmation instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelParking();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both in-progress flags are reset each time the screen comes back to the foreground,
        // before a fresh status is requested.
        mParkController.setForwardInProgress(false);
        mParkController.setUnForwardInProgress(false);

        mRoamerUser.requestStatusUpdate();
    }

    @Override
    protected void updateCallback() {
        super.updateCallback();

        // The screen stays open only while the status is PARKING and a proxy number is known. Any
        // other status, or an empty proxy, finishes it.
        if (mRoamerUser.Preferences.PARK_STATUS.get() == User.ParkStatus.PARKING &&
                !Utils.isStringEmpty(mRoamerUser.Preferences.PROXY.get())) {
            // Text updates are posted with runOnUiThread, so the views are touched on the UI
            // thread whichever thread calls this method.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDescription.setText(getString(R.string.parking_manual_title_description,
                            mRoamerUser.Preferences.PHONE_NUMBER.get()));
                    mStep1.setText(getString(R.string.parking_manual_step_1,
                            "+" + mRoamerUser.Preferences.PROXY.get()));
                }
            });

        } else {
            Log.e("LAUNCHING MANUAL", "FINISH");
            finish();
        }
    }
}
