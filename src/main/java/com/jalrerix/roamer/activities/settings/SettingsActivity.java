/*
 * Hosts the settings screens in one container and picks which screen to show from an int code,
 * either from the intent extra or from a fragment restored from saved state. All showFragment
 * overloads end in showFragment(Fragment, boolean), which replaces the container content, fades
 * the outgoing fragment on every display except the first, can add a back stack entry, and runs
 * the transaction at once. The current fragment is kept in fragment, which onSaveInstanceState
 * stores under "fragment" and onCreate reads back. onResume sets the title, logs a page view and
 * requests a user status update unless a parking forward or unforward is in progress.
 */
package com.jalrerix.roamer.activities.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.framework.activity.RoamerMenuActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.parking.ParkController;
import com.jalrerix.roamer.tools.AppTracker;

public class SettingsActivity extends RoamerMenuActivity {

    FragmentManager mFragmentManager;
    /**
     * Most recently shown fragment; this is the instance saved and restored under the key
     * "fragment".
     */
    RoamerFragment fragment;
    LayoutInflater mLayoutInflater;

    /**
     * Cleared by the first showFragment(Fragment, boolean) call, so only the very first display
     * skips the custom animations.
     */
    boolean firstLoad = true;
    boolean mWasClearedFromMemory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        mLayoutInflater = getLayoutInflater();
        mFragmentManager = getSupportFragmentManager();

        if (savedInstanceState != null) {
            // Stays null when the saved bundle held no fragment, which sends onCreate to the
            // intent branch.
            fragment = (RoamerFragment) mFragmentManager.getFragment(savedInstanceState, "fragment");
        }

        if (fragment != null) {
            // Fragment has been cleared out of memory, fall back into backstack
            mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // True makes the restored fragment the single back stack entry after the pop emptied
            // the stack.
            showFragment(fragment, true);
        } else {
            // No saved data has been provided, request fragment data from intent
            int fragmentEnum = getIntent().getIntExtra("fragmentEnum", SettingsDefinitions.FRAGMENT_MAIN);
            // Without the extra the main category is shown; false keeps this first screen off the
            // back stack.
            showFragment(fragmentEnum, false);
        }
    }

    /**
     * Shows the main category with a back stack entry.
     */
    public void showFragment() {
        showFragment(SettingsDefinitions.FRAGMENT_MAIN);
    }

    public void showFragment(int fragmentEnum) {
        showFragment(fragmentEnum, true);
    }

    /**
     * True adds the transaction to the back stack. Any unknown
     * fragmentEnum shows the main fragment.
     */
    public void showFragment(int fragmentEnum, boolean addToBackStack) {
        // Example: code 3 builds SettingsFragmentLocalSIM, while 7 or -1 fall to default and build
        // SettingsFragmentMain.
        switch (fragmentEnum) {
            case SettingsDefinitions.FRAGMENT_CALLS_MORE: fragment = new SettingsFragmentCallsMore(); break;
            case SettingsDefinitions.FRAGMENT_RECEIVE_CALLS: fragment = new SettingsFragmentReceiveCalls(); break;
            case SettingsDefinitions.FRAGMENT_LOCAL_SIM: fragment = new SettingsFragmentLocalSIM(); break;
            case SettingsDefinitions.FRAGMENT_VOICEMAIL: fragment = new SettingsFragmentVoicemail(); break;
            default: fragment = new SettingsFragmentMain(); break;
        }
        // Each new fragment gets the intent's was_cleared_from_memory flag, false when the extra
        // is absent, before it is shown.
        fragment.setWasClearedFromMemoryOverride(getIntent().getBooleanExtra("was_cleared_from_memory", false));
        showFragment(fragment, addToBackStack);
    }

    public void showFragment(Fragment fragmentToShow, boolean addToBackStack) {
        // Only a fragment not yet attached gets a fresh empty arguments bundle, replacing any
        // earlier arguments; an attached one keeps its own.
        if (!fragmentToShow.isAdded()) {
            Bundle args = new Bundle();
            fragmentToShow.setArguments(args);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Enter and pop-enter hold while exit and pop-exit fade out, so the old screen fades over
        // the new one.
        if (!firstLoad) {
            transaction.setCustomAnimations(
                    R.anim.hold_fast,
                    // Fade out
                    R.anim.fade_out_fast,
                    // Hold
                    R.anim.hold_fast,
                    // Exit
                    R.anim.fade_out_fast
            );
        } else {
            firstLoad = false;
        }

        transaction.replace(R.id.settings_container, fragmentToShow);

        if (addToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
        // Runs the commit immediately so the new fragment is attached before this method returns.
        mFragmentManager.executePendingTransactions();
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.title_settings);

        AppTracker.getInstance().trackEvent("Page view", "Settings");
        // The status request is skipped while the parking controller has a forward or unforward in
        // progress.
        if (!ParkController.getUnForwardInProgress() && !ParkController.getForwardInProgress()) {
            mRoamerUser.requestStatusUpdate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Flushing first lets putFragment find fragment attached; putFragment throws for a
            // fragment the manager does not hold, and any such exception is swallowed so state is
            // saved without it.
            mFragmentManager.executePendingTransactions();
            mFragmentManager.putFragment(outState, "fragment", fragment);
        } catch (Exception ignored) {}
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The base class builds the menu first; the settings action is then removed because this
        // screen is settings.
        boolean superReturn = super.onPrepareOptionsMenu(menu);
        menu.removeItem(R.id.action_settings);
        return superReturn;
    }
}
