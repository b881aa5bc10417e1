package com.jalrerix.roamer.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.user.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorUtils {

	/**
	 * Shows the toast for the given error code. Uses the currently active activity
	 * 
	 * @param errorCode
	 */
	public static void showError(int errorCode) {
		// Does nothing when User has no current activity.
		Activity activity = User.getInstance().getActivity();
		if (activity != null) {
			showError(errorCode, User.getInstance().getActivity());
		}
	}

	/**
	 * Shows the toast for the given error code. Uses the activity passed
	 * 
	 * @param errorCode
	 * @param activity
	 */
	public static void showError(int errorCode, final Activity activity) {
		showError(Integer.toString(errorCode), activity);
	}

	/**
	 * Shows the toast for the given error code. Uses the activity passed
	 * 
	 * @param errorCode
	 * @param activity
	 */
	public static void showError(String errorCode, final Activity activity) {
		// Skipped when the activity is null or finishing. The message is resolved here, before
		// posting.
		if (activity != null && !activity.isFinishing()) {
			Context context = activity.getApplicationContext();
			final String errorMessage = getErrorString(context, errorCode);

			showErrorMessage(errorMessage, activity);
		}
	}

	public static void showErrorMessage(final String message, final Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			// The toast is posted to the UI thread, so callers may be on any thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Get's the error code from the given response.
	 * 
	 * @param response
	 * @return
	 */
	public static int getError(String response) {
		// "error" is checked before "errorCode". The result is 0 when neither key exists, the text
		// is not a JSON object, or the value is not an integer.
		JSONObject json;
		try {
			json = new JSONObject(response);
			if (json.has("error")) {
				return json.getInt("error");
			} else if (json.has("errorCode")) {
				return json.getInt("errorCode");
			}
		} catch (Exception e) {
			return 0;
		}
		return 0;
	}

	/**
	 * Checks the given response string to determine if it contains any failures.
	 * If so, the error code is extracted from the response and set into the
	 * HTTPDataEvent's errorCode variable.
	 *
	 * @param data
	 *            HTTPDataEvent to relay errors to.
	 * @param response
	 *            string response from the server
	 */
	public static void checkError(HTTPDataEvent data, String response) {
		// The event's errorCode is left untouched when no error is found.
		if (hasError(response)) {
			data.setErrorCode(ErrorUtils.getError(response));
		}
	}

    /**
     * Is string valid json?
     * @param json
     * @return
     */
	public static boolean isValidJSON(String json) {
		// True if the text parses as either a JSON object or a JSON array.
		boolean isJSON = true;
		try {
			new JSONObject(json);
			isJSON = true;
		} catch (Exception e) {
			try {
				new JSONArray(json);
				isJSON = true;
			} catch (Exception e2) {
				isJSON = false;
			}
		}
		return isJSON;
	}

	// boolean check if error exists
	public static boolean hasError(String response) {
		return hasError(response, false);
	}

	// check for an error and optionally show it
	public static boolean hasError(String response, boolean shouldShow) {
		// The result starts as true. It is cleared only for an object with neither key, or for
		// text that parses as an array. Any other input counts as an error.
		boolean result = true;
		JSONArray jsonArray;
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("error")) {
				Log.e("JSON has error", "JSON Code in: " + response);
				// showError(int) uses User's current activity, so nothing shows when none is set.
				if (shouldShow) showError(json.getInt("error"));
			} else if (json.has("errorCode")) {
				Log.e("JSON has error", "JSON Code in: " + response);
				if (shouldShow) showError(json.getInt("errorCode"));
			} else 
				result = false;

		} catch (Exception e) {			
			try {
				jsonArray = new JSONArray(response);
				// length() is never negative, so any parsed array counts as no error.
				if (jsonArray.length() >= 0) 
					result = false;
				else
					if (shouldShow) showError(0);

			} catch (Exception e1) {
				Log.e("JSON has error", "Array exception");
				if (shouldShow) showError(0);
			}
		}

		return result;
	}

	/**
	 * Gets the error string for the given number
	 * 
	 * @param context
	 * @param errorCode
	 * @return
	 */
	public static String getErrorString(Context context, int errorCode) {
		return getErrorString(context, Integer.toString(errorCode));
	}

	/**
	 * Gets the error string for the given code
	 * 
	 * @param context
	 * @param errorCode
	 * @return
	 */
	public static String getErrorString(Context context, String errorCode) {
		String errorStringDefault = context.getString(R.string.error_0);
		String errorString = errorStringDefault;
		try {
			// An unknown "error_<code>" name yields id 0, and getString then throws. The exception
			// is caught, leaving the default text.
			errorString = context.getString(context.getResources().getIdentifier("error_" + errorCode, "string", context.getPackageName()));
			if (errorString == null) 
				errorString = errorStringDefault;
		} catch (Exception ex) {
			// Eat
		}

		// A non-zero code whose text equals the default gets error_0_formatted with the code
		// inserted; for example "123" is shown inside that template.
		if (!Utils.isStringEmpty(errorString) && errorString.equals(errorStringDefault) && !"0".equals(errorCode)) {
			errorString = context.getString(R.string.error_0_formatted, errorCode);
		}
		return errorString;
	}

}
