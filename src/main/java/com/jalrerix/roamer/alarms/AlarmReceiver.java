/*
 * Runs when a scheduled alarm fires. It reads the title, subtitle, id and repeat flag from the
 * broadcast extras and posts a notification that opens the app's launch activity. A non-repeating
 * alarm is then cancelled by its id.
 */
package com.jalrerix.roamer.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrerix.roamer.utils.AlarmUtils;
import com.jalrerix.roamer.utils.NotificationUtils;

/**
 * Shows the notification of an alarm set by AlarmUtils; a one-shot alarm is then forgotten.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String notificationId = intent.getStringExtra("NOTIFICATION_ID");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // The id's hashCode is the notification id, so the same alarm firing again replaces its
        // notification instead of adding one.
        new NotificationUtils(context).sendNotification(intent.getStringExtra("ALARM_TITLE"),
                intent.getStringExtra("ALARM_SUBTITLE"), notificationId.hashCode(), launch, false);

        if (!intent.getBooleanExtra("ALARM_REPEAT", false)) {
            new AlarmUtils(context).cancelAlarm(notificationId);
        }
    }
}
