// Stand-in for the Digits phone sign-in SDK (a discontinued service): sign-in always reports
// failure to the callback, never success.
package com.digits.sdk.android;

public class Digits {

    private static final Digits sInstance = new Digits();
    private static final SessionManager sSessionManager = new SessionManager();

    public static Digits getInstance() {
        return sInstance;
    }

    public static SessionManager getSessionManager() {
        return sSessionManager;
    }

    public static void authenticate(AuthCallback callback, int themeResId) {
        // Fails before returning; Digits itself answers later, from its sign-in screen.
        callback.failure(new DigitsException("Digits sign-in is not available"));
    }

    public static class SessionManager {
        public void clearActiveSession() {
        }
    }
}
