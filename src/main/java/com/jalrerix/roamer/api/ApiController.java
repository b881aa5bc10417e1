/*
 * Runs one API request per call on a new thread and reports its progress to an APIReceiver. Form
 * parameters are URL-encoded, and the shared HTTPController sends the request using the entry's
 * method and auth flag. The response is either parsed as JSON for onSuccess or turned into an
 * error code for onFail. Once the thread is running, onStart comes first and onEnd always comes
 * last.
 */
package com.jalrerix.roamer.api;

import android.util.Log;

import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.ErrorUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONObject;

public class ApiController {

    public static void APICall(APIReceiver apiReceiver, APIEntry apiEntry) {

        // This overload has no form parameters, so the request body entity stays null.
        APICall(apiReceiver, apiEntry, null);
    }

    public static void APICall(final APIReceiver apiReceiver, final APIEntry apiEntry, final List<NameValuePair> params) {
        ConnectionUtils conUtils = new ConnectionUtils();

        // Offline callers get onFail(499) at once on their own thread, with neither onStart nor
        // onEnd.
        if (conUtils.hasConnection()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UrlEncodedFormEntity entity = null;

                        // Encoding failures are swallowed, so the request is still sent, without a
                        // body.
                        try {
                            if (params != null) {
                                entity = new UrlEncodedFormEntity(params, "UTF-8");
                            }
                        } catch (Exception e) {
                        }

                        apiReceiver.onStart();

                        Log.e("API CALL", apiEntry.url + " " + entity + " " + apiEntry.method + " " + apiEntry.needAuth);
                        HTTPController controller = HTTPController.getInstance();
                        String response = controller.doRequest(apiEntry.url, entity, apiEntry.method, true, apiEntry.needAuth);

                        if (!ErrorUtils.hasError(response)) {
                            JSONObject json;
                            try {
                                json = new JSONObject(response);
                            }
                            catch (Exception ex) {
                                // A non-error response that is not valid JSON reaches onSuccess as
                                // null.
                                json = null;
                            }
                            apiReceiver.onSuccess(json);
                        }
                        else {
                            apiReceiver.onFail(ErrorUtils.getError(response));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // Any exception, including one thrown by a receiver callback, is reported
                        // as code 0, so onFail can follow onSuccess if onSuccess throws.
                        apiReceiver.onFail(0);
                    }
                    finally {
                        // onEnd runs once per started request, whether it succeeded or failed.
                        apiReceiver.onEnd();
                    }
                }
            });
            thread.start();
        }
        else {
            // no connection
            apiReceiver.onFail(499);
        }
    }
}
