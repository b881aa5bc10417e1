/*
 * Each make method checks sign-in, connection and balance before placing a call, and shows a
 * dialog instead when a check fails. makeChoiceCall gathers the ways that are available and routes
 * the pick through placeCall to one of the make methods. The caller sets isInCallInterceptionMode
 * when the controller serves an intercepted call. finishInterception then closes the host activity
 * once a call starts or the choice is abandoned.
 */
package com.jalrerix.roamer.calls;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.framework.application.RoamerSipApplication;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.api.APIConfig;
import com.jalrerix.roamer.api.APIReceiver;
import com.jalrerix.roamer.api.ApiController;
import com.jalrerix.roamer.calls.regular.CallingActivity;
import com.jalrerix.roamer.calls.voip.VoIPCallActivity;
import com.jalrerix.roamer.calls.voip.VoIPCallActivityToggles;
import com.jalrerix.roamer.controllers.DialogController;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.SimUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Places calls for an activity:
 * - GSM: a callback; the server (POST call/) rings the user's phone and connects the number,
 *   and CallingActivity waits for it. Chosen after an intercepted call or while offline, the
 *   phone dials the number itself instead, with CALL_INTERCEPTION_SKIP set so it is not
 *   intercepted again.
 * - Internet: a VoIP call through RoamerSipApplication, shown by VoIPCallActivity.
 * - Free: the same VoIP call to an app user, without charge.
 * Paid calls need a signed-in user and a balance of at least the number's price per minute.
 */
public class CallController {

    /**
     * These codes are stored in the ways list. The choice dialog reports back the list index, not
     * the code.
     */
    private static final int WAY_FREE = 0;
    private static final int WAY_INTERNET = 1;
    private static final int WAY_GSM = 2;

    /**
     * True when the host activity only handles an intercepted outgoing call. It then forces GSM to
     * dial directly and makes finishInterception close the activity.
     */
    public boolean isInCallInterceptionMode = false;

    RoamerActivity mActivity;

    public CallController(RoamerActivity activity) {
        mActivity = activity;
    }

    /**
     * Both the account flag and a ready SIM are required. Either one missing hides the GSM way and
     * makes makeGSMCall refuse.
     */
    public boolean isGSMAvailable() {
        return User.getInstance().isGSMAllowed() && SimUtils.isSimReady();
    }

