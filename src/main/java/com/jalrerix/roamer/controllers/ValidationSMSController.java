/*
 * Runs three phone-number flows: linking a local SIM, signing in, and changing the home number.
 * When the USE_DIGITS_SIGNIN preference is on, each flow stores an AuthCallback in the User
 * singleton's currentDigitsCallback, replacing any earlier one, clears the active Digits session
 * and calls Digits.authenticate; when it is off, the flow opens ValidationActivity instead. On
 * success the callback starts a new thread. That thread shows a spinner, posts the session's
 * token, secret and phone number as a UTF-8 form, checks the reply with ErrorUtils, and then hides
 * the spinner. The three callbacks differ in the endpoint, one request flag and what a good reply
 * triggers.
 */
package com.jalrerix.roamer.controllers;

import android.os.Bundle;

import com.jalrerix.framework.activity.RoamerBaseActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.jalrerix.roamer.activities.validation.ValidationActivity;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataRequestCode;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.user.UserAuthController;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.melvirex.PushIntents;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class ValidationSMSController {

    public static void linkLocalSIM(final RoamerBaseActivity activity){
        final User user = User.getInstance();
        // The callback is assigned before Digits.authenticate is called at the end of this method,
        // so the stored callback is the one Digits receives.
        user.currentDigitsCallback = new AuthCallback() {
            @Override
            public void success(final DigitsSession digitsSession, String phoneNumber) {
                // The request runs off the UI thread. Each view change below is posted back with
                // runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.showProgress(R.string.spinner_validation_authenticating);
                            }
                        });

                        final List<NameValuePair> params = new ArrayList<>(3);
                        // The auth token's string form is "token=...,secret=..."
                        String[] authTokenAndSecret = digitsSession.getAuthToken().toString().split(",secret=");
                        // Example: for token=abc,secret=xyz the split gives [token=abc, xyz];
                        // removing token= leaves abc, and element 1 is xyz. The string must
                        // contain ,secret= for element 1 to exist.
                        String token = authTokenAndSecret[0].replace("token=","");
                        String secret = authTokenAndSecret[1];
                        params.add(new BasicNameValuePair("token", token));
                        params.add(new BasicNameValuePair("secret", secret));
                        params.add(new BasicNameValuePair("phone_number", digitsSession.getPhoneNumber()));
                        // The event is passed with the reply text to ErrorUtils.checkError, and
                        // its hasError result then picks the branch below.
                        final HTTPDataEvent data = new HTTPDataEvent();
                        data.setRequestCode(HTTPDataRequestCode.AUTH_DIGITS);
                        try {
                            String output = HTTPController.getInstance().doRequest("https://api3.service.example/link/digits-register",
                                    new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, true);
                            ErrorUtils.checkError(data, output);
                            if (!data.hasError()) {
                                // TRAVELING_STATUS becomes ACTIVE first, and then a status update
                                // is requested. Neither step touches the UI from this thread.
                                user.Preferences.TRAVELING_STATUS.set(User.TravelingStatus.ACTIVE);
                                user.requestStatusUpdate();
                            } else {
                                // The error code is posted to the UI thread because this code runs
                                // on the worker thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ErrorUtils.showError(data.getErrorCode());
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Exceptions are logged and shown as error 0; control still reaches
                            // the hideProgress call below.
                            e.printStackTrace();
                            activity.showError(0);
                        }
                        // This is reached after either branch and after the catch block, so the
                        // spinner shown at the start is dismissed whether the request succeeded,
                        // returned an error or threw.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideProgress();
                            }
                        });

                    }
                }).start();
            }

            @Override
            public void failure(DigitsException error) {
                error.printStackTrace();
                activity.showError(0);
            }
        };

        // With Digits sign-in on, the flow starts only when hasConnection(true) reports a
        // connection; otherwise nothing further happens here.
        if(user.Preferences.USE_DIGITS_SIGNIN.get()){
            if(activity.mRoamerConnection.hasConnection(true)) {
                Digits.getInstance();
                Digits.getSessionManager().clearActiveSession();
                Digits.authenticate(user.currentDigitsCallback, R.style.RoamerDigitsLoginStyle);
            }
        }else{
            // The foreign_sim flag is the only thing that sets this launch apart from the plain
            // ValidationActivity launch in authenticateUser.
            Bundle bundle = new Bundle();
            bundle.putBoolean("foreign_sim", true);
            activity.launchActivity(ValidationActivity.class, bundle);
        }

    }

    /**
     * Follows the same Digits pattern as linkLocalSIM, but posts to the account auth endpoint and,
     * on success, completes sign-in and leaves the current screen.
     */
    public static void authenticateUser(final RoamerBaseActivity activity) {

        final User user = User.getInstance();
        user.currentDigitsCallback = new AuthCallback() {
            @Override
            public void success(final DigitsSession digitsSession, String phoneNumber) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.showProgress(R.string.spinner_validation_authenticating);
                            }
                        });

                        final List<NameValuePair> params = new ArrayList<>(3);
                        // The auth token's string form is "token=...,secret=..."
                        String[] authTokenAndSecret = digitsSession.getAuthToken().toString().split(",secret=");
                        String token = authTokenAndSecret[0].replace("token=","");
                        String secret = authTokenAndSecret[1];
                        params.add(new BasicNameValuePair("token", token));
                        params.add(new BasicNameValuePair("secret", secret));
                        params.add(new BasicNameValuePair("phone_number", digitsSession.getPhoneNumber()));
                        final HTTPDataEvent data = new HTTPDataEvent();
                        data.setRequestCode(HTTPDataRequestCode.AUTH_DIGITS);
                        try {
                            // The last request flag is false here, while the link and
                            // change-number requests pass true.
                            String output = HTTPController.getInstance().doRequest("https://api3.service.example/account/digits-auth",
                                    new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, false);
                            ErrorUtils.checkError(data, output);
                            if (!data.hasError()) {
                                // The reply is parsed for authorization, kept on the event and
                                // applied to the user's data, and AUTH_SUCCESS is set. All of this
                                // happens before the push-connect service starts and MainActivity
                                // is launched.
                                UserAuthController.parseAuthorizationOutput(output);
                                data.setData(output);
                                User.getInstance().updateUserDataSetAPI3(output);
                                user.Preferences.AUTH_SUCCESS.set(true);

                                activity.startService(PushIntents.getIntent(activity, PushIntents.Action.CONNECT));
                                activity.launchActivity(MainActivity.class);
                                // The current activity is finished only after MainActivity is
                                // launched. This is the only flow that clears the Digits session
                                // after a successful reply.
                                activity.finish();
                                Digits.getSessionManager().clearActiveSession();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ErrorUtils.showError(data.getErrorCode());
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.showError(0);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideProgress();
                            }
                        });

                    }
                }).start();
            }

            @Override
            public void failure(DigitsException error) {
                error.printStackTrace();
                activity.showError(0);
            }

        };
        if(user.Preferences.USE_DIGITS_SIGNIN.get()){
            if(activity.mRoamerConnection.hasConnection(true)) {
                Digits.getInstance();
                Digits.getSessionManager().clearActiveSession();
                Digits.authenticate(user.currentDigitsCallback, R.style.RoamerDigitsLoginStyle);
            }
        }else{
            // Non-Digits sign-in opens ValidationActivity with no extras.
            activity.launchActivity(ValidationActivity.class);
        }
    }

    /**
     * Follows the same pattern again, posting to the change-number endpoint. A good reply only
     * requests a status update and sets no stored preference.
     */
    public static void changeHomeNumber(final RoamerBaseActivity activity) {

        final User user = User.getInstance();
        user.currentDigitsCallback = new AuthCallback() {
            @Override
            public void success(final DigitsSession digitsSession, String phoneNumber) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.showProgress(R.string.spinner_validation_authenticating);
                            }
                        });

                        final List<NameValuePair> params = new ArrayList<>(3);
                        // The auth token's string form is "token=...,secret=..."
                        String[] authTokenAndSecret = digitsSession.getAuthToken().toString().split(",secret=");
                        String token = authTokenAndSecret[0].replace("token=","");
                        String secret = authTokenAndSecret[1];
                        params.add(new BasicNameValuePair("token", token));
                        params.add(new BasicNameValuePair("secret", secret));
                        params.add(new BasicNameValuePair("phone_number", digitsSession.getPhoneNumber()));
                        final HTTPDataEvent data = new HTTPDataEvent();
                        data.setRequestCode(HTTPDataRequestCode.AUTH_DIGITS);
                        try {
                            String output = HTTPController.getInstance().doRequest("https://api3.service.example/account/digits-change-number",
                                    new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, false, true);
                            ErrorUtils.checkError(data, output);
                            if (!data.hasError()) {
                                user.requestStatusUpdate();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ErrorUtils.showError(data.getErrorCode());
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.showError(0);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideProgress();
                            }
                        });

                    }
                }).start();
            }

            @Override
            public void failure(DigitsException error) {
                error.printStackTrace();
                activity.showError(0);
            }

        };
        if(user.Preferences.USE_DIGITS_SIGNIN.get()){
            if(activity.mRoamerConnection.hasConnection(true)) {
                Digits.getInstance();
                Digits.getSessionManager().clearActiveSession();
                Digits.authenticate(user.currentDigitsCallback, R.style.RoamerDigitsLoginStyle);
            }
        }else{
            // The change_home_number flag marks this ValidationActivity launch as the
            // change-number flow, in the same way foreign_sim marks the link flow.
            Bundle bundle = new Bundle();
            bundle.putBoolean("change_home_number", true);
            activity.launchActivity(ValidationActivity.class, bundle);
        }
    }

}
