/*
 * Supplies the four fragments of a FragmentPagerAdapter and maps each page index to a short tag
 * name and back. Both directions of the tag lookup go through one bidirectional map filled in the
 * constructor, and the caller's default is returned when a name or index has no entry.
 */
package com.jalrerix.roamer.activities.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.framework.collections.BiMap;
import com.jalrerix.roamer.activities.main.contacts.ContactsFragment;
import com.jalrerix.roamer.activities.main.dialpad.DialPadFragment;
import com.jalrerix.roamer.activities.main.history.HistoryFragment;
import com.jalrerix.roamer.activities.main.roamer.RoamerMainFragment;
import com.jalrerix.roamer.utils.Utils;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page order is roamer 0, history 1, contacts 2, dialer 3, whatever the order of these
     * declarations; getItem and the tag map both rely on these values.
     */
    public static final int TAB_ROAMER = 0;
    public static final int TAB_CONTACTS = TAB_ROAMER + 2;
    public static final int TAB_HISTORY = TAB_ROAMER + 1;
    public static final int TAB_DIALER = TAB_ROAMER + 3;
    public static final int MAIN_TAB_COUNT = 4;

    /**
     * Holds one tag per index so that inverse() can answer index-to-tag lookups; the capacity is
     * one more than the tab count.
     */
    private BiMap<String, Integer> mTabTagMap = new BiMap<String, Integer>(MAIN_TAB_COUNT + 1);

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);

        mTabTagMap.put("roamer", TAB_ROAMER);
        mTabTagMap.put("contacts", TAB_CONTACTS);
        mTabTagMap.put("history", TAB_HISTORY);
        mTabTagMap.put("dialer", TAB_DIALER);
    }

    public int getIndexByTagName(String tagName) {
        return getIndexByTagName(tagName, -1);
    }

    public int getIndexByTagName(String tagName, int defaultIndex) {
        int index = defaultIndex;

        if (!Utils.isStringEmpty(tagName)) {
            // "dial_pad" is accepted as an alias, so both it and "dialer" resolve to 3; an empty
            // name or any unknown tag leaves the default, which is -1 for the one-argument form.
            String tag = tagName.equals("dial_pad") ? "dialer" : tagName;

            Integer tabIndex = mTabTagMap.get(tag);
            if (tabIndex != null) {
                index = tabIndex;
            }
        }

        return index;
    }

    public String getTagNameByIndex(int index) {
        return getTagNameByIndex(index, null);
    }

    public String getTagNameByIndex(int index, String defaultTagName) {
        String tagName = defaultTagName;

        // Reverse lookup: index 2 gives "contacts"; an index with no tag, or an empty mapped tag,
        // returns the default, which is null for the one-argument form.
        String mappedTagName = mTabTagMap.inverse().get(index);
        if (!Utils.isStringEmpty(mappedTagName)) {
            tagName = mappedTagName;
        }

        return tagName;
    }

    @Override
    public int getCount() {
        return MAIN_TAB_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Every page title is empty, so a tab strip gets no text from here.
        return "";
    }

    @Override
    public Fragment getItem(int position) {

        RoamerFragment fragment = null;

        switch (position) {
            case TAB_ROAMER:
            // The default label shares the roamer branch, so a position outside 0 to 3 still
            // yields a RoamerMainFragment rather than null.
            default:
                fragment = RoamerMainFragment.newInstance();
                break;
            case TAB_CONTACTS:
                fragment = ContactsFragment.newInstance();
                break;
            case TAB_HISTORY:
                fragment = HistoryFragment.newInstance();
                break;
            case TAB_DIALER:
                fragment = DialPadFragment.newInstance();
                break;
        }

        return fragment;
    }
}
