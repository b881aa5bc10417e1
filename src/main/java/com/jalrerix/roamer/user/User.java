/*
 * Keeps the app's user state in one shared object that wraps UserPreferences and DebugPreferences.
 * Server account responses are parsed into those preferences, either from the flat API2 JSON or
 * from the sectioned API3 JSON. Each parse ends by notifying Observers with a Bundle that carries
 * a "reason" key. getUserStatus combines the stored traveling status with live SIM and network
 * country checks to pick one STATUS. Worker threads fetch account status and country data and
 * switch voicemail, then report back through an HTTPDataReceiver or through the observers.
 * getInstance(Context) must run once before the no-argument getInstance returns anything but null.
 */
package com.jalrerix.roamer.user;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.SplashActivity;
import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.activities.main.history.models.HistoryEntry;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.api.http.HTTPDataRequestCode;
import com.jalrerix.roamer.countries.CountryUtils;
import com.jalrerix.roamer.currencies.CurrencyController;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.tools.preferences.SharedPreferenceHelper;
import com.jalrerix.roamer.user.models.ConfigModel;
import com.jalrerix.roamer.user.models.LinkModel;
import com.jalrerix.roamer.user.models.ModelCompat;
import com.jalrerix.roamer.user.models.ParkModel;
import com.jalrerix.roamer.user.models.UpdatesModel;
import com.jalrerix.roamer.user.models.UserModel;
import com.jalrerix.roamer.user.models.VoicemailModel;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.SimUtils;
import com.jalrerix.roamer.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.digits.sdk.android.AuthCallback;
import com.melvirex.PushIntents;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Observers receive a Bundle from triggerObservers; there is no other payload.
 */
public class User extends Observable {
    public static final String PREFERENCE_NAME = "preferences";
    public DateFormat systemDateFormat;
    public DateFormat systemTimeFormat;
    public UserPreferences Preferences;
    public int lastTab = 1;
    public boolean needToUpdateHistory = false;

    public boolean waitingForCallback = false;
    public AuthCallback currentDigitsCallback;
    DebugPreferences mDebugPreferences;
    ArrayList<HistoryEntry> mHistoryCache = new ArrayList<HistoryEntry>();
    /**
     * Used by logout and by the error path of requestStatusUpdate, so setMainRoamerActivity must
     * be called before a logout can run.
     */
    RoamerActivity mMainRoamerActivity;
    /**
     * Replaced on every getInstance(Context) call, so it holds the context of the most recent
     * caller, not the first one.
     */
    private Context context = null;
    private Activity activity = null;
    private String TAG = "User entity";
    /**
     * Stays null until getInstance(Context), getInstance(Activity) or init assigns it; init
     * replaces any existing instance.
     */
    private static User instance = null;
    /**
     * Set by updateCountries before its thread starts and cleared by that thread when it ends, so
     * only one country fetch runs at a time.
     */
    private AtomicBoolean countriesUpdateInProgress = new AtomicBoolean(false);
    /**
     * Guards only requestStatusUpdate calls that have no receiver; calls with a receiver neither
     * check nor change it.
     */
    private boolean statusUpdateInProgress = false;

    public User(Context appcontext) {
        context = appcontext;
        // All UserPreferences values live in the shared preference file named by PREFERENCE_NAME.
        Preferences = new UserPreferences(new SharedPreferenceHelper(appcontext, PREFERENCE_NAME));

        mDebugPreferences = new DebugPreferences(appcontext);


        mHistoryCache.clear();
    }

