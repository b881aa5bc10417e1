/*
 * Shows a searchable list of items passed as a JSON string in the "items" extra, and returns the
 * tapped one as the "item" extra with RESULT_OK. onCreate builds the adapter, an optional
 * description header and the scroll to the preselected item. It also reads the search hint that
 * onCreateOptionsMenu later puts on the search view. Typing in the search view drives the
 * adapter's filter, and while the query is non-empty the description text is hidden.
 */
package com.jalrerix.framework.dialogs.selectionactivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerMenuActivity;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.countries.CountryUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectionActivity extends RoamerMenuActivity {
    public SelectionActivityAdapter mAdapter;
    public ListView mListView;
    String mSearchHintText;
    /**
     * Added to a clicked list position to get the adapter index: 0 without a header, -1 with one.
     */
    int mItemPositionOffset = 0;
    View mListHeaderView;
    TextView mListHeaderViewText;
    /**
     * Set only when the description header is added; the search listeners then toggle its text.
     */
    boolean mHasHeader = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_country_selection);
        LayoutInflater inflater = getLayoutInflater();

        Intent activityIntent = getIntent();

        final ArrayList<SelectionActivityAdapter.Item> countryList = new ArrayList<>();

        try {
            // Each element needs the string fields value, title and sub_title; bad JSON or a
            // missing field ends up in the catch.
            JSONArray itemsJSON = new JSONArray(getIntent().getStringExtra("items"));
            int length = itemsJSON.length();
            for (int i = 0; i < length; ++i) {
                JSONObject item = itemsJSON.getJSONObject(i);
                countryList.add(new SelectionActivityAdapter.Item(
                        item.getString("value"),
                        item.getString("title"), item.getString("sub_title")));
            }
        } catch (Exception e) {
            // On any parse failure the activity closes without setting a result, so the caller
            // gets the default cancelled result.
            e.printStackTrace();
            finish();
            return;
        }

        mAdapter = new SelectionActivityAdapter(getApplicationContext(), R.layout.dialog_activity_country_selection_row, countryList);
        // Each row's icon is the country flag looked up with the item's value as an ISO code.
        mAdapter.setIconGetter(new SelectionActivityAdapter.IconGetter() {
            @Override
            public Bitmap generate(SelectionActivityAdapter.Item item) {
                return CountryUtils.getCountryFlagByISO(item.value);
            }
        });

        mListView = (ListView) findViewById(R.id.country_list);

        String descriptionText = activityIntent.getStringExtra("description_text");

        mItemPositionOffset = 0;

        // The header is always inflated, but it is only added to the list when a description is
        // given.
        mListHeaderView = inflater.inflate(R.layout.dialog_activity_country_selection_description, mListView, false);
        mListHeaderViewText = (TextView) mListHeaderView.findViewById(R.id.text);
        if (descriptionText != null && !descriptionText.isEmpty()) {
            mHasHeader = true;
            mListHeaderViewText.setText(descriptionText);
            // Added as non-selectable, so taps on it are not handled as item clicks.
            mListView.addHeaderView(mListHeaderView, null, false);
            // the header takes the first list position
            mItemPositionOffset = -1;
        }

        mListView.setAdapter(mAdapter);

        // The preselected item arrives serialised in the "country" extra and may be absent, in
        // which case no row is bold and no scroll happens.
        final SelectionActivityAdapter.Item selectedCountry = (SelectionActivityAdapter.Item) activityIntent.getSerializableExtra("country");
        mAdapter.setSelectedItem(selectedCountry);

        // scrolls the selected item towards the middle once the list is laid out
        Runnable scrollToSelected = new Runnable() {
            @Override
            public void run() {
                if (selectedCountry != null) {
                    // If no item's value matches, the index stays 0 and the list scrolls to the
                    // top.
                    int selectedIndex = 0;
                    int counter = 0;
                    for (SelectionActivityAdapter.Item country : countryList) {
                        if (!country.value.equals(selectedCountry.value))
                            ++counter;
                        else {
                            // Places the target about half a screen above the match, plus two:
                            // with the match at index 20 and ten rows visible, 20 - 10/2 + 2 gives
                            // 17.
                            selectedIndex = counter - ((mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition() + 1) / 2) + 2;

                            // Clamps into the range 0 to size - 1, so a match near either end
                            // scrolls to the list's first or last index.
                            if (selectedIndex + 1 > countryList.size())
                                selectedIndex = countryList.size() - 1;

                            if (selectedIndex < 0)
                                selectedIndex = 0;

                            break;
                        }
                    }
                    final int finalIndex = selectedIndex;
                    SelectionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListView.setSelection(finalIndex);
                        }
                    });
                }
            }
        };
        // Posted so it runs after the list's first layout, when the visible positions it reads are
        // set.
        mListView.post(scrollToSelected);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // With a header, list position 1 is the first item, so the offset of -1 maps it to
                // index 0; the index is into the currently filtered items.
                intent.putExtra("item", mAdapter.getItem(mItemPositionOffset + position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Read here so onCreateOptionsMenu can set it as the query hint; without the extra a
        // default string is used.
        mSearchHintText = activityIntent.getStringExtra("search_hint_text");
        if (mSearchHintText == null)
            mSearchHintText = getString(R.string.country_selection_activity_search);
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean superResponse = super.onPrepareOptionsMenu(menu);

        // The search item and its SearchView are looked up each time the menu is prepared, and
        // they get fresh listeners.
        final MenuItem item_search = menu.findItem(R.id.action_search_contacts);
        final MenuItem item_chat = menu.findItem(R.id.action_chat);
        final SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);

        item_search.setVisible(true);

        item_search_action_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs asynchronously; the header text hides while the query has text
                // and shows again when it is cleared.
                SelectionActivity.this.mAdapter.getFilter().filter(s);
                if (mHasHeader) {
                    if (!Utils.isStringEmpty(s))
                        mListHeaderViewText.setVisibility(View.GONE);
                    else
                        mListHeaderViewText.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        // Hides the chat item while search is expanded and restores it on collapse, in both cases
        // only when chat is enabled.
        MenuItemCompat.setOnActionExpandListener(item_search,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        if (isChatEnabled())
                            item_chat.setVisible(false);
                        return true; // Return true to expand action view
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        String empty = "";
                        // Collapsing resets the filter to the full list; with the empty query the
                        // header text is always shown again.
                        SelectionActivity.this.mAdapter.getFilter().filter(empty);
                        if (mHasHeader) {
                            if (!Utils.isStringEmpty(empty))
                                mListHeaderViewText.setVisibility(View.GONE);
                            else
                                mListHeaderViewText.setVisibility(View.VISIBLE);
                        }

                        if (isChatEnabled())
                            item_chat.setVisible(true);
                        return true; // Return true to collapse action view
                    }
                });

        // The overflow group and the debug item stay hidden on this screen.
        menu.setGroupVisible(R.id.more_menu_groups, false);
        MenuItem item_debug = menu.findItem(R.id.action_debug);
        item_debug.setVisible(false);

        return superResponse;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superResponse = super.onCreateOptionsMenu(menu);

        MenuItem item_search = menu.findItem(R.id.action_search_contacts);
        SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);

        // The hint and text colours are set on the search view's inner text field.
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) item_search_action_view.findViewById(R.id.search_src_text);

        item_search_action_view.setQueryHint(mSearchHintText);
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.white_50));
        searchAutoComplete.setTextColor(getResources().getColor(R.color.white));

        menu.setGroupVisible(R.id.more_menu_groups, false);

        return superResponse;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.country_selection_activity_title);
    }
}
