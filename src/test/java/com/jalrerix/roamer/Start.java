/*
 * Launches the app against the server for a manual look. It prints the server's API 3 URL, starts
 * the launcher screen, waits until the server has served /account/app-config, and then prints the
 * screen's class, title and visible texts.
 */
package com.jalrerix.roamer;

import android.app.Activity;

import org.junit.Test;

/**
 * README's start: the stand-in server on a free loopback port, the app pointed at it, the
 * launcher activity started under Robolectric, and the screen it reaches printed.
 * Run it with: mvn -q test -Dtest=Start -Dtest.redirect=false
 */
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server on " + server.api3Url());
        final Activity screen = launchApp();
        waitFor("the app config", () -> server.served.contains("/account/app-config"));
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        System.out.print(screenText(screen));
    }
}
