/*
 * Callbacks for ApiController requests, invoked on its worker thread, except the offline onFail.
 */
package com.jalrerix.roamer.api;

import org.json.JSONObject;

public interface APIReceiver {
    void onStart();

    void onEnd();

    void onFail(int errorCode);

    void onSuccess(JSONObject object);
}
