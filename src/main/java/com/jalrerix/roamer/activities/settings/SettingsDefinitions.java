/*
 * Integer codes that SettingsActivity.showFragment maps to the fragment it builds; any other code
 * falls back to the main screen.
 */
package com.jalrerix.roamer.activities.settings;

public class SettingsDefinitions {

    public static final int FRAGMENT_MAIN = 0; // Main setting category

    public static final int FRAGMENT_CALLS_MORE = 1;
    public static final int FRAGMENT_RECEIVE_CALLS = 2;
    public static final int FRAGMENT_LOCAL_SIM = 3;
    public static final int FRAGMENT_VOICEMAIL = 4;
}
