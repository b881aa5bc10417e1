/*
 * Starts the app: creates the User and its date formats, picks the language, creates the database
 * and tracker singletons, and owns one SIP engine. A call starts through makeCall or through an
 * incoming call reported by the engine listener. Both set the session id, number and direction,
 * then show an ongoing notification that reopens VoIPCallActivity. Engine callbacks are moved to
 * the main thread, where they update the call state, the notification and the bitrate adjuster,
 * then broadcast an event on SipObservable.
 */
package com.jalrerix.framework.application;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.jalrerix.roamer.AppConfig;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.calls.voip.VoIPCallActivity;
import com.jalrerix.roamer.calls.voip.VoIPCallActivityToggles;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.user.UserPreferences;
import com.jalrerix.roamer.utils.NotificationUtils;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.Utils;
import com.obvivio.ObviVioSdk;
import com.obvivio.util.AudioBitrateAdjust;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

/**
 * The application: creates the singletons and holds the app-wide state of the foreground screen,
 * the support chat screen and the VoIP call.
 */
public class RoamerSipApplication extends RoamerBaseApplication
{
    /**
     * Serves as the notification id, so each showCallNotification replaces the previous status and
     * onCallEnded cancels it. It is also the PendingIntent request code.
     */
    private static final int CALL_NOTIFICATION_ID = 4;

    /**
     * Observable of the VoIP call's events ("voip_stopped", "call_failed", "call_closed",
     * "call_accepted", "quality_change").
     */
    public static class SipObservable extends Observable
    {
        public void notifyEvent(String event)
        {
            // notifyObservers does nothing unless setChanged was called first. Observers run
            // synchronously on the caller's thread, which is the main thread for call events.
            setChanged();
            notifyObservers(event);
        }
    }

    private final SipObservable mObservable = new SipObservable();

    /**
     * volatile, so a write on the main thread is seen by readers on any thread without locking.
     */
    private volatile boolean mAppActive = false;
    private volatile boolean mChatEnabled = false;
    private boolean mDisableChatNotifications = false;
    private volatile int mSipNetworkQuality = 0;
    /**
     * 0 means no call. Set when dialing or when a call comes in, cleared by onCallEnded, and
     * passed to every engine call on the session.
     */
    private volatile long mSessionId = 0;
    private long mCallStartTime = 0;
    /**
     * Both are read by showCallNotification, so they must be set before it is called.
     */
    private String mCallNumber;
    private boolean mOutgoing;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ObviVioSdk mSdk;
    private AudioBitrateAdjust mBitrateAdjust;

    @Override
    public void onCreate()
    {
        super.onCreate();

        User user = User.getInstance(this);
        user.systemDateFormat = android.text.format.DateFormat.getDateFormat(this);
        user.systemTimeFormat = android.text.format.DateFormat.getTimeFormat(this);

        List<String> languages = Arrays.asList(AppConfig.LANGUAGES);
        String locale = user.Preferences.LOCALE.get();
        // A stored locale missing from AppConfig.LANGUAGES falls back to the device language if
        // that one is listed, and otherwise to "en"; a listed stored locale is used as it is.
        if (!languages.contains(locale))
        {
            String deviceLanguage = Locale.getDefault().getLanguage();
            locale = languages.contains(deviceLanguage) ? deviceLanguage : "en";
        }
        Utils.setLanguage(locale);

        RoamerDatabase.getInstance(this);
        AppTracker.init(this);

        mSdk = new ObviVioSdk(this);
        // One engine and listener serve the whole process; startEngine reconfigures this same
        // instance for each call.
        mSdk.setListener(mEngineListener);
    }

    /**
     * True while one of the app's activities is resumed.
     */
    public boolean isAppActive()
    {
        return mAppActive;
    }

    public void setAppActive(boolean active)
    {
        mAppActive = active;
    }

    /**
     * True while the support chat screen is shown; push answers then raise no notification.
     */
    public boolean isChatEnabled()
    {
        return mChatEnabled;
    }

