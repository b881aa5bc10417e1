/*
 * Runs the main tabbed screen's resume-time checks, the contacts search action and the
 * clear-history option on top of the drawer and tab handling it inherits. On resume it either
 * reopens the receive-calls settings screen while a park forward or unforward is in progress, or
 * runs the voicemail-setup, ping, dial-number, welcome-home and contacts-sync steps. Each time the
 * menu is prepared, the contacts tab's SearchView is synced with the contacts fragment's
 * mSearchString, and skipSearch swallows one empty text change so that restoring the query does
 * not wipe the fragment's search. onPause detaches the query listener, clears currentSearchQuery
 * and stops pinging.
 */
package com.jalrerix.roamer.activities.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.jalrerix.framework.application.RoamerSipApplication;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.main.contacts.ContactsFragment;
import com.jalrerix.roamer.activities.main.contacts.ContactsSyncController;
import com.jalrerix.roamer.activities.parking.ParkController;
import com.jalrerix.roamer.activities.parking.ParkingManualActivity;
import com.jalrerix.roamer.activities.parking.voicemail.VoiceMailSetupActivity;
import com.jalrerix.roamer.activities.settings.SettingsActivity;
import com.jalrerix.roamer.activities.settings.SettingsDefinitions;
import com.jalrerix.roamer.api.APIConfig;
import com.jalrerix.roamer.api.APIReceiver;
import com.jalrerix.roamer.api.ApiController;
import com.jalrerix.roamer.controllers.DialogController;
import com.jalrerix.roamer.tools.Pinger;
import com.jalrerix.roamer.utils.Utils;

import org.json.JSONObject;

public class MainActivity extends MainDrawerActivity
{
    /**
     * Stops the welcome-home dialog from being stacked again on later resumes; set when the dialog
     * is shown and cleared by its dismiss listener.
     */
    private boolean                 mIsWelcomeHomeShown  = false;

    /**
     * Assigned only in onPrepareOptionsMenu, so it stays null until the menu is first prepared;
     * onPause checks for that.
     */
    SearchView                      item_search_action_view;

    /**
     * Last query copied from the contacts fragment into the SearchView; onPause resets it to "" so
     * the next prepare counts the fragment's string as new again.
     */
    String                          currentSearchQuery   = "";
    /**
     * Set when a restored query differs from currentSearchQuery. The next text change is ignored
     * if it is empty, and any change clears the flag.
     */
    boolean                         skipSearch           = false;

