/*
 * Shows the stored countries in a searchable list and returns the tapped one to the caller. Intent
 * extras choose the default country passed to the list loader, an optional description header, the
 * country to highlight and scroll to, and the search hint. The search box feeds
 * CountrySelectionAdapter's filter and hides the header while a query is present. A tap puts the
 * chosen Country into the result intent under "country" and finishes.
 */
package com.jalrerix.roamer.countries;

import android.content.Intent;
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
import com.jalrerix.roamer.countries.models.Country;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;

public class CountrySelectionActivity extends RoamerMenuActivity {
	
	public CountrySelectionAdapter mAdapter;
	public ListView mListView;
	
	String mSearchHintText;
	
	/**
	 * Converts ListView positions into adapter indexes. The value is -1 when a header occupies
	 * position 0, and 0 otherwise.
	 */
	int mItemPositionOffset = 0;
	boolean mHasHeader = false;
	
	View mListHeaderView;
	TextView mListHeaderViewText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_country_selection);

		
		final LayoutInflater inflater = getLayoutInflater();
		final Intent activityIntent = getIntent();
		
		final ArrayList<Country> countryList = mCountryUtils.getCountryArray(activityIntent.getStringExtra("default_country"));
		mAdapter = new CountrySelectionAdapter(getApplicationContext(), R.layout.dialog_activity_country_selection_row, countryList);
		mListView = (ListView) findViewById(R.id.country_list);
		
		final String descriptionText = activityIntent.getStringExtra("description_text");
		mItemPositionOffset = 0;
		
		// Always inflated so the header text can be referenced, but added to the list only when a
		// description is present; mHasHeader records whether it was added.
		mListHeaderView = inflater.inflate(R.layout.dialog_activity_country_selection_description, mListView, false);
		mListHeaderViewText =  (TextView) mListHeaderView.findViewById(R.id.text);

		if(descriptionText != null && !descriptionText.isEmpty()){
			mHasHeader = true;
			mListHeaderViewText.setText(descriptionText);
			// The header is added as not selectable and before setAdapter, so list position 0 is
			// the description and the countries start at position 1.
			mListView.addHeaderView(mListHeaderView, null, false);
			mItemPositionOffset = -1;
		}
		
		mListView.setAdapter(mAdapter);
		
		final Country selectedCountry = (Country) activityIntent.getSerializableExtra("country");
		mAdapter.setSelectedCountry(selectedCountry);
		
		// Posted so it runs after the list has laid out; before that, the first and last visible
		// positions are not meaningful for centring.
		mListView.post(new Runnable() {
			
			@Override
			public void run() {
				if(selectedCountry != null){
					int selectedIndex = 0;
					int counter = 0;
					for (Country countryLoop : countryList) {
						if(countryLoop.getIso().equals(selectedCountry.getIso())){
							// Try to place the selected country around the middle of the visible rows
							selectedIndex = counter - ((mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition()) + 1)/2 + 2;
							if(selectedIndex + 1 > countryList.size()){
								selectedIndex = countryList.size() - 1;
							}
							
							if(selectedIndex < 0){
								selectedIndex = 0;
							}
							break;
						}
						counter++;
					}
					
					final int finalIndex = selectedIndex;

					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mListView.setSelection(finalIndex);							
						}
					});
				}
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The offset removes the header row. With a header, tapping list position 1
				// returns adapter item 0. getItem reads the currently filtered list, so the index
				// refers to what is shown on screen.
				intent.putExtra("country", mAdapter.getItem(mItemPositionOffset + position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// Read here because onCreateOptionsMenu, which runs after onCreate, applies it to the
		// search view. A missing extra falls back to the default string.
		mSearchHintText = activityIntent.getStringExtra("search_hint_text");
		if(mSearchHintText == null){
			mSearchHintText = getString(R.string.country_selection_activity_search);
		}
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final boolean superResponse = super.onPrepareOptionsMenu(menu);
		
		final MenuItem item_search = menu.findItem(R.id.action_search_contacts);
		final MenuItem item_chat = menu.findItem(R.id.action_chat);
		final SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);
		
		item_search.setVisible(true);
		
		item_search_action_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Filtering runs asynchronously, so the list updates after this call returns. The
				// header is shown only while the query is empty.
				mAdapter.getFilter().filter(newText);
				if(mHasHeader){
					if(!Utils.isStringEmpty(newText)){
						mListHeaderViewText.setVisibility(View.GONE);
					}else {
						mListHeaderViewText.setVisibility(View.VISIBLE);
					}
				}
				return false;
			}
		});
		
		MenuItemCompat.setOnActionExpandListener(item_search, new MenuItemCompat.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// While search is expanded, the chat item is hidden, but only if chat is enabled,
				// so collapsing it never reveals a disabled item.
				if(isChatEnabled()){
					item_chat.setVisible(false);
				}
				return true;
			}
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing clears the query, which restores the full list. With an empty query
				// the header is always shown again.
				final String query = "";
				mAdapter.getFilter().filter(query);
				if(mHasHeader){
					if(!Utils.isStringEmpty(query)){
						mListHeaderViewText.setVisibility(View.GONE);
					}else {
						mListHeaderViewText.setVisibility(View.VISIBLE);
					}
				}
				if(isChatEnabled()){
					item_chat.setVisible(true);
				}
				return true;
			}
		});
		
		menu.setGroupVisible(R.id.more_menu_groups, false);
		final MenuItem item_debug = menu.findItem(R.id.action_debug);
		item_debug.setVisible(false);
		
		return superResponse;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean superResponse = super.onCreateOptionsMenu(menu);
		
		final MenuItem item_search = menu.findItem(R.id.action_search_contacts);
		final SearchView item_search_action_view = (SearchView) MenuItemCompat.getActionView(item_search);
		
		SearchView.SearchAutoComplete autoCompleteTextView = (SearchView.SearchAutoComplete) item_search_action_view.findViewById(R.id.search_src_text);
		item_search_action_view.setQueryHint(mSearchHintText);
		// Styles the search text field inside the action view, which is found by its support
		// library id.
		autoCompleteTextView.setHintTextColor(getResources().getColor(R.color.white_50));
		autoCompleteTextView.setTextColor(getResources().getColor(R.color.white));
		
		menu.setGroupVisible(R.id.more_menu_groups, false);
		
		return superResponse;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.country_selection_activity_title);
	}
	
}