    /**
     * Offers the ways this user can call the number now and places the chosen one; a single way
     * is placed at once.
     */
    public void makeChoiceCall(final String number) {
        User user = User.getInstance();
        if (!user.isAuthorized()) {
            DialogController.needToAuthDialog(mActivity);
            return;
        }

        // ways and labels are filled in step, so index which in the dialog picks the matching way;
        // always add to both or to neither. Example: online, the number belongs to an app user,
        // and GSM is allowed with SIP-out off, which gives [FREE, INTERNET, GSM]. Tapping the
        // second row then places an internet call.
        final List<Integer> ways = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (mActivity.getConnectionUtils().hasConnection()) {
            // The contacts table is looked up by the prefixed form of the number, the same form
            // the server call sends.
            if (RoamerDatabase.getInstance(mActivity).ContactsDB.isRoamerUserByNumber(NumberUtils.prefixNumber(number))) {
                ways.add(WAY_FREE);
                labels.add(mActivity.getString(R.string.call_choice_free));
            }
            ways.add(WAY_INTERNET);
            labels.add(mActivity.getString(R.string.call_choice_internet));
        }
        // When getUseSIPOut is true, the GSM way is left out even with a ready SIM.
        if (isGSMAvailable() && !user.getUseSIPOut()) {
            ways.add(WAY_GSM);
            labels.add(mActivity.getString(R.string.call_choice_gsm));
        }

        if (ways.isEmpty()) {
            // Offline without GSM: a user whose home number is forwarded here is told calls still
            // reach him; otherwise error 499, "no connection".
            if (user.GetTravelingStatus() == User.TravelingStatus.PARKED && !isInCallInterceptionMode) {
                DialogController.offlineForwardingReady(mActivity);
            } else {
                mActivity.showError(499);
                finishInterception();
            }
            return;
        }
        // A single way skips the dialog. Offline with GSM available, this is the path by which the
        // call reaches dialNumber.
        if (ways.size() == 1) {
            placeCall(ways.get(0), number);
            return;
        }

        // Dismissing with back or with the Cancel button ends the interception. Picking a row
        // hands the choice to placeCall.
        AlertDialogBuilder builder = new AlertDialogBuilder(mActivity);
        builder.setTitle(number)
                .setItems(labels.toArray(new CharSequence[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        placeCall(ways.get(which), number);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishInterception();
                    }
                });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishInterception();
            }
        });
        builder.showOnUIThread();
    }

    private void placeCall(int way, String number) {
        switch (way) {
            case WAY_FREE:
                makeFreeCall(number);
                break;
            case WAY_INTERNET:
                makeInternetCall(number);
                break;
            case WAY_GSM:
                // An intercepted call or a missing connection dials on the phone's own line.
                // Otherwise the server is asked for a callback, which needs the network.
                if (isInCallInterceptionMode || !mActivity.getConnectionUtils().hasConnection()) {
                    dialNumber(number);
                } else {
                    makeGSMCall(number);
                }
                break;
        }
    }

    /**
     * The callback call: the server rings the user and connects the number.
     */
    public void makeGSMCall(String number) {
        final User user = User.getInstance();
        // The checks repeat those in makeChoiceCall because this method is public and can be
        // called directly.
        if (!isGSMAvailable()) {
            DialogController.GSMDisabled(mActivity);
            return;
        }
        if (!user.isAuthorized()) {
            DialogController.needToAuthDialog(mActivity);
            return;
        }
        // The balance is compared with the regular (callback) price per minute. See hasCredit.
        if (!hasCredit(NumberUtils.getCallPrice(number).regular)) {
            DialogController.needToTopUp(mActivity);
            return;
        }

        // The prefixed number is sent to the server and also handed to CallingActivity as
        // "target".
        final String target = NumberUtils.prefixNumber(number);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("number", target));

        ApiController.APICall(new APIReceiver() {
            @Override
            public void onStart() {
                mActivity.showProgress(R.string.spinner_loading);
            }

            // On failure the server's error code is shown and no call screen opens.
            @Override
            public void onFail(int errorCode) {
                mActivity.showError(errorCode);
            }

            @Override
            public void onSuccess(JSONObject object) {
                // Without auto pick-up, MainBaseActivity asks after the call whether to turn it on.
                if (!user.Preferences.CALLBACK_AUTO_PICK_UP.get()) {
                    user.Preferences.CALL_MADE.set(true);
                    user.Preferences.CALL_COUNT.set(user.Preferences.CALL_COUNT.get() + 1);
                }
                Bundle extras = new Bundle();
                extras.putString("target", target);
                mActivity.launchActivity(CallingActivity.class, extras);
            }

            @Override
            public void onEnd() {
                mActivity.hideProgress();
            }
        }, APIConfig.CALL, params);
    }

    public void makeInternetCall(final String number) {
        if (!User.getInstance().isAuthorized()) {
            DialogController.needToAuthDialog(mActivity);
            return;
        }
        if (!mActivity.getConnectionUtils().hasConnection(true)) {
            return;
        }
        // Internet calls are checked against the internet price, not the regular price used for
        // GSM.
        if (!hasCredit(NumberUtils.getCallPrice(number).internet)) {
            DialogController.needToTopUp(mActivity);
            return;
        }

        RoamerSipApplication sipApplication = (RoamerSipApplication) mActivity.getApplicationContext();
        // When SIP_ASK_QUALITY is on and getSipNetworkQuality returns 1, the user must confirm
        // before the call starts. Cancelling ends the interception without calling.
        if (User.getInstance().Preferences.SIP_ASK_QUALITY.get() && sipApplication.getSipNetworkQuality() == 1) {
            AlertDialogBuilder builder = new AlertDialogBuilder(mActivity);
            builder.setTitle(R.string.dialog_sip_quality_title)
                    .setMessage(R.string.dialog_sip_quality_body)
                    .setPositiveButton(R.string.dialog_button_proceed, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startVoIPCall(number, false);
                        }
                    })
                    .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishInterception();
                        }
                    });
            builder.showOnUIThread();
        } else {
            startVoIPCall(number, false);
        }
    }

    /**
     * Free calls skip the balance check. Only sign-in and a connection are required.
     */
    public void makeFreeCall(String number) {
        if (!User.getInstance().isAuthorized()) {
            DialogController.needToAuthDialog(mActivity);
            return;
        }
        if (mActivity.getConnectionUtils().hasConnection(true)) {
            startVoIPCall(number, true);
        }
    }

    /**
     * Calls the contact's app-user number, letting the user pick one when there are several.
     */
    public void makeFreeCall(long contactId) {
        // Only numbers the contacts table marks as app users are offered. If there are none,
        // nothing happens.
        final List<String> numbers = RoamerDatabase.getInstance(mActivity).ContactsDB.getR2RNumbers(contactId);
        if (numbers.isEmpty()) {
            return;
        }
        if (numbers.size() == 1) {
            makeFreeCall(numbers.get(0));
            return;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(mActivity);
        builder.setTitle(R.string.free_call)
                .setItems(numbers.toArray(new CharSequence[numbers.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        makeFreeCall(numbers.get(which));
                    }
                });
        builder.setNegativeButton(R.string.dialog_button_cancel, null);
        builder.showOnUIThread();
    }

    /**
     * The balance must cover at least one minute. Example: a balance of 0.10 against a price of
     * 0.12 fails and the top-up dialog is shown, while 0.12 against 0.12 passes.
     */
    private boolean hasCredit(double pricePerMinute) {
        return User.getInstance().Preferences.BALANCE.get() >= pricePerMinute;
    }

    /**
     * RoamerSipApplication holds the call from here on; VoIPCallActivity shows it.
     */
    private void startVoIPCall(String number, boolean free) {
        ((RoamerSipApplication) mActivity.getApplicationContext()).makeCall(number, free);

        // The call is started before its screen. With EXTRA_OUTGOING true, VoIPCallActivity does
        // not ring.
        Intent intent = new Intent(mActivity, VoIPCallActivity.class);
        intent.putExtra(VoIPCallActivityToggles.EXTRA_NUMBER, number);
        intent.putExtra(VoIPCallActivityToggles.EXTRA_OUTGOING, true);
        mActivity.startActivity(intent);

        finishInterception();
    }

    /**
     * Dials the number on the phone's own line, past the interception.
     */
    private void dialNumber(String number) {
        // CALL_INTERCEPTION_SKIP holds this number so the dial that follows is let through instead
        // of being intercepted again. That is why it is set before startActivity.
        User.getInstance().Preferences.CALL_INTERCEPTION_SKIP.set(number);
        // Uri.encode escapes characters such as '#' so the whole number stays in the tel: URI.
        // ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE permission.
        mActivity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number))));
        finishInterception();
    }

    private void finishInterception() {
        if (isInCallInterceptionMode) {
            mActivity.finish();
        }
    }
}
