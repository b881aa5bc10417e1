/*
 * Reads SIM and network operator and country details from TelephonyManager, using an application
 * context cached on first use by init. Operator getters turn empty results into null. The country
 * getters return upper-case ISO codes, unless a debug preference supplies an override. isSimReady
 * requires a ready SIM and both country codes to be available.
 */
package com.jalrerix.roamer.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.user.User;

public class SimUtils {
    /**
     * The application context is cached so a static field never holds an activity.
     */
    private static Context context;

    /**
     * Called at the start of each method that reads TelephonyManager. A debug override in the
     * country getters returns before init runs.
     */
    private static void init() {
        if (SimUtils.context == null) {
            SimUtils.context = User.getInstance().getApplicationContext().getApplicationContext();
        }
    }

    /**
     * Returns the SIM's MCC+MNC, or null when it is empty.
     */
    @SuppressWarnings({"all"})
    public static String getSimOperator() {
        SimUtils.init();
        TelephonyManager telephonyManager = (TelephonyManager) SimUtils.context.getSystemService(Context.TELEPHONY_SERVICE);
        String result = telephonyManager.getSimOperator();

        if (Utils.isStringEmpty(result)) {
            result = null;
        }

        return result;
    }

    @SuppressWarnings({"all"})
    public static String getSimOperatorName() {
        SimUtils.init();
        TelephonyManager telephonyManager = (TelephonyManager) SimUtils.context.getSystemService(Context.TELEPHONY_SERVICE);
        String result = telephonyManager.getSimOperatorName();

        if (Utils.isStringEmpty(result)) {
            result = null;
        }

        return result;
    }

    /**
     * Returns the MCC+MNC of the network the device is registered on, or null when it is empty.
     */
    @SuppressWarnings({"all"})
    public static String getNetworkOperator() {
        SimUtils.init();
        TelephonyManager telephonyManager = (TelephonyManager) SimUtils.context.getSystemService(Context.TELEPHONY_SERVICE);
        String result = telephonyManager.getNetworkOperator();

        if (Utils.isStringEmpty(result)) {
            result = null;
        }

        return result;
    }

    @SuppressWarnings({"all"})
    public static String getNetworkOperatorName() {
        SimUtils.init();
        TelephonyManager telephonyManager = (TelephonyManager) SimUtils.context.getSystemService(Context.TELEPHONY_SERVICE);
        String result = telephonyManager.getNetworkOperatorName();

        if (Utils.isStringEmpty(result)) {
            result = null;
        }

        return result;
    }

    /**
     * Returns the raw TelephonyManager SIM_STATE_* constant, without mapping.
     */
    public static int getSimState() {
        SimUtils.init();
        TelephonyManager telephonyManager = (TelephonyManager) SimUtils.context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState();
    }

    public static String getNetCountryISO() {
        DebugPreferences mDebugPreferences = new DebugPreferences();
        String netCountry;
        // An enabled override is returned exactly as stored, with no upper-casing and no empty
        // check.
        if (mDebugPreferences.NETWORK_COUNTRY_ENABLED.get()) {
            netCountry = mDebugPreferences.NETWORK_COUNTRY_VALUE.get();
        } else {
            SimUtils.init();
            TelephonyManager telephonyManager = (TelephonyManager) SimUtils.context.getSystemService(Context.TELEPHONY_SERVICE);
            netCountry = null;
            if (telephonyManager != null) {
                netCountry = telephonyManager.getNetworkCountryIso();

                if (netCountry != null) {
                    netCountry = netCountry.toUpperCase();
                }
            }

            // Empty is folded into null so callers test only one case.
            if (Utils.isStringEmpty(netCountry)) {
                netCountry = null;
            }

        }

        return netCountry;
    }

    public static String getSimCountryISO() {
        DebugPreferences mDebugPreferences = new DebugPreferences();
        String simCountry;
        // As in getNetCountryISO, an enabled debug value is returned untouched.
        if (mDebugPreferences.SIM_COUNTRY_ENABLED.get()) {
            simCountry = mDebugPreferences.SIM_COUNTRY_VALUE.get();
        } else {
            SimUtils.init();
            TelephonyManager telephonyManager = (TelephonyManager) SimUtils.context.getSystemService(Context.TELEPHONY_SERVICE);
            simCountry = null;
            if (telephonyManager != null) {
                simCountry = telephonyManager.getSimCountryIso();
                if (simCountry != null) {
                    simCountry = simCountry.toUpperCase();
                }
            }

            try {
                // Longer values are cut to two characters, so "ESP" becomes "ES". A null value
                // throws here, the exception is swallowed, and the value stays null.
                if (simCountry.length() > 2) {
                    simCountry = simCountry.substring(0, 2);
                }
            } catch (Exception ignored) {
            }

            if (Utils.isStringEmpty(simCountry)) {
                simCountry = null;
            }
        }

        return simCountry;
    }

    /**
     * Check if SIM, network operator and country are fetched
     *
     * @return True if all is ready
     */
    public static boolean isSimReady() {
        SimUtils.init();
        TelephonyManager telephonyManager = (TelephonyManager) SimUtils.context.getSystemService(Context.TELEPHONY_SERVICE);
        // Evaluation short-circuits, so the country lookups run only once the SIM state is READY.
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY && SimUtils.getNetCountryISO() != null && SimUtils.getSimCountryISO() != null;
    }
}
