/*
 * Keeps a WebSocket connection to the push server open from a started Android service. Intents
 * built by PushIntents arrive in onStartCommand, which connects, reconnects with fresh
 * credentials, pings or tears down. AlarmHelper's connect and ping intervals are armed and
 * cancelled here and in the socket callbacks. Incoming "message" frames are rebroadcast inside the
 * app package and confirmed to the server, while "connect" frames supply a connection id and
 * heartbeat. mShouldDisconnect records a requested shutdown, so onDisconnect knows not to schedule
 * a reconnect.
 */
package com.melvirex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.jalrerix.framework.application.RoamerSipApplication;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.NotificationUtils;
import com.jalrerix.roamer.utils.Utils;
import com.websockets.WebSocketClient;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PushService extends Service implements WebSocketClient.Listener {


	String TAG = "Push Service";
	/**
	 * Set by disconnect and cleared by any start command other than DISCONNECT or SHUT_DOWN;
	 * onDisconnect reads it to choose between cancelling alarms and retrying.
	 */
	private boolean mShouldDisconnect = false;
	RoamerSipApplication mSipApplication;
	NotificationUtils mNotificationUtils;
	AlarmHelper mAlarmHelper;
	Context mContext;
	private User mRoamerUser;
	private WebSocketClient mClient;

	/**
	 * Static, so the id from the last "connect" frame outlives this service instance within the
	 * process and is sent back as cuid on the next connection.
	 */
	public static String mPushServerConnectionId = null;

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = this.getApplicationContext();
		mRoamerUser = User.getInstance();

		// A push server URL of "none" stops the service at once and leaves the helpers null.
		if (mRoamerUser.Preferences.PUSH_SERVER_URL.get().equals("none"))
			this.stopSelf();
		else
		{
			mSipApplication = (RoamerSipApplication) this.getApplicationContext();
			mNotificationUtils = new NotificationUtils(this);
			mAlarmHelper = new AlarmHelper(mContext);

			Log.e(TAG, "onCreate");
		}
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");

		super.onDestroy();
		if (mClient != null && mClient.isConnected()) {
			mClient.disconnect();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The acquired wake lock keeps the CPU awake until each return path below releases it.
		PowerManager.WakeLock wakelock = this.getWakeLock();

		Log.e(TAG, "onStartCommand");
		if (intent != null){
			Log.wtf(TAG, intent.toUri(0));
		}

		if (mRoamerUser.Preferences.PUSH_SERVER_URL.get().equals("none")) // double check that push server was initialized
		{
			Log.wtf(TAG, "No Push server URL available. Canceling and disconnecting!");
			disconnect();
			this.stopSelf();

			wakelock.release();
			return START_STICKY;
		}

		if (PushIntents.actionEquals(intent, PushIntents.Action.DISCONNECT)) {
			disconnect();
		}
		else if (PushIntents.actionEquals(intent, PushIntents.Action.SHUT_DOWN)) {
			disconnect();
			stopSelf();
		} else {
			// Every other case, including PING, REAUTHORIZE, CONNECT and the null intent of a
			// sticky restart, clears the shutdown flag and connects.
			mShouldDisconnect = false;
			if (PushIntents.actionEquals(intent, PushIntents.Action.REAUTHORIZE)) {
				// REAUTHORIZE discards the client, so initiateConnection builds a new one with a
				// freshly generated auth parameter.
				if (isConnected()) {
					mClient.disconnect();
				}
				mClient = null;
			}
			initiateConnection();
		}

		// PING runs after initiateConnection, so it only sends when the socket is already
		// connected.
		if (PushIntents.actionEquals(intent, PushIntents.Action.PING)) {
			ping();
		}
		// The ping alarm is rescheduled on every start command unless a shutdown was requested or
		// connecting is not allowed.
		if (!mShouldDisconnect && allowedToConnect()) {
			mAlarmHelper.startPingInterval();
		}

		wakelock.release();
		return START_STICKY;
	}

	private boolean allowedToConnect() {
		ConnectionUtils connectionUtils = new ConnectionUtils(this);

		// Connecting needs network, a USER_ID that is non-empty once turned into a string, and a
		// fully authorized user.
		return  connectionUtils.hasConnection() &&
				!Utils.isStringEmpty("" + mRoamerUser.Preferences.USER_ID.get()) &&
				mRoamerUser.isAuthorizedFully();
	}

	public synchronized boolean isConnected() {
		return (mClient != null && mClient.isConnected());
	}

	public void initiateConnection() {
		if (!allowedToConnect()) {
			return;
		}

		// Credentials travel in the query string, for example id=42 and build=7 give the server
		// URL followed by ?id=42&auth=...&build=7.
		String url = mRoamerUser.Preferences.PUSH_SERVER_URL.get() + "?" +
				"id=" 	+ mRoamerUser.Preferences.USER_ID.get() + "&" +
				"auth=" + HTTPController.generateAuthHeader(true) + "&" +
				"build="+ mRoamerUser.getApplicationVersionCode();

		Log.wtf(TAG, "current CUID: " + mPushServerConnectionId);

		if (!Utils.isStringEmpty(mPushServerConnectionId)) {
			url += "&cuid=" + mPushServerConnectionId;
		}

		// The connect alarm is armed before connecting and cancelled only in onConnect or on
		// shutdown, so it stays armed if the attempt never connects.
		if (mClient == null || !mClient.isConnected()) {
			mAlarmHelper.startConnectInterval();
		}

		if (mClient == null) {
			List<BasicNameValuePair> extraHeaders = Arrays.asList(
					new BasicNameValuePair("Sec-WebSocket-Protocol", "roamer-push")
			);
			// The wake lock handed to the client is created without being acquired.
			mClient = new WebSocketClient(URI.create(url), this, extraHeaders, this.getWakeLock(false));
		}
		else {
			// An existing client gets the rebuilt URL, picking up a new cuid or auth value on its
			// next connect.
			mClient.setURI(URI.create(url));
		}

		if (mClient != null && !mClient.isConnected()) {
			mClient.connect();
		}
	}

	/**
	 * Confirms a delivered "message" frame by id; nothing is sent while disconnected, and any
	 * failure is swallowed.
	 */
	public void confirmMessage(int id) {
		try {
			JSONObject confirm = new JSONObject();
			confirm.put("action", "confirm");
			confirm.put("id", id);

			if (mClient.isConnected()) {
				mClient.send(confirm.toString());
			}
		} catch (Exception e) {
		}
	}

	public void ping() {
		if (isConnected()) {
			JSONObject json = new JSONObject();
			try {
				json.put("action", "ping");
			} catch (Exception e) {
			}
			mClient.send(json.toString());
		}
	}


	/**
	 * Both alarms are cancelled before closing, and the flag makes the resulting onDisconnect
	 * cancel them again rather than reconnect.
	 */
	public void disconnect() {
		mShouldDisconnect = true;
		// the alarm helper is not created when onCreate found no push server URL
		if (mAlarmHelper != null) {
			mAlarmHelper.cancelPingInterval();
			mAlarmHelper.cancelConnectInterval();
		}
		if (isConnected()) {
			mClient.disconnect();
		}
	}


	@Override
	public void onConnect() {
		PowerManager.WakeLock wakelock = this.getWakeLock();

		Log.e(TAG, "onConnect");
		mAlarmHelper.cancelConnectInterval();

		wakelock.release();
	}

	@Override
	public synchronized void onDisconnect(int code, String reason) {
		PowerManager.WakeLock wakelock = this.getWakeLock();

		Log.e(TAG, String.format("onDisconnect (Code: %d Reason: %s)", code, reason));

		// An intentional disconnect stops both alarms; any other drop schedules reconnection
		// through the connect interval.
		if (mShouldDisconnect) {
			mAlarmHelper.cancelConnectInterval();
			mAlarmHelper.cancelPingInterval();
		} else {
			mAlarmHelper.startConnectInterval();
		}

		wakelock.release();
	}

	@Override
	public synchronized void onError(Exception error) {
		PowerManager.WakeLock wakelock = this.getWakeLock();

		Log.e(TAG, "onError: " + error.toString());
		// Errors are handled like an unexpected drop and arm the reconnect alarm.
		mAlarmHelper.startConnectInterval();

		wakelock.release();
	}

	@Override
	public void onPing() {
		Log.e(TAG, "onPing");
		// Each ping from the server restarts the ping interval.
		mAlarmHelper.startPingInterval();
	}

	@Override
	public synchronized void onMessage(String message) {
		PowerManager.WakeLock wakelock = this.getWakeLock();

		try {
			JSONObject data = new JSONObject(message);

			Log.e(TAG, "onMessage: " + data);

			// Frames without an "action" map to "unknown" and, like any action not listed, are
			// ignored.
			switch (data.optString("action", "unknown")) {
				case "message":
					try {
						Intent intent = new Intent();
						// The broadcast is limited to this app's package and carries the raw
						// "data" string in the same extra PushBroadcastReceiver parses.
						intent.setAction(PushIntents.ACTION_PREFIX + "MESSAGE");
						intent.setPackage(getPackageName());
						intent.putExtra("data", data.getString("data"));
						sendBroadcast(intent);
					} catch (Exception e) {
					}
					// The confirmation is sent even when building or sending the broadcast failed;
					// a frame without an id confirms 0.
					confirmMessage(data.optInt("id"));
					break;

				case "connect":
					// A connect frame without cuid clears the stored id, so the next URL omits it.
					mPushServerConnectionId = data.optString("cuid", null);
					Log.wtf(TAG, "Got CUID: " + mPushServerConnectionId);

					int interval = data.optInt("heartbeat");

					// A missing or non-positive heartbeat keeps the current ping interval.
					if (interval > 0)
						mAlarmHelper.setPingIntervalValue(interval);
					break;

				case "unknown":
					break;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Released in finally so a malformed frame cannot leave the CPU held awake.
			wakelock.release();
		}
	}

	@Override
	public synchronized void onMessage(byte[] data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private PowerManager.WakeLock getWakeLock() {
		return getWakeLock(true);
	}

	/**
	 * Each call creates a new partial wake lock; the no-argument form acquires it, and its callers
	 * release it before returning.
	 */
	private PowerManager.WakeLock getWakeLock(boolean acquire) {
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EECS780 Service");
		if (acquire)
			wakeLock.acquire();

		return wakeLock;
	}
}
