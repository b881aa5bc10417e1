/*
 * Compares server update markers with stored values and triggers the matching refresh. When the
 * sim shop version changes, the pressed flag is reset and the new version is saved. The contacts
 * timestamp is always written. Differing currency or country markers refresh currencies or
 * countries without storing the new marker.
 */
package com.jalrerix.roamer.user.models;

import com.jalrerix.roamer.currencies.CurrencyController;
import com.jalrerix.roamer.user.User;

import org.json.JSONObject;

public class UpdatesModel {
    User user;
    public int current_sim_shop_version;
    public int new_sim_shop_version;
    public int r2r_timestamp;
    public String old_currency_update;
    public String new_currency_update;
    public int current_country_update;
    public int new_country_update;

    public UpdatesModel(JSONObject updatesObject) {
        if (updatesObject != null) {
            try {
                user = User.getInstance();

                current_sim_shop_version = user.Preferences.SIM_SHOP_VERSION.get();
                // A missing "sim_shop" reads as 0, so with a stored non-zero version this counts
                // as a change and resets the pressed flag.
                new_sim_shop_version = updatesObject.optInt("sim_shop");
                // getInt throws when "contacts" is missing or not numeric; the catch then skips
                // persist, so no update is applied.
                r2r_timestamp = updatesObject.getInt("contacts");
                old_currency_update = user.Preferences.CURRENCY_UPDATE.get();
                new_currency_update = updatesObject.optString("currency", old_currency_update);
                current_country_update = user.Preferences.COUNTRIES_DATA_VERSION.get();
                new_country_update = updatesObject.optInt("country", current_country_update);

                persist();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void persist() {

        if ( current_sim_shop_version != new_sim_shop_version ) {
            user.Preferences.SIM_SHOP_PRESSED.set(false);
            user.Preferences.SIM_SHOP_VERSION.set(new_sim_shop_version);
        }

        user.Preferences.R2R_TIMESTAMP.set(r2r_timestamp);

        // A missing server "currency" reuses the old value, so no refresh runs.
        if(!old_currency_update.equals(new_currency_update)) {
            CurrencyController.getInstance().updateCurrencies();
        }

        if ( current_country_update != new_country_update ) {
            user.updateCountries();
        }
    }
}
