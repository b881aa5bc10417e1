/*
 * Declares the user's stored settings as typed preference fields, each built by a factory method
 * inherited from SharedPreferenceInitializer around the helper given to the constructor. The model
 * classes parse server JSON and then read and write these fields through
 * User.getInstance().Preferences. The key strings are what saved values are looked up by, so
 * changing one leaves any value already stored under the old key behind. Three preferences compute
 * their value from other state: FORWARD_STRING from PROXY, HOME_COUNTRY from the SIM network, and
 * CALLER_ID from TRAVELING_STATUS and PHONE_NUMBER_FOREIGN.
 */
package com.jalrerix.roamer.user;

import com.jalrerix.roamer.currencies.CurrencyController;
import com.jalrerix.roamer.tools.preferences.SharedPreferenceHelper;
import com.jalrerix.roamer.tools.preferences.SharedPreferenceInitializer;
import com.jalrerix.roamer.tools.preferences.types.BooleanPreference;
import com.jalrerix.roamer.tools.preferences.types.DoublePreference;
import com.jalrerix.roamer.tools.preferences.types.IntegerPreference;
import com.jalrerix.roamer.tools.preferences.types.LongPreference;
import com.jalrerix.roamer.tools.preferences.types.StringPreference;
import com.jalrerix.roamer.utils.SimUtils;
import com.jalrerix.roamer.utils.Utils;

public class UserPreferences extends SharedPreferenceInitializer {

    // CONFIG
    public StringPreference     CALL_INTERCEPT_INTERNATIONAL = StringPreference("call_intercept_international", new String[] { "yes", "no" }, "yes");
    /**
     * UpdatesModel compares this value with the server's "currency" value and refreshes currencies
     * when they differ; with the empty default, the first non-empty server value counts as a
     * change.
     */
    public StringPreference     CURRENCY_UPDATE = StringPreference("currency_update", "");
    /**
     * The default is taken from CurrencyController when this preferences object is built, not when
     * the value is read.
     */
    public StringPreference     USER_CURRENCY = StringPreference("user_currency", CurrencyController.getDefaultCurrencyISO());

    // USER DATA
    public StringPreference     EMAIL = StringPreference("email");
    /**
     * ParkModel writes this, and the FORWARD_STRING default below reads it each time that default
     * is generated.
     */
    public StringPreference     PROXY = StringPreference("proxy");
    public DoublePreference     BALANCE = DoublePreference("balance");
    public DoublePreference     PARK_COST = DoublePreference("park_cost", 0.00);
    public DoublePreference     PARK_RENEW_COST = DoublePreference("park_renew_cost", 0.00);
    /**
     * UserModel writes 0 here whenever the server omits "park_expires_at", so 0 means no expiry
     * time was given.
     */
    public LongPreference       PARK_EXPIRES_AT = LongPreference("park_expires_at", 0L);
    public LongPreference       PARK_PURCHASE_UNTIL = LongPreference("park_purchase_until", 0L);
    /**
     * These defaults apply only until ConfigModel runs; its own fallbacks are 8 and 4 for the two
     * bonuses, so after any config parse with missing keys the stored values become 8 and 4, not
     * 10 and 5.
     */
    public DoublePreference     SHARE_BONUS = DoublePreference("share_bonus", 10d);
    public DoublePreference     SHARE_BONUS_FRIEND = DoublePreference("share_bonus_friend", 5d);
    public IntegerPreference    SHARE_BONUS_FRIEND_PERCENT = IntegerPreference("share_bonus_friend_percent", 20);

    // AUTH DATA
    public LongPreference       AUTH_TIME = LongPreference("auth_time", 0L);
    public StringPreference     SHARE_LAST_USED = StringPreference("share_last_used");
    public StringPreference     AUTH_COUNTRY_FOREIGN = StringPreference("auth_country_foreign");
    public StringPreference     AUTH_PHONE_NUMBER = StringPreference("auth_phone_number");
    public StringPreference     AUTH_PHONE_NUMBER_FOREIGN = StringPreference("auth_phone_number_foreign");

    public StringPreference     NUMBER_PRICES_CACHE = StringPreference("number_prices_cache");
    /**
     * LinkModel writes this, and CALLER_ID returns it while the traveling status is ACTIVE.
     */
    public StringPreference     PHONE_NUMBER_FOREIGN = StringPreference("phone_number_foreign");
    public StringPreference     LINK_COUNTRY = StringPreference("link_country");

