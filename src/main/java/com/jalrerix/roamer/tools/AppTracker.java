/*
 * Queues app events as a JSON array, persists the queue in shared preferences after each change,
 * and uploads it LZ77-compressed with the app id every 20 seconds while events remain. The app id
 * comes from preferences, else from the installation file entry for the current user id, else from
 * a background server request that stores it in both places. Some event categories are also sent
 * to Google Analytics, and Crashlytics is tagged with the phone number, email and app id. init
 * must run first: it restores the saved queue and sets the compressor and Google tracker that
 * dispatching and tracking use.
 */
package com.jalrerix.roamer.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.api.http.HTTPDataRequestCode;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.DateTimeUtils;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.LZ77;
import com.jalrerix.roamer.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppTracker
{
	/**
	 * Shared-preferences file name and the keys under which the queued events JSON and the app id
	 * are stored.
	 */
	public static class Preferences
	{
		public static String NAME = "preferences_app_events";
		public static String EVENTS = "events";
		public static String APP_ID = "app_id";
	}

	private static class Config
	{
		public static final String BASE_URL = "https://api.service.example/api2/track/";
		public static final String APP_ID_URL = BASE_URL + "app-id";
		/**
		 * In milliseconds; used as both the first delay and the period of the dispatch timer.
		 */
		public static final int DISPATCH_INTERVAL = 20000; // 20 seconds
	}

	private static final String TAG = "AppTracker";

	private Timer dispatchTimer;
	/**
	 * Keeps startDispatchTimer from creating a second Timer; only stopDispatchTimer resets it.
	 */
	private boolean isTimerRunning = false;

	private static AppTracker instance = null;
	private Context context;

	/**
	 * Oldest event first, since a successful upload removes events from index 0.
	 */
	private JSONArray events = new JSONArray();

	private LZ77 lz77;

	private boolean DEBUG = false;

	/**
	 * Set while an app-id request thread is pending so further calls start none; the thread's
	 * finally block clears it, including on the early return when offline.
	 */
	private AtomicBoolean mRequestingAppId = new AtomicBoolean(false);

	public Context getApplicationContext() {
		return this.context;
	}

	private AppTracker(Context context)
	{
		this.context = context;
	}

	private Tracker mGoogleTracker;
	public static synchronized void init(Context context)
	{
		// Keeps the application context.
		instance = new AppTracker(context.getApplicationContext());
		instance.initLZ77();
		// Loads the persisted queue before the first dispatch so events from an earlier run are
		// sent.
		instance.loadEvents();
		instance.dispatchEvents();
		// The upload runs on its own thread; if events are still queued at this point, the timer
		// keeps retrying them.
		if(instance.events.length() > 0)
		{
			instance.startDispatchTimer();
		}
		// getAppId may already have started a request; the in-flight flag then makes this call do
		// nothing.
		if(Utils.isStringEmpty(instance.getAppId()))
		{
			instance.requestAppId();
		} else
		{
			// Refreshes the file entry for the known id with the current user id and timestamp.
			AppTracker.writeCurrentAppIdToFile(context);
		}
		instance.mGoogleTracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
		AppTracker.setupCrashlytics();
	}

	/**
	 * Only non-empty values are set; any exception, such as when no instance exists yet, is
	 * ignored and Crashlytics keeps whatever it had.
	 */
	public static void setupCrashlytics()
	{
		try
		{
			User user = User.getInstance();
			String phoneNumber = user.Preferences.PHONE_NUMBER.get();
			String email = user.Preferences.EMAIL.get();
			String app_id = AppTracker.getInstance().getAppId();

			if(!Utils.isStringEmpty(phoneNumber)) Crashlytics.setUserName(phoneNumber);
			if(!Utils.isStringEmpty(email)) Crashlytics.setUserEmail(email);
			if(!Utils.isStringEmpty(app_id)) Crashlytics.setUserIdentifier(app_id);
		} catch (Exception e) {
		}
	}

	public static AppTracker getInstance()
	{
		return instance;
	}

	/**
	 * Creates an instance without loading events, the compressor or the Google tracker if init has
	 * not run.
	 */
	public static AppTracker getInstance(Context context)
	{
		if(instance == null) instance = new AppTracker(context);

		return instance;
	}

	public static String getAppIdFromPreferences(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
		return prefs.getString(Preferences.APP_ID, null);
	}

	/**
	 * Lookup order is preferences, then the installation file entry for the current user id, which
	 * is copied into preferences when found. If both are empty it starts a background request and
	 * returns the empty value now, so callers must handle null.
	 */
	public String getAppId()
	{
		String appId = AppTracker.getAppIdFromPreferences(this.context);
		if(Utils.isStringEmpty(appId))
		{
			if(DEBUG) Log.wtf(TAG, "No app id in preferences...checking file");
			appId = InstallationFileHelper.readAppId(User.getInstance().Preferences.USER_ID.get());
			if(Utils.isStringEmpty(appId))
			{
				if(DEBUG) Log.wtf(TAG, "No app id in file...requesting a new one");
				requestAppId();
			} else
			{
				setAppIdToPreferences(this.context, appId);
			}
		}
		if(DEBUG) Log.wtf(TAG, "Got app id: " + appId);

		return appId;
	}


	/**
	 * A null id removes the key; commit writes synchronously.
	 */
	public static void setAppIdToPreferences(Context context, String appId)
	{
		SharedPreferences prefs = context.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
		if(appId == null)
		{
			prefs.edit().remove(Preferences.APP_ID).commit();
		} else
		{
			prefs.edit().putString(Preferences.APP_ID, appId).commit();
		}
	}

	/**
	 * Writes the file entry first, then preferences.
	 */
	public void setAppId(String appId)
	{
		InstallationFileHelper.writeAppId(appId, User.getInstance().Preferences.USER_ID.get());
		setAppIdToPreferences(this.context, appId);
	}

	public static void writeCurrentAppIdToFile(Context context)
	{
		InstallationFileHelper.writeAppId(AppTracker.getAppIdFromPreferences(context), User.getInstance().Preferences.USER_ID.get());
	}


	/**
	 * Compares the user id that the file records for the app id in preferences with the current
	 * user id. If they differ and the file has an entry (-1 means none or unreadable), it switches
	 * to the file's id for the current user, or requests a new one if there is none. Example: the
	 * preferences id is recorded for user 5, the current user is 7, and the file has no id for 7,
	 * so a request starts. Otherwise the current entry is rewritten.
	 */
	public static void reCheckAppIdFromFile(Context context)
	{
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String appIdInPreferences = AppTracker.getAppIdFromPreferences(context);
			long userIdInFile = InstallationFileHelper.readUserIdByAppId(appIdInPreferences);
			long userId = User.getInstance().Preferences.USER_ID.get();
			if(userId != userIdInFile && userIdInFile != -1L)
			{
				String appId = InstallationFileHelper.readAppId(userId);
				AppTracker appTracker = AppTracker.getInstance();
				// Without an instance from init, nothing is changed.
				if(appTracker != null)
				{
					if(Utils.isStringEmpty(appId))
					{
						appTracker.requestAppId();
					} else
					{
						appTracker.setAppId(appId);
					}
				}
			} else
			{
				AppTracker.writeCurrentAppIdToFile(context);
			}
		}
	}

	public void requestAppId()
	{
		requestAppId(null);
	}

	/**
	 * The receiver, if given, is called only after an id was parsed and stored; offline, parse and
	 * network failures give no callback.
	 */
	public void requestAppId(HTTPDataReceiver receiver)
	{
		if(!mRequestingAppId.get())
		{
			mRequestingAppId.set(true);
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Returns without a request when offline; finally still clears the flag.
						if(!new ConnectionUtils(AppTracker.getInstance().getApplicationContext()).hasConnection()) return;

						HTTPDataEvent data = new HTTPDataEvent();
						data.setRequestCode(HTTPDataRequestCode.APP_TRACKER_GET_ID);

						String jsonResult = HTTPController.getInstance().doRequest(Config.APP_ID_URL, null, HTTPController.Method.GET, false,
							true);

						JSONObject jResponse = new JSONObject(jsonResult);
						// Throws if the response lacks "app-id", which skips storing and the
						// callback.
						String appId = jResponse.getString("app-id");
						// Locks the same monitor as the synchronized methods, so the id is not
						// replaced while dispatchEvents or trackEvent runs.
						synchronized(AppTracker.getInstance())
						{
							if(DEBUG) Log.wtf(TAG, "Got id: " + appId);
							instance.setAppId(appId);
							setupCrashlytics();
						}

						if(receiver != null)
						{
							ErrorUtils.checkError(data, jsonResult);
							data.setData(appId);
							receiver.onDataReceived(data);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					} finally
					{
						mRequestingAppId.set(false);
					}
				}
			}).start();
		}
	}

	/**
	 * Snapshots the count and compressed JSON under the lock, then uploads on a new thread.
	 * Without an app id it only requests one, and the queue waits for the next tick.
	 */
	public synchronized void dispatchEvents()
	{
		// Events tracked after this snapshot are not in this upload and are not removed when it
		// succeeds. Example: 5 queued, 2 added during the upload; success removes 5 and saves the
		// 2.
		final int eventCount = events.length();
		if(DEBUG) Log.wtf(TAG, "Event count to dispatch: " + eventCount);
		if(eventCount > 0)
		{
			if(Utils.isStringEmpty(getAppId()))
			{
				requestAppId();
			} else
			{
				if(DEBUG) Log.wtf(TAG, "Dispatched events: " + events.toString());
				final String JSONStringCompressed = lz77.compress(events.toString());
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							if(!new ConnectionUtils(AppTracker.getInstance().getApplicationContext()).hasConnection()) return;

							List<NameValuePair> params = new ArrayList<NameValuePair>();
							// The app id is looked up again on the upload thread.
							params.add(new BasicNameValuePair("app_id", AppTracker.getInstance().getAppId()));
							params.add(new BasicNameValuePair("events", JSONStringCompressed));

							String jsonResult = HTTPController.getInstance().doRequest(Config.BASE_URL, new UrlEncodedFormEntity(params, "UTF-8"),
								HTTPController.Method.POST, false, true);

							// On an error response the queue is kept for the next tick.
							if(!ErrorUtils.hasError(jsonResult))
							{
								synchronized(AppTracker.getInstance())
								{
									if(DEBUG) Log.wtf(TAG, "Events dispatched: " + eventCount);
									// On success the events sent are removed; events tracked
									// meanwhile stay queued. An empty queue is cleared, which also
									// stops the timer.
									for(int i = 0; i < eventCount && instance.events.length() > 0; i++) instance.events.remove(0);
									if(instance.events.length() == 0) instance.clearEvents(); else instance.saveEvents();
								}
							} else
							{
								// Only error code 32 starts a new app-id request.
								if(ErrorUtils.getError(jsonResult) == 32)
								{
									requestAppId();
								}
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Returns true only when this call started a new timer; the timer thread calls dispatchEvents
	 * until clearEvents stops it.
	 */
	public boolean startDispatchTimer()
	{
		if(isTimerRunning)
		{
			if(DEBUG) Log.wtf(TAG, "Dispatch timer is already started! Skipping!");
			return false;
		}

		if(DEBUG) Log.wtf(TAG, "Starting dispatch timer");
		dispatchTimer = new Timer();
		TimerTask dispatchTask = new TimerTask()
		{
			@Override
			public void run()
			{
				if(DEBUG) Log.wtf(TAG, "Dispatch timer");
				dispatchEvents();
			}
		};
		dispatchTimer.schedule(dispatchTask, Config.DISPATCH_INTERVAL, Config.DISPATCH_INTERVAL);

		isTimerRunning = true;
		return isTimerRunning;
	}

	/**
	 * Called by clearEvents once the queue is empty; resetting the flag lets the next tracked
	 * event start a new timer.
	 */
	public void stopDispatchTimer()
	{
		if(DEBUG) Log.wtf(TAG, "Stopping dispatch timer");
		dispatchTimer.cancel();
		dispatchTimer.purge();
		dispatchTimer = null;

		isTimerRunning = false;
	}

	public void initLZ77()
	{
		lz77 = new LZ77();
	}

	public void trackEvent(String category)
	{
		trackEvent(category, null, null, null, null);
	}

	public void trackEvent(String category, String action)
	{
		trackEvent(category, action, null, null, null);
	}

	public void trackEvent(String category, String action, String label)
	{
		trackEvent(category, action, label, null, null);
	}

	public void trackEvent(String category, String action, String label, String checkpoint)
	{
		trackEvent(category, action, label, checkpoint, null);
	}

	/**
	 * Builds a timestamped event, appends it and saves the queue at once, so it stays in
	 * preferences until a successful upload. A null action, label, checkpoint or data is left out
	 * of the object.
	 */
	public synchronized void trackEvent(String category, String action, String label, String checkpoint, String data)
	{
		// "Page view" events are dropped entirely.
		if(category.equals("Page view"))
			return;

		JSONObject newEvent = new JSONObject();

		try
		{
			newEvent.put("time", DateTimeUtils.getW3CDate());
			newEvent.put("category", category);
			newEvent.put("action", action);
			newEvent.put("label", label);
			newEvent.put("checkpoint", checkpoint);
			newEvent.put("data", data);
		} catch (Exception e)
		{
		}

		events.put(newEvent);
		saveEvents();

		if(category.equals("Payments"))
		{
			// Payments: action becomes action plus label and data becomes the label, e.g. "Paid -
			// card" with label "10".
			Map<String, String> event = new HitBuilders.EventBuilder().setCategory(category).setAction(action + " - " + label).setLabel(data).build();

			mGoogleTracker.send(event);
		}
		if(category.equals("Calls"))
		{
			// Calls swap the fields: action is joined with data and label stays the label, e.g.
			// "End - 42".
			Map<String, String> event = new HitBuilders.EventBuilder().setCategory(category).setAction(action + " - " + data).setLabel(label).build();

			mGoogleTracker.send(event);
		}
		// action is dereferenced only for the Parking category.
		if(category.equals("Parking") && action.equals("Forwarding validation"))
		{
			Map<String, String> event = new HitBuilders.EventBuilder().setCategory(category).setAction(action + " - " + label).setLabel(data).build();

			mGoogleTracker.send(event);
		}

		// The queue is non-empty after the put, so this starts the timer unless one is already
		// running.
		if(events.length() > 0)
		{
			startDispatchTimer();
		}
	}

	public synchronized void saveEvents()
	{
		SharedPreferences prefs = context.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
		prefs.edit().putString(Preferences.EVENTS, events.toString()).commit();
	}

	/**
	 * An absent or malformed stored value keeps the current queue.
	 */
	public synchronized void loadEvents()
	{
		SharedPreferences prefs = context.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
		String eventJSON = prefs.getString(Preferences.EVENTS, null);
		if(!Utils.isStringEmpty(eventJSON))
		{
			try
			{
				events = new JSONArray(eventJSON);
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Must only run while the timer is running, since stopDispatchTimer cancels it.
	 */
	public synchronized void clearEvents()
	{
		SharedPreferences prefs = context.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
		// Putting null removes the events key.
		prefs.edit().putString(Preferences.EVENTS, null).commit();
		events = new JSONArray();
		stopDispatchTimer();
	}
}