    public void setChatEnabled(boolean enabled)
    {
        mChatEnabled = enabled;
    }

    public boolean isDisableChatNotifications()
    {
        return mDisableChatNotifications;
    }

    /**
     * 0 unknown, 1 low, 2 good, 3 excellent.
     */
    public int getSipNetworkQuality()
    {
        return mSipNetworkQuality;
    }

    public void setSipNetworkQuality(int quality)
    {
        mSipNetworkQuality = quality;
        // Stored before notifying, so observers that read getSipNetworkQuality see the new value;
        // they run on the caller's thread.
        mObservable.notifyEvent("quality_change");
    }

    public Observable getObservable()
    {
        return mObservable;
    }

    public boolean hasCall()
    {
        // True from dialing or ringing until onCallEnded, not only while connected; a non-zero
        // getCallStartTime marks the connected part.
        return mSessionId != 0;
    }

    /**
     * Epoch seconds when the call was connected, 0 when none is.
     */
    public long getCallStartTime()
    {
        return mCallStartTime;
    }

    /**
     * Dials the number through the SIP engine; VoIPCallActivity shows the call. A free call (to an
     * app user) takes the free codec.
     */
    public void makeCall(String number, boolean free)
    {
        // The engine is initialized and registered again before every outgoing call, so changed
        // preferences or debug overrides take effect.
        startEngine(free);
        mCallNumber = number;
        mOutgoing = true;
        // Dials "sip:" plus the number as returned by NumberUtils.prefixNumber, "@" and VOIP_URL;
        // the returned session id becomes the current call.
        mSessionId = mSdk.call("sip:" + NumberUtils.prefixNumber(number) + "@" + User.getInstance().Preferences.VOIP_URL.get());
        showCallNotification(R.string.call_voip_status_call_out);
    }

    /**
     * Registers with the SIP server, so the call the push announced arrives and opens
     * VoIPCallActivity.
     */
    public void startVoIPHandler()
    {
        startEngine(false);
    }

    public void sendDTMF(int digit)
    {
        mSdk.sendDtmf(mSessionId, digit);
    }

    public void acceptCall()
    {
        mSdk.answer(mSessionId);
    }

    /**
     * Rejects a ringing call or hangs up the call.
     */
    public void declineCall()
    {
        mSdk.hangUp(mSessionId);
    }

    /**
     * Configures the engine from the SIP settings and the debug overrides, and registers.
     */
    private void startEngine(boolean free)
    {
        UserPreferences preferences = User.getInstance().Preferences;
        DebugPreferences debug = new DebugPreferences(this);

        String codec;
        // The first match wins: the debug override, then the free codec, then HD when quality is
        // 3, else the default. With free false, quality 3 and no override, VOIP_CODEC_HD is used.
        if (debug.CODEC_ENABLED.get())
        {
            codec = debug.CODEC_VALUE.get();
        }
        else if (free)
        {
            codec = preferences.VOIP_CODEC_FREE.get();
        }
        else if (mSipNetworkQuality == 3)
        {
            codec = preferences.VOIP_CODEC_HD.get();
        }
        else
        {
            codec = preferences.VOIP_CODEC.get();
        }

        // init runs first and register last, so the codec and audio processing are set on the
        // engine before it registers.
        mSdk.init(preferences.VOIP_TYPE.get(), preferences.VOIP_AUDIO_LAYER.get(), preferences.VOIP_PROXIMITY_MODE.get());
        mSdk.setCodec(codec);
        // Each audio-processing stage is set only when its debug toggle is on; VAD and CNG pass 0
        // as their mode.
        if (debug.AEC_ENABLED.get()) mSdk.setAudioProcessing(ObviVioSdk.AEC, debug.AEC_VALUE.get(), debug.AEC_MODE.get());
        if (debug.AGC_ENABLED.get()) mSdk.setAudioProcessing(ObviVioSdk.AGC, debug.AGC_VALUE.get(), debug.AGC_MODE.get());
        if (debug.ANS_ENABLED.get()) mSdk.setAudioProcessing(ObviVioSdk.NS, debug.ANS_VALUE.get(), debug.ANS_MODE.get());
        if (debug.VAD_ENABLED.get()) mSdk.setAudioProcessing(ObviVioSdk.VAD, debug.VAD_VALUE.get(), 0);
        if (debug.CNG_ENABLED.get()) mSdk.setAudioProcessing(ObviVioSdk.CNG, debug.CNG_VALUE.get(), 0);

        mSdk.register(preferences.VOIP_URL.get(), preferences.VOIP_PORT.get(), String.valueOf(preferences.USER_ID.get()), preferences.SECRET.get());
    }

