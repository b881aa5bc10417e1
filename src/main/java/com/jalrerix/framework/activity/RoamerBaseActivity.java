/*
 * Gives every screen the shared User and a ConnectionUtils, created before the platform's
 * onCreate. It applies the user's language before any view is built and reports whether the app is
 * in front through RoamerSipApplication.setAppActive. The progress and launch helpers post their
 * work with runOnUiThread, so worker threads may call them; on the main thread that work runs at
 * once.
 */
package com.jalrerix.framework.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalrerix.framework.application.RoamerSipApplication;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.Utils;

/**
 * Base of every screen: the user, the connection check, the progress spinner, errors and
 * activity launches, all callable from any thread.
 */
public class RoamerBaseActivity extends AppCompatActivity
{
    public User mRoamerUser;
    public ConnectionUtils mRoamerConnection;

    private ProgressDialog mProgressDialog;

    /**
     * Runs before super.onCreate, which on a state restore already re-attaches the fragments
     * that read these fields.
     */
    protected void initFields()
    {
        mRoamerUser = User.getInstance(this);
        mRoamerConnection = new ConnectionUtils(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        initFields();
        // Needs mRoamerUser from initFields, and must come before super.onCreate so that layouts
        // inflated or restored there already use the chosen locale.
        Utils.applyLocale(getResources(), mRoamerUser.Preferences.LOCALE.get());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The resumed activity is the one ErrorUtils.showError(int) shows on.
        mRoamerUser = User.getInstance(this);
        ((RoamerSipApplication) getApplication()).setAppActive(true);
    }

    @Override
    protected void onPause()
    {
        // When one screen replaces another, the old one's onPause runs before the new one's
        // onResume, so the flag goes back to true.
        super.onPause();
        ((RoamerSipApplication) getApplication()).setAppActive(false);
    }

    @Override
    protected void onDestroy()
    {
        // onDestroy runs on the main thread, so the dismiss happens at once and no spinner is left
        // attached to the window being destroyed.
        hideProgress();
        super.onDestroy();
    }

    public ConnectionUtils getConnectionUtils()
    {
        return mRoamerConnection;
    }

    /**
     * A modal, not cancelable spinner with the given text; a second call replaces the text.
     */
    public void showProgress(final int stringResId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A request that arrives while the screen is finishing is dropped instead of
                // opening a dialog on it.
                if (isFinishing())
                {
                    return;
                }
                // One dialog is created on first use and reused by later calls; hideProgress only
                // dismisses it.
                if (mProgressDialog == null)
                {
                    mProgressDialog = new ProgressDialog(RoamerBaseActivity.this);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.setMessage(getString(stringResId));
                if (!mProgressDialog.isShowing())
                {
                    mProgressDialog.show();
                }
            }
        });
    }

    public void hideProgress()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    public void showError(int errorCode)
    {
        ErrorUtils.showError(errorCode, this);
    }

    public void launchActivity(Class activity)
    {
        launchActivity(activity, null);
    }

    /**
     * The extras go into the intent; "clear_top" or "close_app" set to true add
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    public void launchActivity(final Class activity, final Bundle extras)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(RoamerBaseActivity.this, activity);
                if (extras != null)
                {
                    intent.putExtras(extras);
                    // With either key, an existing instance of the target in the task comes to the
                    // top, and everything above it is removed.
                    if (extras.getBoolean("clear_top", false) || extras.getBoolean("close_app", false))
                    {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                }
                startActivity(intent);
            }
        });
    }
}
