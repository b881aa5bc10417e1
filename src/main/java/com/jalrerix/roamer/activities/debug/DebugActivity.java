/*
 * Hosts the debug screen as a tab host of fragments, picks the tabs from the current user's access
 * level, and hides its own debug menu entry. When the ACCESS preference equals "admin" the tabs
 * are Main, API, Sip and Money in that order; otherwise only API is added.
 */
package com.jalrerix.roamer.activities.debug;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.Menu;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerMenuActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.tools.AppTracker;

public class DebugActivity extends RoamerMenuActivity
{
    private FragmentTabHost mTabHost;
    private TabWidget mTabWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
        mTabWidget.setBackgroundColor(getResources().getColor(R.color.bg_ab_orange_mid));
        mTabWidget.setDividerDrawable(R.drawable.tab_divider);
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must come before any addTab so the tab host has its fragment manager and the
        // realtabcontent container that the fragments are placed into.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        if (mRoamerUser.Preferences.ACCESS.get().equals("admin"))
            mTabHost.addTab(mTabHost.newTabSpec("main").setIndicator("Main"), MainFragment.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("api").setIndicator("API"), APIFragment.class, null);

        if (mRoamerUser.Preferences.ACCESS.get().equals("admin"))
        {
            mTabHost.addTab(mTabHost.newTabSpec("sip").setIndicator("Sip"), SIPFragment.class, null);
            mTabHost.addTab(mTabHost.newTabSpec("money").setIndicator("Money"), CurrenciesFragment.class, null);
        }

        // Restyles each tab view that contains a title TextView; a child without one keeps its
        // default background.
        for (int i = 0; i < mTabWidget.getChildCount(); i++)
        {
            View v = mTabWidget.getChildAt(i);
            TextView tv = (TextView) v.findViewById(android.R.id.title);

            if (tv != null)
                v.setBackgroundResource(R.drawable.apptheme_tab_indicator_holo);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean superReturn = super.onPrepareOptionsMenu(menu);
        // Removes the action_debug item from the menu the superclass prepared, while keeping the
        // superclass's return value about whether the menu is shown.
        menu.removeItem(R.id.action_debug);

        return superReturn;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTitle(R.string.title_debug);
        AppTracker.getInstance().trackEvent("Page view", "Debug");
    }
}
