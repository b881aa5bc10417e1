/*
 * Runs a three-page welcome tutorial and, for users who are not authorized, fetches app
 * configuration in the background. A ViewPager with a fixed three-fragment adapter shows the
 * pages, and three indicator views are recoloured to mark the active one. The field current (1 to
 * 3) mirrors the pager index plus one; the page-change listener and the showTutorialN methods keep
 * it in step. Back steps one page backwards. On each resume an authorized user is sent to
 * MainActivity and this screen finishes; otherwise a config fetch starts.
 */
package com.jalrerix.roamer.activities.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.jalrerix.roamer.api.ApiUrl;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.user.models.ConfigModel;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.ErrorUtils;

import org.json.JSONObject;

public class WelcomeActivity extends RoamerActivity {

    MainPagerAdapter mPagerAdapter;
    ViewPager mPager;
    /**
     * One-based page number that onKeyDown and updateSlidePosition read, so it must equal the
     * pager index plus one.
     */
    int current = 1;
    View mCircle1, mCircle2, mCircle3;

    /**
     * Set while a config fetch thread runs, so repeated resumes do not start a second one; that
     * thread clears it when it ends.
     */
    boolean requestingConfigUpdate = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        mPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Pager positions are zero-based, so a swipe to position 2 gives current 3. The
                // showTutorialN call that follows then recolours the dots and calls setCurrentItem
                // with the index that is already selected.
                current = position + 1;
                updateSlidePosition();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        mCircle1 = findViewById(R.id.circle_1);
        mCircle2 = findViewById(R.id.circle_2);
        mCircle3 = findViewById(R.id.circle_3);

        // This must come after the indicator lookups because showTutorial1 recolours them; the
        // screen opens on page 1 with the first dot orange.
        showTutorial1();
    }

    public void updateSlidePosition() {
        // Any value other than 2 or 3 falls back to the first page.
        switch (current) {
            case 2:
                showTutorial2();
                break;
            case 3:
                showTutorial3();
                break;
            default:
                showTutorial1();
        }
    }

    /**
     * Each showTutorialN sets current, moves the pager, and makes only its own dot orange and the
     * other two grey.
     */
    public void showTutorial1() {
        current = 1;

        mPager.setCurrentItem(0);

        mCircle1.setBackgroundResource(R.drawable.circle_bg_orange);
        mCircle2.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle3.setBackgroundResource(R.drawable.circle_bg_grey);
    }

    public void showTutorial2() {
        current = 2;

        mPager.setCurrentItem(1);

        mCircle1.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle2.setBackgroundResource(R.drawable.circle_bg_orange);
        mCircle3.setBackgroundResource(R.drawable.circle_bg_grey);
    }

    public void showTutorial3() {
        current = 3;

        mPager.setCurrentItem(2);

        mCircle1.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle2.setBackgroundResource(R.drawable.circle_bg_grey);
        mCircle3.setBackgroundResource(R.drawable.circle_bg_orange);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // Page 1 matches no case, yet the method still returns true, so back is consumed
                // there and does not leave the screen.
                switch (current) {
                    case 2:
                        showTutorial1();
                        break;
                    case 3:
                        showTutorial2();
                        break;
                }
                return true;
            }
            catch (Exception ex) {
                // Default key handling runs only if switching pages throws.
                return super.onKeyDown(keyCode, event);
            }
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Fetches account app configuration on a new thread and passes its app_config object to a new
     * ConfigModel that is not kept, so any effect comes from that constructor. The fetch is
     * skipped when there is no connection, and nothing is applied when the response is flagged as
     * an error.
     */
    public void requestConfigUpdate() {
        if (!requestingConfigUpdate) {
            requestingConfigUpdate = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ConnectionUtils conUtils = new ConnectionUtils(WelcomeActivity.this.getApplicationContext());

                        if (conUtils.hasConnection()) {
                            HTTPController controller = HTTPController.getInstance();
                            String response = controller.doRequest(ApiUrl.ACCOUNT_CONFIG_URL, null, HTTPController.Method.GET, false, false);

                            if (!ErrorUtils.hasError(response)) {
                                JSONObject json = new JSONObject(response);
                                // optJSONObject returns null when app_config is absent or is not
                                // an object, and that null is passed to the constructor.
                                new ConfigModel(json.optJSONObject("app_config"));
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This runs after success and after caught failures alike, so a later resume
                    // can fetch again.
                    requestingConfigUpdate = false;
                }
            });
            thread.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // if authorized - go to main activity
        if (mRoamerUser.isAuthorized()) {
            Bundle extras = new Bundle();
            extras.putBoolean("clear_top", true);
            launchActivity(MainActivity.class, extras);
            // Finishing takes the welcome screen off the back stack, so back from MainActivity
            // does not return here.
            finish();
        }
        else {
            // This runs on every resume while the user is unauthorized; the flag stops it from
            // overlapping a fetch that is still in progress.
            requestConfigUpdate();
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for pages whose fragment it does not already hold,
     * and each call builds a new instance.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // This must match the three showTutorialN methods and the three indicator dots.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            RoamerFragment fragment = null;

            // Position 0 and any unexpected position map to the first tutorial page.
            switch (position) {
                case 1:
                    fragment = new Tutorial2Fragment();
                    break;
                case 2:
                    fragment = new Tutorial3Fragment();
                    break;
                default:
                    fragment = new Tutorial1Fragment();
            }

            return fragment;
        }
    }
}
