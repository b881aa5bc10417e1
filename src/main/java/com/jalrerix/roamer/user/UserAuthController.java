/*
 * Runs the phone-number sign-in and home-number change flows against the account service. Each
 * public request builds form parameters and posts them through HTTPController on a new background
 * thread. ErrorUtils marks errors in an HTTPDataEvent tagged with a request code, and that event
 * is then handed to the receiver on the same thread. Authentication stores a token and user id,
 * which the later PIN, SMS and call requests send back. Authorization then stores a secret and
 * possibly a new token, so the token-based requests rely on authentication having run first.
 */
package com.jalrerix.roamer.user;

import android.app.Activity;

import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.api.http.HTTPDataRequestCode;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserAuthController {
    /**
     * Lazily created single instance shared by both getInstance overloads.
     */
    private static UserAuthController instance;
    public static UserAuthController getInstance() {
        if(instance==null) {
            instance = new UserAuthController();
        }
        return instance;
    }

    /**
     * Returns the instance; the activity is not used.
     */
    public static UserAuthController getInstance(Activity activity) {
        if(instance==null) {
            instance = new UserAuthController();
        }
        return instance;
    }

    /**
     * Only digits are sent, so "+1 (555) 010-0000" is posted as "15550100000". The receiver is
     * called in every case. If the request throws, data carries error 0 and no response.
     */
    public void requestAuthentication(final HTTPDataReceiver receiver, final String phoneNumberRaw) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                String phoneNumber = phoneNumberRaw.replaceAll("[^\\d]", "");

                List<NameValuePair> params = new ArrayList<>(2);
                params.add(new BasicNameValuePair("phone_number", phoneNumber));

                HTTPDataEvent data = new HTTPDataEvent();
                data.setRequestCode(HTTPDataRequestCode.AUTHENTICATE);

                try {
                    String response = HTTPController.getInstance().doRequest("https://api.service.example/api2/auth/authenticate", new UrlEncodedFormEntity(params, "UTF-8"),  HTTPController.Method.POST);

                    // checkError inspects the response and may set an error on data. Only an
                    // error-free response is parsed and attached.
                    ErrorUtils.checkError(data, response);
                    if(!data.hasError()) {
                        // Parse failures are caught inside parseAuthenticationOutput. The response
                        // is still attached and data carries no error, even if the token or user
                        // id was not saved.
                        parseAuthenticationOutput(response);
                        data.setData(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    data.setErrorCode(0);
                }
                receiver.onDataReceived(data);
            }
        };
        // Each request gets a fresh thread, so the receiver runs off the caller's thread and must
        // switch to the UI thread itself before touching views.
        new Thread(runnable).start();
    }

    /**
     * Same flow as requestAuthentication, but against the account change-number endpoint with the
     * digits sent as "number". A successful reply is parsed as an authentication reply, which sets
     * the stored token and user id again.
     */
    public void changeHomeNumber(final HTTPDataReceiver receiver, final String phoneNumberRaw) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                String phoneNumber = phoneNumberRaw.replaceAll("[^\\d]", "");

                List<NameValuePair> params = new ArrayList<>(2);
                params.add(new BasicNameValuePair("number", phoneNumber));

                HTTPDataEvent data = new HTTPDataEvent();
                data.setRequestCode(HTTPDataRequestCode.CHANGE_HOME_NUMBER);

                try {
                    String response = HTTPController.getInstance().doRequest("https://api.service.example/api2/account/change-number", new UrlEncodedFormEntity(params, "UTF-8"),  HTTPController.Method.POST, true, true);

                    ErrorUtils.checkError(data, response);
                    if(!data.hasError()) {
                        parseAuthenticationOutput(response);
                        data.setData(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    data.setErrorCode(0);
                }
                receiver.onDataReceived(data);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Sends the PIN together with the token saved by an earlier authentication. On success, the
     * secret and any new token are stored, and then User.updateUserDataSet receives the event, all
     * on the background thread.
     */
    public void requestAuthorization(final HTTPDataReceiver receiver, final String pin) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
	    
                List<NameValuePair> params = new ArrayList<>(2);
                params.add(new BasicNameValuePair("pin", pin));
                // Read at run time on the background thread, so it reflects whatever token was
                // stored last.
                params.add(new BasicNameValuePair("token", User.getInstance().Preferences.TOKEN.get()));
                HTTPDataEvent data = new HTTPDataEvent();
                data.setRequestCode(HTTPDataRequestCode.AUTHORIZE);
                try {
		    
                    String response = HTTPController.getInstance().doRequest("https://api.service.example/api2/auth/authorize", new UrlEncodedFormEntity(params, "UTF-8"),  HTTPController.Method.POST, true, false);

                    ErrorUtils.checkError(data, response);
                    if(!data.hasError()) {
                        parseAuthorizationOutput(response);
                        data.setData(response);
			            // Called only for an error-free reply and after parseAuthorizationOutput,
			            // so the stored secret is already in place.
			            User.getInstance().updateUserDataSet(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    data.setErrorCode(0);
                }
                receiver.onDataReceived(data);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * The authorization step of the home-number change. It uses the same parameters and handling
     * as requestAuthorization but is tagged CHANGE_HOME_NUMBER_VALIDATION and posted to the
     * account authorize-number endpoint.
     */
    public void requestChangeHomeNumberAuthorization(final HTTPDataReceiver receiver, final String pin) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
            
                List<NameValuePair> params = new ArrayList<>(2);
                params.add(new BasicNameValuePair("pin", pin));
                params.add(new BasicNameValuePair("token", User.getInstance().Preferences.TOKEN.get()));
                HTTPDataEvent data = new HTTPDataEvent();
                data.setRequestCode(HTTPDataRequestCode.CHANGE_HOME_NUMBER_VALIDATION);
                try {
                    String response = HTTPController.getInstance().doRequest("https://api.service.example/api2/account/authorize-number", new UrlEncodedFormEntity(params, "UTF-8"),  HTTPController.Method.POST, true, true);

                    ErrorUtils.checkError(data, response);
                    if(!data.hasError()) {
                        parseAuthorizationOutput(response);
                        data.setData(response);
                        User.getInstance().updateUserDataSet(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    data.setErrorCode(0);
                }
                receiver.onDataReceived(data);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Asks the service to send the PIN again by SMS for the current token and the given location.
     * The reply is only checked for errors and never parsed, and data is never given the response.
     */
    public void requestResendSms(final HTTPDataReceiver receiver, final String location) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>(1);
                params.add(new BasicNameValuePair("token", User.getInstance().Preferences.TOKEN.get()));
                params.add(new BasicNameValuePair("location", location));
                HTTPDataEvent data = new HTTPDataEvent();
                data.setRequestCode(HTTPDataRequestCode.RESEND_SMS);
                try {
                    String response = HTTPController.getInstance().doRequest("https://api.service.example/api2/auth/resend-sms", new UrlEncodedFormEntity(params, "UTF-8"),  HTTPController.Method.POST, true, false);

                    ErrorUtils.checkError(data, response);
                } catch (Exception e) {
                    e.printStackTrace();
                    data.setErrorCode(0);
                }
                receiver.onDataReceived(data);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Asks for the PIN to be delivered by a call for the current token. As with requestResendSms,
     * only the error state reaches the receiver.
     */
    public void requestCall(final HTTPDataReceiver receiver) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>(1);
                params.add(new BasicNameValuePair("token", User.getInstance().Preferences.TOKEN.get()));
                HTTPDataEvent data = new HTTPDataEvent();
                data.setRequestCode(HTTPDataRequestCode.PIN_CALL);
                try {
                    String response = HTTPController.getInstance().doRequest("https://api.service.example/api2/auth/call", new UrlEncodedFormEntity(params, "UTF-8"),  HTTPController.Method.POST, true, false);

                    ErrorUtils.checkError(data, response);
                } catch (Exception e) {
                    e.printStackTrace();
                    data.setErrorCode(0);
                }
                receiver.onDataReceived(data);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * The call-delivery counterpart for the home-number change flow, posted to the account
     * pin-call endpoint.
     */
    public void requestChangeHomeNumberCall(final HTTPDataReceiver receiver) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>(1);
                params.add(new BasicNameValuePair("token", User.getInstance().Preferences.TOKEN.get()));
                HTTPDataEvent data = new HTTPDataEvent();
                data.setRequestCode(HTTPDataRequestCode.CHANGE_HOME_NUMBER_PIN_CALL);
                try {
                    String response = HTTPController.getInstance().doRequest("https://api.service.example/api2/account/pin-call", new UrlEncodedFormEntity(params, "UTF-8"),  HTTPController.Method.POST, true, true);

                    ErrorUtils.checkError(data, response);
                } catch (Exception e) {
                    e.printStackTrace();
                    data.setErrorCode(0);
                }
                receiver.onDataReceived(data);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Stores the token before the user id. If the reply lacks user_id, the token is kept, the id
     * is not, and the AppTracker recheck is skipped. Every exception is printed and swallowed, so
     * callers cannot see a parse failure.
     */
    private void parseAuthenticationOutput(String response) {
        try {
            User user = User.getInstance();
            JSONObject json = new JSONObject(response);
            user.Preferences.TOKEN.set(json.getString("token"));
            user.Preferences.USER_ID.set(json.getLong("user_id"));
            // Runs only after both values are stored, using the application context obtained from
            // User.
            AppTracker.reCheckAppIdFromFile(user.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Public and static, so it can be called without an instance. A missing secret throws before
     * anything is written. The token is optional and replaces the stored one only when present.
     */
    public static void parseAuthorizationOutput(String response) {
        try {
            JSONObject json = new JSONObject(response);
            User.getInstance().Preferences.SECRET.set(json.getString("secret"));

            String nToken;
            // With a null fallback, optString returns null when the key is absent, so a reply
            // without a token leaves the stored one untouched.
            if((nToken = json.optString("token", null)) != null) {
                User.getInstance().Preferences.TOKEN.set(nToken);
            }

            Map<String, String> parameters = new HashMap<>();
            // getString throws if user_id is missing, after the secret and token are already
            // saved; the exception is caught below.
            parameters.put("user_id", json.getString("user_id"));
            json.optInt("register", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
