// Stand-in for the Crashlytics crash-reporting SDK: every call is a no-op.
package com.crashlytics.android;

public class Crashlytics {

    private static final Crashlytics sInstance = new Crashlytics();

    public final Core core = new Core();

    public static Crashlytics getInstance() {
        return sInstance;
    }

    /**
     * Crashlytics itself records this as a non-fatal report for upload.
     */
    public static void logException(Throwable throwable) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static class Core {
        public void logException(Throwable throwable) {
        }
    }
}