    /**
     * UserModel reads the old value before overwriting it and rechecks the tracker app id when the
     * two ids differ.
     */
    public LongPreference       USER_ID = LongPreference("user_id");
    public StringPreference     SECRET = StringPreference("secret");
    public StringPreference     TOKEN = StringPreference("token");
    public StringPreference     PAYMENTS_STRIPE_CC_TOKEN = StringPreference("payments_stripe_cc_token");
    public LongPreference       TIME_OFFSET = LongPreference("time_offset", 0L);
    public StringPreference     PHONE_NUMBER = StringPreference("phone_number");
    public StringPreference     PERSONAL_PROMO = StringPreference("personal_promo");

    /**
     * UpdatesModel compares this with the server's "country" value and calls
     * user.updateCountries() on a mismatch, but it does not write this preference itself.
     */
    public IntegerPreference    COUNTRIES_DATA_VERSION = IntegerPreference("countries_data_version", 0);
    public StringPreference     AUTH_COUNTRY = StringPreference("auth_country");

    // OTHER USER DATA
    public StringPreference     CALL_INTERCEPTION_SKIP = StringPreference("call_interception_skip");
    /**
     * UpdatesModel resets this to false whenever the server's sim shop version differs from
     * SIM_SHOP_VERSION.
     */
    public BooleanPreference    SIM_SHOP_PRESSED = BooleanPreference("sim_shop_pressed");
    public IntegerPreference    SIM_SHOP_VERSION = IntegerPreference("sim_shop_version");
    public BooleanPreference    EARN_CREDIT_PRESSED = BooleanPreference("earn_credit_pressed");

    // WARNINGS
    public BooleanPreference    CURRENCY_WARNING = BooleanPreference("currency_warning", true);

    // SIP
    public BooleanPreference    SIP_ASK_QUALITY = BooleanPreference("sip_ask_quality");
    public BooleanPreference    SIP_USE_OUT = BooleanPreference("sip_use_out");

    // LINK
    public BooleanPreference    AUTH_SUCCESS = BooleanPreference("auth_success");
    /**
     * ParkModel stores the server "status" here, and ModelCompat copies it into TRAVELING_STATUS
     * while the user is not linked.
     */
    public IntegerPreference    PARK_STATUS = IntegerPreference("park_status", 0);
    public IntegerPreference    PARK_INCOMING_TYPE = IntegerPreference("park_incoming_type", 0);
    /**
     * ModelCompat overwrites this from PARK_STATUS and the link state each time it is constructed.
     */
    public IntegerPreference    TRAVELING_STATUS = IntegerPreference("traveling_status");
    public BooleanPreference    PARK_SHOW_WELCOME_HOME = BooleanPreference("park_show_welcome_home");

    // SETTINGS
    public BooleanPreference    USE_DIGITS_SIGNIN = BooleanPreference("use_digits_signin", true);
    public BooleanPreference    SUPPORT_CHAT_ENABLED = BooleanPreference("support_chat_enabled", false);
    public StringPreference     LOCALE = StringPreference("locale");

    public StringPreference     ACCESS = StringPreference("access", "");
    /**
     * ParkModel replaces this default with the server's "u_ussd" value each time park data parses
     * without error.
     */
    public StringPreference     UN_FORWARD_STRING = StringPreference("un_forward_string", "#21#");
    public BooleanPreference    ALREADY_ABROAD = BooleanPreference("already_abroad");
    public IntegerPreference    R2R_TIMESTAMP = IntegerPreference("r2r_timestamp", 0);
    /**
     * ConfigModel compares the server value with this; the value "none" is stored and triggers a
     * push CONNECT, and any other changed value triggers a REAUTHORIZE.
     */
    public StringPreference     PUSH_SERVER_URL = StringPreference("push_server_url", "ws://reg.voip-service.example:8888");

