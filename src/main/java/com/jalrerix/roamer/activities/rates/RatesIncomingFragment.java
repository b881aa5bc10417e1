/*
 * Shows the rate for one chosen country: the country's rate formatted in the user's currency, a
 * formatted 0.0 in the internet field, and the country's name and flag. On a fresh start the
 * country is the network country when abroad, else the home country, and a "country_in" extra
 * accepted by countryExists overrides it. Tapping the country opens a picker whose result only
 * updates the field; the screen is redrawn when the activity calls updateCallback on resume.
 */
package com.jalrerix.roamer.activities.rates;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.countries.CountrySelectionActivity;
import com.jalrerix.roamer.countries.CountryUtils;
import com.jalrerix.roamer.countries.models.Country;
import com.jalrerix.roamer.tools.AppTracker;

public class RatesIncomingFragment extends RoamerFragment {
    RatesActivity mParent;

    TextView mSelectedCountryIn;
    ImageView mSelectedCountryInFlag;

    TextView mRateIn;
    TextView mRateInInternet;

    Country mHomeCountry;
    Country mCurrentCountry;
    Country mCountryIn;

    View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mParent = (RatesActivity)getActivity();
        // The parent's bundle takes precedence over the system's, since it holds what onPause
        // wrote at the last tab switch; the chosen bundle goes to super and is stored back on the
        // parent.
        if(mParent.inBundle != null) { savedInstanceState = mParent.inBundle; }

        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            mParent.inBundle = savedInstanceState;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same precedence: a non-null system bundle is first copied to the parent, then the
        // parent's bundle, if any, is what gets read below.
        if(savedInstanceState != null) { mParent.inBundle = savedInstanceState; }
        if(mParent.inBundle != null) { savedInstanceState = mParent.inBundle; }

        mHomeCountry = mCountryUtils.getHomeCountry();
        mCurrentCountry = mCountryUtils.getNetCountry();

        mView = inflater.inflate(R.layout.activity_rates_incoming, container, false);

        mSelectedCountryInFlag = (ImageView)mView.findViewById(R.id.country_in_flag);
        mSelectedCountryIn = (TextView)mView.findViewById(R.id.country_in);
        mSelectedCountryIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent countrySelectionIntent = new Intent(mParent, CountrySelectionActivity.class);
                countrySelectionIntent.putExtra("country", mCountryIn);
                startActivityForResult(countrySelectionIntent, 1);
            }
        });

        mRateIn = (TextView)mView.findViewById(R.id.rate_in);
        mRateInInternet = (TextView)mView.findViewById(R.id.rate_in_internet);

        // Read every time but applied only on a fresh start.
        String inExtra = mParent.getIntent().getStringExtra("country_in");

        if(savedInstanceState == null) {
            if(mRoamerUser.isAbroad()) {
                mCountryIn = mCurrentCountry;
            } else if(mHomeCountry.getIso().equals("US")) {
                mCountryIn = mHomeCountry;
            } else {
                mCountryIn = mHomeCountry;
            }
            if (mCountryUtils.countryExists(inExtra)) {
                mCountryIn = mCountryUtils.getCountryByIso(inExtra);
            }
        } else {
            // Both onPause and onSaveInstanceState put "country_in", so a restored bundle carries
            // it.
            mCountryIn = (Country)savedInstanceState.getSerializable("country_in");
        }

        calculateRates();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppTracker.getInstance().trackEvent("Page view","Rates", "Incoming");
    }
    
    @Override
    public void updateCallback() {
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			calculateRates();
    		}
    	});
    }

    public void calculateRates() {
        // Needs mCountryIn and the views from onCreateView; prices go through the activity's
        // currency controller, so each call reflects its current format.
        String rateIn = mRoamerActivity.mCurrencyController.formatPrice(mCountryIn.getRate());

        mRateIn.setText(rateIn);
        mRateInInternet.setText(mRoamerActivity.mCurrencyController.formatPrice(0.0));

        mSelectedCountryIn.setText(mCountryIn.getName());

        mSelectedCountryInFlag.setImageBitmap(CountryUtils.getCountryFlagByISO(mCountryIn.getIso()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picker that returns no intent leaves the country unchanged.
        if(data == null) return;

        switch(requestCode) {
            case 1:
                mCountryIn = (Country)data.getSerializableExtra("country"); Log.e("ACTIVITY IN RESULT", ""+mCountryIn);
                break;
        }
    }

    @Override
    public void onPause() {
        // A fresh bundle replaces the parent's on each pause, so a fragment recreated after a tab
        // switch gets the latest country.
        Bundle state = new Bundle();
        state.putSerializable("country_in", mCountryIn);
        mParent.inBundle = state;

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("country_in", mCountryIn);
        super.onSaveInstanceState(outState);
    }
}
