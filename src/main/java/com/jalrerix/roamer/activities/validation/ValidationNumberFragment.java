package com.jalrerix.roamer.activities.validation;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.TermsActivity;
import com.jalrerix.roamer.activities.parking.ParkController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.api.http.HTTPDataRequestCode;
import com.jalrerix.roamer.countries.CountriesDatabaseHelper;
import com.jalrerix.roamer.countries.CountrySelectionActivity;
import com.jalrerix.roamer.countries.models.Country;
import com.jalrerix.roamer.user.UserAuthController;
import com.jalrerix.roamer.utils.SimUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Phone-entry step of validation. It checks premium status first, then registers, changes the home
 * number or requests authentication depending on the parent activity's flags.
 */
public class ValidationNumberFragment extends RoamerFragment implements HTTPDataReceiver
{
	private ValidationActivity mParent;
	CountriesDatabaseHelper mCountriesDB;

	private View mView;
	private TextView mCountrySelect, mPhoneCode;
	TextView mCountryLabel, mNumberLabel;
	TextView mNumberDescription;
	private View mButtonNext;
	View mButtonTerms;
	private View mButtonContainer;
	private TextView mPhoneNumber;

	Country selectedCountry;

	// Track whether user selected a Country
	public boolean countrySelected = false;
	private boolean onCreate = true;
	
	boolean wrongCountryCode = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mCountriesDB = RoamerDatabase.getInstance(mRoamerActivity).CountriesDB;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mParent = (ValidationActivity) getActivity();

		mView = inflater.inflate(R.layout.fragment_validation_number, container, false);
		mCountryLabel = (TextView) mView.findViewById(R.id.label_country);
		mNumberLabel = (TextView) mView.findViewById(R.id.label_number);
		mNumberDescription = (TextView) mView.findViewById(R.id.label_number_description);

		if (mParent.foreignSim)
		{
			mCountryLabel.setText(R.string.validation_number_foreign_country_label);
			mNumberLabel.setText(R.string.validation_number_foreign_phone_label);
		}
		else
		{
			mCountryLabel.setText(R.string.validation_number_country_label);
			mNumberLabel.setText(R.string.validation_number_phone_label);
		}

