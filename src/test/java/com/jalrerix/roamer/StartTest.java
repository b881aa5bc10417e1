package com.jalrerix.roamer;

import android.app.Activity;

import com.jalrerix.roamer.activities.welcome.WelcomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void freshInstallReachesTheWelcomeScreenWithTheServersConfig() throws Exception {
        Activity screen = launchApp();

        assertTrue(screen instanceof WelcomeActivity);
        waitFor("the app config", () -> server.served.contains("/account/app-config"));
    }
}
