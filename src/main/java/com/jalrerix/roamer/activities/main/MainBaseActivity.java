/*
 * Hosts four tabs in a ViewPager and keeps them in step with a TabLayout in both directions.
 * Selecting a tab moves the pager, stores lastTab on the user object, sends onVisible to the new
 * fragment and onGone to the previous one, updates the title and mCurrentTabId, and invalidates
 * the options menu. Intent extras drive the entry actions: open_chat, open_contact and
 * contact_name in onCreate, close_app and show_tab in onResume. onNewIntent swaps in each new
 * intent, and onPause wipes the extras so each one is handled once. The back key and reselecting
 * the dialer tab both close the dial pad's drop-down if it is open.
 */
package com.jalrerix.roamer.activities.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.framework.activity.RoamerMenuActivity;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.chat.support.SupportChatActivity;
import com.jalrerix.roamer.activities.main.contacts.ContactsItemActivity;
import com.jalrerix.roamer.activities.main.dialpad.DialPadFragment;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.utils.Utils;

public class MainBaseActivity extends RoamerMenuActivity
{
    MainPagerAdapter      mPagerAdapter;
    public ViewPager      mViewPager;
    ImageView             tabRoamerViewIcon, tabContactsViewIcon, tabDialPadViewIcon, tabHistoryViewIcon;
    TextView              tabRoamerViewTitle, tabContactsViewTitle, tabDialPadViewTitle, tabHistoryViewTitle;
    View                  tabRoamerView, tabHistoryView, tabContactsView, tabDialPadView;
    TabLayout             mTabLayout;
    TabLayout.Tab         mTabRoamer, mTabDialPad, mTabHistory, mTabContacts;
    public String         numberForDialPad;
    protected View        tabRoamerBadge;

    FragmentManager       mFragmentManager;
    /**
     * Read by the subclass's menu code to choose which actions are visible; set only in
     * tabHasChanged.
     */
    protected String      mCurrentTabId      = "roamer";
    final static String   defaultTab         = "roamer";

    /**
     * True only while onTabSelected runs; during that time onTabReselected leaves the dialer
     * drop-down alone.
     */
    boolean               tabIsSelecting     = false;

    /**
     * Pager position of the previously selected tab, used to send onGone to its fragment.
     */
    int                   mLastTab           = 0;

    /**
     * Looks the fragment up by a tag built from the pager id and the index; returns null if that
     * page has not been created yet.
     */
    public RoamerFragment getFragmentByIndex(int index)
    {
        return (RoamerFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_view_pager + ":" + index);
    }

    /**
     * An index that matches none of the four constants leaves the title and mCurrentTabId
     * unchanged.
     */
    public void tabHasChanged(int tab)
    {
        switch (tab)
        {
            case MainPagerAdapter.TAB_ROAMER:
                setTitle(getString(R.string.title_tab_main));
                mCurrentTabId = "roamer";
                AppTracker.getInstance().trackEvent("Page view", "Roamer");

                break;
            case MainPagerAdapter.TAB_HISTORY:
                setTitle(R.string.title_tab_history);
                mCurrentTabId = "history";
                AppTracker.getInstance().trackEvent("Page view", "Call history");
                break;
            case MainPagerAdapter.TAB_CONTACTS:
                setTitle(R.string.title_tab_contacts);
                mCurrentTabId = "contacts";
                AppTracker.getInstance().trackEvent("Page view", "Contacts");
                break;
            case MainPagerAdapter.TAB_DIALER:
                setTitle(R.string.title_tab_dial_pad);
                mCurrentTabId = "dialer";
                AppTracker.getInstance().trackEvent("Page view", "Dial pad");
                break;

        }
    }

    public void changeTab(int index)
    {
        mViewPager.setCurrentItem(index);
    }

    /**
     * Stores the number in a public field before switching the pager to the dialer page.
     */
    public void openDialPadWithNumber(String number)
    {
        numberForDialPad = number;
        mViewPager.setCurrentItem(MainPagerAdapter.TAB_DIALER);
    }

    @Override protected void onDestroy()
    {
        // Any progress indicator is hidden before the activity is torn down.
        hideProgress();
        super.onDestroy();
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers this activity with the user object; onResume does it again.
        mRoamerUser.setMainRoamerActivity(this);

        setContentView(R.layout.activity_main);

        mPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.main_view_pager);
        // With four pages, a limit of 3 keeps every tab's fragment alive, so getFragmentByIndex
        // can find any of them.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(mPagerAdapter);

        setupTabs();

        // The extra is reset to false so the chat does not open again. Flash messages stay off
        // until onResume turns them back on.
        boolean openChat = getIntent().getBooleanExtra("open_chat", false);
        if (openChat)
        {
            launchActivity(SupportChatActivity.class);
            setDisableFlashMessages(true);
            getIntent().putExtra("open_chat", false);
        }

        String openContact = getIntent().getStringExtra("open_contact");
        String contactName = getIntent().getStringExtra("contact_name");

