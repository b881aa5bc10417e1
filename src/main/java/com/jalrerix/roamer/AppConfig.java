/*
 * Holds the fixed list of language codes the app supports.
 */
package com.jalrerix.roamer;

public class AppConfig {

    /**
     * Language codes the app has strings for; LOCALE always holds one of them.
     */
    public static final String[] LANGUAGES = {"en", "es"};
}
