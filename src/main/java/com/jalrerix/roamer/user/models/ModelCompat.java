/*
 * Rewrites the older TRAVELING_STATUS and ALREADY_ABROAD preferences from the link state and
 * PARK_STATUS, keeping their previous values in the public fields so callers can compare. The
 * constructor runs this once.
 */
package com.jalrerix.roamer.user.models;

import android.util.Log;

import com.jalrerix.roamer.user.User;

public class ModelCompat {

    public int current_traveling_status;
    public boolean current_already_abroad;

    public ModelCompat() {
        updateAPI2FromAPI3();

    }

    /**
     * Sets the API2 values of TRAVELING_STATUS and ALREADY_ABROAD from the current API3 values.
     */
    public void updateAPI2FromAPI3() {
        User user = User.getInstance();

        int travelingStatusCompat;
        boolean already_abroad;
        boolean linked = user.isLinked();
        Log.wtf("PARK COMPAT", linked + " : " + user.Preferences.PARK_STATUS.get() );

        // Unlinked: the park status is copied as the traveling status and the user is not abroad.
        // Linked: the status becomes ACTIVE, and the user counts as abroad only when parking is
        // NOT_PARKED or PARKING; any other park status gives false.
        if (!linked) {
            travelingStatusCompat = user.Preferences.PARK_STATUS.get();
            already_abroad = false;
        } else {
            travelingStatusCompat = User.TravelingStatus.ACTIVE;
            if (user.Preferences.PARK_STATUS.get() == User.ParkStatus.NOT_PARKED || user.Preferences.PARK_STATUS.get() == User.ParkStatus.PARKING) already_abroad = true;
            else already_abroad = false;
        }

        // The old values are captured before the writes below replace them.
        current_traveling_status = user.Preferences.TRAVELING_STATUS.get();
        current_already_abroad = user.Preferences.ALREADY_ABROAD.get();

        user.Preferences.TRAVELING_STATUS.set(travelingStatusCompat);
        user.Preferences.ALREADY_ABROAD.set(already_abroad);
    }
}
