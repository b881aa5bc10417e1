/*
 * Runs the parking flow: it registers a park with the server, turns carrier call forwarding on or
 * off by dialing a stored code, and then polls the server until forwarding is confirmed or the
 * check limit is reached. One lazily created shared instance holds the validation guards and
 * counters. A private SharedPreferences file holds what must survive while the dialer is in front:
 * the forwarded flag, the in-progress flags, the manual flag and the supported status. To park,
 * requestParking posts on a worker thread and onParkDataReceived handles PARK on the UI thread,
 * calling enableCallForwarding unless the park is manual. That registers a listener and dials; on
 * return, onResume leads to continueParking, which starts requestForwardingValidation and its
 * checkForward loop. Unparking runs disableCallForwarding, then onResume, continueUnParking,
 * unPark and onUnParkDataReceived.
 */
package com.jalrerix.roamer.activities.parking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.jalrerix.framework.activity.RoamerActivity;
import com.jalrerix.framework.dialogs.AlertDialogBuilder;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.parking.callbacks.ParkReceiver;
import com.jalrerix.roamer.activities.parking.callbacks.UnParkReceiver;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.api.http.HTTPDataRequestCode;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.user.models.ModelCompat;
import com.jalrerix.roamer.user.models.ParkModel;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.SimUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkController {

	/**
	 * Replaced by every enableCallForwarding and disableCallForwarding call, and unregistered with
	 * LISTEN_NONE when validation or unpark starts or a forward fails.
	 */
	ForwardingStateListener	mStateListener;
	/**
	 * Refreshed from User.getInstance() at the start of most entry points.
	 */
	User					mUser;
	/**
	 * Activity used for preferences, connection checks, dialogs and UI-thread posts; it stays null
	 * until getInstance(Activity) or another method calling initGlobals receives a non-null
	 * activity.
	 */
	RoamerActivity			mActivity;
	TelephonyManager		mTelephonyManager;

	/**
	 * Created on the first getInstance call; every caller shares its fields, including the
	 * validation counters.
	 */
	private static ParkController	instance;
	/**
	 * While true, requestForwardingValidation ignores new calls; each final outcome in
	 * onParkDataReceived sets it back to false.
	 */
	public boolean					mValidatingForward		= false;
	/**
	 * Makes forwardDidNotWork act only once, until enableCallForwarding clears it.
	 */
	private boolean					mValidatingForwardFailed= false;
	/**
	 * With 15 checks and 1000 ms between them after the first, polling sleeps 14 seconds in total,
	 * plus request time, before giving up.
	 */
	int								mMaxForwardChecks		= 15;
	/**
	 * Count of validation requests started in the current run; requestForwardingValidation resets
	 * it to 0.
	 */
	int								mDoneForwardChecks		= 0;
	int								mForwardingCheckInterval= 1000;
	/**
	 * The same once-only guard for a failed unforward; unPark and disableCallForwarding clear it.
	 */
	private boolean 				mValidatingUnForwardFailed = false;

	/**
	 * Leaves the stored activity as it is, so instance methods that read preferences depend on an
	 * earlier getInstance(Activity) having set it.
	 */
	public static ParkController getInstance() {
		if (instance == null) {
			instance = new ParkController();
		}

		instance.mUser = User.getInstance();

		return instance;
	}

	/**
	 * Also stores the activity and its TelephonyManager; the cast throws ClassCastException unless
	 * the activity is a RoamerActivity.
	 */
	public static ParkController getInstance(Activity activity) {
		if (instance == null) {
			instance = new ParkController();
		}

		instance.initGlobals((RoamerActivity) activity);
		instance.mUser = User.getInstance();

		return instance;
	}

	/**
	 * ACTION_CALL places the call without showing the dialer's confirm step, which needs the
	 * call-phone permission; the new-task flag lets it start from any activity context.
	 */
	public void enableForwarding(Activity activity) {
		String ussd = User.getInstance().Preferences.FORWARD_STRING.get();
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		final Uri uri = Uri.fromParts("tel", ussd, "#");
		callIntent.setData(uri);
		
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		activity.startActivity(callIntent);
		activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}

	/**
	 * Mirrors enableForwarding, but dials the stored code that turns forwarding off.
	 */
	public void disableForwarding(Activity activity) {
        String ussd = User.getInstance().Preferences.UN_FORWARD_STRING.get();
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		final Uri uri = Uri.fromParts("tel", ussd, "#");
		callIntent.setData(uri);
		
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		activity.startActivity(callIntent);
		activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}

	/**
	 * A park requested this way is not manual, so a successful park goes on to enable call
	 * forwarding.
	 */
	public void requestParking(final ParkReceiver parkReceiver, final String location, Activity activity)
    {
        requestParking(parkReceiver, location, activity,false);
    }
	
	public void requestParking(final ParkReceiver parkReceiver, final String location, Activity activity, boolean manuallyAdded) {
		setParkingManual(manuallyAdded);
		
		initGlobals((RoamerActivity) activity);
		if (mActivity.getConnectionUtils().hasConnection()) {

			// Called on the caller's thread before the request thread starts.
			parkReceiver.onRequestPark();
			new Thread(new Runnable() {

				@Override
				public void run() {

					List<NameValuePair> arguments = new ArrayList<NameValuePair>(2);
					 
					arguments.add(new BasicNameValuePair("park_location", location));

					HTTPDataEvent data = new HTTPDataEvent();
					data.setRequestCode(HTTPDataRequestCode.PARK);

					// No checkError here: the raw response is stored and onParkDataReceived judges
					// it with ErrorUtils.hasError. On an exception the event has no data.
					try {

						String responseJSON = HTTPController.getInstance().doRequest("https://api3.service.example/park/register",
								new UrlEncodedFormEntity(arguments, HTTP.UTF_8),
								HTTPController.Method.POST, false, true);
						

						data.setData(responseJSON);

					} catch (Exception e) {
						e.printStackTrace();
					}

					// Runs on the request thread; the PARK branch posts its own work to the UI
					// thread.
					onParkDataReceived(data, parkReceiver);
				}
			}).start();

		} else {
			// 499 is the code reported when there is no connection; unPark and
			// requestForwardingValidation use it too.
			parkReceiver.onRequestParkFail(499);
		}

	}

	/**
	 * Written by ForwardingStateListener with the carrier's indicator; commit writes
	 * synchronously, so the continue methods read the latest value.
	 */
	public void setForwarded(boolean forward)
	{
		SharedPreferences settings = mActivity.getSharedPreferences(ParkingPreferences.NAME, Activity.MODE_PRIVATE);
		settings.edit().putBoolean(ParkingPreferences.FORWARD_ENABLED, forward).commit();
	}
	
	public boolean getForwarded()
	{
		SharedPreferences settings = mActivity.getSharedPreferences(ParkingPreferences.NAME, Activity.MODE_PRIVATE);
		return settings.getBoolean(ParkingPreferences.FORWARD_ENABLED, false);
	}
	
	/**
	 * Persisted, so after the dialer returns onResume can see that a forward was started and
	 * continue it.
	 */
	public void setForwardInProgress(boolean inProgress)
	{
		SharedPreferences settings = mActivity.getSharedPreferences(ParkingPreferences.NAME, Activity.MODE_PRIVATE);
		settings.edit().putBoolean(ParkingPreferences.FORWARD_IN_PROGRESS, inProgress).commit();
	}
	
	/**
	 * Static and uses the application context, so it works before any activity is stored.
	 */
	public static boolean getForwardInProgress()
	{
		SharedPreferences settings = User.getInstance().getApplicationContext().getSharedPreferences(ParkingPreferences.NAME, Activity.MODE_PRIVATE);
		return settings.getBoolean(ParkingPreferences.FORWARD_IN_PROGRESS, false);
	}

    /**
     * When true, a successful park skips enabling forwarding, and the forwarding check fails or
     * succeeds without changing it back except as onParkDataReceived sets it.
     */
    public void setParkingManual(boolean manual)
    {
        SharedPreferences settings = mActivity.getSharedPreferences(ParkingPreferences.NAME, Activity.MODE_PRIVATE);
        settings.edit().putBoolean(ParkingPreferences.PARKING_MANUAL, manual).commit();
    }

    public boolean getParkingManual()
    {
        SharedPreferences settings = mActivity.getSharedPreferences(ParkingPreferences.NAME, Activity.MODE_PRIVATE);
        return settings.getBoolean(ParkingPreferences.PARKING_MANUAL, false);
    }

    /**
     * Counterpart of setForwardInProgress for the unforward flow, read by onResume.
     */
    public void setUnForwardInProgress(boolean inProgress)
	{
		SharedPreferences settings = mActivity.getSharedPreferences(ParkingPreferences.NAME, Activity.MODE_PRIVATE);
		settings.edit().putBoolean(ParkingPreferences.UN_FORWARD_IN_PROGRESS, inProgress).commit();
	}

	public static boolean getUnForwardInProgress()
	{
		SharedPreferences settings = User.getInstance().getApplicationContext().getSharedPreferences(ParkingPreferences.NAME, Activity.MODE_PRIVATE);
		return settings.getBoolean(ParkingPreferences.UN_FORWARD_IN_PROGRESS, false);
	}
	
	/**
	 * A carrier has forwarding supported status. Unsupported status is ‘unsupported’, supported status is ‘supported’ and unknown is ‘unknown’
	 * @param status One of: ‘unsupported’, ‘supported’ or ‘unknown’
	 */
	public void setForwardingSupportedStatus(String status)
	{
		SharedPreferences settings = mActivity.getSharedPreferences(ParkingPreferences.NAME, Activity.MODE_PRIVATE);
		settings.edit().putString(ParkingPreferences.FORWARD_SUPPORTED_STATUS, status).commit();
	}
	
	public String getForwardingSupportedStatus()
	{
		SharedPreferences settings = mActivity.getSharedPreferences(ParkingPreferences.NAME, Activity.MODE_PRIVATE);
		// Gives "unknown" when nothing has been stored yet.
		return settings.getString(ParkingPreferences.FORWARD_SUPPORTED_STATUS, "unknown");
	}
	
	/**
	 * Waits 2000 ms, or 0 when roamerStillInMemory, before reading the forwarded flag. If it is
	 * set, validation starts at once. If not, a dialog lets the user proceed to validation anyway
	 * or cancel through forwardDidNotWork.
	 */
	public void continueParking(final ParkReceiver parkReceiver, final Activity activity, boolean roamerStillInMemory) {
		initGlobals((RoamerActivity) activity); 
		int delayMillis = 2000;
		
		if (roamerStillInMemory) {
			delayMillis = 0;
		}
		
		// The task runs on the Timer's own thread, not the UI thread.
		new Timer().schedule(new TimerTask() {
			public void run() {
				
				if (getForwarded()) {
					
					parkReceiver.onForwardSuccess();
					requestForwardingValidation(parkReceiver);
				}else
				{
					// Built on the timer thread; only the showOnUIThread call is posted to the UI
					// thread.
					final AlertDialogBuilder alertDialog = new AlertDialogBuilder(mActivity);

			        alertDialog.setTitle(mActivity.getString(R.string.dialog_forwarding_did_not_work_title))
			        .setMessage(mActivity.getString(R.string.dialog_forwarding_did_not_work_body))
			        .setPositiveButton(mActivity.getString(R.string.dialog_button_proceed), new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog,int which) {
					        	parkReceiver.onForwardSuccess();
					        	requestForwardingValidation(parkReceiver);
					    	}
						}).setNegativeButton(mActivity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog,int which) {
					        		forwardDidNotWork(parkReceiver);
					            }
					    
					
					        });
					activity.runOnUiThread(new Runnable() {
			            public void run() {
			                alertDialog.showOnUIThread();
			            }
			        });
					 
				}
			}
		}, delayMillis);
	}

	/**
	 * Treats the unpark as not manual, so it needs the forwarding indicator to be off.
	 */
	public void continueUnParking(final UnParkReceiver unParkReceiver, final Activity activity, boolean roamerStillInMemory) {
		continueUnParking(unParkReceiver, activity, roamerStillInMemory, false);
	}
	
	/**
	 * Uses the same delay rule as continueParking. The unpark goes ahead when the stored indicator
	 * is off, or always when manuallyAdded is set. Otherwise it reports 1008 once through
	 * unForwardDidNotWork.
	 */
	public void continueUnParking(final UnParkReceiver unParkReceiver, final Activity activity, boolean roamerStillInMemory, final boolean manuallyAdded) {
		initGlobals((RoamerActivity) activity); 
		mUser = User.getInstance();
		int delayMillis = 2000;
		
		if (roamerStillInMemory) {
			delayMillis = 0;
		}
		
	    // Stored before the timer starts, so the manual flag matches this unpark by the time any
	    // later check reads it.
	    setParkingManual(manuallyAdded);
		new Timer().schedule(new TimerTask() {
			public void run() {
				
				if (!getForwarded() || manuallyAdded) {
					
					unParkReceiver.onUnForwardSuccess();
					// The network country ISO is sent as the location of the park to cancel.
					unPark(unParkReceiver, SimUtils.getNetCountryISO(), mActivity);
				}else
				{
					unForwardDidNotWork(unParkReceiver);
				}
			}
		}, delayMillis);
	}
	
	/**
	 * Clears the once-only unforward guard, stops listening for indicator changes, then posts the
	 * location on a worker thread; onUnParkDataReceived turns the result into receiver callbacks.
	 */
	public void unPark(final UnParkReceiver unParkReceiver, final String simCountryISO, Activity activity) {
		initGlobals((RoamerActivity) activity); 
		mValidatingUnForwardFailed = false;
		
		if (mTelephonyManager != null && mStateListener != null) {
			mTelephonyManager.listen(mStateListener, PhoneStateListener.LISTEN_NONE);
		}

		if (mActivity.getConnectionUtils().hasConnection()) {

			unParkReceiver.onUnForwardCheckStart();

			new Thread(new Runnable() {

				@Override
				public void run() {

					List<NameValuePair> arguments = new ArrayList<NameValuePair>(2);
					arguments.add(new BasicNameValuePair("location", simCountryISO)); 
					
					HTTPDataEvent data = new HTTPDataEvent();
					data.setRequestCode(HTTPDataRequestCode.PARK_DELETE);

					try {

						String responseJSON = HTTPController.getInstance().doRequest("https://api3.service.example/park/cancel",
								new UrlEncodedFormEntity(arguments, HTTP.UTF_8),
								HTTPController.Method.POST, false, true);
						
						// Here and in the requests below but checkForward, data gets the response
						// only when checkError finds no error. On an error or exception the receiver
						// gets no data.
						ErrorUtils.checkError(data, responseJSON);
						if (!data.hasError()) {
							data.setData(responseJSON);
						}

					} catch (Exception e) {
						e.printStackTrace();
						// An exception leaves the event without data and records error code 0 on
						// it.
						data.setErrorCode(0);
					}

					onUnParkDataReceived(data, unParkReceiver);
				}
			}).start();

		} else {
			unParkReceiver.onUnForwardCheckFail(499);
		}

	}
	
	/**
	 * The request half of the polling loop. Each run sends one GET with the location and passes
	 * the event to onParkDataReceived on this worker thread. The event holds no data if the
	 * request threw.
	 */
	public void checkForward(final ParkReceiver parkReceiver, final String simCountryISO)
	{
		new Thread(new Runnable() {

			@Override
			public void run() {

				List<NameValuePair> arguments = new ArrayList<NameValuePair>(2);
				 
				arguments.add(new BasicNameValuePair("location", simCountryISO));

				HTTPDataEvent data = new HTTPDataEvent();
				data.setRequestCode(HTTPDataRequestCode.PARK_CHECK_FORWARD);

				try {

					String responseJSON = HTTPController.getInstance().doRequest("https://api3.service.example/park/validate",
							new UrlEncodedFormEntity(arguments, HTTP.UTF_8),
							HTTPController.Method.GET, false, true);
					
					ErrorUtils.checkError(data, responseJSON);
					data.setData(responseJSON);
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				onParkDataReceived(data, parkReceiver);
			}

		}).start();
	}
	
	/**
	 * Posts the phone number and hands the event to the receiver on the worker thread. On an
	 * exception the event has no data and no error code is set here.
	 */
	public void checkPremium(final HTTPDataReceiver checkPremiumPinReceiver, final String phoneNumberRaw)
	{
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				List<NameValuePair> arguments = new ArrayList<NameValuePair>(1);
				 
				arguments.add(new BasicNameValuePair("phone", phoneNumberRaw));

				HTTPDataEvent data = new HTTPDataEvent();
				data.setRequestCode(HTTPDataRequestCode.CHECK_PREMIUM);

				try {
					
					String responseJSON = HTTPController.getInstance().doRequest("https://api.service.example/api2/rate/premium", new UrlEncodedFormEntity(arguments, HTTP.UTF_8), HTTPController.Method.POST, false, true);
					
					ErrorUtils.checkError(data, responseJSON);
					
					if(!data.hasError()){
						data.setData(responseJSON);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				checkPremiumPinReceiver.onDataReceived(data);
			}

		}).start();
	}

	/**
	 * Posts phone number and location. The receiver gets the event on the worker thread, with
	 * error code 0 after an exception.
	 */
	public void register(final HTTPDataReceiver parkRegisterReceiver, final String phoneNumberRaw, final String location)
	{
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				List<NameValuePair> arguments = new ArrayList<NameValuePair>(2);
				 
				arguments.add(new BasicNameValuePair("phone_number", phoneNumberRaw)); 
				arguments.add(new BasicNameValuePair("location", location));

				HTTPDataEvent data = new HTTPDataEvent();
				data.setRequestCode(HTTPDataRequestCode.PARK_REGISTER);

				try {
					
					String responseJSON = HTTPController.getInstance().doRequest("https://api.service.example/api2/park/register",
							new UrlEncodedFormEntity(arguments, HTTP.UTF_8),
							HTTPController.Method.POST, false, true);
					
					ErrorUtils.checkError(data, responseJSON);
					
					if(!data.hasError()){
						data.setData(responseJSON);
					}					
				} catch (Exception e) {
					e.printStackTrace();
					data.setErrorCode(0);
				}

				parkRegisterReceiver.onDataReceived(data);
			}

		}).start();
	}
	
	/**
	 * Posts the entered code and location. On success the user's data set is updated from the
	 * response before the receiver is called, so the receiver already sees the new data.
	 */
	public void validate(final HTTPDataReceiver validatePinReceiver, final String pin, final String location)
	{
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				List<NameValuePair> arguments = new ArrayList<NameValuePair>(2);
				 
				arguments.add(new BasicNameValuePair("code", pin));
				arguments.add(new BasicNameValuePair("location", location));

				HTTPDataEvent data = new HTTPDataEvent();
				data.setRequestCode(HTTPDataRequestCode.PARK_REGISTER_VALIDATE);

				try {
					
					String responseJSON = HTTPController.getInstance().doRequest("https://api.service.example/api2/park/register/validate",
							new UrlEncodedFormEntity(arguments, HTTP.UTF_8),
							HTTPController.Method.POST, false, true);
					
					ErrorUtils.checkError(data, responseJSON);
					if(!data.hasError()){
						data.setData(responseJSON);
						User.getInstance().updateUserDataSet(data);
					}					
				} catch (Exception e) {
					e.printStackTrace();
					data.setErrorCode(0);
				}

				validatePinReceiver.onDataReceived(data);
			}

		}).start();
	}
	
	/**
	 * Sends an empty POST body, since the entity is null; the receiver is called on the worker
	 * thread.
	 */
	public void requestCall(final HTTPDataReceiver requestCallReceiver)
	{
		new Thread(new Runnable() {

			@Override
			public void run() {

				HTTPDataEvent data = new HTTPDataEvent();
				data.setRequestCode(HTTPDataRequestCode.PARK_REGISTER_CALL);

				try {
					
					String responseJSON = HTTPController.getInstance().doRequest("https://api.service.example/api2/park/register/call", null,
							HTTPController.Method.POST, false, true);
					
					ErrorUtils.checkError(data, responseJSON);
					if(!data.hasError()){
						data.setData(responseJSON);
					}					
				} catch (Exception e) {
					e.printStackTrace();
					data.setErrorCode(0);
				}

				requestCallReceiver.onDataReceived(data);
			}

		}).start();
	}
	
	/**
	 * Both reads are static preference reads, so this is true while either direction is pending.
	 */
	public boolean isParkInProgress()
	{
		return getForwardInProgress() || getUnForwardInProgress();
	}

	public boolean onResume(Activity activity, boolean roamerStillInMemory, UnParkReceiver unParkReceiver)
    {
        return onResume(activity, roamerStillInMemory, null, unParkReceiver);
    }

	public boolean onResume(Activity activity, boolean roamerStillInMemory, ParkReceiver parkReceiver)
    {
        return onResume(activity, roamerStillInMemory, parkReceiver, null);
    }

	/**
	 * Resumes at most one flow, and forwarding is tried first. Each in-progress flag is cleared
	 * before continuing, so a later resume does not start the same flow twice. If the forward flag
	 * is set but parkReceiver is null, the unforward branch is still checked. The result is true
	 * only when a flow was resumed.
	 */
	public boolean onResume(Activity activity, boolean roamerStillInMemory, ParkReceiver parkReceiver, UnParkReceiver unParkReceiver) {
		boolean parkingInProgress = false;
		if (getForwardInProgress() && parkReceiver != null) {
			setForwardInProgress(false);
			continueParking(parkReceiver, activity, roamerStillInMemory);
			
			parkingInProgress = true;
		} else if (getUnForwardInProgress() && unParkReceiver != null) {
			setUnForwardInProgress(false);
			continueUnParking(unParkReceiver, activity, roamerStillInMemory);
			
			parkingInProgress = true;
		}
		
		return parkingInProgress;
	}
	
	/**
	 * The listener gets its callbacks through the looper of the thread that creates it, so this
	 * runs on the main thread.
	 */
	public void enableCallForwarding(final ParkReceiver parkReceiver) {
		
		// Called from another thread, it posts itself to the UI thread and returns; the posted run
		// takes the main-thread path.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					enableCallForwarding(parkReceiver);
				}
			});
			return;
		}
		
		parkReceiver.onForwardStart();

		mTelephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		mStateListener = new ForwardingStateListener();
		
		// Both guards are reset, so a new park can validate and report failure again.
		mValidatingForward = false;
		mValidatingForwardFailed = false;
		
		mTelephonyManager.listen(mStateListener, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);

		// Set before dialing, so the flag is already stored when the dialer takes over and
		// onResume later looks for it.
		setForwardInProgress(true);
		instance.enableForwarding(mActivity);
	}
	
	/**
	 * Mirrors enableCallForwarding for turning forwarding off: main-thread hop, new listener,
	 * unforward guard cleared, in-progress flag stored, then the off code is dialed.
	 */
	public void disableCallForwarding(final UnParkReceiver unParkReceiver)
	{
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					disableCallForwarding(unParkReceiver);
				}
			});
			return;
		}

		unParkReceiver.onUnForwardStart();

		mTelephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		mStateListener = new ForwardingStateListener();
		
		mValidatingUnForwardFailed = false;
		
		mTelephonyManager.listen(mStateListener, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);

		setUnForwardInProgress(true);
		instance.disableForwarding(mActivity);
	}
	
	/**
	 * Uses the stored activity and a non-manual validation.
	 */
	public void requestForwardingValidation(ParkReceiver parkReceiver) {
		requestForwardingValidation(parkReceiver, mActivity);
	}
	
	public void requestForwardingValidation(ParkReceiver parkReceiver, RoamerActivity activity) {
		requestForwardingValidation(parkReceiver, activity, false);
	} 
	
	/**
	 * Starts a polling run unless one is already active. The listener is removed unless
	 * validateManual is set. Offline, it reports 499 and clears the guard so the call can be
	 * retried. Online, it resets the counter to 0 and sends the first check without waiting.
	 */
	public void requestForwardingValidation(ParkReceiver parkReceiver, RoamerActivity activity, boolean validateManual) {
		initGlobals(activity);
		mUser = User.getInstance();
		
		if (!mValidatingForward) {
			mValidatingForward = true;
	
			if (mTelephonyManager != null && mStateListener != null && !validateManual) {
				mTelephonyManager.listen(mStateListener, PhoneStateListener.LISTEN_NONE);
			}
			
			
			if (mActivity.getConnectionUtils().hasConnection(true)) {
	
				parkReceiver.onForwardCheckStart();
				AppTracker.getInstance().trackEvent("Parking", "Forwarding validation", "Start");
			
				mDoneForwardChecks = 0;
				checkForward(parkReceiver); 
	
			} else 
			{
				parkReceiver.onForwardCheckFail(499);
				mValidatingForward = false;
			}
		}
		
	}

	/**
	 * Each poll uses two short threads: this one waits when needed and bumps the counter, and the
	 * public checkForward starts another for the request.
	 */
	private void checkForward(final ParkReceiver parkReceiver) {
	 
		mUser = User.getInstance();
		Thread requestForwarding = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					
					// Only checks after the first wait mForwardingCheckInterval, 1000 ms by
					// default. The counter goes up before the request is made, so the answer
					// sees it counted.
					if(mDoneForwardChecks > 0){
						Thread.sleep(mForwardingCheckInterval);
					}
					mDoneForwardChecks++;
					instance.checkForward(parkReceiver, SimUtils.getNetCountryISO());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		requestForwarding.start();
	}
	
    private void disableForwardStateListener() {
    	disableForwardStateListener(true);
    }
	
    /**
     * Gets a TelephonyManager when none is held and hides progress unless told not to; any
     * exception from listen is caught and ignored.
     */
    private void disableForwardStateListener(boolean hideProgress) {
    	
        if (mTelephonyManager == null && mActivity != null) {
            mTelephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        }

        if (mActivity != null && hideProgress) {
            mActivity.hideProgress();
        }

		try {
            // Disable forward state listener
			mTelephonyManager.listen(mStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {

		}
	}
	
	/**
	 * Stores every forwarding-indicator change in preferences, where continueParking and
	 * continueUnParking read it.
	 */
	private class ForwardingStateListener extends PhoneStateListener {

		@Override
		public void onCallForwardingIndicatorChanged(boolean cfi) {

			setForwarded(cfi);
			
			super.onCallForwardingIndicatorChanged(cfi);
		}
	}
	
	/**
	 * A null activity leaves the previous activity and TelephonyManager in place.
	 */
	private void initGlobals(RoamerActivity activity) {
		if (activity != null) {
			instance.mActivity = activity;
			instance.mTelephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}
	}
    
    /**
     * Reports 1008 at most once per unpark attempt and stops listening for indicator changes.
     */
    private void unForwardDidNotWork(UnParkReceiver unParkReceiver){
    	if (!mValidatingUnForwardFailed) {
    		mValidatingUnForwardFailed = true;
            disableForwardStateListener();
            unParkReceiver.onUnForwardFail(1008);
    	}
    }
    
    /**
     * Stops the listener, marks the carrier as unsupported and reports 1007, at most once per
     * enableCallForwarding run.
     */
    private void forwardDidNotWork(ParkReceiver parkReceiver) {
    	if (!mValidatingForwardFailed) {
    		mValidatingForwardFailed = true;
            disableForwardStateListener();
            mUser = User.getInstance();
            setForwardingSupportedStatus("unsupported");
            parkReceiver.onForwardFail(1007);
    	}
    }
    
	/**
	 * Runs on the unpark request thread. Without an error, the stored park status becomes
	 * NOT_PARKED before success is reported; any other request code fails with 0.
	 */
	public void onUnParkDataReceived(HTTPDataEvent data, UnParkReceiver unParkReceiver)
	{
		HTTPDataRequestCode reqCode = data.getRequestCode();
		mUser = User.getInstance();
		switch (reqCode) {
		case PARK_DELETE:

			if (!data.hasError()) {
				mUser.Preferences.PARK_STATUS.set(User.ParkStatus.NOT_PARKED);
				new ModelCompat();
				unParkReceiver.onUnForwardCheckSuccess();
			} else {
				unParkReceiver.onUnForwardCheckFail(data.getErrorCode());
			}
			break;
		default:
			unParkReceiver.onUnForwardCheckFail(0);
			break;

		}
	}
	
	/**
	 * PARK_CHECK_FORWARD is handled on the calling worker thread and PARK on the UI thread; any
	 * other code ends validation with 0.
	 */
	public void onParkDataReceived(final HTTPDataEvent data, final ParkReceiver parkReceiver)
	{
		final HTTPDataRequestCode reqCode = data.getRequestCode();
		final String response = (String) data.getData();
		mUser = User.getInstance();
		
		switch (reqCode) {
			case PARK_CHECK_FORWARD:
		
				try {
					// With default limits: a non-parked status on check 5 gives 5 < 15, so
					// checkForward polls again. On check 15 it gives 15 < 15, false, so the park
					// becomes manual, the carrier unsupported, and 1007 is reported.
					if (!ErrorUtils.hasError(response)) {
						JSONObject parkObject = null;
						
						// Only status 2 counts as forwarding confirmed. Any other status is checked
						// again until mMaxForwardChecks checks were made, then the check fails.
						int status = 3;
						
						if (response != null) {
						
							// A response without a "park" object or "status" value throws
							// JSONException, handled by the catch below.
							parkObject = new JSONObject(response).getJSONObject("park");
							status = parkObject.getInt("status");

						}
						
						if (parkObject != null) {
							new ParkModel(parkObject);
							new ModelCompat();
							
							if(status == User.ParkStatus.PARKED){
								setParkingManual(false);
								AppTracker.getInstance().trackEvent("Parking", "Forwarding validation", "Success");
								setForwardingSupportedStatus("supported");
								parkReceiver.onForwardCheckSuccess();
								mValidatingForward = false;
							} else if (mDoneForwardChecks < mMaxForwardChecks) {
								checkForward(parkReceiver);
							} else {
								setParkingManual(true);
								setForwardingSupportedStatus("unsupported");
								AppTracker.getInstance().trackEvent("Parking", "Forwarding validation", "Fail", null, "1007");
								parkReceiver.onForwardCheckFail(1007);
								mValidatingForward = false;
							}

						    // Observers are notified after every parsed check, including ones that
						    // go on polling.
						    mUser.triggerObservers();
						}
					
					} else {
					
						// A server error ends validation: the park becomes manual, the carrier is
						// marked unsupported and the server's code is passed on.
						setParkingManual(true);
						setForwardingSupportedStatus("unsupported");
						AppTracker.getInstance().trackEvent("Parking", "Forwarding validation", "Fail", null, "0");
						parkReceiver.onForwardCheckFail(ErrorUtils.getError(response));
						mValidatingForward = false;
					}
				} catch (JSONException e) {
					// Unparseable JSON ends validation like a server error, but reports code 0.
					setParkingManual(true);
					setForwardingSupportedStatus("unsupported");
					AppTracker.getInstance().trackEvent("Parking", "Forwarding validation", "Fail", null, "0");
					parkReceiver.onForwardCheckFail(0);
					mValidatingForward = false;
				}
				
				break;
			case PARK:

				// Posted to the UI thread because success may call enableCallForwarding and the
				// receiver callbacks.
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						
						if (!ErrorUtils.hasError(response)) {
							String parkProxy = null;
							JSONObject json = null;
							
							try {
								json = new JSONObject((String) data.getData());
								// A missing "park" or "proxy" leaves parkProxy null, which reports
								// onRequestParkFail(0) below.
								parkProxy = json.getJSONObject("park").getString("proxy");
							} catch (JSONException e) {
								e.printStackTrace();
							} 
							
							if (parkProxy != null) {
								// Exceptions while updating the models and observers are ignored,
								// so the receiver is still told of the success.
								try {
									
									Bundle bundle = new Bundle();
									bundle.putString("reason", "got_park");
									new ParkModel(json.optJSONObject("park"));
									new ModelCompat();
									mUser.triggerObservers(bundle);
								} catch (Exception e) {
								}
								
								// Reads the manual flag stored by requestParking; a manual park
								// skips forwarding.
								parkReceiver.onRequestParkSuccess(getParkingManual());
								
								if (!getParkingManual()) {
									enableCallForwarding(parkReceiver);
								}
								
							} else {
								parkReceiver.onRequestParkFail(0);
							}
						} else {
							// After a server error the park is flagged manual, so later flows do
							// not expect forwarding.
							setParkingManual(true);
							parkReceiver.onRequestParkFail(ErrorUtils.getError(response));
						}
						
					}
				});
				
				break;
			default:
				// Any other request code is tracked and reported as a forwarding check failure
				// with code 0, which also ends the validation run.
				AppTracker.getInstance().trackEvent("Parking", "Forwarding validation", "Fail", null, "0");
				parkReceiver.onForwardCheckFail(0);
				mValidatingForward = false;
				break;
		}
	}
}
