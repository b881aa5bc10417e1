/*
 * Parses the user's account JSON and stores the profile, balance and park-purchase fields in
 * preferences. persist records the previous user id and rechecks the tracker app id when the id
 * changes, then sets up crash reporting after every value is written.
 */
package com.jalrerix.roamer.user.models;

import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.user.User;

import org.json.JSONObject;

public class UserModel {
    // USER DATA
    public String access;
    public String homeCountry;
    public long id;
    public long old_id;
    public double balance;
    public String phone_number;
    public String personalPromo;
    public String userEmail;
    public double park_cost = 0.00;
    public double park_renew_cost = 0.00;
    public long park_expires_at = 0;
    public long park_purchase_until = 0;
    public int incoming_type;

    public UserModel(JSONObject userObject) {
        try {
            if (userObject != null) {
                // id, balance and home_location are required: getLong, getDouble and getString
                // throw when they are missing, and the catch then skips persist entirely.
                id = userObject.getLong("id");
                balance = userObject.getDouble("balance");
                homeCountry = userObject.getString("home_location").toUpperCase();
                access = userObject.optString("access");
                // A JSON null number is stored as null; otherwise "+" is prefixed, so "441234"
                // becomes "+441234".
                phone_number = userObject.isNull("number") ? null : "+" + userObject.getString("number");
                userEmail = userObject.optString("email");
                personalPromo = userObject.optString("personal_promo");
                park_cost = userObject.optDouble("park_cost", 0.00);
                park_renew_cost = userObject.optDouble("park_renew_cost", 0.00);
                park_expires_at = userObject.optLong("park_expires_at", 0L);
                park_purchase_until = userObject.optLong("park_purchase_until", 0L);
                incoming_type = userObject.optInt("incoming_type", 0);

                persist();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void persist() {
        User user = User.getInstance();
        // The previous id must be read before the set below, or the comparison would always match.
        old_id = user.Preferences.USER_ID.get();

        user.Preferences.USER_ID.set(id);

        if (old_id != id)
            AppTracker.reCheckAppIdFromFile(user.getApplicationContext());

        user.Preferences.ACCESS.set(access);
        user.Preferences.HOME_COUNTRY.set(homeCountry);
        user.Preferences.BALANCE.set(balance);
        user.Preferences.EMAIL.set(userEmail);
        user.Preferences.PHONE_NUMBER.set(phone_number);
        user.Preferences.PERSONAL_PROMO.set(personalPromo);
        user.Preferences.PARK_COST.set(park_cost);
        user.Preferences.PARK_EXPIRES_AT.set(park_expires_at);
        user.Preferences.PARK_RENEW_COST.set(park_renew_cost);
        user.Preferences.PARK_PURCHASE_UNTIL.set(park_purchase_until);
        user.Preferences.PARK_INCOMING_TYPE.set(incoming_type);

        // Crash reporting is set up only after the new id and the profile values have been stored.
        AppTracker.setupCrashlytics();
    }
}
