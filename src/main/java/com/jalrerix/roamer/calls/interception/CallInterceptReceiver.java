package com.jalrerix.roamer.calls.interception;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.SimUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class CallInterceptReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // get global vars
        User user = User.getInstance();
        final Context appContext = user.getApplicationContext();

        // if user preference is on
        if (user.isAuthorizedFully() && !user.Preferences.CALL_INTERCEPT_INTERNATIONAL.get().equals("no")) {

            // get intended call number
            final String rawPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

            // Numbers of three characters or fewer pass through, as does a number equal to
            // CALL_INTERCEPTION_SKIP. That skip value is cleared at the end of every broadcast, so
            // it applies once.
            if (!Utils.isStringEmpty(rawPhoneNumber) &&
                    rawPhoneNumber.length() > 3 &&
                    (Utils.isStringEmpty(user.Preferences.CALL_INTERCEPTION_SKIP.get()) || !user.Preferences.CALL_INTERCEPTION_SKIP.get().equals(rawPhoneNumber))) {

                final String phoneNumber = NumberUtils.prefixNumber(rawPhoneNumber);

                // extract phone code
                String dialedCountry = NumberUtils.getCountryISOFromNumber(phoneNumber);
                String simCountry = SimUtils.getSimCountryISO();

                // Intercepts only when both country codes are known and differ. Only numbers in
                // international form, starting with "+" or "00", are cancelled.
                if (!Utils.isStringEmpty(simCountry) && !Utils.isStringEmpty(dialedCountry) && !dialedCountry.equals(simCountry)) {

                    // cancel the international call and hand it over to the intercept activity
                    if (rawPhoneNumber.substring(0, 1).equals("+") || rawPhoneNumber.substring(0, 2).equals("00")) {
                        // Clearing the result data of this ordered broadcast cancels the dialed
                        // call. The same number is handed to CallInterceptActivity one second
                        // later.
                        setResultData(null);
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(appContext, CallInterceptActivity.class);
                                    // Needed because the activity is started from the application
                                    // context, not from an activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra(Intent.EXTRA_PHONE_NUMBER, rawPhoneNumber);
                                    appContext.startActivity(intent);
                                    timer.cancel();
                                }
                        }, 1000);
                    }

                }

            }

        }

        // lastly reset
        user.Preferences.CALL_INTERCEPTION_SKIP.set(null);

    }
}
