/*
 * Starts the push service with the CONNECT action on every broadcast it receives, without checking
 * which action arrived.
 */
package com.jalrerix.roamer.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvirex.PushIntents;

public class AlarmRestoreOnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(PushIntents.getIntent(context, PushIntents.Action.CONNECT));
    }
}