    public StringPreference     VOIP_MISSED_CALLS = StringPreference("voip_missed_calls");
    /**
     * These VoIP defaults match the fallbacks in ConfigModel.persistSIPConfig, so a change to one
     * set should be made to the other as well.
     */
    public StringPreference     VOIP_URL = StringPreference("voip_url", "reg.voip-service.example");
    public StringPreference     VOIP_TYPE = StringPreference("voip_type", "tls");
    public IntegerPreference    VOIP_PROXIMITY_MODE = IntegerPreference("voip_proximity_mode", 0);
    public IntegerPreference    VOIP_PORT = IntegerPreference("voip_port", 6061);
    /**
     * The stored key is "audio_layer", without the voip prefix the field name suggests.
     */
    public IntegerPreference    VOIP_AUDIO_LAYER = IntegerPreference("audio_layer", 3);
    /**
     * ConfigModel writes the same server codec to all three codec preferences.
     */
    public StringPreference     VOIP_CODEC_HD = StringPreference("voip_codec_hd", "ilbc");
    public StringPreference     VOIP_CODEC = StringPreference("voip_codec", "ilbc");
    public StringPreference     VOIP_CODEC_FREE = StringPreference("voip_codec_free", "ilbc");

    public BooleanPreference    VOICEMAIL_ENABLED = BooleanPreference("voicemal_enabled");
    /**
     * VoicemailModel writes both voicemail values, also falling back to 4 rings.
     */
    public IntegerPreference    VOICEMAIL_RINGS = IntegerPreference("voicemal_rings", 4);

    public BooleanPreference    VOICEMAIL_SHOW = BooleanPreference("voicemal_show", true);

    public BooleanPreference    SUPPORT_CHAT_OPENED = BooleanPreference("support_chat_opened");

    public BooleanPreference    CALLBACK_AUTO_PICK_UP = BooleanPreference("callback_auto_pick_up", true);
    public BooleanPreference    CALL_ASK_AUTO_PICK_UP = BooleanPreference("call_ask_enable_auto_pickup", true);
    public BooleanPreference    CALL_MADE = BooleanPreference("call_made");
    public IntegerPreference    CALL_COUNT = IntegerPreference("call_count", 0);
    public IntegerPreference    AUTH_STEP = IntegerPreference("auth_step", 0);
    public IntegerPreference    AUTH_STEP_FOREIGN = IntegerPreference("auth_step_foreign", 0);
    public IntegerPreference    APP_VERSION = IntegerPreference("app_version", 0);
    public BooleanPreference    OFFER_FREE_SIM_TOP_UP = BooleanPreference("offer_free_sim_top_up", true);

    // Defaults to the USSD forward code for the proxy number
    public StringPreference     FORWARD_STRING = StringPreference("forward_string", new StringPreference.DefaultGenerator() {
        @Override
        public String generate() {
            // PROXY is read at generation time, not at construction, so the default follows the
            // current proxy: for proxy "123" it yields "**21*+123#", and with no proxy it yields
            // null.
            String proxy_number = PROXY.get();
            String default_string = null;
            if (proxy_number != null) {
                default_string = "**21*+" + proxy_number + "#";
            }
            return default_string;
        }
    });

    public StringPreference     HOME_COUNTRY = StringPreference("home_country", new StringPreference.Getter() {
        @Override
        public String generate(String iso) {
            // A null or empty argument falls back to the SIM network's country ISO; otherwise the
            // code is upper-cased, so "de" becomes "DE".
            return Utils.isStringEmpty(iso) ? SimUtils.getNetCountryISO() : iso.toUpperCase();
        }
    });

    public BooleanPreference    CALLER_ID_CHANGE_MSG = BooleanPreference("caller_id_change_msg");

    public StringPreference     CALLER_ID = StringPreference("caller_id", new StringPreference.Getter() {
        @Override
        public String generate(String caller_id) {
            String return_id = null;
            // A null argument gives null, "unknown" is passed through unchanged, and any other
            // value gives the foreign number only while TRAVELING_STATUS is ACTIVE, otherwise
            // null.
            if (caller_id == null) return_id = null;
            else {
                if ( caller_id.equals("unknown") ) {
                    return_id = "unknown";
                }
                else if ( TRAVELING_STATUS.get() == User.TravelingStatus.ACTIVE ) {
                    return_id = PHONE_NUMBER_FOREIGN.get();
                }
            }

            return return_id;
        }
    });

    public StringPreference     COUNTRIES_CACHE = StringPreference("countries_cache");

    public StringPreference     APPS_FLYER_ID = StringPreference("apps_flyer_id", "");

    UserPreferences(SharedPreferenceHelper helper) { super(helper); }

}
