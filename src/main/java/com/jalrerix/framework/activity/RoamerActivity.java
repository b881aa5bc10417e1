/*
 * Keeps a screen in step with the shared User. It records the User's config hash at creation and
 * observes the User only between onResume and onPause. On each resume it compares the hashes and
 * relaunches itself when they differ. Subclasses react to User changes by overriding
 * updateCallback.
 */
package com.jalrerix.framework.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jalrerix.roamer.calls.CallController;
import com.jalrerix.roamer.countries.CountryUtils;
import com.jalrerix.roamer.currencies.CurrencyController;

import java.util.Observable;
import java.util.Observer;

/**
 * A screen that follows the User: while resumed it observes it and gets updateCallback() on each
 * change. A screen resumed after the language, currency or a debug override changed starts anew.
 */
public class RoamerActivity extends RoamerBaseActivity implements Observer
{
    public RoamerActivity mRoamerActivity = this;
    public CurrencyController mCurrencyController;
    public CountryUtils mCountryUtils;
    public CallController mCallController;

    private String mConfigHash;

    @Override
    protected void initFields()
    {
        // super runs first so that mRoamerUser exists. All of this runs before super.onCreate, so
        // fragments restored there find mCallController in their onAttach.
        super.initFields();
        mCurrencyController = CurrencyController.getInstance();
        mCountryUtils = CountryUtils.getInstance(this);
        mCallController = new CallController(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Taken after initFields has set mRoamerUser; a different hash later means this screen was
        // built with older settings.
        mConfigHash = mRoamerUser.getConfigHash();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mRoamerUser.addObserver(this);

        if (!mConfigHash.equals(mRoamerUser.getConfigHash()))
        {
            restart();
        }
    }

    @Override
    protected void onPause()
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
     * Finishes this screen and opens it again from its intent, so it is built with the current
     * language and currency.
     */
    void restart()
    {
        Intent intent = new Intent(getIntent());
        // Clears the flags copied from the launching intent, so the relaunch does not repeat them,
        // for example a clear-top.
        intent.setFlags(0);
        finish();
        startActivity(intent);
    }
}