        // Both extras must be non-empty; contact_id falls back to 0 when absent, and both strings
        // are then blanked.
        if (!Utils.isStringEmpty(openContact) && !Utils.isStringEmpty(contactName))
        {
            Bundle extras = new Bundle();
            extras.putLong("contact_id", getIntent().getLongExtra("contact_id", 0));
            extras.putString("contact_name", getIntent().getStringExtra("contact_name"));

            launchActivity(ContactsItemActivity.class, extras);

            getIntent().putExtra("open_contact", "");
            getIntent().putExtra("contact_name", "");
        }
    }

    @Override protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Without this, onResume would go on reading the old intent's extras.
        setIntent(intent);
    }

    /**
     * Builds four custom tab views from one layout; only the roamer tab keeps a badge reference.
     * The tabs are added in the order roamer, history, contacts, dialer, and onTabSelected uses
     * each tab's position directly as the pager index.
     */
    private void setupTabs()
    {
        mFragmentManager = getSupportFragmentManager();

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        tabRoamerView = getLayoutInflater().inflate(R.layout.activity_main_tab, mTabLayout, false);
        tabRoamerViewIcon = ((ImageView) tabRoamerView.findViewById(R.id.icon));
        tabRoamerBadge = tabRoamerView.findViewById(R.id.badge);
        tabRoamerViewTitle = ((TextView) tabRoamerView.findViewById(R.id.title));

        tabHistoryView = getLayoutInflater().inflate(R.layout.activity_main_tab, mTabLayout, false);
        tabHistoryViewIcon = ((ImageView) tabHistoryView.findViewById(R.id.icon));
        tabHistoryViewTitle = ((TextView) tabHistoryView.findViewById(R.id.title));

        tabContactsView = getLayoutInflater().inflate(R.layout.activity_main_tab, mTabLayout, false);
        tabContactsViewIcon = ((ImageView) tabContactsView.findViewById(R.id.icon));
        tabContactsViewTitle = ((TextView) tabContactsView.findViewById(R.id.title));

        tabDialPadView = getLayoutInflater().inflate(R.layout.activity_main_tab, mTabLayout, false);
        tabDialPadViewIcon = ((ImageView) tabDialPadView.findViewById(R.id.icon));
        tabDialPadViewTitle = ((TextView) tabDialPadView.findViewById(R.id.title));

        tabRoamerViewIcon.setImageResource(R.drawable.ic_tab_roamer);
        tabHistoryViewIcon.setImageResource(R.drawable.ic_tab_history);
        tabContactsViewIcon.setImageResource(R.drawable.ic_tab_contacts);
        tabDialPadViewIcon.setImageResource(R.drawable.ic_tab_dialer);

        tabRoamerViewTitle.setText(getString(R.string.title_tab_main).toUpperCase());
        tabHistoryViewTitle.setText(getString(R.string.title_tab_history).toUpperCase());
        tabContactsViewTitle.setText(getString(R.string.title_tab_contacts).toUpperCase());
        tabDialPadViewTitle.setText(getString(R.string.title_tab_dial_pad).toUpperCase());

        mTabRoamer = mTabLayout.newTab().setCustomView(tabRoamerView).setTag(mPagerAdapter.getTagNameByIndex(MainPagerAdapter.TAB_ROAMER));
        mTabHistory = mTabLayout.newTab().setCustomView(tabHistoryView).setTag(mPagerAdapter.getTagNameByIndex(MainPagerAdapter.TAB_HISTORY));
        mTabContacts = mTabLayout.newTab().setCustomView(tabContactsView).setTag(mPagerAdapter.getTagNameByIndex(MainPagerAdapter.TAB_CONTACTS));
        mTabDialPad = mTabLayout.newTab().setCustomView(tabDialPadView).setTag(mPagerAdapter.getTagNameByIndex(MainPagerAdapter.TAB_DIALER));

        mTabLayout.addTab(mTabRoamer);
        mTabLayout.addTab(mTabHistory);
        mTabLayout.addTab(mTabContacts);
        mTabLayout.addTab(mTabDialPad);

        // Swiping the pager updates the selected tab.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override public void onTabSelected(TabLayout.Tab tab)
            {
                int tabPosition = tab.getPosition();

                tabIsSelecting = true;

                mViewPager.setCurrentItem(tabPosition);

                String tabTag = (String) tab.getTag();

                Log.wtf("TAB SELECTED", tabTag + " : " + tabPosition);

                // Stores the index found from the tab's tag, or 0 if the tag is not found.
                mRoamerUser.lastTab = mPagerAdapter.getIndexByTagName(tabTag, 0);

                RoamerFragment currentFragment = getFragmentByIndex(tabPosition);
                RoamerFragment lastFragment = getFragmentByIndex(mLastTab);

                // Fragments that are not yet initialized get no visibility callback.
                if (currentFragment != null)
                {
                    if (currentFragment.isInitialized())
                    {
                        currentFragment.onVisible();
                    }
                }

                if (lastFragment != null)
                {
                    if (lastFragment.isInitialized())
                    {
                        lastFragment.onGone();
                    }
                }

                // Updated only after lastFragment has been told it is gone.
                mLastTab = tabPosition;

                tabHasChanged(tabPosition);

                // Makes the subclass prepare the menu again for the new tab.
                supportInvalidateOptionsMenu();

                tabIsSelecting = false;
            }

            @Override public void onTabUnselected(TabLayout.Tab tab)
            {
                //Nothing to do.
            }

            @Override public void onTabReselected(TabLayout.Tab tab)
            {

                // Reselecting the dialer closes an open drop-down. Any exception, such as a
                // missing fragment, is ignored.
                if (tab.getPosition() == MainPagerAdapter.TAB_DIALER)
                {
                    if (tabIsSelecting)
                    {

                    }
                    else
                    {
                        try
                        {
                            DialPadFragment fragment = (DialPadFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_view_pager + ":" + MainPagerAdapter.TAB_DIALER);
                            if (fragment.mDropDownButton.isSelected())
                            {
                                fragment.mDropDownButton.setSelected(false);
                                fragment.animateDropDown();
                            }
                        }
                        catch (Exception ignored)
                        {

                        }
                    }
                }

                tabIsSelecting = false;
            }
        });
    }

    @Override public void onResume()
    {
        super.onResume();

        // Chat is turned on before the close_app check, so even a finishing resume leaves it
        // enabled.
        setChatEnabled(true);

        // Finishes at once; the subclass sees isFinishing() and skips its checks.
        if (getIntent().getBooleanExtra("close_app", false))
        {
            finish();
            return;
        }

        setDisableFlashMessages(false);
        mRoamerUser.setMainRoamerActivity(this);

        mRoamerUser.requestStatusUpdate();
        callMadeCallback();

        // A negative index means show_tab was missing or unknown, and the tab saved in lastTab is
        // restored instead.
        int showTabIndex = mPagerAdapter.getIndexByTagName(getIntent().getStringExtra("show_tab"));

        Log.wtf("TEST TAB", showTabIndex + " : " + mRoamerUser.lastTab);
        if (showTabIndex >= 0)
        {
            changeTab(showTabIndex);
        }
        else
        {
            changeTab(mRoamerUser.lastTab);
        }

        // Refreshes the title and mCurrentTabId from the page actually shown, even when changeTab
        // did not move the pager.
        tabHasChanged(mViewPager.getCurrentItem());

        checkForRoaming();
    }

    /**
     * Posts to the UI thread, so callers on any thread can refresh the warning, which is shown
     * when isRoaming is true and hidden otherwise.
     */
    public void checkForRoaming() {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (MainBaseActivity.this.mRoamerUser.isRoaming()) {
                    showRoamingWarning(true);
                } else {
                    showRoamingWarning(false);
                }

            }
        });
    }

    @Override public void onPause()
    {
        super.onPause();
        // Drops all extras, such as open_chat, show_tab and dial_number, so they are not acted on
        // again on a later resume.
        getIntent().replaceExtras((Bundle) null);
    }

    /**
     * Back with the dial pad drop-down open closes it and consumes the key. Any failure, such as a
     * missing fragment, passes the key to the default handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try
        {
            DialPadFragment fragment = (DialPadFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_view_pager + ":" + MainPagerAdapter.TAB_DIALER);
            if (keyCode == KeyEvent.KEYCODE_BACK && fragment.mDropDownButton.isSelected())
            {
                fragment.mDropDownButton.setSelected(false);
                fragment.animateDropDown();
                return true;
            }
        }
        catch (Exception e)
        {
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * After a made call with CALL_COUNT above 0, asks about auto pick-up only if asking is still
     * on and auto pick-up is off. Yes turns auto pick-up on, No changes nothing, and don't-ask
     * turns the question off.
     */
    private void callMadeCallback()
    {
        if (mRoamerUser.Preferences.CALL_MADE.get())
        {
            if (mRoamerUser.Preferences.CALL_COUNT.get() > 0)
            {
                if (mRoamerUser.Preferences.CALL_ASK_AUTO_PICK_UP.get() && !mRoamerUser.Preferences.CALLBACK_AUTO_PICK_UP.get())
                {
                    AlertDialogBuilder builder = new AlertDialogBuilder(this);

                    builder.setTitle(R.string.dialog_auto_pick_up_title).setMessage(R.string.dialog_auto_pick_up_body).setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            mRoamerUser.Preferences.CALLBACK_AUTO_PICK_UP.set(true);
                        }
                    }).setNeutralButton(R.string.dialog_button_no, null).setNegativeButton(R.string.dialog_button_dont_ask, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            mRoamerUser.Preferences.CALL_ASK_AUTO_PICK_UP.set(false);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_info);

                    builder.show();
                }
            }
        }

        // Cleared on every resume, whether or not the dialog appeared, so each made call prompts
        // at most once.
        mRoamerUser.Preferences.CALL_MADE.set(false);
    }

}
