/*
 * Reads the linked foreign number and its country from link JSON and stores both in preferences.
 * Before overwriting, it keeps the previously stored number in current_link_number so callers can
 * compare the old number with the new one.
 */
package com.jalrerix.roamer.user.models;

import com.jalrerix.roamer.user.User;

import org.json.JSONObject;

public class LinkModel {
    public String current_link_number = null;
    public String link_number = null;
    public String link_country = null;

    public LinkModel(JSONObject linkObject) {
        if (linkObject != null) {
            link_number = linkObject.optString("number");
            link_country = linkObject.optString("country");
        }

        // persist runs even for a null object, which stores null for both the number and the
        // country.
        persist();
    }

    public void persist() {
        User user = User.getInstance();
        current_link_number = user.Preferences.PHONE_NUMBER_FOREIGN.get();
        user.Preferences.PHONE_NUMBER_FOREIGN.set(link_number);
        user.Preferences.LINK_COUNTRY.set(link_country);
    }
}
