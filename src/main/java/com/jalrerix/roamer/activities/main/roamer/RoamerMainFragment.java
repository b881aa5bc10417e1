/*
 * Builds and refreshes the main screen's navigation drawer: a credit block with a top-up button,
 * three call-routing toggles, and a list with earn-credit, caller ID, settings, rates and FAQ
 * rows. onCreate builds the rows that need no view, and onCreateView inflates the layout, wires
 * the buttons and fixes the row order. Both must run before any update method touches these
 * fields. updateCallback re-reads the user's preferences and pushes them into the views, with each
 * step posted through runOnUiThread. While the fragment is resumed, a ConnectionReceiver refreshes
 * the two call toggles on every connectivity broadcast.
 */
package com.jalrerix.roamer.activities.main.roamer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.framework.views.RoamerLinearLayout;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.TermsActivity;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.jalrerix.roamer.activities.main.MainPagerAdapter;
import com.jalrerix.roamer.activities.rates.RatesActivity;
import com.jalrerix.roamer.activities.settings.SettingsActivity;
import com.jalrerix.roamer.activities.settings.SettingsDefinitions;
import com.jalrerix.roamer.activities.settings.views.SettingsCustomView;
import com.jalrerix.roamer.activities.settings.views.SettingsItemGroup;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithIcon;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithValue;
import com.jalrerix.roamer.activities.settings.views.SettingsItemWithValueBubble;
import com.jalrerix.roamer.activities.settings.views.SettingsList;
import com.jalrerix.roamer.activities.share.EarnCreditActivity;
import com.jalrerix.roamer.activities.topup.TopUpController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.controllers.DialogController;
import com.jalrerix.roamer.currencies.CurrencyController;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.ScreenUtils;
import com.jalrerix.roamer.utils.Utils;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Observer;

public class RoamerMainFragment extends RoamerFragment implements Observer, HTTPDataReceiver {

	/**
	 * Host activity, cast in onCreate; the cast throws ClassCastException if the fragment is
	 * attached to any other activity type.
	 */
	private MainActivity mParent;
	public String mSearchString = "";
	public CurrencyController mCurrencyController;
	/**
	 * Created in onCreate from the host activity; its hasConnection answer decides the checked
	 * state of the make-calls and receive-calls toggles.
	 */
	public ConnectionUtils mRoamerConnection;

	/* Drawer view components. */
	RoamerLinearLayout mDrawerButtonLocalSIM;
	RoamerLinearLayout mDrawerButtonMakeCalls;
	RoamerLinearLayout mDrawerButtonReceiveCalls;
	TextView mDrawerCredits;
	View mTopUpButton;

	/* Setting List views. */
	SettingsItemWithIcon mSettingSettings;
	SettingsItemWithIcon mSettingRates;
	SettingsItemWithIcon mSettingFAQ;
	SettingsItemWithValue mSettingCallerID;
	SettingsCustomView mSettingCredits;
	SettingsCustomView mSettingCallForwarding;
	/**
	 * Shown only while a personal promo code is stored, and badged until the row has been tapped
	 * once.
	 */
	SettingsItemWithValueBubble mSettingFreeCredit;

	/* Base variables for view handling. */
	private View mView;
	LayoutInflater mInflater;
	/**
	 * Filled and drawn once in onCreateView. Later visibility changes reach the screen only
	 * through another drawItems call, and onResume calls update on it before each refresh.
	 */
	SettingsList mSettingsList;

	/* Extra variables for the UI. */
	float mDisabledToggleAlpha = 0.4f;

	/* Receiver for network connectivity. */
	ConnectionReceiver mConnectionReceiver;

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * @return A new instance of fragment RoamerMainFragment.
	 */
	public static RoamerMainFragment newInstance() {
		// Passes null, so the fragment gets a null arguments Bundle.
		return newInstance(null);
	}

