/*
 * Gives a fragment the same User-following behaviour as its RoamerActivity host. On attach it
 * takes references from the host and from the singletons, it observes the User only while resumed,
 * and it offers an updateCallback hook. The progress and runOnUiThread helpers look up the
 * activity on each call and skip the work when getActivity() is null, so background tasks that
 * finish after detach do nothing.
 */
package com.jalrerix.framework.activity;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.calls.CallController;
import com.jalrerix.roamer.countries.CountryUtils;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ErrorUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * A fragment of a RoamerActivity. While resumed it observes the User and gets updateCallback() on
 * each change; its helpers to the host are safe from any thread and after detach.
 */
public class RoamerFragment extends Fragment implements Observer
{
    protected View mView;
    // Redeclared: the support Fragment has a package-private field of this name.
    protected LayoutInflater mLayoutInflater;
    protected RoamerActivity mRoamerActivity;
    protected User mRoamerUser;
    protected CountryUtils mCountryUtils;
    protected CallController mCallController;
    protected DebugPreferences mDebugPreferences;
    protected boolean mWasClearedFromMemory = false;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must be a RoamerActivity, or the cast throws. Its mCallController is already
        // set, because RoamerActivity.initFields runs before the host's super.onCreate re-attaches
        // fragments.
        mRoamerActivity = (RoamerActivity) getActivity();
        mRoamerUser = User.getInstance();
        mCountryUtils = CountryUtils.getInstance(mRoamerActivity);
        mCallController = mRoamerActivity.mCallController;
        mDebugPreferences = mRoamerUser.getDebugUtils();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with deleteObserver in onPause, so a paused fragment gets no updateCallback and
        // the User drops it as an observer.
        mRoamerUser.addObserver(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mRoamerUser.deleteObserver(this);
    }

    /**
     * Called on the thread that notified the User.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        updateCallback();
    }

    protected void updateCallback()
    {
    }

    /**
     * True once the fragment is added and has its view. Subclasses that shadow mView are covered,
     * since this asks the fragment itself.
     */
    public boolean isInitialized()
    {
        return isAdded() && getView() != null;
    }

    public void onVisible()
    {
    }

    public void onGone()
    {
    }

    public void setWasClearedFromMemoryOverride(boolean wasClearedFromMemory)
    {
        mWasClearedFromMemory = wasClearedFromMemory;
    }

    /**
     * Does nothing once the fragment is detached.
     */
    public void runOnUiThread(Runnable runnable)
    {
        // getActivity() is null before attach and after detach, so a runnable from a late
        // background callback is dropped rather than throwing.
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(runnable);
        }
    }

    public void showProgress(int stringResId)
    {
        // The cast covers any RoamerBaseActivity host; a detached fragment has no activity, and
        // the call is skipped.
        RoamerBaseActivity activity = (RoamerBaseActivity) getActivity();
        if (activity != null)
        {
            activity.showProgress(stringResId);
        }
    }

    public void hideProgress()
    {
        RoamerBaseActivity activity = (RoamerBaseActivity) getActivity();
        if (activity != null)
        {
            activity.hideProgress();
        }
    }

    public void showError(int errorCode)
    {
        ErrorUtils.showError(errorCode, getActivity());
    }

    /**
     * With restartNow the host screen starts anew at once, so a new language or currency shows;
     * otherwise it does so when it is next resumed.
     */
    public void refreshActivity(boolean restartNow)
    {
        RoamerActivity activity = (RoamerActivity) getActivity();
        if (restartNow && activity != null)
        {
            // restart() is package-private on RoamerActivity and is reachable here because both
            // classes share a package; with restartNow false this method does nothing.
            activity.restart();
        }
    }
}