		mButtonNext = mView.findViewById(R.id.button_next);
		mButtonNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendAuth();
			}
		});

		// Phone number field; re-evaluates the next button on every change
		mPhoneNumber = (TextView) mView.findViewById(R.id.phone_number);
		mPhoneNumber.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			@Override
			public void afterTextChanged(Editable s)
			{
				numberChanged();
			}
		});

		mPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// ADJUST_RESIZE shrinks the window when the keyboard opens, and the global layout
				// height check depends on that shrink.
				if (hasFocus)
					mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});

		mPhoneCode = (TextView) mView.findViewById(R.id.phone_code);
		mPhoneCode.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			@Override
			public void afterTextChanged(Editable s)
			{
				updateCountryByCode(s.toString());
				numberChanged();
			}
		});

		mCountrySelect = (TextView) mView.findViewById(R.id.country_select);

		// Legal text
		mButtonTerms = mView.findViewById(R.id.button_terms);
		mButtonTerms.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mParent.launchActivity(TermsActivity.class);
			}
		});

		mButtonContainer = mView.findViewById(R.id.next_button_container);

		// ViewTreeObserver helps capture whether the soft keyboard is present
		mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Capture the difference between the height of the root view,
				// and the height of the view (these will give us the height of the soft keyboard)
				int heightDiff = mView.getRootView().getHeight() - mView.getHeight();
				float heightDiffDP = Utils.convertPixelsToDp(heightDiff, mParent.getApplicationContext());

				// Get the view's height in DP intead of px; this will be used in calculating which
				// views to show, depending on screen size
				float heightDP = Utils.convertPixelsToDp(mView.getHeight(), mParent.getApplicationContext());

				// Treats more than 150 dp of difference as the keyboard being shown. For example,
				// a 1920 px root and a 1100 px view at density 3 give 820 px, about 273 dp.
				// Smaller views hide more labels, below 290 dp and then below 245 dp.
				if (heightDiffDP > 150)
				{
					// Soft keyboard is present; hide currently unnecessary content
					mView.findViewById(R.id.margin_layout).setVisibility(View.GONE);
					if (heightDP < 290)
						mNumberLabel.setVisibility(View.GONE);
					if (heightDP < 245)
						mCountryLabel.setVisibility(View.GONE);

					mButtonTerms.setVisibility(View.GONE);
				}
				else
				{
					// Soft keyboard is not present; show all the content
					mView.findViewById(R.id.margin_layout).setVisibility(View.VISIBLE);
					mNumberLabel.setVisibility(View.VISIBLE);
					mCountryLabel.setVisibility(View.VISIBLE);
					mButtonContainer.setVisibility(View.VISIBLE);
					mButtonTerms.setVisibility(View.VISIBLE);
				}

			}
		});

		// Open intent to navigate to CountrySelectionActivity
		mView.findViewById(R.id.country_select).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent countrySelectionIntent = new Intent(mParent, CountrySelectionActivity.class);
				// Pass the search hint to be displayed on the CountrySelectionActivity's EditText
				if(mParent.foreignSim)
					countrySelectionIntent.putExtra("search_hint_text",getString(R.string.country_selection_activity_search_hint_foreign));
				else
					countrySelectionIntent.putExtra("search_hint_text",getString(R.string.country_selection_activity_search_hint_home));
				
				// Pass the default country to be displayed on the CountrySelectionActivity when the screen is first opened
				countrySelectionIntent.putExtra("default_country", mCountryUtils.getSimCountry().getIso());
				// onActivityResult does not check this request code.
				startActivityForResult(countrySelectionIntent, 1);
			}
		});

		String authCountry;
		if(mParent.foreignSim)
			authCountry = mRoamerUser.Preferences.AUTH_COUNTRY_FOREIGN.get();
		else
			authCountry = mRoamerUser.Preferences.AUTH_COUNTRY.get();
		if (authCountry != null && !authCountry.isEmpty())
		{
			selectedCountry = mCountryUtils.getCountryByIso(authCountry);
		}
		// Falls back to the SIM country when no stored ISO exists or it does not resolve.
		if (selectedCountry == null)
			selectedCountry = mCountryUtils.getSimCountry();

		// Setting the code text fires the code watcher, which looks the prefix up again and keeps
		// selectedCountry, whose code it is. The watcher runs synchronously, so
		// setCountryCodeText's final wrongCountryCode = false overrides whatever the lookup set.
		setCountryCodeText(selectedCountry.getCode(),selectedCountry.getName());
		mPhoneNumber.setText(mParent.foreignSim?mRoamerUser.Preferences.AUTH_PHONE_NUMBER_FOREIGN.get():mRoamerUser.Preferences.AUTH_PHONE_NUMBER.get());
		numberChanged();

		return mView;
	}

	private void updateCountryByCode(String prefix)
	{
		Country country = mCountriesDB.getCountryByPrefix(prefix);
		// Starts as wrong and is cleared only on a prefix match. An empty prefix therefore keeps
		// the next button disabled. An unknown prefix leaves selectedCountry at the previous
		// country.
		wrongCountryCode = true;
		if (prefix.isEmpty())
			mCountrySelect.setText(R.string.validation_number_choose_country);
		else if (country != null)
		{
			// A chosen country that has this code stays, though another country shares it.
			if (selectedCountry == null || !prefix.equals(selectedCountry.getCode()))
				selectedCountry = country;
			mCountrySelect.setText(selectedCountry.getName());
			wrongCountryCode = false;
		}
		else
		{
			mCountrySelect.setText(R.string.validation_number_wrong_code);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data != null)
		{
			// show the phone code from the selected country in the phone code EditText
			// and the country selected by the user in the country Button
			countrySelected = true;
			// Any non-null result counts as a selection; resultCode and requestCode are not
			// checked.
			selectedCountry = (Country) data.getSerializableExtra("country");
			// This method update the UI with the selected country information
			setCountryCodeText(selectedCountry.getCode(), selectedCountry.getName());
		}
		// With a home SIM and no country chosen yet, leaving CountrySelectionActivity
		// without a result closes the current ValidationActivity.
		else if(!mParent.foreignSim && !countrySelected)
		{
			// Returning with no data before any country was chosen ends the whole flow. Otherwise
			// onResume would relaunch the selector forever.
			mParent.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Method called to know if the countrySelectionIntent was called, and to set the status to the authStep counter to zero (the first step)
	 */
	// In any case, we set the authstep to zero.
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume until a selection arrives in onActivityResult, so the selector
		// keeps reopening for a home SIM.
		if(!mParent.foreignSim && !countrySelected)
		{
			// If sim in home country and country of origin has not been selected, start activity for result to select country
			// on onResume() only, migrating to onActivityResult() once country selected by user
			Intent countrySelectionIntent = new Intent(mParent, CountrySelectionActivity.class);
			countrySelectionIntent.putExtra("search_hint_text",getString(R.string.country_selection_activity_search_hint_home));
			countrySelectionIntent.putExtra("default_country", mCountryUtils.getSimCountry().getIso());
			countrySelectionIntent.putExtra("description_text", getString(R.string.country_selection_login_description));
			startActivityForResult(countrySelectionIntent, 1);
		}
		// Each return to this screen restarts the stored auth step at zero for the active SIM
		// type.
		if (mParent.foreignSim)
			mRoamerUser.Preferences.AUTH_STEP_FOREIGN.set(0);
		else
			mRoamerUser.Preferences.AUTH_STEP.set(0);
		onCreate = false;
		mPhoneNumber.requestFocus();
	}

	/**
	 * Send an authentication request
	 * First asks the server whether the phone number is a premium number
	 */
	private void sendAuth()
	{
		// With no connection nothing happens, and no progress is shown.
		if (mParent.mConnection.hasConnection(true))
		{
			// Code and number are joined without "+". For example, code "44" and number "1234567"
			// give "441234567". The premium dialog adds "+" only for display.
			String phoneNumber = selectedCountry.getCode() + mPhoneNumber.getText().toString();
			showProgress(R.string.spinner_checking_number);
			ParkController.getInstance().checkPremium(this, phoneNumber);
		}
	}

	/**
	 * Requests authentication approval from server
	 */
	private void finishAuth()
	{

		// Progress from sendAuth is normally still showing here, so a lost connection must hide
		// it.
		if (mParent.mConnection.hasConnection(true))
		{
			showProgress(R.string.spinner_validation_requesting_code);
			String phoneNumber = selectedCountry.getCode() + mPhoneNumber.getText().toString();
			// Foreign SIMs register with the network's country ISO. Home SIMs either change the
			// home number or request authentication.
			if(mParent.foreignSim)
				ParkController.getInstance().register(this, phoneNumber, SimUtils.getNetCountryISO());
			else if(mParent.changeHomeNumber)
				UserAuthController.getInstance().changeHomeNumber(this, phoneNumber);
			else
				UserAuthController.getInstance().requestAuthentication(this, phoneNumber);
		}
		else
			hideProgress();
	}

	/**
	 * Called when the phone number or the phone code changes
	 * Will enable or disable the next button depending on the length of the number
	 */
	private void numberChanged()
	{
		// At least 5 characters are required, and the code must match a country. Non-digit
		// characters are not checked here.
		if (mPhoneNumber.getText().length() > 4 && !wrongCountryCode)
			mButtonNext.setEnabled(true);
		else
			mButtonNext.setEnabled(false);
	}
	
	private void setCountryCodeText(String code, String name)
	{
		mCountrySelect.setText(name);
		mPhoneCode.setText(code);
		// Runs after the watcher triggered by mPhoneCode.setText, so it clears any wrong-code flag
		// that lookup raised.
		wrongCountryCode = false;
	}
	
	@Override
	public void onDataReceived(HTTPDataEvent data)
	{
		try
		{
			HTTPDataRequestCode requestCode = data.getRequestCode();

			switch (requestCode)
			{
				case CHECK_PREMIUM:
					if (!data.hasError())
					{
						try
						{
							boolean is_premium;
							JSONObject response = new JSONObject((String) data.getData());
							// Any value other than 1 is treated as not premium. A missing key or
							// non-JSON body lands in the catch, which hides progress without an
							// error message.
							is_premium = response.getInt("premium") == 1;
							if(is_premium)
							{
								hideProgress();
								AlertDialogBuilder builder = new AlertDialogBuilder(mRoamerActivity);
								builder.setTitle(R.string.dialog_number_premium_title)
								.setMessage(getString(R.string.dialog_number_premium_body, "+"+selectedCountry.getCode()+mPhoneNumber.getText().toString()))
								.setPositiveButton(R.string.dialog_button_proceed, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										finishAuth();
									}
								})
								.setNegativeButton(R.string.dialog_button_cancel,null);
								builder.showOnUIThread();
							}
							else
								finishAuth();
						}
						catch(Exception e)
						{
							hideProgress();							
						}
					}
					else
					{
						hideProgress();
						showError(data.getErrorCode());
					}
					break;
				case AUTHENTICATE:
					hideProgress();
					if (!data.hasError())
					{
						// Preferences are saved before parsing, so they persist even if the body
						// cannot be parsed.
						mRoamerUser.Preferences.AUTH_TIME.set(Calendar.getInstance().getTimeInMillis());
						mRoamerUser.Preferences.AUTH_COUNTRY.set(selectedCountry.getIso());
						mRoamerUser.Preferences.AUTH_PHONE_NUMBER.set(mPhoneNumber.getText().toString());

						try
						{
							JSONObject json = new JSONObject((String) data.getData());
							// optString yields "" for missing keys, so only the empty checks
							// matter. getString below throws instead for a missing user_status or
							// home_location.
							String proxy = json.optString("proxy");
							String forwardString = json.optString("forward_string");
							String unForwardString = json.optString("unforward_string");
							String userStatus = json.getString("user_status");
							String homeLocation = json.getString("home_location");
							if(proxy != null && !proxy.isEmpty())
							{
								mRoamerUser.Preferences.PROXY.set(proxy);
								// Forward strings are stored only when a proxy is present.
								if(forwardString != null && !forwardString.isEmpty())
									mRoamerUser.Preferences.FORWARD_STRING.set(forwardString);
								if(unForwardString != null && !unForwardString.isEmpty())
									mRoamerUser.Preferences.UN_FORWARD_STRING.set(unForwardString);
							}
							if(userStatus != null && !userStatus.isEmpty())
								mRoamerUser.Preferences.TRAVELING_STATUS.set(Integer.valueOf(userStatus));
							if(homeLocation != null && !homeLocation.isEmpty())
								mRoamerUser.Preferences.HOME_COUNTRY.set(homeLocation);
						}
						catch(Exception e){e.printStackTrace();}
						mParent.showValidatePin(true);
					}
					else
					{
						showError(data.getErrorCode());
					}
					break;
				case CHANGE_HOME_NUMBER:
					hideProgress();
					if (!data.hasError())
					{
						mRoamerUser.Preferences.AUTH_TIME.set(Calendar.getInstance().getTimeInMillis());
						mRoamerUser.Preferences.AUTH_COUNTRY.set(selectedCountry.getIso());
						mRoamerUser.Preferences.AUTH_PHONE_NUMBER.set(mPhoneNumber.getText().toString());
						mParent.showValidatePin(true);
					}
					else
						showError(data.getErrorCode());
					break;
				case PARK_REGISTER:
					hideProgress();
					if (!data.hasError())
					{
						mRoamerUser.Preferences.AUTH_TIME.set(Calendar.getInstance().getTimeInMillis());
						// The foreign flow writes the *_FOREIGN keys, which onCreateView reads
						// back when foreignSim is set.
						mRoamerUser.Preferences.AUTH_COUNTRY_FOREIGN.set(selectedCountry.getIso());
						mRoamerUser.Preferences.AUTH_PHONE_NUMBER_FOREIGN.set(mPhoneNumber.getText().toString());
						mParent.showValidatePin(true);
					}
					else
						showError(data.getErrorCode());
					break;
			}
		}
		catch (Exception e)
		{
			// Any unexpected failure only hides progress; no error is shown.
			hideProgress();
		}
	}
	
}