    RoamerSipApplication            mSipApplication;
    Pinger                          mPinger;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSipApplication = ((RoamerSipApplication) this.getApplicationContext());
        // Shared Pinger; its mDoPing flag is switched on in onResume and off in onPause.
        mPinger = Pinger.getInstance(mSipApplication);
    }

    @Override public void onResume()
    {
        super.onResume();

        // A main screen that closes the app (close_app) does none of the checks below.
        if (isFinishing())
        {
            return;
        }

        // While a forward or unforward is running, none of the normal checks run and the
        // receive-calls settings fragment is opened instead.
        if (!ParkController.getForwardInProgress() && !ParkController.getUnForwardInProgress())
        {
            // Voicemail setup is offered only when voicemail is off, the show flag is on and
            // PARK_STATUS is 2 or more.
            if (!mRoamerUser.Preferences.VOICEMAIL_ENABLED.get() && mRoamerUser.Preferences.VOICEMAIL_SHOW.get()
                    && mRoamerUser.Preferences.PARK_STATUS.get() > 1)
            {
                launchActivity(VoiceMailSetupActivity.class);
            }

            // mDoPing must be set before doPing because onPause turns it off.
            mPinger.mDoPing = true;
            mPinger.doPing();

            // The base class's onPause clears all intent extras, so a dial_number extra is acted
            // on only on the first resume after it arrives.
            String numberToDial = getIntent().getStringExtra("dial_number");

            if (!Utils.isStringEmpty(numberToDial))
            {
                openDialPadWithNumber(numberToDial);
            }

            // Shown only at home (not abroad), with PARK_STATUS above 0, while the preference is
            // on and no copy is already showing.
            if (mRoamerUser.Preferences.PARK_SHOW_WELCOME_HOME.get() && !mRoamerUser.isAbroad() && !mIsWelcomeHomeShown && mRoamerUser.Preferences.PARK_STATUS.get() > 0)
            {
                mIsWelcomeHomeShown = true;
                DialogController.infoDialog(getString(R.string.POPUP_CANCEL_FORWARD_TITLE), getString(R.string.POPUP_CANCEL_FORWARD_MESSAGE), this, new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the button clears the preference for good; a dismiss without it
                        // lets the dialog come back on the next resume.
                        mRoamerUser.Preferences.PARK_SHOW_WELCOME_HOME.set(false);
                    }
                }, new DialogInterface.OnDismissListener()
                {
                    @Override public void onDismiss(DialogInterface dialog)
                    {
                        mIsWelcomeHomeShown = false;
                    }
                });

            }
            ContactsSyncController.getInstance(mRoamerActivity).checkContactsSync();
        }
        else
        {
            // was_cleared_from_memory is passed so the settings screen can tell it was opened from
            // this path.
            Bundle extras = new Bundle();
            extras.putInt("fragmentEnum", SettingsDefinitions.FRAGMENT_RECEIVE_CALLS);
            extras.putBoolean("was_cleared_from_memory", true);
            launchActivity(SettingsActivity.class, extras);
        }

    }

    @Override protected void updateCallback()
    {
        super.updateCallback();
        Log.wtf("PARK", "MainActivity " + mRoamerUser.GetTravelingStatus() + " : " + mRoamerUser.Preferences.ALREADY_ABROAD.get());
        // A PARK_STATUS of exactly 1 with a non-empty PROXY opens the manual parking screen
        // whenever the base class runs this callback.
        if (mRoamerUser.Preferences.PARK_STATUS.get() == 1 && !Utils.isStringEmpty(mRoamerUser.Preferences.PROXY.get()))
        {
            launchActivity(ParkingManualActivity.class);
        }
    }

    @Override public void onPause()
    {
        super.onPause();

        // The listener is removed so text changes while paused do not reach the contacts fragment.
        if (item_search_action_view != null)
        {
            item_search_action_view.setOnQueryTextListener(null);
        }

        currentSearchQuery = "";

        // Only stops further pings; doPing is called again in onResume.
        mPinger.mDoPing = false;
    }

    /**
     * Runs again after each supportInvalidateOptionsMenu, which the base class calls on every tab
     * selection. Contacts shows search and hides clear-history, history shows clear-history only,
     * and any other tab hides both and collapses the search.
     */
    @Override public boolean onPrepareOptionsMenu(final Menu menu)
    {
        boolean superResponse = super.onPrepareOptionsMenu(menu);

        final MenuItem item_search = menu.findItem(R.id.action_search_contacts);
        final MenuItem item_chat = menu.findItem(R.id.action_chat);
        final MenuItem item_clear_history = menu.findItem(R.id.action_clear_history);

        item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);

        if (mCurrentTabId.equals("contacts"))
        {
            //Contact tab
            item_search.setVisible(true);
            item_clear_history.setVisible(false);
            // Chat stays hidden if the search view is still expanded from an earlier prepare.
            if (MenuItemCompat.isActionViewExpanded(item_search))
            {
                item_chat.setVisible(false);
            }

            MenuItemCompat.setOnActionExpandListener(item_search, new MenuItemCompat.OnActionExpandListener()
            {
                @Override public boolean onMenuItemActionExpand(MenuItem item)
                {
                    if (isChatEnabled())
                    {
                        item_chat.setVisible(false);
                    }

                    return true;
                }

                // Collapsing resets the contacts list to an empty search, restores chat and
                // refreshes the roaming warning.
                @Override public boolean onMenuItemActionCollapse(MenuItem item)
                {
                    ((ContactsFragment) getFragmentByIndex(MainPagerAdapter.TAB_CONTACTS)).performSearch("");

                    if (isChatEnabled())
                    {
                        item_chat.setVisible(true);
                    }

                    checkForRoaming();
                    return true;
                }
            });

            // The fragment may be null before the pager has created it, and then the search string
            // stays empty.
            ContactsFragment contactsFragment = ((ContactsFragment) getFragmentByIndex(MainPagerAdapter.TAB_CONTACTS));

            String currentSearchString = "";

            if (contactsFragment != null)
            {
                currentSearchString = contactsFragment.mSearchString;
            }

            // For example, the fragment holds "ann" and currentSearchQuery is "": skipSearch is
            // set, the view expands with "ann", and currentSearchQuery becomes "ann", so a later
            // prepare with the same string leaves skipSearch unset.
            if (currentSearchString != null && !currentSearchString.isEmpty())
            {
                if (!currentSearchString.equals(currentSearchQuery))
                {
                    skipSearch = true;
                }

                MenuItemCompat.expandActionView(item_search);
                item_search_action_view.setQuery(currentSearchString, false);
                currentSearchQuery = currentSearchString;
                // The listener is attached after setQuery, so after a pause the restored query
                // does not start a second search.
                setSearchQueryListener();
            }
            else
            {
                setSearchQueryListener();
            }
        }
        else if (mCurrentTabId.equals("history"))
        {
            //History tab
            MenuItemCompat.collapseActionView(item_search);
            item_clear_history.setVisible(true);
            item_search.setVisible(false);

        }
        else
        {
            //Other Tab
            MenuItemCompat.collapseActionView(item_search);
            item_search.setVisible(false);
            item_clear_history.setVisible(false);
        }

        return superResponse;
    }

    /**
     * Submit returns false so the SearchView's default handling runs; only text changes search.
     * With skipSearch true, "" just clears the flag, while "a" clears it and calls
     * performSearch("a").
     */
    private void setSearchQueryListener()
    {
        item_search_action_view.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override public boolean onQueryTextSubmit(String s)
            {
                return false;
            }

            @Override public boolean onQueryTextChange(String s)
            {
                if (skipSearch && Utils.isStringEmpty(s))
                {
                    skipSearch = false;
                }
                else
                {
                    skipSearch = false;
                    ContactsFragment contactsFragment = ((ContactsFragment) getFragmentByIndex(MainPagerAdapter.TAB_CONTACTS));

                    contactsFragment.performSearch(s);
                }
                return false;
            }
        });
    }

    /**
     * The local SearchView hides the field of the same name; the field is set only in
     * onPrepareOptionsMenu.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean superResponse = super.onCreateOptionsMenu(menu);

        final MenuItem item_search = menu.findItem(R.id.action_search_contacts);
        SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);

        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) item_search_action_view.findViewById(R.id.search_src_text);
        searchAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // While the search text has focus the window resizes for the keyboard;
                    // otherwise it pans. Both modes also carry the always-hidden state flag.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
                else
                {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });


        item_search_action_view.setQueryHint(getString(R.string.country_selection_activity_search));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.white_50));
        searchAutoComplete.setTextColor(getResources().getColor(R.color.white));

        return superResponse;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // The local history table is cleared only after the server call succeeds, and
            // observers then get a bundle with reason "history_cleared".
            case R.id.action_clear_history:
                final AlertDialogBuilder clearHistoryDialog = new AlertDialogBuilder(mRoamerActivity);

                clearHistoryDialog.setTitle(getString(R.string.dialog_clear_history_title)).setMessage(getString(R.string.dialog_clear_history_body)).setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ApiController.APICall(new APIReceiver()
                        {
                            // The progress shown in onStart is hidden in onEnd, which this
                            // receiver expects after both success and failure.
                            @Override public void onStart()
                            {
                                showProgress(R.string.spinner_history_cleaning);
                            }

                            @Override public void onFail(int errorCode)
                            {
                                showError(errorCode);
                            }

                            @Override public void onSuccess(JSONObject jsonResponse)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString("reason", "history_cleared");
                                RoamerDatabase.getInstance(mRoamerActivity).HistoryDB.deleteAll();
                                mRoamerUser.triggerObservers(bundle);
                            }

                            @Override public void onEnd()
                            {
                                hideProgress();
                            }
                        }, APIConfig.HISTORY_CLEAR);
                    }
                }).setNegativeButton(getString(R.string.dialog_button_no), null);

                // The dialog is shown through the builder's UI-thread helper, and the item is
                // reported as handled.
                clearHistoryDialog.showOnUIThread();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
