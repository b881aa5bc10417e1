/*
 * Sends the app's start to the main or welcome screen and closes itself. It forwards all start
 * extras and adds open_contact when a contact_id is present.
 */
package com.jalrerix.roamer.activities;

import android.os.Bundle;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.jalrerix.roamer.activities.welcome.WelcomeActivity;

/**
 * Launcher: opens the main screen for a signed-in user, else the welcome tutorial, handing on the
 * extras it was started with (open_chat, show_tab, contact_id, contact_name, clear_top).
 */
public class SplashActivity extends RoamerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // An empty bundle lets the check below and the launch run without null checks.
            extras = new Bundle();
        }

        // MainBaseActivity opens the contact only when open_contact is non-empty.
        if (extras.containsKey("contact_id")) {
            // The long id becomes a string, e.g. 42 gives "42".
            extras.putString("open_contact", String.valueOf(extras.getLong("contact_id")));
        }

        launchActivity(mRoamerUser.isAuthorized() ? MainActivity.class : WelcomeActivity.class, extras);
        // Finishing takes the splash off the back stack.
        finish();
    }
}
