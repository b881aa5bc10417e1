// Stand-in for the Digits SDK's signed-in session: its auth token reads "token=<t>,secret=<s>".
package com.digits.sdk.android;

public class DigitsSession {

    private final String mToken;
    private final String mSecret;
    private final String mPhoneNumber;

    public DigitsSession(String token, String secret, String phoneNumber) {
        mToken = token;
        mSecret = secret;
        mPhoneNumber = phoneNumber;
    }

    /**
     * Digits itself returns an AuthToken object, not a string.
     */
    public String getAuthToken() {
        return "token=" + mToken + ",secret=" + mSecret;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
