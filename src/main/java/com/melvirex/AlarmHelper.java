/*
 * Both alarms share one AlarmManager and are told apart only by request code. setPingIntervalValue
 * has no effect until the next startPingInterval.
 */
package com.melvirex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

/**
 * One-shot alarms that start PushService: PING after the ping interval, CONNECT as a retry after
 * the connect interval. Each start re-arms its alarm, so the next one is pushed out.
 */
public class AlarmHelper {

    /**
     * Distinct request codes keep the ping and connect PendingIntents separate. Rebuilding one
     * with the same code and intent lets cancel match the scheduled alarm.
     */
    private static final int REQUEST_PING = 1;
    private static final int REQUEST_CONNECT = 2;
    private static final int CONNECT_INTERVAL_SECONDS = 30;

    private Context mContext;
    private AlarmManager mAlarmManager;
    private int mPingIntervalSeconds = 60;

    public AlarmHelper(Context context) {
        mContext = context;
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void setPingIntervalValue(int seconds) {
        mPingIntervalSeconds = seconds;
    }

    public void startPingInterval() {
        schedule(getPendingIntent(REQUEST_PING, PushIntents.Action.PING), mPingIntervalSeconds);
    }

    public void cancelPingInterval() {
        mAlarmManager.cancel(getPendingIntent(REQUEST_PING, PushIntents.Action.PING));
    }

    public void startConnectInterval() {
        schedule(getPendingIntent(REQUEST_CONNECT, PushIntents.Action.CONNECT), CONNECT_INTERVAL_SECONDS);
    }

    public void cancelConnectInterval() {
        mAlarmManager.cancel(getPendingIntent(REQUEST_CONNECT, PushIntents.Action.CONNECT));
    }

    private void schedule(PendingIntent pendingIntent, int seconds) {
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        // An alarm set for an equal PendingIntent replaces the earlier one, so calling start again
        // pushes the alarm out instead of adding a second. The 1000L keeps the multiplication in
        // long.
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L, pendingIntent);
    }

    private PendingIntent getPendingIntent(int requestCode, PushIntents.Action action) {
        return PendingIntent.getService(mContext, requestCode, PushIntents.getIntent(mContext, action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
