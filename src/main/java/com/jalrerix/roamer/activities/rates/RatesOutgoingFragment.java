/*
 * Shows per-rate prices between two countries: for each rate the out country lists, the rate
 * itself and that rate plus the in country's rate, both formatted in the user's currency. Rates
 * named in Country.mainRateNames go to a main list and the rest to a second list that a button
 * expands or collapses. The two countries come from saved state, or else from defaults and intent
 * extras, and each can be changed through a picker. As in the incoming tab, state including the
 * expanded flag is written to the parent's outBundle on pause and read back first on creation.
 */
package com.jalrerix.roamer.activities.rates;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.countries.CountrySelectionActivity;
import com.jalrerix.roamer.countries.CountryUtils;
import com.jalrerix.roamer.countries.models.Country;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RatesOutgoingFragment extends RoamerFragment {
    RatesActivity mParent;
    
    TextView mSelectedCountryIn;
    TextView mSelectedCountryOut;
    ImageView mSelectedCountryInFlag;
    ImageView mSelectedCountryOutFlag;

    ListView mMainRates;
    ListView mMoreRates;
    View mMoreRatesContainer;
    TextView mMoreButton;

    SimpleAdapter mMainAdapter;
    SimpleAdapter mMoreAdapter;

    Country mHomeCountry;
    Country mCurrentCountry;
    Country mCountryIn;
    Country mCountryOut;

    /**
     * Paired by position for SimpleAdapter: each row map's "name", "out_internet" and "out" values
     * go to the views name, rate_out_internet and rate_out.
     */
    String[] from = {"name", "out_internet", "out"};
    int[] to = {R.id.name, R.id.rate_out_internet, R.id.rate_out};

    View mView;

    /**
     * Whether the second list is expanded; saved as "show_more" and flipped by the button.
     */
    boolean mShowMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mParent = (RatesActivity)getActivity();
        // The parent's bundle, written on the last pause, takes precedence over the system's and
        // is stored back after super.
        if(mParent.outBundle != null) { savedInstanceState = mParent.outBundle; }

        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            mParent.outBundle = savedInstanceState;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	if(savedInstanceState != null) { mParent.outBundle = savedInstanceState; }
    	if(mParent.outBundle != null) { savedInstanceState = mParent.outBundle; }
    	
    	mHomeCountry = mCountryUtils.getHomeCountry();
        mCurrentCountry = mCountryUtils.getNetCountry();
        
        mView = inflater.inflate(R.layout.activity_rates_outgoing, container, false);

        mSelectedCountryInFlag = (ImageView)mView.findViewById(R.id.country_in_flag);
        mSelectedCountryOutFlag = (ImageView)mView.findViewById(R.id.country_out_flag);

        mSelectedCountryIn = (TextView)mView.findViewById(R.id.country_in);
        
        mSelectedCountryIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent countrySelectionIntent = new Intent(mParent, CountrySelectionActivity.class);
                countrySelectionIntent.putExtra("country", mCountryIn);
                startActivityForResult(countrySelectionIntent, 1);
            }
        });

        mSelectedCountryOut = (TextView)mView.findViewById(R.id.country_out);
        
        mSelectedCountryOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent countrySelectionIntent = new Intent(mParent, CountrySelectionActivity.class);
                countrySelectionIntent.putExtra("country", mCountryOut);
                startActivityForResult(countrySelectionIntent, 2);
            }
        });
    	
        mMainRates = (ListView)mView.findViewById(R.id.main_prices);
        mMoreRates = (ListView)mView.findViewById(R.id.more_prices);

        mMoreRatesContainer = mView.findViewById(R.id.more_container);
        mMoreButton = (TextView)mView.findViewById(R.id.more_button);
        
        String inExtra = mParent.getIntent().getStringExtra("country_in");
        String outExtra = mParent.getIntent().getStringExtra("country_out");
        
        // Defaults: abroad, in is the network country and out is home; at home in the US, in is
        // home and out is GB; elsewhere, in is home and out is US. Each extra accepted by
        // countryExists then overrides its own side alone, so a "country_out" of FR for a home
        // user in Germany gives in Germany, out France.
        if(savedInstanceState == null) {
            if(mRoamerUser.isAbroad()) {
            	mCountryIn = mCurrentCountry;
            	mCountryOut = mHomeCountry;
            } else if(mHomeCountry.getIso().equals("US")) {
            	mCountryIn = mHomeCountry;
            	mCountryOut = mCountryUtils.getCountryByIso("GB");
            } else {
            	mCountryIn = mHomeCountry;
            	mCountryOut = mCountryUtils.getCountryByIso("US");
            }
            
            if (mCountryUtils.countryExists(inExtra)) {
            	mCountryIn = mCountryUtils.getCountryByIso(inExtra);
            }
            
            if (mCountryUtils.countryExists(outExtra)) {
            	mCountryOut = mCountryUtils.getCountryByIso(outExtra);
            }
        } else {
        	mCountryIn = (Country)savedInstanceState.getSerializable("country_in");
        	mCountryOut = (Country)savedInstanceState.getSerializable("country_out");
        }
        
        // A restored start keeps the second list as it was; a fresh start shows it collapsed.
        if(savedInstanceState != null) {
        	calculateRates(savedInstanceState.getBoolean("show_more"));
        } else {
        	calculateRates();
        }
        
        return mView;
    }

	@Override
	public void onResume() {
		super.onResume();
		
		AppTracker.getInstance().trackEvent("Page view","Rates", "Outgoing");
	}
    
    @Override
    public void updateCallback() {
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			// Passes the current flag so a refresh keeps the list expanded or collapsed.
    			calculateRates(mShowMore);
    		}
    	});
    }

    public void calculateRates() {
        calculateRates(false);
    }
    
    public void calculateRates(boolean showMore) {
        // Rows are rebuilt on every call from the out country's rates, in the LinkedHashMap's
        // order.
        ArrayList<Map<String, Object>> mainRatesData = new ArrayList<Map<String, Object>>();
        ArrayList<Map<String, Object>> moreRatesData = new ArrayList<Map<String, Object>>();

        LinkedHashMap<String, Double> rates = mCountryOut.getRates();

        if(rates != null && rates.size() > 0) {
            Set<String> keys = rates.keySet();
            Iterator<String> itr = keys.iterator();
            String key;
            double price;
            Map<String, Object> rateRow;

            while(itr.hasNext()) {
                key = itr.next();
                price = rates.get(key).doubleValue();

                // Membership in mainRateNames decides only which list gets the row; both kinds of
                // row hold the same values.
                if(Arrays.asList(Country.mainRateNames).contains(key)) {
                    rateRow = new LinkedHashMap<String, Object>();
                    rateRow.put("name", key);
                    rateRow.put("out_internet", mRoamerActivity.mCurrencyController.formatPrice(price));
                    // The "out" value adds the in country's rate before formatting: with an in
                    // rate of 0.10 and a price of 0.25, out_internet shows 0.25 and out shows
                    // 0.35, both formatted.
                    rateRow.put("out", mRoamerActivity.mCurrencyController.formatPrice(mCountryIn.getRate()+price));
                    mainRatesData.add(rateRow);
                } else {
                    rateRow = new LinkedHashMap<String, Object>();
                    rateRow.put("name", key);
                    rateRow.put("out_internet", mRoamerActivity.mCurrencyController.formatPrice(price));
                    rateRow.put("out", mRoamerActivity.mCurrencyController.formatPrice(mCountryIn.getRate() + price));
                    moreRatesData.add(rateRow);
                }
            }
        }

        boolean hideButton = false;

        if(mainRatesData != null && mainRatesData.size() > 0) {
            mMainAdapter = new SimpleAdapter(mRoamerActivity, mainRatesData, R.layout.activity_rates_price_row, from, to);

            mMainRates.setAdapter(mMainAdapter);
            Utils.setListViewHeightBasedOnChildren(mMainRates);

            mMainRates.setVisibility(View.VISIBLE);
        } else {
            // With no main rows, the extra rows are the only content, so they are forced open and
            // the toggle is hidden; hideButton keeps the next block from showing the button again.
            hideButton = true;
            showMore = true;

            mMoreButton.setVisibility(View.GONE);
            mMainRates.setVisibility(View.GONE);
        }

        if(moreRatesData != null && moreRatesData.size() > 0) {
            mMoreAdapter = new SimpleAdapter(mRoamerActivity, moreRatesData, R.layout.activity_rates_price_row, from, to);

            mMoreRates.setAdapter(mMoreAdapter);
            Utils.setListViewHeightBasedOnChildren(mMoreRates);

            if(!hideButton) {
                mMoreButton.setVisibility(View.VISIBLE);
            }
        } else {
            // With no extra rows, the container and button are hidden, but the showMore step below
            // runs last and sets the container's visibility again.
            mMoreRatesContainer.setVisibility(View.GONE);
            mMoreButton.setVisibility(View.GONE);
        }

        // Sets the button text, container visibility and mShowMore from the requested or forced
        // flag.
        if(showMore) {
            mMoreButton.setText(R.string.rates_outgoing_less);
            mMoreRatesContainer.setVisibility(View.VISIBLE);

            mShowMore = true;
        } else {
            mMoreButton.setText(R.string.rates_outgoing_more);
            mMoreRatesContainer.setVisibility(View.GONE);

            mShowMore = false;
        }

        // A new listener replaces the previous one on each call; it only flips mShowMore, the text
        // and the container, without rebuilding rows.
        mMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mShowMore) {
                    mShowMore = false;

                    mMoreButton.setText(R.string.rates_outgoing_more);
                    mMoreRatesContainer.setVisibility(View.GONE);
                } else {
                    mShowMore = true;

                    mMoreButton.setText(R.string.rates_outgoing_less);
                    mMoreRatesContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        mSelectedCountryIn.setText(mCountryIn.getName());
        mSelectedCountryOut.setText(mCountryOut.getName());
        
        mSelectedCountryInFlag.setImageBitmap(CountryUtils.getCountryFlagByISO(mCountryIn.getIso()));
        mSelectedCountryOutFlag.setImageBitmap(CountryUtils.getCountryFlagByISO(mCountryOut.getIso()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request code 1 is the in-country picker and 2 the out-country picker; other codes and a
        // missing intent change nothing. The choice appears at the next calculateRates, run by the
        // activity's updateCallback on resume.
        if(data == null) return;
        
        switch(requestCode) {
            case 1:
                mCountryIn = (Country)data.getSerializableExtra("country");
                break;
            case 2:
                mCountryOut = (Country)data.getSerializableExtra("country");
                break;
        }
    }
    
    @Override
    public void onPause() {
    	 // Stores both countries and the expanded flag in a fresh bundle on the parent, so the
    	 // fragment recreated after a tab switch shows the same view. The flag is stored as a
    	 // Boolean, which getBoolean reads back.
    	 Bundle outBundle = new Bundle();
         outBundle.putSerializable("country_in", mCountryIn);
         outBundle.putSerializable("country_out", mCountryOut);
         outBundle.putSerializable("show_more", mShowMore);
         mParent.outBundle = outBundle;
         
    	super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("country_in", mCountryIn);
		outState.putSerializable("country_out", mCountryOut);
		outState.putSerializable("show_more", mShowMore);
    	super.onSaveInstanceState(outState);
    }

}