    /**
     * Branches are tested in order and the first match wins, so moving one can change the result.
     * For example, take an authorized user with a ready SIM, stored status PARKED (2), and both
     * the SIM and the network in a country other than HOME_COUNTRY. Then hasForeignSim and
     * isAbroad are true, the two "< PARKED" branches fail, and the PARKED_FOREIGN_SIM branch
     * matches. isAbroad can also set PARK_SHOW_WELCOME_HOME as a side effect.
     */
    public STATUS getUserStatus() {

        // Returned when no branch matches, for example stored status HOME, not abroad and not
        // roaming.
        STATUS current_status = STATUS.HOME;
        // Read through GetTravelingStatus, so a stored ACTIVE with ALREADY_ABROAD set arrives here
        // as HOME.
        int travelingStatus = GetTravelingStatus();

        if (!isAuthorized()) {
            current_status = STATUS.NO_AUTH;
        } else if (!SimUtils.isSimReady()) {
            current_status = STATUS.NO_SIM;
        } else if (isAbroad() && travelingStatus < TravelingStatus.PARKED && hasForeignSim()) {
            current_status = STATUS.FORGOT_PARK_REMOTE_FOREIGN_SIM;
        } else if (isAbroad() && isRoaming() && travelingStatus < TravelingStatus.PARKED) {
            current_status = STATUS.FORGOT_PARK_REMOTE;
        } else if (travelingStatus == TravelingStatus.PARKED && hasForeignSim()) {
            current_status = STATUS.PARKED_FOREIGN_SIM;
        }
        else if (isRoaming() && travelingStatus == TravelingStatus.PARKED || (travelingStatus == TravelingStatus.ACTIVE && isAbroad() && !hasForeignSim())) {
            current_status = STATUS.ROAMING_PARKED;
        } else if (isRoaming() && travelingStatus == TravelingStatus.ACTIVE && !isAbroad() && !(Preferences.ALREADY_ABROAD.get())) {
            current_status = STATUS.ACTIVE;
        } else if (travelingStatus < TravelingStatus.PARKED && isAbroad() && hasForeignSim()) {
            current_status = STATUS.FORGOT_PARK;
        } else if (isRoaming() && travelingStatus != TravelingStatus.ACTIVE) {
            current_status = STATUS.ROAMING;
        } else if (travelingStatus == TravelingStatus.PARKING) {
            current_status = STATUS.PARKING;
        } else if (travelingStatus == TravelingStatus.PARKED) {
            current_status = STATUS.PARKED;
        } else if (travelingStatus == TravelingStatus.ACTIVE && !isAbroad()) {
            current_status = STATUS.WELCOME_HOME;
        } else if (travelingStatus == TravelingStatus.ACTIVE) {
            current_status = STATUS.ACTIVE;
        }

        return current_status;

    }

    public DebugPreferences getDebugUtils() {
        return mDebugPreferences;
    }

    /**
     * Returns null when no registered foreign number is stored. The stored number has no leading
     * "+", so one is added before the country lookup.
     */
    public String getForeignSimCountry() {
        String cc = null;
        String foreignPhoneNumber = Preferences.PHONE_NUMBER_FOREIGN.get();
        if (!Utils.isStringEmpty(foreignPhoneNumber)) {
            cc = NumberUtils.getCountryISOFromNumber("+" + foreignPhoneNumber);
        }

        return cc;
    }

    /**
     * Returns null if the package lookup throws.
     */
    public String getApplicationVersionName() {
        String s = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            s = pInfo.versionName;
        } catch (Exception e) {
        }

