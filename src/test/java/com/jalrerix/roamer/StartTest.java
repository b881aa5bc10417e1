/*
 * Checks a fresh start: the launcher chain ends on the welcome screen, and the server's config
 * reaches the user preferences.
 */
package com.jalrerix.roamer;

import android.app.Activity;

import com.jalrerix.roamer.activities.welcome.WelcomeActivity;
import com.jalrerix.roamer.user.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void freshInstallReachesTheWelcomeScreenWithTheServersConfig() throws Exception {
        Activity screen = launchApp();

        assertTrue(screen instanceof WelcomeActivity);
        // The push URL arriving shows the config was applied before the sign-in flag is read.
        waitFor("the app config", () -> server.pushUrl().equals(User.getInstance().Preferences.PUSH_SERVER_URL.get()));
        assertEquals(Boolean.FALSE, User.getInstance().Preferences.USE_DIGITS_SIGNIN.get());
    }
}
