/*
 * Builds the action strings and intents that drive PushService. Each Action maps to the shared
 * prefix plus its name. getIntent targets PushService with that action, startService sends it, and
 * actionEquals lets the service match an incoming intent.
 */
package com.melvirex;

import android.content.Context;
import android.content.Intent;

public class PushIntents {

	public static final String ACTION_PREFIX = "com.jalrerix.roamer.push.";

	public enum Action {
		CONNECT,
		PING,
		REAUTHORIZE,
		DISCONNECT,
		SHUT_DOWN
	}
	public static String getAction(Action action) {
		switch (action) {
			case PING:
				return ACTION_PREFIX + "PING";

			case REAUTHORIZE:
				return ACTION_PREFIX + "REAUTHORIZE";

			case DISCONNECT:
				return ACTION_PREFIX + "DISCONNECT";

			case SHUT_DOWN:
				return ACTION_PREFIX + "SHUT_DOWN";

			case CONNECT:
			default:
				return ACTION_PREFIX + "CONNECT";
		}
	}

	public static Intent getIntent(Context context, Action action) {
		Intent i = new Intent(context, PushService.class);
		i.setAction(getAction(action));
		return i;
	}

	public static void startService(Context context, Action action) {
		if (context != null) {
			context.startService(getIntent(context, action));
		}
	}

	/**
	 * A null intent, or an intent without an action, compares false, so the service treats it as
	 * none of the named actions.
	 */
	public static boolean actionEquals(Intent intent, Action action) {
		if (intent != null) {
			return getAction(action).equals(intent.getAction());
		}
		return false;
	}
}