        return s;
    }

    /**
     * Returns null if the lookup throws; init parses this string back to an int.
     */
    public String getApplicationVersionCode() {
        String s = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            s = Integer.toString(pInfo.versionCode);
        } catch (Exception e) {
        }

        return s;
    }

    public void setMainRoamerActivity(RoamerActivity act) {
        mMainRoamerActivity = act;
    }

    public RoamerActivity getMainRoamerActivity() {
        return mMainRoamerActivity;
    }

    /**
     * Get single instance of this class
     *
     * @return User instance if exist. Return NULL if DOSN'T
     */
    public static User getInstance() {
        return instance;
    }

    /**
     * This method is to create or get existing instance of User class
     */
    public static synchronized User getInstance(Activity activity) {
        // The cast selects the Context overload rather than recursing into this method. Only this
        // path records the Activity that getActivity returns.
        instance = getInstance((Context) activity);
        instance.activity = activity;

        return instance;
    }

    /**
     * This method is to create or get existing instance of User class
     */
    public static synchronized User getInstance(Context context) {

        if (instance == null) {
            instance = init(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Always builds a new User and overwrites the singleton, even if one already exists.
     */
    public static User init(Context context) {
        instance = new User(context);

        // When the stored APP_VERSION is below 470, the country cache is dropped and its data
        // version reset to 0. A later response whose country_update differs from 0 then triggers
        // updateCountries.
        if (instance.Preferences.APP_VERSION.get() < 470) {
            instance.Preferences.COUNTRIES_CACHE.set(null);
            instance.Preferences.COUNTRIES_DATA_VERSION.set(0);
        }

        // getInstance() here returns the instance assigned just above.
        instance.Preferences.APP_VERSION.set(Integer.valueOf(getInstance().getApplicationVersionCode()));

        return instance;
    }


    /**
     * The event's data must be the response String, or the cast throws.
     */
    public void updateUserDataSet(HTTPDataEvent data) {
        String response = (String) data.getData();
        updateUserDataSet(response, null);
    }

    public void updateUserDataSet(String response) {
        updateUserDataSet(response, null);
    }

    /**
     * Parses the flat API2 account response into preferences. The outer finally notifies observers
     * even when parsing fails. The inner catch logs the failure and returns, which also skips the
     * currency refresh and the Crashlytics setup.
     */
    public void updateUserDataSet(String response, Bundle triggerExtras) {
        JSONObject json;
        try {
            try {
                json = new JSONObject(response);
                // These five required fields are read before anything is stored, so a missing one
                // aborts the parse with no preference written.
                Double balance = json.getDouble("balance");
                String homeCountry = json.getString("home_location").toUpperCase();
                String access = json.getString("access");

                String userStatus = json.getString("user_status");

                String phone_number = json.getString("phone_number");
                // The "+" prefix is added only when phone_number is not JSON null.
                if (!json.isNull("phone_number")) {
                    phone_number = "+" + json.getString("phone_number");
                }

                // A change of user id makes AppTracker re-check its app id. Any exception here,
                // such as a missing user_id, is swallowed so the rest of the parse goes on.
                try {
                    Long oldUserId = Preferences.USER_ID.get();
                    Preferences.USER_ID.set(json.getLong("user_id"));

                    if (oldUserId.longValue() != Preferences.USER_ID.get()) {
                        AppTracker.reCheckAppIdFromFile(context);
                    }
                } catch (Exception e) {

                }

                String proxy_number = null;
                if (!json.isNull("proxy_number")) {
                    proxy_number = json.getString("proxy_number");
                }

                String foreign_number = null;
                if (!json.isNull("registered_number")) {
                    foreign_number = json.getString("registered_number");
                }

                String userEmail = null;
                if (!json.isNull("email")) {
                    userEmail = json.getString("email");
                }

                // A missing field counts as version 0. With version 3 stored, a response without
                // the field resets SIM_SHOP_PRESSED and stores 0.
                int sim_shop_version = 0;
                if (!json.isNull("sim_shop_version")) {
                    sim_shop_version = json.getInt("sim_shop_version");
                }

                int current_version = Preferences.SIM_SHOP_VERSION.get();

                if (sim_shop_version != current_version) {
                    Preferences.SIM_SHOP_PRESSED.set(false);
                    Preferences.SIM_SHOP_VERSION.set(sim_shop_version);
                }

                String unforward_string = null;
                if (!json.isNull("unforward_string")) {
                    unforward_string = json.getString("unforward_string");
                }

                String forward_string = null;
                if (!json.isNull("forward_string")) {
                    forward_string = json.getString("forward_string");
                }

                boolean already_abroad = false;
                // Accepts a JSON boolean. If getBoolean throws, as it does for a number, it falls
                // back to treating 1 as true; a null value leaves false.
                try {
                    already_abroad = json.getBoolean("already_abroad");
                } catch (Exception e) {
                    if (!json.isNull("already_abroad")) {
                        if (json.getInt("already_abroad") == 1) {
                            already_abroad = true;
                        } else {
                            already_abroad = false;
                        }
                    }
                }

                boolean voicemail = false;
                // Only the integer 1 enables voicemail; any other number or null leaves it off.
                if (!json.isNull("voicemail")) {
                    if (json.getInt("voicemail") == 1) {
                        voicemail = true;
                    } else {
                        voicemail = false;
                    }
                }

                // Four rings is used when the response has no rings field.
                int voicemail_rings = 4;
                if (!json.isNull("rings")) {
                    voicemail_rings = json.getInt("rings");
                }

                boolean sippLoggingEnabled = false;
                if (!json.isNull("sip")) {
                    if (json.getInt("sip") == 1) {
                        sippLoggingEnabled = true;
                    } else {
                        sippLoggingEnabled = false;
                    }
                }

                // The stored timestamp is kept when the response has none.
                if (!json.isNull("r2r_timestamp")) {
                    Preferences.R2R_TIMESTAMP.set(json.getInt("r2r_timestamp"));
                }

                // Defaults used for any key missing from sip_config.
                String sip_hd_codec = "ilbc";
                String sip_codec = "ilbc";
                String sip_free_codec = "ilbc";
                String sip_type = "tls";
                String sip_url = "reg.backend.example";
                int sip_port = 6061;
                int audio_layer = 3;
                int proximity_mode = 0;

                double share_bonus = 10;
                double share_bonus_friend = 5;

                // Absent bonus fields store the defaults 10 and 5. If reading them throws, both
                // preferences keep their old values.
                try {
                    if (!json.isNull("share_bonus")) {
                        share_bonus = json.getDouble("share_bonus");
                    }

                    if (!json.isNull("share_bonus_friend")) {
                        share_bonus_friend = json.getDouble("share_bonus_friend");
                    }

                    Preferences.SHARE_BONUS.set(share_bonus);
                    Preferences.SHARE_BONUS_FRIEND.set(share_bonus_friend);
                }catch (Exception e){}

                try {
                    // If sip_config is missing, getJSONObject throws and no VOIP preference is
                    // written. Keys are stored one by one, so a failure partway keeps the values
                    // already written.
                    JSONObject sip_config = json.getJSONObject("sip_config");

                    if (!sip_config.isNull("hd_codec")) {
                        sip_hd_codec = sip_config.getString("hd_codec");
                    }

                    Preferences.VOIP_CODEC_HD.set(sip_hd_codec);

                    if (!sip_config.isNull("codec")) {
                        sip_codec = sip_config.getString("codec");
                    }

                    Preferences.VOIP_CODEC.set(sip_codec);

                    if (!sip_config.isNull("freecall_codec")) {
                        sip_free_codec = sip_config.getString("freecall_codec");
                    }

                    Preferences.VOIP_CODEC_FREE.set(sip_free_codec);

                    if (!sip_config.isNull("type")) {
                        sip_type = sip_config.getString("type");
                    }

                    Preferences.VOIP_TYPE.set(sip_type);

                    if (!sip_config.isNull("url")) {
                        sip_url = sip_config.getString("url");
                    }

                    Preferences.VOIP_URL.set(sip_url);

                    if (!sip_config.isNull("port")) {
                        sip_port = sip_config.getInt("port");
                    }

                    Preferences.VOIP_PORT.set(sip_port);

                    if (!sip_config.isNull("audio_layer")) {
                        audio_layer = sip_config.getInt("audio_layer");
                    }

                    Preferences.VOIP_AUDIO_LAYER.set(audio_layer);

                    if (!sip_config.isNull("proximity_mode")) {
                        proximity_mode = sip_config.getInt("proximity_mode");
                    }

                    Preferences.VOIP_PROXIMITY_MODE.set(proximity_mode);
                }catch (Exception e){
                }
                // Starts from the stored URL. "none" shuts the push service down, a different URL
                // stores it and reauthorizes, and an unchanged URL does nothing.
                String push_server_url = Preferences.PUSH_SERVER_URL.get();
                try {
                    if (!json.isNull("push_server_url")) {
                        push_server_url = json.getString("push_server_url");
                    }

                    if (push_server_url.equals("none")) {
                        Preferences.PUSH_SERVER_URL.set(push_server_url);
                        context.startService(PushIntents.getIntent(context, PushIntents.Action.SHUT_DOWN));
                    } else if (!push_server_url.equals(Preferences.PUSH_SERVER_URL.get())) {
                        Preferences.PUSH_SERVER_URL.set(push_server_url);
                        context.startService(PushIntents.getIntent(context, PushIntents.Action.REAUTHORIZE));
                    }
                } catch (Exception e) {

                }

                Preferences.ACCESS.set(access);
                // user_status arrives as a string. A non-numeric value throws and aborts the
                // parse, after the SIM shop, bonus, VOIP, push and ACCESS values have already been
                // stored.
                int travelingStatus = Integer.valueOf(userStatus);
                String callerId = Preferences.CALLER_ID.get();
                // Falls back to the phone number parsed from this response. This local keeps the
                // old caller id for the comparisons below even when the preference is cleared.
                if (callerId == null) {
                    callerId = phone_number;
                }
                // At HOME (0) or PARKED (2), a stored caller id is cleared unless it is "unknown".
                if ((travelingStatus == TravelingStatus.HOME || travelingStatus == TravelingStatus.PARKED) && !"unknown".equals(callerId)) {
                    Preferences.CALLER_ID.set(null);
                }

                // Must run before TRAVELING_STATUS and ALREADY_ABROAD are overwritten below,
                // because it compares the stored values with the new ones. The message flag is
                // raised only when already_abroad flips while the status is ACTIVE (3) and the
                // caller ID differs from the number that now applies; with no registered number
                // there is none to compare.
                if (!Preferences.ALREADY_ABROAD.get() && already_abroad && travelingStatus == TravelingStatus.ACTIVE) {
                    if (foreign_number != null && !foreign_number.equals(callerId)) {
                        Preferences.CALLER_ID_CHANGE_MSG.set(true);
                    }
                } else if (Preferences.ALREADY_ABROAD.get() && !already_abroad && Preferences.TRAVELING_STATUS.get() == TravelingStatus.ACTIVE) {
                    if (!phone_number.equals(callerId)) {
                        Preferences.CALLER_ID_CHANGE_MSG.set(true);
                    }
                }
                Preferences.TRAVELING_STATUS.set(travelingStatus);
                Preferences.HOME_COUNTRY.set(homeCountry);
                Preferences.BALANCE.set(balance);
                Preferences.EMAIL.set(userEmail);
                Preferences.PROXY.set(proxy_number);
                Preferences.PHONE_NUMBER.set(phone_number);
                Preferences.PHONE_NUMBER_FOREIGN.set(foreign_number);
                Preferences.FORWARD_STRING.set(forward_string);
                Preferences.UN_FORWARD_STRING.set(unforward_string);
                Preferences.ALREADY_ABROAD.set(already_abroad);
                Preferences.VOICEMAIL_ENABLED.set(voicemail);
                Preferences.VOICEMAIL_RINGS.set(voicemail_rings);
                // A missing country_update counts as 0. Country data is refetched on a background
                // thread only when this differs from the stored COUNTRIES_DATA_VERSION.
                int countryUpdateOld = Preferences.COUNTRIES_DATA_VERSION.get();
                int countryUpdateNew = 0;

                if (!json.isNull("country_update")) {
                    countryUpdateNew = json.getInt("country_update");
                }

                if (countryUpdateOld != countryUpdateNew) {
                    updateCountries();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                return;
            }

            try {
                // optString gives "" when the key is absent. The currencies refresh when nothing
                // is stored yet or the value differs.
                String newCurrency = json.optString("currency");

                if(Preferences.CURRENCY_UPDATE.get() == null || !Preferences.CURRENCY_UPDATE.get().equals(newCurrency)) {
                    CurrencyController.getInstance().updateCurrencies();
                }
            } catch (Exception e) {
            }

            try {
                AppTracker.setupCrashlytics();
            } catch (Exception e) {
            }
        } finally {
            // Runs even after the early return in the catch above, so observers hear about failed
            // parses too.
            triggerObservers(triggerExtras);
        }
    }

    public void updateUserDataSetAPI3(String response) {
        updateUserDataSetAPI3(response, null);
    }
    /**
     * Parses the sectioned API3 response. optJSONObject passes null to a model for any missing
     * section. Observers are notified in finally, as in the API2 parser.
     */
    public void updateUserDataSetAPI3(String response, Bundle triggerExtras) {
        JSONObject json;
        try {
            try {
                json = new JSONObject(response);

                UserModel userModel = new UserModel(json.optJSONObject("user"));
                ParkModel parkModel = new ParkModel(json.optJSONObject("park"));
                LinkModel linkModel = new LinkModel(json.optJSONObject("link"));
                VoicemailModel voicemailModel = new VoicemailModel(json.optJSONObject("voicemail"));
                ConfigModel configModel = new ConfigModel(json.optJSONObject("app_config"));
                UpdatesModel updatesModel = new UpdatesModel(json.optJSONObject("updates"));
                ModelCompat modelCompat = new ModelCompat();

                // The fallback uses the phone number already stored, not a value from this
                // response.
                String callerId = Preferences.CALLER_ID.get();
                if (callerId == null) {
                    callerId = Preferences.PHONE_NUMBER.get();
                }
                // ModelCompat has stored the new status and abroad flag and keeps the old ones in
                // current_*, so these are the API2 parser's comparisons of old and new.
                if ((Preferences.TRAVELING_STATUS.get() == TravelingStatus.HOME || Preferences.TRAVELING_STATUS.get() == TravelingStatus.PARKED) && !"unknown".equals(callerId)) {
                    Preferences.CALLER_ID.set(null);
                }

                // Read back from preferences, so this is the value the response just produced.
                boolean new_already_abroad = Preferences.ALREADY_ABROAD.get();
                if (!modelCompat.current_already_abroad && new_already_abroad && Preferences.TRAVELING_STATUS.get() == TravelingStatus.ACTIVE) {
                    // For this case the caller id is compared with the linked number from the
                    // response.
                    if (!linkModel.link_number.equals(callerId)) {
                        Preferences.CALLER_ID_CHANGE_MSG.set(true);
                    }
                } else if (modelCompat.current_already_abroad && !new_already_abroad && modelCompat.current_traveling_status == TravelingStatus.ACTIVE) {
                    if (!Preferences.PHONE_NUMBER.get().equals(callerId)) {
                        Preferences.CALLER_ID_CHANGE_MSG.set(true);
                    }
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                return;
            }
        } finally {
            triggerObservers(triggerExtras);
        }
    }

    /**
     * True when a non-empty registered foreign number is stored.
     */
    public boolean isLinked() {
        return !Utils.isStringEmpty(Preferences.PHONE_NUMBER_FOREIGN.get());
    }

    /**
     * Sends the request on a new thread. The receiver is called once on that thread, not on the UI
     * thread. The response is attached only when ErrorUtils finds no error; after an exception the
     * event carries just its request code.
     */
    public void enableVoicemail(final HTTPDataReceiver receiver, final String email) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                params.add(new BasicNameValuePair("email", email));

                HTTPDataEvent data = new HTTPDataEvent();
                data.setRequestCode(HTTPDataRequestCode.VOICEMAIL_ON);

                try {
                    String url = "https://api.service.example/api2/status/voicemail/on";
                    String response = HTTPController.getInstance().doRequest(url, new UrlEncodedFormEntity(params, "UTF-8"), HTTPController.Method.POST, true, true);

                    ErrorUtils.checkError(data, response);
                    if (!data.hasError()) {
                        data.setData(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                receiver.onDataReceived(data);
            }
        }).start();
    }


    /**
     * Works like enableVoicemail but posts no form body and tags the event VOICEMAIL_OFF.
     */
    public void disableVoicemail(final HTTPDataReceiver receiver) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HTTPDataEvent data = new HTTPDataEvent();
                data.setRequestCode(HTTPDataRequestCode.VOICEMAIL_OFF);

                try {
                    String url = "https://api.service.example/api2/status/voicemail/off";
                    String response = HTTPController.getInstance().doRequest(url, null, HTTPController.Method.POST, true, true);

                    ErrorUtils.checkError(data, response);
                    if (!data.hasError()) {
                        data.setData(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                receiver.onDataReceived(data);
            }
        }).start();
    }


    /**
     * Clearing SECRET, TOKEN and AUTH_SUCCESS makes isAuthorized false. Observers are told before
     * the database is cleared and the app returns to the splash screen.
     */
    public void logout() {
        Preferences.SECRET.set(null);
        Preferences.TOKEN.set(null);
        Preferences.PHONE_NUMBER.set(null);
        Preferences.PHONE_NUMBER_FOREIGN.set(null);
        Preferences.AUTH_SUCCESS.set(false);
        Preferences.AUTH_SUCCESS.set(false);
        AppTracker.getInstance().setAppId(null);

        triggerObservers();

        RoamerDatabase.getInstance().clearDatabase();

        context.startService(PushIntents.getIntent(context, PushIntents.Action.DISCONNECT));

        // Dereferences mMainRoamerActivity, so it must have been set.
        ActivityCompat.finishAffinity(mMainRoamerActivity);
        Bundle params = new Bundle();
        params.putBoolean("clear_top", true);
        mMainRoamerActivity.launchActivity(SplashActivity.class, params);
        mMainRoamerActivity.finish();
    }


    /**
     * Does nothing when a fetch is already running or the user is not authorized. Without a
     * connection the thread ends without a request.
     */
    public synchronized void updateCountries() {
        if (countriesUpdateInProgress.get()) {
            return;
        }

        if (!instance.isAuthorized()) {
            return;
        }

        countriesUpdateInProgress.set(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectionUtils connectionUtils = new ConnectionUtils(getApplicationContext());

                    if (connectionUtils.hasConnection()) {
                        String url = "https://api3.service.example/update/country";
                        String response = HTTPController.getInstance().doRequest(url, null, HTTPController.Method.GET, false,
                                true);

                        if (!ErrorUtils.hasError(response)) {
                            // The database is updated before observers run and before the price
                            // cache resets, so both see the new country data.
                            RoamerDatabase.getInstance().CountriesDB.updateCountryData(response);
                            triggerObservers();
                            NumberUtils.resetNumberPriceCache();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after success, error or exception, so a later call can start a new
                // fetch.
                countriesUpdateInProgress.set(false);
            }
        }).start();
    }


    public void requestStatusUpdate() {
        requestStatusUpdate(null);
    }


    /**
     * Receiver-less calls are dropped while another receiver-less update runs. A call with a
     * receiver always starts a thread. The receiver gets an empty event on success, or null when
     * there is no connection, the server returns an error, or an exception occurs.
     */
    public void requestStatusUpdate(final HTTPDataReceiver receiver) {
        if ((!statusUpdateInProgress || receiver != null) && instance.isAuthorized()) {

            if (receiver == null) {
                statusUpdateInProgress = true;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        boolean failed = true;

                        ConnectionUtils connectionUtils = new ConnectionUtils(getApplicationContext());
                        if (connectionUtils.hasConnection()) {
                            String url = "https://api3.service.example/account";
                            String response = HTTPController.getInstance().doRequest(url, null, HTTPController.Method.GET, false, true);
                            if (!ErrorUtils.hasError(response)) {
                                // Holds the singleton's monitor while parsing and calling the
                                // receiver, so two status threads cannot apply responses at once.
                                synchronized (instance) {
                                    instance.updateUserDataSetAPI3(response);
                                    failed = false;
                                    if (receiver != null) {
                                        receiver.onDataReceived(new HTTPDataEvent());
                                    }
                                }
                            } else if (ErrorUtils.getError(response) == 1) {


                                if (mMainRoamerActivity != null) {
                                    try {
                                        ErrorUtils.showError(1, mMainRoamerActivity);
                                    } catch (Exception e) {
                                    }
                                }

                                logout();
                            }
                        }

                        if (receiver != null && failed) {
                            receiver.onDataReceived(null);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (receiver != null) {
                            receiver.onDataReceived(null);
                        }
                    }

                    if (receiver == null) {
                        statusUpdateInProgress = false;
                    }
                }

            }).start();
        }

    }


    /**
     * SIP is forced whenever GSM is not allowed. For example, a PARKED status gives true whatever
     * SIP_USE_OUT holds.
     */
    public boolean getUseSIPOut() {
        boolean use;

        if (isGSMAllowed()) {
            use = Preferences.SIP_USE_OUT.get();
        } else {
            use = true;
        }

        return use;
    }

    /**
     * The result can differ from the stored preference, so status logic should read it through
     * here.
     */
    public int GetTravelingStatus() {
        int st = Preferences.TRAVELING_STATUS.get();

        // An active user who is already abroad is treated as being at home
        if (Preferences.ALREADY_ABROAD.get() && st == TravelingStatus.ACTIVE) {
            st = TravelingStatus.HOME;
        }

        return st;
    }

    /**
     * Allowed only for HOME or ACTIVE as mapped by GetTravelingStatus, so an active user already
     * abroad counts as HOME.
     */
    public boolean isGSMAllowed() {
        return GetTravelingStatus() == TravelingStatus.HOME || GetTravelingStatus() == TravelingStatus.ACTIVE;
    }

    public Context getApplicationContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    public void triggerObservers() {
        triggerObservers(null);
    }

    /**
     * A Bundle supplied by the caller gets "reason" added in place when it lacks one.
     */
    public void triggerObservers(Bundle data) {
        if (data == null) {
            data = new Bundle();
        }

        if (!data.containsKey("reason")) {
            data.putString("reason", "unknown");
        }

        // Observable.notifyObservers does nothing unless setChanged was called first.
        setChanged();
        notifyObservers(data);
    }

    /**
     * All three must hold: a non-empty token, a non-empty secret and a recorded successful auth.
     */
    public boolean isAuthorized() {
        return !Utils.isStringEmpty(Preferences.TOKEN.get())
                && !Utils.isStringEmpty(Preferences.SECRET.get())
                && Preferences.AUTH_SUCCESS.get();
    }


    public boolean isAuthorizedFully() {
        return !Utils.isStringEmpty(Preferences.TOKEN.get())
                && !Utils.isStringEmpty(Preferences.SECRET.get())
                && Preferences.AUTH_SUCCESS.get();

    }

    /**
     * Not a real hash but a joined string of eight fields in the order
     * LOCALE;USER_CURRENCY;SUPPORTED_ENABLED;NETWORK_COUNTRY_ENABLED;SIM_COUNTRY_ENABLED;NETWORK_COUNTRY_VALUE;SIM_COUNTRY_VALUE;SUPPORTED_VALUE.
     * A change to any one gives a different string, and null values appear as "null".
     */
    public String getConfigHash() {
        String standardConfigHash = Preferences.LOCALE.get() + ";" +
                Preferences.USER_CURRENCY.get();
        String debugConfigHash = mDebugPreferences.SUPPORTED_ENABLED.get()
                + ";" + mDebugPreferences.NETWORK_COUNTRY_ENABLED.get()
                + ";" + mDebugPreferences.SIM_COUNTRY_ENABLED.get();
        String debugValueHash =
                mDebugPreferences.NETWORK_COUNTRY_VALUE.get() + ";"
                        + mDebugPreferences.SIM_COUNTRY_VALUE.get() + ";"
                        + mDebugPreferences.SUPPORTED_VALUE.get();

        String totalHash = standardConfigHash + ";" + debugConfigHash + ";" + debugValueHash;
        return totalHash;
    }

    /**
     * False when the SIM country is unknown; true when the SIM country is known but no home
     * country is stored.
     */
    public boolean hasForeignSim() {
        String s = SimUtils.getSimCountryISO();
        return (s != null && !s.equals(Preferences.HOME_COUNTRY.get()));
    }

    /**
     * False when the home country or the network country is unknown. As a side effect, while
     * abroad with status PARKED or ACTIVE (above PARKING), it sets PARK_SHOW_WELCOME_HOME, so even
     * computing getUserStatus can set it.
     */
    public boolean isAbroad() {
        boolean abroad = (Preferences.HOME_COUNTRY.get() != null
                && SimUtils.getNetCountryISO() != null
                && !Preferences.HOME_COUNTRY.get().equals(SimUtils.getNetCountryISO()));

        if (abroad) {
            if (GetTravelingStatus() > TravelingStatus.PARKING) {
                Preferences.PARK_SHOW_WELCOME_HOME.set(true);
            }
        }
        return abroad;
    }

    /**
     * When the debug override is on, its value replaces the lookup by home country.
     */
    public boolean isSupported() {
        boolean supported = false;
        if (mDebugPreferences.SUPPORTED_ENABLED.get()) {
            supported = mDebugPreferences.SUPPORTED_VALUE.get();
        } else {
            supported = CountryUtils.getInstance(context).isSupportedByISO(Preferences.HOME_COUNTRY.get());
        }

        return supported;
    }

    public boolean isRoaming() {
        // The short-circuit skips reading the SIM country when the SIM is not ready, so that case
        // returns false.
        return SimUtils.isSimReady() && !SimUtils.getSimCountryISO().equals(SimUtils.getNetCountryISO());
    }

    public enum STATUS {
        DEFAULT
        , NO_AUTH
        , NO_SIM
        , FORGOT_PARK_REMOTE
        , FORGOT_PARK_REMOTE_FOREIGN_SIM
        , ROAMING_PARKED
        , ROAMING
        , FORGOT_PARK
        , HOME
        , PARKING
        , PARKED
        , PARKED_FOREIGN_SIM
        , WELCOME_HOME
        , WELCOME_HOME_ROAMING
        , ACTIVE
    }

    public static class ParkStatus {
        public static final int NOT_PARKED = 0;
        public static final int PARKING = 1;
        public static final int PARKED = 2;
    }



    /**
     * The values are ordered so getUserStatus can compare them with < and >. For example, "<
     * PARKED" means HOME or PARKING. TRAVELING_STATUS holds these numbers, taken from user_status.
     */
    public static class TravelingStatus {
        public static final int HOME = 0;
        public static final int PARKING = 1;
        public static final int PARKED = 2;
        public static final int ACTIVE = 3;
    }
}
