/*
 * Activity built on MainBaseActivity that keeps a tab badge in step with a stored preference,
 * opens other activities with intent flags chosen from extras, and can switch to the TAB_ROAMER
 * page shortly after resuming. checkNewBadge runs on each resume and on every updateCallback, and
 * every view change or activity start is posted to the UI thread, so these methods can be called
 * from other threads.
 */
package com.jalrerix.roamer.activities.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.jalrerix.roamer.activities.parking.ParkController;

import java.util.Timer;
import java.util.TimerTask;

public class MainDrawerActivity extends MainBaseActivity
{
    ParkController mParkController;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mParkController = ParkController.getInstance(this);

        String applicationVersionName = mRoamerUser.getApplicationVersionName();
        // Adds the version code in parentheses only when the name contains "dev"; for name
        // "2.1-dev" and code 57 the result is "2.1-dev (57)", otherwise the name is left as is.
        applicationVersionName += applicationVersionName.contains("dev") ? " (" + mRoamerUser.getApplicationVersionCode() + ")" : "";
    }

    private void checkNewBadge(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean newBadgeVisible = false;
                // The badge is shown only while EARN_CREDIT_PRESSED is false; once it turns true
                // the badge is set to GONE, so it takes no layout space.
                if (!mRoamerUser.Preferences.EARN_CREDIT_PRESSED.get()){ newBadgeVisible = true; }
                if (newBadgeVisible){
                    tabRoamerBadge.setVisibility(View.VISIBLE);
                } else {
                    tabRoamerBadge.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void launchActivity(final Class activity) {
        // Delegates with null extras, so only the reorder flag is set.
        launchActivity(activity, null);
    }

    @Override
    public void launchActivity(final Class activity, Bundle extras) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mRoamerActivity, activity);
                // Brings an existing instance of the target to the front instead of stacking a new
                // one; Android ignores this flag when CLEAR_TOP is added below, and then the
                // activities above the target are finished instead.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                if (extras != null) {
                    intent.putExtras(extras);
                    if (extras.getBoolean("close_app", false) || extras.getBoolean("clear_top", false))
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();

        checkNewBadge();

        // The extra stays on the intent, so the tab switch repeats on every resume of this same
        // intent; after a 500 ms delay on a Timer thread, changeTab is posted back to the UI
        // thread.
        if (getIntent().getBooleanExtra("open_drawer", false)) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer's thread ends after this one task.
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeTab(MainPagerAdapter.TAB_ROAMER);
                        }
                    });
                }
            }, 500);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean superReturn = super.onCreateOptionsMenu(menu);

        // Runs after super has built the menu so the up arrow is turned off here, and super's
        // result is passed through unchanged.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        return superReturn;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void updateCallback() {
        super.updateCallback();

        // Refreshes the badge whenever the base class reports an update, not only on resume.
        checkNewBadge();
    }
}
