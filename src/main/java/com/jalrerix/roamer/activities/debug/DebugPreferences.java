/*
 * Declares the debug override settings kept under the debug_preferences name, each as a typed
 * preference object built by the inherited factory methods. Several preferences use getters that
 * transform the raw stored value on every read. An ENABLED flag reads true only when the stored
 * flag is true and the current user's access is "admin"; the country, codec, credit-card and
 * receiver flags also need their paired value to be non-empty. Because the gate checks
 * User.getInstance() at read time, losing admin access turns the gated flags off without rewriting
 * any stored data.
 */
package com.jalrerix.roamer.activities.debug;

import android.content.Context;

import com.jalrerix.roamer.tools.preferences.SharedPreferenceHelper;
import com.jalrerix.roamer.tools.preferences.SharedPreferenceInitializer;
import com.jalrerix.roamer.tools.preferences.types.BooleanPreference;
import com.jalrerix.roamer.tools.preferences.types.IntegerPreference;
import com.jalrerix.roamer.tools.preferences.types.StringPreference;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.Utils;

public class DebugPreferences extends SharedPreferenceInitializer
{
    public static final String PREFERENCE_NAME = "debug_preferences";

    /**
     * Java runs these initializers after the superclass constructor, so whatever that constructor
     * does with the SharedPreferenceHelper is finished before any factory call here runs.
     */
    public StringPreference NETWORK_COUNTRY_VALUE = StringPreference("network_country_value", "", StringPreference.UpperCaseGetter);
    public BooleanPreference NETWORK_COUNTRY_ENABLED = BooleanPreference("network_country_enabled", new BooleanPreference.Getter()
    {
        @Override
        public boolean generate(boolean raw)
        {
            // Reads NETWORK_COUNTRY_VALUE at call time, so with raw true but an empty stored
            // country the flag still reads false.
            return raw && User.getInstance().Preferences.ACCESS.get().equals("admin") && !Utils.isStringEmpty(NETWORK_COUNTRY_VALUE.get());
        }
    });

    public StringPreference SIM_COUNTRY_VALUE = StringPreference("sim_country_value", "", StringPreference.UpperCaseGetter);
    public BooleanPreference SIM_COUNTRY_ENABLED = BooleanPreference("sim_country_enabled", new BooleanPreference.Getter()
    {
        @Override
        public boolean generate(boolean raw)
        {
            return raw && User.getInstance().Preferences.ACCESS.get().equals("admin") && !Utils.isStringEmpty(SIM_COUNTRY_VALUE.get());
        }
    });

    public StringPreference CODEC_VALUE = StringPreference("codec_value", "", StringPreference.LowerCaseGetter);
    public BooleanPreference CODEC_ENABLED = BooleanPreference("codec_enabled", new BooleanPreference.Getter()
    {
        @Override
        public boolean generate(boolean raw)
        {
            return raw && User.getInstance().Preferences.ACCESS.get().equals("admin") && !Utils.isStringEmpty(CODEC_VALUE.get());
        }
    });

    /**
     * Shared gate for flags that need admin access only. It must be declared above
     * SUPPORTED_ENABLED and the other fields that pass it, because a simple-name forward reference
     * in a field initializer does not compile.
     */
    BooleanPreference.Getter booleanDebugValueGetter = new BooleanPreference.Getter()
    {
        @Override
        public boolean generate(boolean raw)
        {
            return  raw && User.getInstance().Preferences.ACCESS.get().equals("admin");
        }
    };

    /**
     * The VALUE flags have no getter, so they return the raw stored state for any user; only their
     * ENABLED partners are gated.
     */
    public BooleanPreference SUPPORTED_VALUE = BooleanPreference("supported_value");
    public BooleanPreference SUPPORTED_ENABLED = BooleanPreference("supported_enabled", booleanDebugValueGetter);

    public BooleanPreference AEC_VALUE = BooleanPreference("aec_value");
    /**
     * These integer defaults apply only when nothing has been stored under the key.
     */
    public IntegerPreference AEC_MODE = IntegerPreference("aec_mode", 3);
    public BooleanPreference AEC_ENABLED = BooleanPreference("aec_enabled", booleanDebugValueGetter);

