/*
 * Collects absolute endpoint URLs as string constants. Every derived constant appends a path to
 * SERVER_URL_API2 or SERVER_URL_API3, except STRIPE_URL, which is a full address of its own. The
 * DEV and STAGE bases are declared but not referenced in this class, so pointing an endpoint at
 * another environment means changing the base it concatenates.
 */
package com.jalrerix.roamer.api;

public class ApiUrl {
    public static final String SERVER_URL_API3_DEV = "https://dev-api3.service.example";
    public static final String SERVER_URL_API2_DEV = "https://dev-api.service.example/api2";
    public static final String SERVER_URL_API3_STAGE = "https://stage-api3.service.example";
    public static final String SERVER_URL_API2_STAGE = "https://stage-api.service.example/api2";
    public static final String SERVER_URL_API3 = "https://api3.service.example";
    public static final String SERVER_URL_API2 = "https://api.service.example/api2";

    /**
     * ACCOUNT_CONFIG_URL extends this into SERVER_URL_API3 + /account/app-config, the address
     * WelcomeActivity fetches its configuration from.
     */
    public static final String ACCOUNT_STATUS_URL = SERVER_URL_API3 + "/account";
    public static final String ACCOUNT_CONFIG_URL = ACCOUNT_STATUS_URL + "/app-config";

    /**
     * These four /account endpoints sit on the API2 base, while the other account-related
     * constants in this class use API3.
     */
    public static final String ACCOUNT_CHANGE_HOME_NUMBER = SERVER_URL_API2 + "/account/change-number";
    public static final String ACCOUNT_CHANGE_HOME_NUMBER_VALIDATE = SERVER_URL_API2 + "/account/authorize-number";
    public static final String ACCOUNT_CHANGE_HOME_NUMBER_PIN_CALL = SERVER_URL_API2 + "/account/pin-call";
    public static final String ACCOUNT_GET_WEB_TOKEN = SERVER_URL_API2 + "/account/token";

    /**
     * These three endpoints are all on API3; the local SIM one lives under /link rather than
     * /account.
     */
    public static final String VALIDATION_DIGITS_URL = SERVER_URL_API3 + "/account/digits-auth";
    public static final String VALIDATION_DIGITS_LOCAL_SIM = SERVER_URL_API3 + "/link/digits-register";
    public static final String VALIDATION_DIGITS_CHANGE_NUMBER = SERVER_URL_API3 + "/account/digits-change-number";

    public static final String AUTH_AUTHENTICATE_URL = SERVER_URL_API2 + "/auth/authenticate";
    public static final String AUTH_AUTHORIZE_URL = SERVER_URL_API2 + "/auth/authorize";
    public static final String AUTH_CALL_URL = SERVER_URL_API2 + "/auth/call";
    public static final String AUTH_RESEND_SMS_URL = SERVER_URL_API2 + "/auth/resend-sms";
    /**
     * This shares the /park/register path with PARK_REGISTER_URL below, but on the API3 base
     * instead of API2.
     */
    public static final String PARK_URL = SERVER_URL_API3 + "/park/register";
    public static final String COUNTRIES_URL = SERVER_URL_API3 + "/update/country";
    public static final String SET_INCOMING_TYPE = SERVER_URL_API3 + "/status/incoming-type";
    /**
     * The trailing slash is part of the constant, so anything appended becomes a new path segment;
     * NUMBER_CALL_RATE and CONTACTS_SYNC end the same way.
     */
    public static final String CALL_URL = SERVER_URL_API2 + "/call/";
    public static final String CALL_HOME_URL = SERVER_URL_API2 + "/call/home";
    /**
     * This resolves to the same address as APIConfig.HISTORY_CALLS, since APIConfig.API_URL and
     * SERVER_URL_API2 hold the same base.
     */
    public static final String HISTORY_CALLS_URL = SERVER_URL_API2 + "/call/history";
    public static final String VOICEMAIL_ON = SERVER_URL_API2 + "/status/voicemail/on";
    public static final String VOICEMAIL_OFF = SERVER_URL_API2 + "/status/voicemail/off";
    public static final String VOICEMAIL_RINGS = SERVER_URL_API2 + "/status/voicemail/ring";
    /**
     * Unlike the other voicemail constants, the greeting reset uses the API3 base.
     */
    public static final String VOICEMAIL_GREETING_RESET = SERVER_URL_API3 + "/status/voicemail/drop";
    public static final String PAYMENT_ALIPAY_NOTIFY = SERVER_URL_API3 + "/payment/alipay/notification/android";
    public static final String PAYMENT_ALIPAY = SERVER_URL_API3 + "/payment/alipay/start-payment";
    public static final String ADD_CREDIT = SERVER_URL_API3 + "/payment/android/packages";
    public static final String STRIPE_CHARGE = SERVER_URL_API3 + "/payment/stripe/charge";
    /**
     * A standalone address on a separate host, not derived from either base, so changing
     * SERVER_URL_API2 or SERVER_URL_API3 does not affect it.
     */
    public static final String STRIPE_URL = "https://callhub.example/mobile-topup/";
    public static final String PAYMENT_ALIPAY_CHECK = SERVER_URL_API3 + "/payment/alipay/check";
    public static final String PARK_UNLINK_URL = SERVER_URL_API2 + "/park/unlink";
    public static final String CHECK_PREMIUM = SERVER_URL_API2 + "/rate/premium";
    public static final String NUMBER_CALL_RATE = SERVER_URL_API2 + "/rate/";
    public static final String PAYPAL_CHECK = SERVER_URL_API2 + "/paypal/check";
    public static final String CONTACTS_SYNC = SERVER_URL_API2 + "/contact/";
    public static final String PARK_DELETE_URL = SERVER_URL_API3 + "/park/cancel";
    public static final String SUPPORT_CHAT_GET = SERVER_URL_API2 + "/messages/get";
    public static final String SUPPORT_CHAT_POST = SERVER_URL_API2 + "/messages/post";
    /**
     * This and the two validate/call constants after it form one registration path on API2, while
     * PARK_CHECK_FORWARD_URL uses API3.
     */
    public static final String PARK_REGISTER_URL = SERVER_URL_API2 + "/park/register";
    public static final String PARK_REGISTER_VALIDATE_URL = SERVER_URL_API2 + "/park/register/validate";
    public static final String PARK_REGISTER_CALL_URL = SERVER_URL_API2 + "/park/register/call";
    public static final String PARK_CHECK_FORWARD_URL = SERVER_URL_API3 + "/park/validate";
}