	public static RoamerMainFragment newInstance(Bundle args) {
		RoamerMainFragment fragment = new RoamerMainFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rows whose handlers only need mParent are built here, before any view exists.
		// onCreateView later sets their padding and margin and adds them to mSettingsList.
		mParent = (MainActivity) getActivity();
		mCurrencyController = CurrencyController.getInstance();
		mRoamerConnection = new ConnectionUtils(mParent);

		mSettingRates = new SettingsItemWithIcon(R.drawable.drawer_ic_rates, getString(R.string.menu_rates), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mParent.launchActivity(RatesActivity.class);
			}
		});
		mSettingCallerID = new SettingsItemWithValue(R.drawable.ic_settings_caller_id, getString(R.string.DR_CALLER_ID_SECTION),null, new SettingsItemWithValue.Getter() {
			@Override
			public String generate() {
				// The stored caller ID encodes three cases. Null shows the home number, the
				// literal "unknown" shows the anonymous label, and any other value shows the
				// foreign-number preference with a plus sign rather than the stored value itself.
				String callerId = mRoamerUser.Preferences.CALLER_ID.get();

				return callerId == null ? mRoamerUser.Preferences.PHONE_NUMBER.get() : callerId.equals("unknown") ? getString(R.string.DR_CALLER_ID_ANONYMOUS) : "+" + mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rows must stay in the order the switch in onSelection expects: 0 anonymous, 1
				// home number, 2 foreign number. The last row is offered only when the traveling
				// status is 3.
				ArrayList<String> items = new ArrayList<>();
				items.add(mRoamerActivity.getString(R.string.DR_CALLER_ID_ANONYMOUS));
				items.add(mRoamerUser.Preferences.PHONE_NUMBER.get());
				if (mRoamerUser.Preferences.TRAVELING_STATUS.get() == 3)
					items.add("+" + mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get());
				// toArray fills the presized buffer and returns it, giving MaterialDialog a plain
				// String array.
				String[] buffer = new String[items.size()];
				String[] itemsArray = items.toArray(buffer);
				new MaterialDialog.Builder(mRoamerActivity)
						.title(R.string.DR_CALLER_ID_ACTION_TITLE)
						.items(itemsArray)
						.positiveText(R.string.dialog_button_cancel)
						.itemsCallback(new MaterialDialog.ListCallback() {
							@Override
							public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
								// which is the tapped row index. Each case stores the matching
								// preference and then calls updateCallerId to refresh the row and
								// maybe show the change dialog. Case 2 stores the foreign number
								// without a plus sign, and updateCallerId adds one for display.
								switch (which) {
									case 0:
										mRoamerUser.Preferences.CALLER_ID.set("unknown");
										updateCallerId();
										break;
									case 1:
										mRoamerUser.Preferences.CALLER_ID.set(null);
										updateCallerId();
										break;
									case 2:
										mRoamerUser.Preferences.CALLER_ID.set(mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get());
										updateCallerId();
										break;
								}
							}
						}).show();
			}
		});
		mSettingSettings = new SettingsItemWithIcon(R.drawable.drawer_ic_settings, getString(R.string.menu_settings), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mParent.launchActivity(SettingsActivity.class);
			}
		});
		mSettingFAQ = new SettingsItemWithIcon(R.drawable.drawer_ic_faq, getString(R.string.menu_faq), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String locale;
				locale = mRoamerUser.Preferences.LOCALE.get();
				// A missing or empty locale falls back to "en"; otherwise it is lowercased, so
				// "EN" becomes "en", and then used as a path segment of the support page address.
				if (!Utils.isStringEmpty(locale)){
					locale = locale.toLowerCase();
				}else{
					locale = "en";
				}
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/hc/" + locale + "/categories/200117921"));
				startActivity(browserIntent);
				AppTracker.getInstance().trackEvent("Page view", "FAQ", "From navigation drawer");
			}
		});
		mSettingFreeCredit = new SettingsItemWithValueBubble(R.drawable.drawer_ic_earn_credit, getString(R.string.dr_earn_credit), null, new SettingsItemWithValue.Getter() {
			@Override
			public String generate() {
				return null;
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mParent.launchActivity(EarnCreditActivity.class);
				// Setting this flag makes the next checkNewBadge run hide the badge on this row.
				mRoamerUser.Preferences.EARN_CREDIT_PRESSED.set(true);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mInflater = inflater;

		// Inflate the root view of the fragment.
		mView = mInflater.inflate(R.layout.fragment_roamer, container, false);
		String version = mRoamerUser.getApplicationVersionName();

		// Version names containing "dev" get the version code appended. For example, name 2.1-dev
		// with code 57 shows as "2.1-dev (57)".
		if (version.contains("dev")){
			version += " (" + mRoamerUser.getApplicationVersionCode() + ")";
		}

		TextView bottomVersion = (TextView) mView.findViewById(R.id.drawer_version);
		bottomVersion.setText(version);

		ImageView roamerLogo = (ImageView) mView.findViewById(R.id.roamer_logo);
		// SRC_IN paints every non-transparent pixel of the logo in the fixed light grey and keeps
		// only the image's alpha.
		roamerLogo.setColorFilter(Color.parseColor("#e3e3e3"), PorterDuff.Mode.SRC_IN);
		roamerLogo.setImageResource(R.drawable.roamer_logo_text);

		TextView termsButton = (TextView) mView.findViewById(R.id.drawer_terms);
		// Wrapping the label in u tags makes Html.fromHtml render it underlined.
		termsButton.setText(Html.fromHtml("<u>" + mRoamerActivity.getString(R.string.drawer_item_terms) + "</u>"));
		termsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRoamerActivity.launchActivity(TermsActivity.class);
			}
		});

		// The credits and forwarding blocks are inflated with attachToRoot false. They reach the
		// screen only after being wrapped as SettingsCustomView rows and added to mSettingsList
		// below.
		View creditsContainer = mInflater.inflate(R.layout.activity_main_drawer_credits, container, false);
		mSettingCredits = new SettingsCustomView(creditsContainer);
		mDrawerCredits = (TextView) creditsContainer.findViewById(R.id.drawer_credits);
		TextView addCreditText = (TextView) creditsContainer.findViewById(R.id.add_credit_text);
		addCreditText.setText(getString(R.string.menu_top_up).toUpperCase());
		mTopUpButton = creditsContainer.findViewById(R.id.drawer_top_up_button);
		mTopUpButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				TopUpController.openTopUp(mRoamerActivity);
			}
		});

		View callForwardingContainer = mInflater.inflate(R.layout.activity_main_drawer_forwarding_buttons, container, false);
		mSettingCallForwarding = new SettingsCustomView(callForwardingContainer);

		mDrawerButtonLocalSIM = (RoamerLinearLayout) callForwardingContainer.findViewById(R.id.button_local_sim);
		mDrawerButtonLocalSIM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				extras.putInt("fragmentEnum", SettingsDefinitions.FRAGMENT_LOCAL_SIM);
				mParent.launchActivity(SettingsActivity.class, extras);
			}
		});
		// The same settings page opens while the button is disabled. updateLinkSimSwitch disables
		// it when no foreign number is stored and the user is not abroad, so a tap still leads
		// somewhere.
		mDrawerButtonLocalSIM.setOnClickDisabledListener(new RoamerLinearLayout.OnClickDisabledListener() {
			@Override
			public void onClickDisabled() {
				Bundle extras = new Bundle();
				extras.putInt("fragmentEnum", SettingsDefinitions.FRAGMENT_LOCAL_SIM);
				mParent.launchActivity(SettingsActivity.class, extras);
			}
		});

		mDrawerButtonMakeCalls = (RoamerLinearLayout) callForwardingContainer.findViewById(R.id.button_make_calls);
		mDrawerButtonMakeCalls.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any positive balance opens the dialer tab. A balance of zero or less opens
				// top-up instead.
				if (mRoamerUser.Preferences.BALANCE.get() > 0.00)
					 mParent.changeTab(MainPagerAdapter.TAB_DIALER);
				else
					TopUpController.openTopUp(mRoamerActivity);
			}
		});

		mDrawerButtonReceiveCalls = (RoamerLinearLayout) callForwardingContainer.findViewById(R.id.button_receive_calls);
		mDrawerButtonReceiveCalls.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				extras.putInt("fragmentEnum", SettingsDefinitions.FRAGMENT_RECEIVE_CALLS);
				mParent.launchActivity(SettingsActivity.class, extras);
			}
		});
		// updateDrawerOutCallsStatus disables this button for unsupported users, and a tap while
		// disabled still opens the receive-calls settings page.
		mDrawerButtonReceiveCalls.setOnClickDisabledListener(new RoamerLinearLayout.OnClickDisabledListener() {
			@Override
			public void onClickDisabled() {
				Bundle extras = new Bundle();
				extras.putInt("fragmentEnum", SettingsDefinitions.FRAGMENT_RECEIVE_CALLS);
				mParent.launchActivity(SettingsActivity.class, extras);
			}
		});

		mSettingsList = (SettingsList) mView.findViewById(R.id.settings_list);
		mSettingsList.setShadowHeight(ScreenUtils.convertDIPToPixels(mRoamerActivity, 20));
		mSettingsList.setShadowAlpha(0.5f);
		mSettingsList.dividerLeftMargin = 62;

		SettingsItemGroup groupCalls = new SettingsItemGroup(getString(R.string.drawer_section_calls));
		groupCalls.setTitleTextSize(10);
		SettingsItemGroup groupOther = new SettingsItemGroup(getString(R.string.drawer_section_other));
		groupOther.setTitleTextSize(10);

		mSettingRates.setExtraIconPadding(6);
		mSettingCallerID.setExtraIconPadding(6);
		mSettingSettings.setExtraIconPadding(6);
		mSettingFAQ.setExtraIconPadding(6);
		mSettingFreeCredit.setExtraIconPadding(6);
		mSettingRates.setIconMarginRight(ScreenUtils.convertDIPToPixels(mRoamerActivity, 15));
		mSettingCallerID.setIconMarginRight(ScreenUtils.convertDIPToPixels(mRoamerActivity, 15));
		mSettingSettings.setIconMarginRight(ScreenUtils.convertDIPToPixels(mRoamerActivity, 15));
		mSettingFAQ.setIconMarginRight(ScreenUtils.convertDIPToPixels(mRoamerActivity, 15));
		mSettingFreeCredit.setIconMarginRight(ScreenUtils.convertDIPToPixels(mRoamerActivity, 15));

		// The order of the addItem calls is the on-screen order. The two titled groups sit above
		// the forwarding block and above the remaining rows.
		mSettingsList.addItem(mSettingCredits);
		mSettingsList.addItem(groupCalls);
		mSettingsList.addItem(mSettingCallForwarding);
		mSettingsList.addItem(groupOther);
		mSettingsList.addItem(mSettingFreeCredit);
		mSettingsList.addItem(mSettingCallerID);
		mSettingsList.addItem(mSettingSettings);
		mSettingsList.addItem(mSettingRates);
		mSettingsList.addItem(mSettingFAQ);
		mSettingsList.drawItems();

		// Initial balance text. updateCallback rewrites it with the same format on every refresh.
		mDrawerCredits.setText(mCurrencyController.formatPrice(mRoamerUser.Preferences.BALANCE.get(), CurrencyController.DisplayPriceFormat.EMPTY_ZEROS, false));

		return mView;
	}

	@Override
	public void onDataReceived(HTTPDataEvent data) {
		// Not used.
	}

	private void updateCallerId() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSettingCallerID.update();

				// Builds the display form of the current caller ID. Null becomes the home number,
				// and "unknown" becomes the anonymous label with its first letter uppercased.
				// Anything else gets a plus sign, so a stored 123 shows as "+123".
				String currentCallerId = mRoamerUser.Preferences.CALLER_ID.get();
				if (currentCallerId == null) {
					currentCallerId = mRoamerUser.Preferences.PHONE_NUMBER.get();
				} else if ("unknown".equals(currentCallerId)) {
					currentCallerId = getString(R.string.DR_CALLER_ID_ANONYMOUS);
					currentCallerId = currentCallerId.substring(0, 1).toUpperCase() + currentCallerId.substring(1);
				} else {
					currentCallerId = "+" + currentCallerId;
				}

				// The proposed ID depends on traveling status 3 alone. In that status, a user
				// already abroad gets the foreign number with a plus sign and any other user gets
				// the home number. Every other status leaves it null.
				String proposedCallerID = null;
				if (mRoamerUser.Preferences.ALREADY_ABROAD.get() && mRoamerUser.Preferences.TRAVELING_STATUS.get() == 3) {
					proposedCallerID = "+" + mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get();
				} else if (mRoamerUser.Preferences.TRAVELING_STATUS.get() == 3) {
					proposedCallerID = mRoamerUser.Preferences.PHONE_NUMBER.get();
				}

				// The dialog appears only while CALLER_ID_CHANGE_MSG is true and the status is 3,
				// and the flag is then cleared even when no dialog shows. The dialog is skipped
				// when the two match. For example, foreign number 123 stored by case 2 while
				// abroad gives "+123" on both sides.
				if (mRoamerUser.Preferences.CALLER_ID_CHANGE_MSG.get() && mRoamerUser.Preferences.TRAVELING_STATUS.get() == 3) {
					if (!currentCallerId.equals(proposedCallerID))
						DialogController.infoDialog(getString(R.string.CALLER_ID_CHANGE_TITLE), getString(R.string.CALLER_ID_CHANGE_BODY_FORMAT, currentCallerId, proposedCallerID), mRoamerActivity);
					mRoamerUser.Preferences.CALLER_ID_CHANGE_MSG.set(false);
				}
			}
		});
	}

	/**
	 * Empty or missing promo text hides the earn-credit row. drawItems is called only when
	 * visibility actually flips, not on every refresh.
	 */
	private void updateEarnCredit() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Utils.isStringEmpty(mRoamerUser.Preferences.PERSONAL_PROMO.get())) {
					if (mSettingFreeCredit.isVisible()) {
						mSettingFreeCredit.setVisible(false);
						mSettingsList.drawItems();
					}
				} else {
					if (!mSettingFreeCredit.isVisible()) {
						mSettingFreeCredit.setVisible(true);
						mSettingsList.drawItems();
					}
				}
			}
		});
	}

	public void updateDrawerParkToggle() {
		// The status is read on the calling thread before the runnable is posted, so the switch
		// uses that snapshot.
		final int status = mRoamerUser.GetTravelingStatus();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Status 2 selects the toggle and checks it only while there is no connection.
				// Status 3 selects it unchecked, and any other status leaves it unselected and
				// unchecked.
				switch (status) {
					case 2:
						mDrawerButtonReceiveCalls.setSelected(true);
						if (!mRoamerConnection.hasConnection()) {
							mDrawerButtonReceiveCalls.setChecked(true);
						} else {
							mDrawerButtonReceiveCalls.setChecked(false);
						}
						break;
					case 3:
						mDrawerButtonReceiveCalls.setSelected(true);
						mDrawerButtonReceiveCalls.setChecked(false);
						break;
					default:
						mDrawerButtonReceiveCalls.setSelected(false);
						mDrawerButtonReceiveCalls.setChecked(false);
				}
			}
		});
	}

	public void updateLinkSimSwitch() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A stored foreign number selects and enables the local SIM button at full alpha.
				// Without one, it is enabled at full alpha only when the user is abroad, and
				// otherwise disabled and dimmed to mDisabledToggleAlpha.
				if (!Utils.isStringEmpty(mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.get())) {
					mDrawerButtonLocalSIM.setSelected(true);
					mDrawerButtonLocalSIM.setEnabled(true);
					ViewHelper.setAlpha(mDrawerButtonLocalSIM, 1);
				} else {
					mDrawerButtonLocalSIM.setSelected(false);
					if (mRoamerUser.isAbroad()) {
						mDrawerButtonLocalSIM.setEnabled(true);
						ViewHelper.setAlpha(mDrawerButtonLocalSIM, 1);
					} else {
						mDrawerButtonLocalSIM.setEnabled(false);
						ViewHelper.setAlpha(mDrawerButtonLocalSIM, mDisabledToggleAlpha);
					}
				}
			}
		});
	}

	private void updateDrawerOutCallsStatus() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Every branch selects the make-calls button. It ends up checked only when there
				// is neither a network connection nor GSM available.
				if (mRoamerConnection.hasConnection()
						&& mCallController.isGSMAvailable()) {
					mDrawerButtonMakeCalls.setSelected(true);
					mDrawerButtonMakeCalls.setChecked(false);
				} else if (mCallController.isGSMAvailable()) {
					mDrawerButtonMakeCalls.setSelected(true);
					mDrawerButtonMakeCalls.setChecked(false);
				} else if (mRoamerConnection.hasConnection()) {
					mDrawerButtonMakeCalls.setSelected(true);
					mDrawerButtonMakeCalls.setChecked(false);
				} else {
					mDrawerButtonMakeCalls.setSelected(true);
					mDrawerButtonMakeCalls.setChecked(true);
				}

				if (mRoamerUser.getUserStatus() == User.STATUS.FORGOT_PARK) {
				}

				if (mRoamerUser.GetTravelingStatus() < 2
						|| mRoamerUser.GetTravelingStatus() == 2
						&& !mRoamerConnection.hasConnection()) {
				} else if (mRoamerUser.GetTravelingStatus() == 2) {
				} else if (mRoamerUser.Preferences.PARK_INCOMING_TYPE.get() ==  1 && mRoamerConnection.hasConnection()) {
				}

				// Receive calls is enabled at full alpha for supported users and disabled and
				// dimmed otherwise, independent of connectivity.
				if (!mRoamerUser.isSupported()) {
					mDrawerButtonReceiveCalls.setEnabled(false);
					ViewHelper.setAlpha(mDrawerButtonReceiveCalls, mDisabledToggleAlpha);
				} else {
					mDrawerButtonReceiveCalls.setEnabled(true);
					ViewHelper.setAlpha(mDrawerButtonReceiveCalls, 1);
				}

			}
		});
	}

	private void checkNewBadge() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The badge shows until EARN_CREDIT_PRESSED is set by tapping the earn-credit row.
				if (mRoamerUser.Preferences.EARN_CREDIT_PRESSED.get())
					mSettingFreeCredit.setBadgeVisible(false);
				else
					mSettingFreeCredit.setBadgeVisible(true);
			}
		});
	}

	/**
	 * Being an inner class lets it call the fragment's update methods directly. On each
	 * connectivity change it refreshes the make-calls and receive-calls toggles.
	 */
	public class ConnectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				updateDrawerOutCallsStatus();
				updateDrawerParkToggle();
			}
		}
	}

	/*
	The update callback for this fragment.
	Contains views to be updated on the ui thread.
	 */
	@Override
	protected void updateCallback() {
		// Each refresher reads preferences fresh, so this one call resyncs the whole drawer with
		// the stored state.
		super.updateCallback();

		checkNewBadge();
		updateCallerId();
		updateEarnCredit();
		updateDrawerParkToggle();
		updateLinkSimSwitch();
		updateDrawerOutCallsStatus();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same format as the initial text in onCreateView, so the balance looks identical
				// before and after a refresh.
				mDrawerCredits.setText(mCurrencyController.formatPrice(mRoamerUser.Preferences.BALANCE.get(), CurrencyController.DisplayPriceFormat.EMPTY_ZEROS, false));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is made on every resume, and onPause unregisters it, keeping each
		// registration paired with one removal.
		mConnectionReceiver = new ConnectionReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// onReceive checks for this same action.
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mParent.registerReceiver(mConnectionReceiver, intentFilter);

		// The list is updated before updateCallback so the rows hold current values before the
		// visibility and badge checks run.
		mSettingsList.update();
		// A status answer that came before this page listened is shown too.
		updateCallback();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is non-null after the first onResume. The next onResume replaces it with a
		// fresh instance rather than reusing this one.
		if (mConnectionReceiver != null) mParent.unregisterReceiver(mConnectionReceiver);
	}
}
