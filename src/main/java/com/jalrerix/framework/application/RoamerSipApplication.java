package com.jalrerix.framework.application;

import com.jalrerix.roamer.AppConfig;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.Utils;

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
     * Observable of the VoIP call's events ("voip_stopped", "call_failed", "call_closed",
     * "call_accepted", "quality_change").
     */
    public static class SipObservable extends Observable
    {
        public void notifyEvent(String event)
        {
            setChanged();
            notifyObservers(event);
        }
    }

    private final SipObservable mObservable = new SipObservable();

    private volatile boolean mAppActive = false;
    private volatile boolean mChatEnabled = false;
    private boolean mDisableChatNotifications = false;
    private volatile int mSipNetworkQuality = 0;
    private boolean mHasCall = false;
    private long mCallStartTime = 0;

    @Override
    public void onCreate()
    {
        super.onCreate();

        User user = User.getInstance(this);
        user.systemDateFormat = android.text.format.DateFormat.getDateFormat(this);
        user.systemTimeFormat = android.text.format.DateFormat.getTimeFormat(this);

        List<String> languages = Arrays.asList(AppConfig.LANGUAGES);
        String locale = user.Preferences.LOCALE.get();
        if (!languages.contains(locale))
        {
            String deviceLanguage = Locale.getDefault().getLanguage();
            locale = languages.contains(deviceLanguage) ? deviceLanguage : "en";
        }
        Utils.setLanguage(locale);

        RoamerDatabase.getInstance(this);
        AppTracker.init(this);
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
        mObservable.notifyEvent("quality_change");
    }

    public Observable getObservable()
    {
        return mObservable;
    }

    public boolean hasCall()
    {
        return mHasCall;
    }

    /**
     * Epoch seconds when the call was connected, 0 when none is.
     */
    public long getCallStartTIme()
    {
        return mCallStartTime;
    }

    public void makeCall(String number, boolean free)
    {
        // calls issue
    }

    public void startVoIPHandler()
    {
        // calls issue
    }

    public void sendDTMF(int digit)
    {
        // calls issue
    }

    public void acceptCall()
    {
        // calls issue
    }

    public void declineCall()
    {
        // calls issue
    }
}
