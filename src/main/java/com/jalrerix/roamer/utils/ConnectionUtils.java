package com.jalrerix.roamer.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalrerix.roamer.user.User;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class ConnectionUtils {

	private Activity mActivity;
	private Context mContext;

	/**
	 * Access this connection utils object through the User singleton context
	 */
	public ConnectionUtils() {
		// Uses the User singleton's application context. mActivity stays null, so
		// noConnectionToast shows nothing.
		this(User.getInstance().getApplicationContext());
	}

	/**
	 * Create a connection utils object using the given context
	 * 
	 * @param context
	 */
	public ConnectionUtils(Context context) {
		// No activity is kept, so noConnectionToast does nothing for this instance.
		mContext = context;
	}

	/**
	 * Create a connection utils object, initialize with the given activity
	 * 
	 * @param activity
	 */
	public ConnectionUtils(Activity activity) {
		mActivity = activity;
		// The application context serves system-service lookups; the activity is kept only for
		// toasts.
		mContext = mActivity.getApplicationContext();
	}

	/**
	 * Returns whether an active network is active or not.
	 * 
	 * @return
	 */
	private boolean hasActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null && ni.isConnected());
	}

	/**
	 * Gets the connection type of the active network
	 * 
	 * @return
	 */
	public String getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		String networkType;

		// "None" when there is no active network. Types not listed map to "Other".
		if (ni == null) {
			networkType = "None";
		} else {
			switch (ni.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					networkType = "Mobile";
					break;
				case ConnectivityManager.TYPE_WIFI:
					networkType = "WiFi";
					break;
				case ConnectivityManager.TYPE_WIMAX:
					networkType = "WiMAX";
					break;
				case ConnectivityManager.TYPE_BLUETOOTH:
					networkType = "Bluetooth";
					break;
				case ConnectivityManager.TYPE_ETHERNET:
					networkType = "Ethernet";
					break;
				default:
					networkType = "Other";
			}
		}
		return networkType;
	}

	/**
	 * Has Active Connection
	 * 
	 * @return
	 */
	public boolean hasConnection() {
		return hasActiveNetwork();
	}

	/**
	 * Has Active Connection
	 * 
	 * @param showErrorMessage
	 * @return
	 */
	public boolean hasConnection(boolean showErrorMessage) {
		boolean hasNetwork = hasActiveNetwork();
		if (!hasNetwork && showErrorMessage) {
			noConnectionToast();
		}
		return hasNetwork;
	}

	/**
	 * Has Active Connection
	 *
	 * @param showErrorMessage
	 * @param activity
	 * @return
	 */
	public boolean hasConnection(boolean showErrorMessage, final Activity activity) {
		boolean hasNetwork = hasActiveNetwork();
		if (!hasNetwork && showErrorMessage) {
			// The toast is still shown on mActivity, not on the activity passed here, and nothing
			// appears when mActivity is null.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					noConnectionToast();
				}
			});

		}
		return hasNetwork;
	}

	/**
	 * A null name takes the first interface enumerated. Each byte is printed as "%02X:" and the
	 * trailing colon is dropped, so {0x0A, 0x1B} gives "0A:1B". A name with no match, or an
	 * enumeration error, returns "".
	 */
	public static String getMACAddress(String interfaceName) {
		String macAddress = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName))
						continue;
				}
				byte[] mac = intf.getHardwareAddress();
				// This returns rather than continues, so a matching interface without a hardware
				// address ends the search with "".
				if (mac == null)
					return "";
				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				return buf.toString();
			}
		} catch (Exception ex) { } // for now eat exceptions
		return macAddress;
	}


	/**
	 * Get IP address from first non-localhost interface
	 * @param useIPv4  true=return ipv4, false=return ipv6
	 * @return  address or empty string
	 */
	public static String getIPAddress(boolean useIPv4) {
		String address;
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					// Loopback addresses are skipped, and the first address of the requested
					// family wins. Upper-casing makes IPv6 hex digits capitals.
					if (!addr.isLoopbackAddress()) {
						address = addr.getHostAddress().toUpperCase();
            boolean isIPv4 = InetAddressUtils.isIPv4Address(address); 
            if (useIPv4) {
              if (isIPv4) 
                return address; 
            } else {
              if (!isIPv4) {
                int delim = address.indexOf('%'); // drop ip6 zone suffix
                return delim < 0 ? address : address.substring(0, delim);
              }
            }
          }
				}
			}
		} catch (Exception ex) { } // for now eat exceptions
		return "";
	}

	/**
	 * No Connection Toast
	 */
	public void noConnectionToast() {
		if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Code 499 resolves to the string resource error_499 through ErrorUtils.
					ErrorUtils.showError(499, mActivity);
				}
			});
		}
	}

}