    /**
     * The engine reports on its own thread; the call's state changes on the main thread.
     */
    private final ObviVioSdk.Listener mEngineListener = new ObviVioSdk.Listener()
    {
        @Override
        public void onIncomingCall(final long sessionId, final String from)
        {
            // Posted to the main handler, so the call state changes and startActivity run on the
            // main thread, in order with the other engine events.
            mMainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mSessionId = sessionId;
                    mCallNumber = from;
                    mOutgoing = false;
                    // Runs after the state is set, so the notification shows the caller and an
                    // incoming direction.
                    showCallNotification(R.string.call_voip_status_call_in);

                    Intent intent = new Intent(RoamerSipApplication.this, VoIPCallActivity.class);
                    // Needed because the activity is started from the application context, not
                    // from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(VoIPCallActivityToggles.EXTRA_NUMBER, from);
                    intent.putExtra(VoIPCallActivityToggles.EXTRA_OUTGOING, false);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void onCallConnected(final long sessionId)
        {
            mMainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Seconds since the epoch; a non-zero value marks the call as connected.
                    mCallStartTime = System.currentTimeMillis() / 1000;
                    // One adjuster is created on the first connected call and reused for later
                    // ones.
                    if (mBitrateAdjust == null)
                    {
                        mBitrateAdjust = new AudioBitrateAdjust(mSdk);
                    }
                    mBitrateAdjust.startAdjust(sessionId);
                    showCallNotification(R.string.call_voip_status_talking);
                    // Sent for outgoing and incoming calls alike, once the engine reports them
                    // connected.
                    mObservable.notifyEvent("call_accepted");
                }
            });
        }

        @Override
        public void onCallEnded(final long sessionId, final boolean failed)
        {
            mMainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cleared before the event is sent, so observers already see hasCall() false
                    // and getCallStartTime() 0.
                    mSessionId = 0;
                    mCallStartTime = 0;
                    if (mBitrateAdjust != null)
                    {
                        mBitrateAdjust.stopAdjust(sessionId);
                    }
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(CALL_NOTIFICATION_ID);
                    mObservable.notifyEvent(failed ? "call_failed" : "call_closed");
                }
            });
        }
    };

    /**
     * The ongoing-call notification; it opens the call screen.
     */
    private void showCallNotification(int statusResId)
    {
        // The extras come from mCallNumber and mOutgoing at the time of the call, so the
        // notification reopens the screen for the current call.
        Intent intent = new Intent(this, VoIPCallActivity.class);
        intent.putExtra(VoIPCallActivityToggles.EXTRA_NUMBER, mCallNumber);
        intent.putExtra(VoIPCallActivityToggles.EXTRA_OUTGOING, mOutgoing);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From API level O a notification needs an existing channel; creating a channel that
            // already exists does not add a second one.
            manager.createNotificationChannel(new NotificationChannel(NotificationUtils.CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // setOngoing keeps the status pinned, and FLAG_UPDATE_CURRENT with the same request code
        // replaces the extras of the earlier PendingIntent instead of keeping the first call's
        // number.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationUtils.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setContentTitle(mCallNumber)
                .setContentText(getString(statusResId))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, CALL_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        manager.notify(CALL_NOTIFICATION_ID, builder.build());
    }
}
