/*
 * Shows device contacts that have a phone number in a sticky-header list, narrowed by search text
 * and by a two-button tab whose second choice limits rows to ids kept in the app database. A
 * search, a tab switch or a "contacts_synced" notification each restarts loader 0, and
 * onCreateLoader builds its query from mSearchString and mCurrentTab. onLoadFinished hands the
 * cursor to the adapter and shows or hides the empty view. onCreate must run before onCreateView,
 * and onCreateView before onActivityCreated, because each step uses the fields the earlier one
 * set.
 */
package com.jalrerix.roamer.activities.main.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.jalrerix.roamer.utils.Utils;

import java.util.Observable;
import java.util.Observer;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * List of contacts and filter mechanism
 */
public class ContactsFragment
        extends RoamerFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, Observer {

    /**
     * Cast from getActivity in onCreate, so the host activity must be a MainActivity or that cast
     * throws.
     */
    private MainActivity mParent;
    RoamerDatabase mDatabase;
    LayoutInflater mInflater;
    /**
     * Pasted verbatim inside the SQL IN clause, so it must be text that is valid there;
     * onCreateLoader puts in "-1" when the database returns nothing.
     */
    String roamerContactIds;
    View mEmpty;

    /**
     * Read by onCreateLoader, where null or empty means no text filter.
     */
    public String mSearchString = "";
    /**
     * 0 selects every contact and 1 only the database ids; onCreateLoader sends any value other
     * than 0 down the database-id branch.
     */
    int mCurrentTab = 0;
    private ContactsAdapter mAdapter;

    private View mView;
    Button mTabAll, mTabRoamer;
    View mTabsHeader;

    public static ContactsFragment newInstance()
    {
        return newInstance(null);
    }

    public static ContactsFragment newInstance(Bundle bundle)
    {
        ContactsFragment fragment = new ContactsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mDatabase = RoamerDatabase.getInstance(mRoamerActivity);
        /** Parent object **/
        mParent = (MainActivity)getActivity();

        // Starts with no cursor; rows appear once onLoadFinished hands one over.
        mAdapter = new ContactsAdapter(
                getActivity(),
                null,
                R.layout.fragment_contacts_list_header,
                ContactsContract.Contacts.DISPLAY_NAME
        );
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mView = mInflater.inflate(R.layout.fragment_contacts, container, false);
        // Resize mode shrinks the list above the keyboard instead of letting the keyboard cover
        // it.
        mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return mView;
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Keeps resize behaviour but forces the keyboard hidden each time this fragment becomes
        // visible.
        int flags = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        mParent.getWindow().setSoftInputMode(flags);
    }


    @Override
    public void onResume() {
        super.onResume();
        mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                                             WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Redraws the rows from the current cursor without running a new query.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGone() {
        super.onGone();
        Log.e("ACTIITY", "ON GONE");
        // Uses mView's window token, so this needs onCreateView to have run first.
        InputMethodManager imm = (InputMethodManager)mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
        mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Launches search with the given search term.
     */
    public void performSearch(String text) {
        // Set before the restart because the new loader reads this field when it builds its URI.
        mSearchString = text;
        /** Refresh **/
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        /** Find empty view **/
        mEmpty = mView.findViewById(R.id.empty_list_item);
        /** Set empty view title **/
        TextView empty = (TextView)mEmpty.findViewById(R.id.empty);
        // The tab header is added to the wrapped list before setAdapter below, which ListView
        // requires on older platform versions.
        empty.setText(R.string.contacts_list_empty);
        /** Load the list view with adapter **/
        StickyListHeadersListView listView = (StickyListHeadersListView)mView.findViewById(R.id.list);
        /** Init tabs **/
        initTabs(listView.getWrappedList());
        /** Set adapter **/
        listView.setAdapter(mAdapter);
        // Turns off the overscroll glow on the inner list.
        listView.getWrappedList().setOverScrollMode(View.OVER_SCROLL_NEVER);
        /** Item click handler **/
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag is the holder that the adapter set, and it carries the Contact for
                // that position.
                ContactsAdapter.Contact contact = ((ContactsAdapter.ViewHolder)view.getTag()).contact;
                /** Create extras **/
                Bundle extras = new Bundle();
                // The contact's id and display name go to the detail activity under these two
                // keys.
                extras.putLong("contact_id", contact.id);
                extras.putString("contact_name", contact.name);
                /** Launch contact item activity **/
                mRoamerActivity.launchActivity(ContactsItemActivity.class, extras);
            }
        });
        /** Initialize loader for getting cursor **/
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Initialiazes tabs
     */
    public void initTabs(ListView listView) {
        /** Inflate header view **/
        mTabsHeader = mInflater.inflate(R.layout.fragment_contacts_tabs, listView, false);
        // A clickable header handles its own touches, so taps on it do not reach the item
        // listener, whose cast expects a holder tag.
        mTabsHeader.setClickable(true);
        /** Add header **/
        listView.addHeaderView(mTabsHeader);
        /** Find buttons **/
        mTabAll = (Button)mTabsHeader.findViewById(R.id.button_tab_all);
        mTabRoamer = (Button)mTabsHeader.findViewById(R.id.button_tab_roamer);
        /** Set click listeners **/
        mTabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only on an actual switch, so tapping the tab that is already active does
                // not reload the list.
                if (mCurrentTab == 1) {
                    mCurrentTab = 0;
                    mTabAll.setSelected(true);
                    mTabRoamer.setSelected(false);
                    getLoaderManager().restartLoader(0, null, ContactsFragment.this);
                }
            }
        });
        mTabRoamer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the All tab: it reloads only when moving from tab 0 to tab 1.
                if (mCurrentTab == 0) {
                    mCurrentTab = 1;
                    mTabAll.setSelected(false);
                    mTabRoamer.setSelected(true);
                    getLoaderManager().restartLoader(0, null, ContactsFragment.this);
                }
            }
        });
        /** Refresh **/
        refreshTabs();

    }

    /**
     * Matches button selection to mCurrentTab; any value other than 0 or 1 leaves both buttons as
     * they were.
     */
    public void refreshTabs() {
        if (mCurrentTab == 0) {
            mTabAll.setSelected(true);
            mTabRoamer.setSelected(false);
        } else if (mCurrentTab == 1) {
            mTabAll.setSelected(false);
            mTabRoamer.setSelected(true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        /** Filter or not **/
        Uri baseUri;
        // Non-empty text is URL-encoded and appended to the filter URI, e.g. "ann marie" becomes
        // "ann%20marie"; otherwise the full contacts URI is queried.
        if(mSearchString != null && !mSearchString.isEmpty()) {
            baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchString));
        } else {
            baseUri = ContactsContract.Contacts.CONTENT_URI;
        }

        CursorLoader cursorLoader;
        // Both branches keep only contacts with a phone number and sort by localized display name.
        // The second branch re-reads the ids on every load; an empty list becomes "IN(-1)", which
        // is valid SQL and matches no contact, instead of "IN()", which is a syntax error.
        if (mCurrentTab == 0)
            /** All contacts that have dialable numbers **/
            cursorLoader = new CursorLoader(
                    getActivity(),
                    baseUri,
                    ContactsAdapter.CONTACT_PROJECTION,
                    "has_phone_number = 1",
                    null,
                    "display_name COLLATE LOCALIZED ASC"
            );

        else {
            /** Get roamer contact ids **/
            roamerContactIds = mDatabase.ContactsDB.getRoamerUsersIdsAsString();
            /** If no ids found, select fake **/
            if (Utils.isStringEmpty(roamerContactIds))
                roamerContactIds = "-1";
            /** All contacts that have dialable numbers and are roamer **/
            cursorLoader = new CursorLoader(
                    getActivity(),
                    baseUri,
                    ContactsAdapter.CONTACT_PROJECTION,
                    "has_phone_number = 1 AND " +
                            ContactsContract.Contacts._ID + " IN(" + roamerContactIds + ")",
                    null,
                    "display_name COLLATE LOCALIZED ASC"
            );
        }
        // The LoaderManager runs this loader and delivers its cursor to onLoadFinished.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        /** Check if the cursor is empty and change view **/
        if (data != null && mEmpty != null) {
            // Zero rows shows the empty message, and one or more hides it; a null cursor or a
            // missing empty view leaves its visibility unchanged.
            if (data.getCount() > 0)
                mEmpty.setVisibility(View.GONE);
            else
                mEmpty.setVisibility(View.VISIBLE);
        }
        /** Swap cursor **/
        mAdapter.changeCursor(data);
    }

    /**
     * Clears the adapter's cursor when the loader's data is reset, so the list no longer reads
     * from the old cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        /** Set null in adapter **/
        mAdapter.changeCursor(null);
    }

    /**
     * The notification may arrive off the main thread, so the restart is posted with
     * runOnUiThread.
     */
    @Override
    public void update(Observable observable, final Object data) {
        try {
            if (data != null) {
                Bundle dataBundle = (Bundle) data;
                String reason = dataBundle.getString("reason");
                // A non-Bundle payload or a missing "reason" throws here, and the catch below
                // swallows it; reasons other than "contacts_synced" do nothing.
                switch (reason) {
                    case "contacts_synced" :
                        roamerContactIds = mDatabase.ContactsDB.getRoamerUsersIdsAsString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getLoaderManager().restartLoader(0, null, ContactsFragment.this);
                            }
                        });
                        break;
                }
            }
        } catch (Exception ex) {
            /** Errors are ignored **/
        }
    }

}
