/*
 * Reads park data from server JSON (status, proxy number, forward and unforward USSD strings,
 * incoming type) and stores it in preferences. A null object or a parse error stores nothing.
 */
package com.jalrerix.roamer.user.models;

import com.jalrerix.roamer.user.User;

import org.json.JSONObject;

public class ParkModel {
    public int parkStatus;
    public String proxy_number;
    public String forward_string;
    public String unforward_string;
    public int incoming_type;

    public ParkModel(JSONObject parkObject) {
        if (parkObject != null) {
            try {
                parkStatus = parkObject.optInt("status");
                proxy_number = parkObject.optString("proxy");
                forward_string = parkObject.optString("f_ussd");
                unforward_string = parkObject.optString("u_ussd");
                // A missing "incoming_type" falls back to the stored value, so the preference
                // keeps its value rather than being reset.
                incoming_type = parkObject.optInt("incoming_type", User.getInstance().Preferences.PARK_INCOMING_TYPE.get());

                persist();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void persist() {
        User user = User.getInstance();
        user.Preferences.PARK_STATUS.set(parkStatus);
        user.Preferences.PROXY.set(proxy_number);
        // An explicit value here replaces the proxy-based default that FORWARD_STRING would
        // otherwise generate.
        user.Preferences.FORWARD_STRING.set(forward_string);
        user.Preferences.UN_FORWARD_STRING.set(unforward_string);
        user.Preferences.PARK_INCOMING_TYPE.set(incoming_type);
    }
}
