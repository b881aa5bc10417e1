/*
 * A JSONObject built by parsing a JSON string. Text that is not valid JSON throws JSONException.
 */
package com.jalrerix.roamer.tools.json;

import org.json.JSONException;
import org.json.JSONObject;

public class RoamerJSONObject extends JSONObject {

    public RoamerJSONObject(String json) throws JSONException {
        super(json);
    }
}