    public BooleanPreference AGC_VALUE = BooleanPreference("agc_value");
    public IntegerPreference AGC_MODE = IntegerPreference("agc_mode", 3);
    public BooleanPreference AGC_ENABLED = BooleanPreference("agc_enabled", booleanDebugValueGetter);

    public BooleanPreference VAD_VALUE = BooleanPreference("vad_value");
    public BooleanPreference VAD_ENABLED = BooleanPreference("vad_enabled", booleanDebugValueGetter);

    public BooleanPreference CNG_VALUE = BooleanPreference("cng_value");
    public BooleanPreference CNG_ENABLED = BooleanPreference("cng_enabled", booleanDebugValueGetter);

    public BooleanPreference ANS_VALUE = BooleanPreference("ans_value");
    public IntegerPreference ANS_MODE = IntegerPreference("ans_mode", 1);
    public BooleanPreference ANS_ENABLED = BooleanPreference("ans_enabled", booleanDebugValueGetter);

    public BooleanPreference SHOW_RTP = BooleanPreference("show_rtp");

    public IntegerPreference OPUS_MIN = IntegerPreference("opus_min", 16);
    public IntegerPreference OPUS_MAX = IntegerPreference("opus_max", 16);
    public IntegerPreference OPUS_INIT = IntegerPreference("opus_init", 16);

    public IntegerPreference API_ENVIRONMENT = IntegerPreference("api_environment", 0);
    /**
     * When the stored text is empty, the getter substitutes a fixed default address, so an unset
     * or cleared field reads back as that address rather than as empty.
     */
    public StringPreference API_ENVIRONMENT_CUSTOM_API2 = StringPreference("api_environment_custom_api2", "", new StringPreference.Getter()
    {
        @Override
        public String generate(String raw)
        {
            return (Utils.isStringEmpty(raw) ? "https://api.service.example/api2" : raw);
        }
    });
    public StringPreference API_ENVIRONMENT_CUSTOM_API3 = StringPreference("api_environment_custom_api3", "", new StringPreference.Getter()
    {
        @Override
        public String generate(String raw)
        {
            return (Utils.isStringEmpty(raw) ? "https://api3.service.example" : raw);
        }
    });

    public StringPreference CREDIT_CARD_URL_VALUE = StringPreference("credit_card_url_value");
    public BooleanPreference CREDIT_CARD_URL_ENABLED = BooleanPreference("credit_card_url_enabled", new BooleanPreference.Getter()
    {
        @Override
        public boolean generate(boolean raw)
        {
            return raw && User.getInstance().Preferences.ACCESS.get().equals("admin") && !Utils.isStringEmpty(CREDIT_CARD_URL_VALUE.get());
        }
    });

    /**
     * Uses the shared gate, so the sandbox flag reads true only for admin users, even when it is
     * stored as true.
     */
    public BooleanPreference PAYPAL_SANDBOX = BooleanPreference("paypal_sandbox", booleanDebugValueGetter);
    public StringPreference PAYPAL_RECEIVER_VALUE = StringPreference("paypal_receiver_value");
    public BooleanPreference PAYPAL_RECEIVER_ENABLED = BooleanPreference("paypal_receiver_enabled", new BooleanPreference.Getter()
    {
        @Override
        public boolean generate(boolean raw)
        {
            return raw && User.getInstance().Preferences.ACCESS.get().equals("admin") && !Utils.isStringEmpty(PAYPAL_RECEIVER_VALUE.get());
        }
    });

    public BooleanPreference API_LOG = BooleanPreference("api_log");
    /**
     * Reads as the text "{}" when nothing has been stored.
     */
    public StringPreference API_LOG_VALUE = StringPreference("api_log_value", "{}");

    /**
     * Takes the application context from the User singleton, so User.getInstance() must be able to
     * supply a context when this constructor runs.
     */
    public DebugPreferences()
    {

        super(new SharedPreferenceHelper(User.getInstance().getApplicationContext(), PREFERENCE_NAME));
    }

    /**
     * Passes the same PREFERENCE_NAME as the no-argument constructor, so both constructors target
     * the same named store.
     */
    public DebugPreferences(Context context)
    {
        super(new SharedPreferenceHelper(context, PREFERENCE_NAME));
    }
}
