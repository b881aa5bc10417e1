/*
 * Sends requests to the app's API over HttpURLConnection and returns the response body, or a small
 * JSON error object such as {"error":408}. The doRequest overloads fill in defaults for the full
 * version. That version rewrites base URLs for the chosen debug environment, adds device, SIM and
 * auth headers, and sends form data as a POST body or a GET query. It then reads the reply and
 * calls itself again on timeouts, on time-sync error codes and on 202 responses. Each step goes
 * through log(), which can also append HTML-formatted entries to a JSON log shared through the
 * application object. Static helpers build the WSSE auth header and expand head/data tables.
 */
package com.jalrerix.roamer.api.http;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.jalrerix.framework.application.RoamerBaseApplication;
import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.api.APIConfig;
import com.jalrerix.roamer.tools.AppTracker;
import com.jalrerix.roamer.tools.json.RoamerJSONObject;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.DateTimeUtils;
import com.jalrerix.roamer.utils.ErrorUtils;
import com.jalrerix.roamer.utils.RandomString;
import com.jalrerix.roamer.utils.SimUtils;
import com.jalrerix.roamer.utils.Utils;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPController {

	private static final String TAG = "HttpRequest";
	/**
	 * One generator shared by all randomHex calls that make auth nonces.
	 */
	private static final SecureRandom secureRandom = new SecureRandom();
	private static HTTPController instance = null;
	/**
	 * log() reads the API_LOG switch from here and stores the serialized log in API_LOG_VALUE.
	 */
	DebugPreferences mDebugPreferences = new DebugPreferences();
	private AppTracker appTracker = AppTracker.getInstance();

	private HTTPController() {}
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static HTTPController getInstance() {
		if (instance == null)
			instance = new HTTPController();
		return instance;
	}

	/**
	 * Attempt n uses a timeout of startTimeout + timeoutStep * n ms, e.g. 5000 ms at attempt 0 and
	 * 15000 ms at attempt 5; a timeout at retry_count 5 returns 408, so a call makes at most six
	 * timed-out attempts.
	 */
	public static final int retryCount = 5;
	public static final int startTimeout = 5000;
	public static final int timeoutStep = 2000;

	/**
	 * Read once when the class loads and also sent as X-App-Build.
	 */
	public static String versionCode = User.getInstance().getApplicationVersionCode();
	public static String versionName = User.getInstance().getApplicationVersionName();
	/**
	 * Built once at class load; addHeaders appends the supported ABIs on every request.
	 */
	public static final String userAgent = "Build: " + versionCode + "; OS: " + "Android" + "; API Level: " + Build.VERSION.SDK_INT + "; Manufacturer: " + Build.MANUFACTURER + "; Device: " + Build.DEVICE + "; Model: " + Build.MODEL;

	/**
	 * Turns {"head":[names],"data":[[values]]} into an array of objects, e.g. head ["id","name"]
	 * with data [[1,"a"]] gives [{"id":1,"name":"a"}]. Any exception, such as a missing key or a
	 * row shorter than head, stops the loop: rows already built are returned and the failing row
	 * is dropped.
	 */
	public static JSONArray decompressHead(JSONObject pObj) {
		JSONArray returnArray = new JSONArray();
		try {
			JSONArray head = pObj.getJSONArray("head");
			JSONArray data = pObj.getJSONArray("data");
			int headLength = head.length();
			int dataLength = data.length();
			for (int i = 0; i < dataLength; i++) {
				JSONArray dataEntry = data.getJSONArray(i);
				JSONObject newDataObject = new JSONObject();
				for (int headIndex = 0; headIndex < headLength; headIndex++) {
					newDataObject.put((String)head.get(headIndex), dataEntry.get(headIndex));
				}
				returnArray.put(newDataObject);
			}
		} catch (Exception ex) {

		}
		return returnArray;
	}

	/**
	 * A null body selects GET; any body selects POST.
	 */
	public String doRequest(String url, UrlEncodedFormEntity data) throws Exception {
		if (data == null) {
			return doRequest(url, data, Method.GET);
		} else {
			return doRequest(url, data, Method.POST);
		}
	}

	public String doRequest(String url, UrlEncodedFormEntity data, Method method) throws Exception {
		return doRequest(url, data, method, false, false);
	}

	public String doRequest(String url, UrlEncodedFormEntity data, Method method, boolean shouldSaveOffset, boolean shouldAuth) {
		return doRequest(url, data, method, shouldSaveOffset, shouldAuth, 0, 0);
	}

	/**
	 * Always writes to Logcat. When API logging is on, it appends HTML text to
	 * mAPILogs[rawURL][key].data and saves the whole log to preferences. For "Request start" and
	 * "Request end", info must be a millisecond count. Exceptions are printed and swallowed so
	 * logging cannot fail a request.
	 */
	private void log(int priority, String rawURL, String key, String action, String info) {

		Log.println(priority, TAG + " " + rawURL + " " + key, action + ": " + info);
		boolean enabled = mDebugPreferences.API_LOG.get();

		try {
			if (enabled) {
				User mUserInstance = User.getInstance();
				// mAPILogs lives on the application object, so entries from all requests build up
				// in one JSON tree.
				JSONObject mAPILogs = ((RoamerBaseApplication)mUserInstance.getApplicationContext().getApplicationContext()).mAPILogs;
				JSONObject logObject = mAPILogs.optJSONObject(rawURL);
				if (logObject == null) {
					logObject = new JSONObject();
				}
				JSONObject currentJSONObject = logObject.optJSONObject(key);
				if (currentJSONObject == null) {
					currentJSONObject =new JSONObject();
				}

				String currentEntryText = currentJSONObject.optString("data");
				if (currentEntryText == null) {
					currentEntryText = "";
				}
				StringBuilder entryText = new StringBuilder(currentEntryText);

				if (action.equals("Request start")) {
					currentJSONObject.put("timestamp", info);
					entryText.append("--------------------------------------");
					entryText.append("<br>");
				}
				if (action.equals("Request start") || action.equals("Request end")) {
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
					entryText.append("<font color='red'>");
					entryText.append("<b>");
					entryText.append(action);
					entryText.append(": </b>");
					// Parses the millisecond string and shows it as HH:mm:ss.SSS.
					entryText.append(sdf.format(Long.valueOf(info)));
					entryText.append("</font>");
				} else if (action.equals("Response text")) {
					entryText.append("<b>");
					entryText.append(action);
					entryText.append(": </b>");
					try {
						// JSON replies are re-indented by 4 spaces; text that does not parse is
						// appended unchanged.
						RoamerJSONObject tmp = new RoamerJSONObject(info);
						String pretty = tmp.toString(4);
						entryText.append(pretty);
					} catch (Exception ignored) {
						entryText.append(info);
					}
				} else {
					entryText.append("<b>");
					entryText.append(action);
					entryText.append(": </b>");
					entryText.append("<font color='#303030'>");
					entryText.append(info);
					entryText.append("</font>");
				}
				entryText.append("<br>");

				if (action.equals("Request end")) {
					entryText.append("--------------------------------------");
					entryText.append("<br>");
					entryText.append("<br>");
				}

				currentJSONObject.put("data", entryText);
				logObject.put(key, currentJSONObject);
				mAPILogs.put(rawURL, logObject);
				// The entire log is serialized again on every call, so each call costs more as the
				// log grows.
				mDebugPreferences.API_LOG_VALUE.set(mAPILogs.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public String doRequest(String url, UrlEncodedFormEntity data, Method method, boolean shouldSaveOffset, boolean shouldAuth, int retry_count, int timeSyncCount) {
		return doRequest(url, data, method, shouldSaveOffset, shouldAuth, retry_count, timeSyncCount, 0);
	}

	/**
	 * Repeats after a 202 arrive with requestRepeatCount above 0. Past
	 * APIConfig.REQUEST_REPEAT_MAX_COUNT the call gives up with 408; otherwise it sleeps
	 * REQUEST_REPEAT_DELAY first, which blocks the calling thread.
	 */
	public String doRequest(String url, UrlEncodedFormEntity data, Method method, boolean shouldSaveOffset, boolean shouldAuth, int retry_count, int timeSyncCount, int requestRepeatCount) {
		if (requestRepeatCount > 0) {
			if (requestRepeatCount > APIConfig.REQUEST_REPEAT_MAX_COUNT) {
				return "{\"error\":408}";
			} else {
				try {
					Thread.sleep(APIConfig.REQUEST_REPEAT_DELAY);
				} catch (InterruptedException e) {
					// ignored
				}
			}
		}
		// Removing the production base leaves only the path, which keys the log entries.
		String rawURL = url.replace("https://api.service.example/api2", "");
		rawURL = rawURL.replace("https://api3.service.example", "");
		// The random key keeps concurrent or repeated calls to the same path apart in the log.
		String key = new RandomString(6).nextString();

		DebugPreferences debugPreferences = User.getInstance().getDebugUtils();
		// 1: dev, 2: stage, 3: custom endpoints
		switch (debugPreferences.API_ENVIRONMENT.get()) {
			case 1:
				url = url.replace("https://api.service.example/api2", "https://dev-api.service.example/api2");
				url = url.replace("https://api3.service.example", "https://dev-api3.service.example");
				rawURL = rawURL.replace("https://dev-api.service.example/api2", "");
				rawURL = rawURL.replace("https://dev-api3.service.example", "");
				break;
			case 2:
				url = url.replace("https://api.service.example/api2", "https://stage-api.service.example/api2");
				url = url.replace("https://api3.service.example", "https://stage-api3.service.example");
				rawURL = rawURL.replace("https://stage-api.service.example/api2", "");
				rawURL = rawURL.replace("https://stage-api3.service.example", "");
				break;
			case 3:
				url = url.replace("https://api.service.example/api2", debugPreferences.API_ENVIRONMENT_CUSTOM_API2.get());
				url = url.replace("https://api3.service.example", debugPreferences.API_ENVIRONMENT_CUSTOM_API3.get());
				rawURL = rawURL.replace(debugPreferences.API_ENVIRONMENT_CUSTOM_API2.get(), "");
				rawURL = rawURL.replace(debugPreferences.API_ENVIRONMENT_CUSTOM_API3.get(), "");
				break;
		}


		HttpURLConnection connection = null;
		String response = null;
		try {
			log(Log.ASSERT, rawURL, key, "Request start", "" + Calendar.getInstance().getTimeInMillis());
			// E.g. retry_count 2 gives 5000 + 2000 * 2 = 9000 ms for both the connect and read
			// timeouts.
			int timeout = startTimeout + timeoutStep * retry_count;
			log(Log.INFO, rawURL, key, "Timeout value", "" + timeout);

			String tmpURL = url;
			log(Log.INFO, rawURL, key, "URL", url);
			if (data != null) {
				log(Log.INFO, rawURL, key, "Parameters", convertStreamToString(data.getContent()));
			}
			if (method == Method.GET) {
				if (data != null && data.getContentLength() > 0)
					tmpURL += "?"+convertStreamToString(data.getContent()).trim();
				log(Log.INFO, rawURL, key, "Final URL", tmpURL);
				log(Log.INFO, rawURL, key, "Method", "GET");
			}
			URL u = new URL(tmpURL);
			connection = (HttpURLConnection) u.openConnection();
			// Headers must be set before the body is written or the response is read, because the
			// connection is committed at that point.
			addHeaders(connection, shouldAuth, retry_count);
			connection.setUseCaches(false);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			if (method == Method.POST) {
				log(Log.INFO, rawURL, key, "Method", "POST");
				connection.setRequestMethod("POST");
				if (data != null) {
					connection.setRequestProperty(data.getContentType().getName(), data.getContentType().getValue());
					connection.setRequestProperty("Content-Length", Long.toString(data.getContentLength()));
					printHeaders(connection.getRequestProperties(), rawURL, key);
					connection.setDoOutput(true);
					// Fixed-length streaming needs exactly getContentLength bytes to be written,
					// matching the Content-Length header set above.
					connection.setFixedLengthStreamingMode((int)data.getContentLength());
					OutputStream os = connection.getOutputStream();
					data.writeTo(os);
					os.flush();
					os.close();
				} else {
					printHeaders(connection.getRequestProperties(), rawURL, key);
				}
			} else {
				printHeaders(connection.getRequestProperties(), rawURL, key);
			}

			// Reading the response is what actually performs the request for GET.
			response = getResponseText(connection);
			if (response == null) {
				return "{\"error\":0}";
			}
			boolean timeOutOfSync = false;
			// An error code of 100 or 101 in a JSON body forces the clock offset to be saved and
			// marks the call for a retry.
			if (ErrorUtils.isValidJSON(response)) {
				if (ErrorUtils.hasError(response)) {
					int errorCode = ErrorUtils.getError(response);
					if (errorCode == 100 || errorCode == 101) {
						shouldSaveOffset = true;
						timeOutOfSync = true;
					}
				}
			}

			if (shouldSaveOffset) {
				// The server's Date header is the reference time for saveTimeOffset.
				String date = connection.getHeaderField("Date");
				saveTimeOffset(date, rawURL, key);
			}

			int responseCode = connection.getResponseCode();
			log(Log.INFO, rawURL, key, "Response status", "" + responseCode);
			log(Log.INFO, rawURL, key, "Response text", response);

			// Checks run in a fixed order. A time-sync retry happens at most twice (timeSyncCount
			// 0 and 1) and raises retry_count, which lengthens the timeout and adds X-Retry. A 202
			// repeats with retry_count reset to 0. Otherwise a non-200 status with a non-JSON body
			// becomes {"error":code}, e.g. an HTML 500 page gives {"error":500}, while a JSON
			// error body is returned as it is. Each retry runs before this call's finally block,
			// so its log entry nests inside this one.
			if (timeOutOfSync && timeSyncCount < 2) {
				return doRequest(url, data, method, shouldSaveOffset, shouldAuth, retry_count + 1, timeSyncCount + 1, requestRepeatCount);
			} else if (responseCode == HttpURLConnection.HTTP_ACCEPTED) {
				return doRequest(url, data, method, shouldSaveOffset, shouldAuth, 0, timeSyncCount, requestRepeatCount + 1);
			} else if(responseCode != HttpURLConnection.HTTP_OK && !ErrorUtils.isValidJSON(response)){
				response =  "{\"error\":" + responseCode + "}";
			}

		} catch (SocketTimeoutException e) {
			// Only timeouts are retried with a longer timeout; after retryCount attempts the
			// caller gets 408.
			log(Log.INFO, rawURL, key, "EXCEPTION", "TIMEOUT");
			if (retry_count < retryCount) {
				return doRequest(url, data, method, shouldSaveOffset, shouldAuth, retry_count + 1, timeSyncCount, requestRepeatCount);
			} else {
				return "{\"error\":408}";
			}
		} catch (Exception e) {
			// Any other failure, including a bad URL or an I/O error, is reported to Crashlytics
			// and returned as {"error":0}.
			log(Log.INFO, rawURL, key, "EXCEPTION", "UNKNOWN");
			Crashlytics.getInstance().core.logException(e);
			e.printStackTrace();
			return "{\"error\":0}";
		} finally {
			if (connection != null)
				connection.disconnect();
			log(Log.ASSERT, rawURL, key, "Request end", "" + Calendar.getInstance().getTimeInMillis());
		}
		return response;
	}

	/**
	 * Statuses of 400 and above are read from the error stream so the server's error body can
	 * still be returned. The body is decoded as UTF-8 one char at a time.
	 */
	private String getResponseText(HttpURLConnection conn) throws Exception {
		InputStream is;
		if (conn.getResponseCode() >= 400) {
			is = conn.getErrorStream();
		} else {
			is = conn.getInputStream();
		}
		// An error answer with no body has no error stream: its text is empty, so the caller
		// reports the status code.
		if (is == null) return "";
		Reader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuffer response = new StringBuffer();
		int c;
		while ((c = in.read()) != -1) {
			response.append((char) c);
		}
		return response.toString();
	}

	/**
	 * Logs each value of each request header as its own entry, so repeated headers show once per
	 * value.
	 */
	private void printHeaders(Map<String, List<String>> map, String rawURL, String key) {
		String headerName;
		int headerLength;
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			headerName = entry.getKey();
			List<String> headerArray = entry.getValue();
			headerLength = headerArray.size();
			for (int i = 0; i < headerLength; i ++) {
				log(Log.INFO, rawURL, key, headerName, headerArray.get(i));
			}
		}
	}

	/**
	 * Works in whole seconds: offset = server − (device + 40), e.g. server 1000 and device 950
	 * give 1000 − 990 = 10. If the header is missing or cannot be parsed, the error goes to
	 * Crashlytics and the stored offset stays as it was.
	 */
	private void saveTimeOffset(String toDate, String rawURL, String key) {
		try {
			Date d = DateUtils.parseDate(toDate);
			Calendar c = Calendar.getInstance();
			long serverTime = (d.getTime() / 1000);
			long deviceTime = (c.getTimeInMillis() / 1000);
			long offsetTime = serverTime - (deviceTime + 40);

			log(Log.INFO, rawURL, key, "Server time", "" + serverTime);
			log(Log.INFO, rawURL, key, "Device time", "" + deviceTime);
			log(Log.INFO, rawURL, key, "New offset", offsetTime + "\n\n");

			User u = User.getInstance();
			u.Preferences.TIME_OFFSET.set(offsetTime);
		} catch (Exception e) {
			Crashlytics.getInstance().core.logException(e);
		}
	}

	/**
	 * Skips null values so that, for example, a device without SIM data sends no X-Sim headers at
	 * all.
	 */
	private void addHeader(HttpURLConnection connection, String key, String value) {
		if (value != null) {
			connection.addRequestProperty(key, value);
		}
	}

	/**
	 * X-Retry is sent only on attempts after the first, and X-WSSE only when the caller asks for
	 * auth and the user is fully authorized.
	 */
	private void addHeaders(HttpURLConnection connection, boolean shouldAuth, int attemptCount) {
		User u = User.getInstance();
		ConnectionUtils connectionUtils = new ConnectionUtils();

		StringBuilder finalUserAgent = new StringBuilder(userAgent);
		finalUserAgent.append("; Supported ABI: ").append(Utils.getSupportedABIsString());
		addHeader(connection, "User-Agent", finalUserAgent.toString());
		addHeader(connection, "X-Connection-Type", connectionUtils.getNetworkType());
		addHeader(connection, "X-Lang", u.Preferences.LOCALE.get());
		addHeader(connection, "X-Sim-Country", SimUtils.getSimCountryISO());
		addHeader(connection, "X-Sim-Operator", SimUtils.getSimOperator());
		addHeader(connection, "X-Sim-Operator-Name", SimUtils.getSimOperatorName());
		addHeader(connection, "X-Network-Operator", SimUtils.getNetworkOperator());
		addHeader(connection, "X-Network-Operator-Name", SimUtils.getNetworkOperatorName());
		addHeader(connection, "X-Location", SimUtils.getNetCountryISO());
		addHeader(connection, "X-Device-Id", appTracker.getAppId());
		addHeader(connection, "X-App-Build", versionCode);

		if (attemptCount > 0)
			addHeader(connection, "X-Retry", attemptCount + "");

		if (shouldAuth && u.isAuthorizedFully())
			addHeader(connection, "X-WSSE", generateAuthHeader());
	}

	public static String generateAuthHeader() {
		return generateAuthHeader(false);
	}

	/**
	 * With useOnlySecret, returns the sha512 result of the stored secret. Otherwise the nonce is
	 * Base64 of sha512(64 random hex chars + current millis). The digest is Base64 of sha512(that
	 * sha512 text + W3C date + secret), so it is built from the unencoded hash, not the nonce
	 * text. The TOKEN preference fills Username. On an exception it prints the trace and returns
	 * "".
	 */
	public static String generateAuthHeader(boolean useOnlySecret) {
		try {
			String header;

			if (useOnlySecret) {
				header = Utils.sha512(User.getInstance().Preferences.SECRET.get());
			} else {
				long time = Calendar.getInstance().getTimeInMillis();
				String timeSpan = DateTimeUtils.getW3CDate();
				String tmpStr = Utils.sha512(randomHex(32) + time);

				String nonce = Base64.encodeToString(tmpStr.getBytes(), Base64.NO_WRAP);
				tmpStr += timeSpan + User.getInstance().Preferences.SECRET.get();
				tmpStr = Utils.sha512(tmpStr);
				tmpStr = Base64.encodeToString(tmpStr.getBytes(), Base64.NO_WRAP);

				String username = User.getInstance().Preferences.TOKEN.get();

				header = "UsernameToken Username=\"" + username + "\", "
						+ "PasswordDigest=\"" + tmpStr + "\", "
						+ "Nonce=\"" + nonce + "\", "
						+ "Created=\"" + timeSpan + "\"";

			}
			return header;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Each byte becomes two lowercase hex digits, so length 32 gives 64 characters.
	 */
	private static String randomHex(int length) {
		byte[] bytes = new byte[length];
		secureRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Pads one-digit values with a leading zero: 7 gives "07" and 12 gives "12".
	 */
	public static String formatNumber(int value) {
		return ((value < 10) ? "0" + value : "" + value);
	}

	/**
	 * Reads line by line with the default charset and adds "\n" after every line, including the
	 * last. It always closes the stream, and after a read error it returns what was read so far.
	 */
	public String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * doRequest branches on GET and POST only.
	 */
	public enum Method {
		GET(), POST(), PUT(), DELETE()
	}

	public boolean isValidEmail(String aEmailAddress) {
		if (aEmailAddress == null)
			return false;

		Pattern p = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
		Matcher m = p.matcher(aEmailAddress);

		return m.matches();
	}
}
