/*
 * Adapts a list of Country objects for the country picker and filters it by a typed query.
 * mOriginalItems keeps the full list and mItems holds what is currently shown, and getItem,
 * getCount and getView read only mItems. CountryFilter builds a new matching list, or returns the
 * full one for an empty query, and publishResults swaps it into mItems. Each row shows the name,
 * the "+"-prefixed code and a flag, with the selected country in bold.
 */
package com.jalrerix.roamer.countries;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.countries.models.Country;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;

public class CountrySelectionAdapter extends ArrayAdapter<Country> {

	/**Dynamic items array**/
	private ArrayList<Country> mItems;
	/**Full list of items**/
	private ArrayList<Country> mOriginalItems;
	private final Object mLock = new Object();
	
	Country mSelectedCountry = null;
	
	private Context context;
	
	public CountrySelectionAdapter(Context context, int textViewResourceId, ArrayList<Country> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		
		// Both fields start as the same list. Filtering only replaces mItems, either with a new
		// list or the original reference, and never changes the contents of mOriginalItems.
		this.mItems = items;
		this.mOriginalItems = items;
	}
	
	public void setSelectedCountry(Country country){
		mSelectedCountry = country;
	}
	
	public Country getSelectedCountry(){
		return mSelectedCountry;
	}
	
	@Override
	public Country getItem(int position){
		return mItems.get(position);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Positions beyond the current filtered list get a blank view, so a position left over
		// from before a filter change still gets a row to draw.
		if (position >= mItems.size()) {
			/**No items left to display so we return just an empty view**/
			return new View(context);
		}
		final Country country = mItems.get(position);
		
		
		// Child views are looked up once per inflated row and cached in a ViewHolder tag, so
		// recycled rows skip findViewById.
		if (convertView == null) {
			convertView = vi.inflate(R.layout.dialog_activity_country_selection_row, parent, false);
			final ViewHolder vh = new ViewHolder();
			vh.name = (TextView) convertView.findViewById(R.id.name);
			vh.image = (ImageView) convertView.findViewById(R.id.image);
			vh.code = (TextView) convertView.findViewById(R.id.code);
			convertView.setTag(vh);
		}
		
		
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.name.setText(country.getName());
		// The stored code is shown with a plus sign; for example, "44" is displayed as "+44".
		holder.code.setText("+"+ country.getCode());
		
		// The typeface is set both ways because rows are recycled, so a reused row would otherwise
		// keep bold from another country. With no selected country, the typeface is left as
		// inflated.
		if(mSelectedCountry != null){
			if(country.getIso().equals(mSelectedCountry.getIso())){
				holder.name.setTypeface(null, Typeface.BOLD);
			}else {
				holder.name.setTypeface(null, Typeface.NORMAL);
			}			
		}
		
		try {
			holder.image.setImageBitmap(CountryUtils.getCountryFlagByISO(country.getIso()));
		} catch (Exception exce) {
			// A flag that cannot be found shows none, not the recycled row's previous one.
			holder.image.setImageBitmap(null);
		}
		
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new CountryFilter();
	}
	
private class CountryFilter extends Filter {
		
		@Override
		protected Filter.FilterResults performFiltering(CharSequence prefix) {
			
			Filter.FilterResults results = new Filter.FilterResults();
			
			if (mItems == null) {
				synchronized (mLock) {
					mItems = new ArrayList<Country>(mOriginalItems);
				}
			}
			
			// A country matches by name, by ISO code or by dialling code. For the digits, a code
			// matches when either it starts with the query's digits or the digits start with it.
			// The query "+4412" has the digits "4412", which match code "44", and "4" matches both
			// "44" and "49".
			if (prefix != null && prefix.length() != 0) {
                prefix = prefix.toString().toLowerCase();

                ArrayList<Country> newItems = new ArrayList<Country>(mOriginalItems.size());
                for (Country item : mOriginalItems) {
                	// The name is lower-cased without a null check, so every Country must have a
                	// name.
                	String itemName = item.getName();
                	itemName = itemName.toLowerCase();
                	
                	String countryIso = item.getIso();
                	if(!Utils.isStringEmpty(countryIso)){
                		countryIso = countryIso.toLowerCase();
                	}
                	
                	String countryPrefix = item.getCode();
                	String onlyNumbers = NumberUtils.filterOnlyNumbers(prefix.toString());
                	
                    if (itemName.startsWith(prefix.toString()) 
                    		|| (!Utils.isStringEmpty(countryPrefix) && !Utils.isStringEmpty(onlyNumbers) && (countryPrefix.startsWith(onlyNumbers) || onlyNumbers.startsWith(countryPrefix))) 
                    		|| (!Utils.isStringEmpty(countryIso) && countryIso.startsWith(prefix.toString()))) {
                        newItems.add(item);
                    }
                }

                results.values = newItems;
                results.count = newItems.size();
            } else {
            	// An empty or null query returns the full list itself instead of a copy.
            	synchronized (mLock) {
            		results.values = mOriginalItems;
            		results.count = mOriginalItems.size();
            	}
            }
				
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
			// With no matches, the list is marked invalid instead of changed.
			mItems = (ArrayList<Country>) results.values;
			if (results.count > 0) {
				CountrySelectionAdapter.this.notifyDataSetChanged();
			} else {
				CountrySelectionAdapter.this.notifyDataSetInvalidated();
			}
		}
	}
/**
 * Holds one row's views so getView can rebind them without searching the layout again.
 */
private class ViewHolder {
	ImageView image;
	TextView code;
	TextView name;
}
}
