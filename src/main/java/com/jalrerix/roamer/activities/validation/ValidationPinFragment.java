/*
 * Collects a four-digit PIN and submits it for one of three flows, chosen by the parent activity's
 * foreignSim and changeHomeNumber flags: home-number authorization, home-number change, or
 * foreign-SIM registration. A PIN is submitted when the fourth digit is typed, when the verify
 * button is pressed, or when an incoming SMS containing "Roamer code:" supplies its last four
 * characters. A countdown, measured from the stored AUTH_TIME, hides the "call me" option until
 * pinTimeSeconds have passed, and a successful call request restarts it. Server replies come back
 * through onDataReceived. On a successful validation it records the number, clears the pending
 * auth preferences and finishes the activity; on an error it shows the error. The SMS receiver is
 * live only between onResume and onPause.
 */
package com.jalrerix.roamer.activities.validation;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.parking.ParkController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.countries.models.Country;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.user.UserAuthController;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.SimUtils;
import com.jalrerix.roamer.utils.Utils;
import com.melvirex.PushIntents;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ValidationPinFragment extends RoamerFragment implements HTTPDataReceiver {
	View mPinCall;
    private EditText mPin;
	TextView mPinTimerLabel;
    TextView mPinTimer;
    /**
     * Length of the wait before the call option appears. startPinTimer adds it to AUTH_TIME to
     * find when the countdown ends.
     */
    int pinTimeSeconds = 120;
    SMSReceiver mSMSReceiver;
	Country selectedCountry;
	
	private View mButtonVerify;
	private View mButtonChange;
	private View mView;
	private TextView mPinDescription;
	private ValidationActivity mParent;
	private CountDownTimer mTimer;
    private View mButtonContainer;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once in onCreate so that the same instance is registered in onResume and
        // unregistered in onPause.
        mSMSReceiver = new SMSReceiver(new SMSReceiver.SMSCallback() {
			@Override
			public void onReceived(final String message, final String number) {
				// The marker alone is 12 characters, so any matching message is long enough for
				// the four-character substring below.
				if ((!Utils.isStringEmpty(message)) && message.contains("Roamer code:")) {
                    // The PIN field and the validation request are touched only on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
							mLastPinLength = 4; // To force an automatic authentication, as it will be 0, so 4 > 0
                            // setText triggers pinChanged. With mLastPinLength already 4, it sees
                            // 4 > 4 as false and does not send, so the explicit call below sends
                            // the PIN exactly once.
                            mPin.setText(message.substring(message.length() - 4));
							sendPinValidation();
                        }
                    });
				}
			}
		});
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = (ValidationActivity) getActivity();

        mView = inflater.inflate(R.layout.fragment_validation_pin, container, false);
        
        mPinDescription = (TextView) mView.findViewById(R.id.pin_description);
        mButtonContainer = mView.findViewById(R.id.next_button_container);

        // Guesses that the soft keyboard is open from the gap between the root view's height and
        // this view's height. Example: root 800 dp and view 500 dp give a 300 dp gap, which is
        // over 150, so the change button and margin hide. The label stays because 500 is not under
        // 290. Both thresholds are checked against the view's own height in dp.
        mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	@Override 
       		public void onGlobalLayout() { 
           		int heightDiff = mView.getRootView().getHeight() - mView.getHeight();
                float heightDiffDP = Utils.convertPixelsToDp(heightDiff, mParent.getApplicationContext());
                float heightDP = Utils.convertPixelsToDp(mView.getHeight(), mParent.getApplicationContext());
                if (heightDiffDP > 150) { // if more than 150 dp, it's probably a keyboard...
                    mView.findViewById(R.id.button_change).setVisibility(View.GONE);
                    mView.findViewById(R.id.margin_layout).setVisibility(View.GONE);
                    if (heightDP < 290) mView.findViewById(R.id.label_code).setVisibility(View.GONE);
                    if (heightDP < 248) mButtonContainer.setVisibility(View.GONE);
                }
                else {
                    mView.findViewById(R.id.button_change).setVisibility(View.VISIBLE);
	                mView.findViewById(R.id.margin_layout).setVisibility(View.VISIBLE);
	                mView.findViewById(R.id.label_code).setVisibility(View.VISIBLE);
                    mButtonContainer.setVisibility(View.VISIBLE);
                }
           	}
        }); 

        mPinTimer = (TextView) mView.findViewById(R.id.pin_timer);
        mPinTimerLabel = (TextView) mView.findViewById(R.id.pin_timer_label);

		mPinCall = mView.findViewById(R.id.pin_call);

		// Nothing is requested without a connection. The service is picked from the same flags as
		// sendPinValidation, and the reply arrives in onDataReceived.
		mPinCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mParent.getConnectionUtils().hasConnection(true)) {
					mParent.showProgress(R.string.spinner_validation_call);
					if (mParent.foreignSim) {
						ParkController.getInstance().requestCall(ValidationPinFragment.this);
					} else {
						if(mParent.changeHomeNumber)
							UserAuthController.getInstance().requestChangeHomeNumberCall(ValidationPinFragment.this);
						else
							UserAuthController.getInstance().requestCall(ValidationPinFragment.this);
					}
				}
			}
		});

		mButtonVerify = mView.findViewById(R.id.button_verify);
		mButtonVerify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPinValidation();
			}
		});
		
		mButtonChange = mView.findViewById(R.id.button_change);
		mButtonChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                mParent.showValidateNumber(true);
			}
		});

		mPin = (EditText) mView.findViewById(R.id.pin_code);
		// Each edit runs pinChanged, which enables the verify button and may auto-submit.
		mPin.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Unused
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Unused
			}

			@Override
			public void afterTextChanged(Editable s) {
				pinChanged();
			}
		});

        // Sets the initial disabled state of the verify button for the empty field and syncs
        // mLastPinLength.
        pinChanged();
		
        // ADJUST_RESIZE makes the window shrink when the keyboard shows. The layout listener above
        // depends on that shrink to detect the keyboard.
        mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        // java.util.Timer runs on a background thread, so the focus request is posted back to the
        // UI thread. The 100 ms delay lets the view attach first. The timer ends its thread once
        // it has run.
        final Timer focusTimer = new Timer();
        focusTimer.schedule( 
        	new TimerTask(){
        		@Override
        		public void run() {
        			focusTimer.cancel();
        			runOnUiThread(new Runnable() {
        				public void run() {
        					mPin.requestFocus();
        				}
        			});
        		}
        	}, 100);
		
        // Passing no reset resumes the countdown from the stored AUTH_TIME instead of restarting
        // it.
        startPinTimer();
		return mView;
	}

	/**
	 * Takes the country ISO from AUTH_COUNTRY_FOREIGN or AUTH_COUNTRY and falls back to the SIM
	 * country when it is null or empty. It then prepends that country's code to the stored number,
	 * for example "44" + "12345" gives "4412345", with no leading "+". It also overwrites the
	 * selectedCountry field as a side effect.
	 */
	public String getCurrentFullNumber() {
		String authCountry;
		
		if (mParent.foreignSim) {
			authCountry = mRoamerUser.Preferences.AUTH_COUNTRY_FOREIGN.get();
		} else {
			authCountry = mRoamerUser.Preferences.AUTH_COUNTRY.get();
		}

		if ((authCountry != null) && (!authCountry.isEmpty())) {
			selectedCountry = mCountryUtils.getCountryByIso(authCountry);
		} else {
			selectedCountry = mCountryUtils.getSimCountry();
		}

		String code = selectedCountry.getCode();

		if (mParent.foreignSim) {
			return code + mRoamerUser.Preferences.AUTH_PHONE_NUMBER_FOREIGN.get();
		} else {
			return code + mRoamerUser.Preferences.AUTH_PHONE_NUMBER.get();
		}
	}
	
	private void updatePhoneNumber() {
		// The "+" is added here for display only.
		mPinDescription.setText(mParent.getString(R.string.validation_pin_description, ("+" + getCurrentFullNumber())));
	}
	
	/**
	 * Sends whatever text is in the field without checking its length. Every caller reaches it at
	 * four characters: pinChanged, the verify button (enabled only at length 4), and the SMS path.
	 * A foreign SIM is validated together with the current network's country ISO.
	 */
	private void sendPinValidation() {
		String pin = mPin.getText().toString();
		
		if (mParent.mConnection.hasConnection(true)) {
			mParent.showProgress(R.string.spinner_validation_authenticating);

			if (mParent.foreignSim) {
				ParkController.getInstance().validate(this, pin, SimUtils.getNetCountryISO());
			} else {
				if(mParent.changeHomeNumber)
                    UserAuthController.getInstance().requestChangeHomeNumberAuthorization(this, pin);
                else
                    UserAuthController.getInstance().requestAuthorization(this, pin);
			}
		}
	}
	
	public void startPinTimer() {
		startPinTimer(false);
	}
	
	/**
	 * The work is posted to the UI thread so callers such as onDataReceived can start the
	 * countdown from any thread. Cancelling the old timer first keeps a single countdown driving
	 * the views.
	 */
	public void startPinTimer(final boolean resetTimer) {
		mParent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mTimer != null) {
					mTimer.cancel();
				}
				if (resetTimer) {
					mRoamerUser.Preferences.AUTH_TIME.set(Calendar.getInstance().getTimeInMillis());
				}
				
				long timerStartValue = 0;
				
				// Remaining time is measured from the stored AUTH_TIME, so the countdown survives
				// the fragment being rebuilt. Example: AUTH_TIME stamped 30 s ago gives 120000 -
				// 30000 = 90000 ms left.
				timerStartValue = ((mRoamerUser.Preferences.AUTH_TIME.get() + (pinTimeSeconds * 1000)) - Calendar.getInstance().getTimeInMillis());

				// With no time left, the call option replaces the countdown.
				if (timerStartValue <= 0) {
					mPinTimer.setVisibility(View.GONE);
					mPinTimerLabel.setVisibility(View.GONE);
					mPinCall.setVisibility(View.VISIBLE);
				} else {
					mPinTimer.setVisibility(View.VISIBLE);
					mPinTimerLabel.setVisibility(View.VISIBLE);
					mPinCall.setVisibility(View.GONE);
					// Ticking every 500 ms keeps the displayed second from lagging behind the real
					// time.
					mTimer = new CountDownTimer(timerStartValue, 500) {
						@Override
						public void onTick(long millisUntilFinished) {
							// Example: 95000 ms gives 95 % 60 = 35 seconds and 95000 / 60000 = 1
							// minute, shown as "01:35".
							int sec = (int) (millisUntilFinished / 1000) % 60;
							int min = (int) (millisUntilFinished / 60000 % 60);
							String st = "", sm = "";
							
							if (sec < 10) {
								st = "0" + sec;
							} else {
								st = "" + sec;
							}
							
							if (min < 10) {
								sm = "0" + min;
							} else {
								sm = "" + min;
							}

							mPinTimer.setText(sm + ":" + st);
						}

						@Override
						public void onFinish() {
							mPinTimer.setVisibility(View.GONE);
	                        mPinTimerLabel.setVisibility(View.GONE);
	                        mPinCall.setVisibility(View.VISIBLE);
						}
					}.start();
				}
			}
		});
	}

	@Override
	public void onResume() {
		// Records that this flow has reached the PIN step, one step per flow, before the base
		// class resumes.
		if (mParent.foreignSim) {
			mRoamerUser.Preferences.AUTH_STEP_FOREIGN.set(1);
		} else {
			mRoamerUser.Preferences.AUTH_STEP.set(1);
		}
		
		super.onResume();
		
        Log.e("FRAGMENT RESUME", "RESUME");
		// Paired with the unregister in onPause, so SMS codes are only picked up while the
		// fragment is in the foreground.
		mRoamerActivity.registerReceiver(mSMSReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        
        updatePhoneNumber();
	}
	
	@Override
	public void onPause() {
		// Must match the registration in onResume. Unregistering a receiver that is not registered
		// throws.
		mRoamerActivity.unregisterReceiver(mSMSReceiver);
		super.onPause();

        Log.e("FRAGMENT PAUSE", "PAUSE");
	}

	@Override
	public void onDestroy() {
		// The countdown would otherwise keep ticking on the views of a fragment that is gone.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

    /**
     * The length seen at the previous pinChanged. Auto-submit fires only when the length grows to
     * 4, so going from 3 to 4 sends, but replacing a digit while staying at 4 does not.
     */
    private int mLastPinLength = 0;

	/**
	 * The verify button is enabled only at exactly four characters, and the field is always
	 * submitted on growth to that length.
	 */
	private void pinChanged() {
		int pinLength = mPin.getText().length();
		
		if (pinLength == 4) {
			mButtonVerify.setEnabled(true);
            if (pinLength > mLastPinLength) sendPinValidation(); // Automatic auth.
		} else {
			mButtonVerify.setEnabled(false);			
		}

        mLastPinLength = pinLength;
	}
	
	/**
	 * Hides the keyboard and restores the always-hidden input mode before the activity finishes.
	 */
	private void hideSoftKeyboard() {
		mParent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(mPin.getWindowToken(), 0);
		        mParent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		});
	}

	@Override
	public void onDataReceived(final HTTPDataEvent data) {
		// The three call request codes restart the countdown with a fresh AUTH_TIME on success.
		// The three validation codes persist the result and close the activity.
		switch (data.getRequestCode()) {
			case PIN_CALL:
				if (!data.hasError()) {
					startPinTimer(true);
				} else {
					mParent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ErrorUtils.showError(data.getErrorCode(), mParent);
						}
					});
				}
				mParent.hideProgress();
				break;
			case AUTHORIZE:
				if (!data.hasError()) {
                    hideSoftKeyboard();
					// getCurrentFullNumber reads AUTH_COUNTRY and AUTH_PHONE_NUMBER, so it must
					// run before the lines below clear them.
					mRoamerUser.Preferences.PHONE_NUMBER.set("+" + getCurrentFullNumber());
					mRoamerUser.Preferences.AUTH_SUCCESS.set(true);
                    mRoamerUser.Preferences.AUTH_COUNTRY.set(null);
                    mRoamerUser.Preferences.AUTH_PHONE_NUMBER.set(null);
                    // Resetting the step to 0 marks the home flow as finished, so a later launch
                    // does not reopen at the PIN step.
                    mRoamerUser.Preferences.AUTH_STEP.set(0);
					// Starts the push service's CONNECT action once authorization has succeeded.
					mRoamerActivity.startService(PushIntents.getIntent(mRoamerActivity, PushIntents.Action.CONNECT));
					mParent.finish();
				} else {
					mParent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ErrorUtils.showError(data.getErrorCode());
						}
					});
				}
				break;
			case CHANGE_HOME_NUMBER_VALIDATION:
                if (!data.hasError()) {
                    hideSoftKeyboard();
                    mRoamerUser.Preferences.PHONE_NUMBER.set("+" + getCurrentFullNumber());
                    mRoamerUser.Preferences.AUTH_COUNTRY.set(null);
                    mRoamerUser.Preferences.AUTH_PHONE_NUMBER.set(null);
                    mRoamerUser.Preferences.AUTH_STEP.set(0);
					// A home-number change does not set AUTH_SUCCESS. It asks the user object to
					// refresh its status instead.
					mRoamerUser.requestStatusUpdate();
                    mParent.finish();
                } else {
                    mParent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ErrorUtils.showError(data.getErrorCode());
                        }
                    });
                }
				break;
			case PARK_REGISTER_CALL:
				if (!data.hasError()) {
					startPinTimer(true);
				} else {
					mParent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ErrorUtils.showError(data.getErrorCode(), mParent);
						}
					});
				}
				mParent.hideProgress();
				break;
			case PARK_REGISTER_VALIDATE:
				if (!data.hasError()) {
                    hideSoftKeyboard();
					// The foreign number is stored without a "+", unlike the home number above. It
					// is read before the foreign auth preferences are cleared.
					mRoamerUser.Preferences.PHONE_NUMBER_FOREIGN.set(getCurrentFullNumber());
					// A successful foreign registration marks the user as actively traveling.
					mRoamerUser.Preferences.TRAVELING_STATUS.set(User.TravelingStatus.ACTIVE);
					mRoamerUser.Preferences.AUTH_COUNTRY_FOREIGN.set(null);
					mRoamerUser.Preferences.AUTH_PHONE_NUMBER_FOREIGN.set(null);
					mRoamerUser.Preferences.AUTH_STEP_FOREIGN.set(0);
					mRoamerUser.requestStatusUpdate();
					mParent.finish();
				} else {
					mParent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ErrorUtils.showError(data.getErrorCode());
						}
					});
				}
				break;
			case CHANGE_HOME_NUMBER_PIN_CALL:
				if (!data.hasError()) {
					startPinTimer(true);
				} else {
					mParent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ErrorUtils.showError(data.getErrorCode(), mParent);
						}
					});
				}
				mParent.hideProgress();
				break;
			    
			default:
				break;
		}
		// Runs for every request code, including the unhandled ones and those that already hid the
		// progress above.
		mParent.hideProgress();
	}
}
