/*
 * Posts a notification to the "roamer" channel that opens the given intent when tapped and clears
 * itself. Vibration, and whether sound plays, depend on whether the application reports an active
 * call. Overloads without an id all use NOTIFICATION_ID, so each one replaces the last.
 */
package com.jalrerix.roamer.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.jalrerix.framework.application.RoamerSipApplication;
import com.jalrerix.roamer.R;

public class NotificationUtils {

    private NotificationManager mNotificationManager;
    Context mContext;
    /**
     * Shared default id; posting again with the same id replaces the notification already shown.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "roamer";

    public NotificationUtils(Context context) {
        mContext = context;
    }

    public void sendNotification(String title, String msg, Intent intent) {
        sendNotification(title, msg, NOTIFICATION_ID, intent, false);
    }

    public void sendNotification(String title, String msg, Intent intent, boolean bigStyle) {
        sendNotification(title, msg, NOTIFICATION_ID, intent, bigStyle);
    }

    public void sendNotification(String title, String msg, int id, Intent intent, boolean bigStyle) {
        RoamerSipApplication mRoamerApplication = ((RoamerSipApplication) mContext.getApplicationContext());
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 shows a notification only in a channel; creating an existing one does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The id is used as the request code, so each id gets its own pending intent;
        // FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setColor(mContext.getResources().getColor(R.color.main_orange))
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setContentTitle(title)
                .setTicker(msg)
                .setContentText(msg)
                .setAutoCancel(true);

        
        // Big-text style lets the expanded notification show the whole message, not one cut-off
        // line.
        if (bigStyle) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        }

        // Patterns alternate off and on times in milliseconds, starting with a delay. During a
        // call it vibrates 50 ms, pauses 100 ms, vibrates 150 ms, with no sound.
        if (mRoamerApplication.hasCall()) {
            mBuilder.setVibrate(new long[] { 0, 50, 100, 150 });
        } else {
            mBuilder.setVibrate(new long[] { 0, 100, 200, 300 }).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(id, mBuilder.build());
    }

}
