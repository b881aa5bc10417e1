/*
 * Schedules one-shot or daily-repeating AlarmManager broadcasts to AlarmReceiver, and saves each
 * alarm as a one-element JSON array string in the "local_notifications" SharedPreferences file,
 * keyed by notification id. The count, last-alarm and cancel-all methods work only from those
 * saved entries, not from AlarmManager. The intent action is set to the notification id, so
 * cancelAlarm can rebuild an equal intent and match the pending intent made by addAlarm.
 */
package com.jalrerix.roamer.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalrerix.roamer.alarms.AlarmOptions;
import com.jalrerix.roamer.alarms.AlarmReceiver;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmUtils {

    final String TAG = "AlarmUtils";
    private Context context;
    public static final String PREFERENCE_LOCAL_NOTIFICATIONS = "local_notifications";

    public AlarmUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns true whether or not the alarm could be saved, because save failures are caught and
     * ignored.
     */
    public boolean addAlarm(boolean repeatDaily, String alarmTitle, String alarmSubTitle, String alarmTicker, String notificationId, Calendar cal) {
        long triggerTime = cal.getTimeInMillis();
        Intent intent = new Intent(context, AlarmReceiver.class);

        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);


        // Intents that differ only in extras match as the same PendingIntent, so the id-based
        // action keeps alarms with different ids apart even though every request code is 0. A null
        // id becomes the action "null".
        intent.setAction("" + notificationId);
        intent.putExtra("ALARM_REPEAT", repeatDaily);
        intent.putExtra("ALARM_TITLE", alarmTitle);
        intent.putExtra("ALARM_SUBTITLE", alarmSubTitle);
        intent.putExtra("ALARM_TICKER", alarmTicker);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        intent.putExtra("HOUR_OF_DAY", hour);
        intent.putExtra("MINUTES", min);

        JSONObject notificationData = new JSONObject();
        JSONArray notificationDataArray = new JSONArray();

        try {
            notificationData.put("title", alarmTitle);
            notificationData.put("subtitle", alarmSubTitle);
            notificationData.put("ticker", alarmTicker);
            notificationData.put("repeatDaily", repeatDaily);
            notificationData.put("id", notificationId);
            // Calendar.MONTH counts from zero, so a calendar set to March 5 at 9:07 stores
            // "2/5/<year>/9/7", with no zero padding.
            notificationData.put("date", month + "/" + day + "/" + year + "/" + hour + "/" + min);
            Log.i(TAG, month + "/" + day + "/" + year + "/" + hour + "/" + min);
            notificationDataArray.put(notificationData);
            // This save sits inside the try, so a JSON or save error is ignored and the alarm
            // below is still scheduled.
            persistAlarm(notificationId, notificationDataArray);
        } catch (Exception e) {

        }
        // FLAG_UPDATE_CURRENT makes adding the same id again reuse the pending intent with the new
        // extras, and AlarmManager replaces the earlier alarm for it.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = getAlarmManager();

        if (repeatDaily) {
            // 24 hours between repeats.
            am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY, sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
        }
        // Always true; scheduling failures are not reported here.
        return true;
    }

    private boolean persistAlarm(String alarmId, JSONArray optionsArr) {
        SharedPreferences alarmSettings = context.getSharedPreferences(PREFERENCE_LOCAL_NOTIFICATIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor alarmSettingsEditor = alarmSettings.edit();
        alarmSettingsEditor.putString(alarmId, optionsArr.toString());
        // commit writes synchronously and returns whether the write succeeded; callers here ignore
        // it.
        return alarmSettingsEditor.commit();
    }

    private boolean unPersistAlarm(String alarmId) {
        SharedPreferences alarmSettings = context.getSharedPreferences(PREFERENCE_LOCAL_NOTIFICATIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor alarmSettingsEditor = alarmSettings.edit();
        alarmSettingsEditor.remove(alarmId);
        return alarmSettingsEditor.commit();
    }

    private boolean unPersistAlarmAll() {
        SharedPreferences alarmSettings = context.getSharedPreferences(PREFERENCE_LOCAL_NOTIFICATIONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor alarmSettingsEditor = alarmSettings.edit();
        alarmSettingsEditor.clear();
        return alarmSettingsEditor.commit();
    }

    public boolean cancelAlarm(String notificationId) {
        boolean cancelled = false;
        // The saved entry is removed first, so it is gone even if the AlarmManager cancel below
        // throws.
        unPersistAlarm(notificationId);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("" + notificationId);
        // FLAG_CANCEL_CURRENT cancels any existing matching pending intent before making this one,
        // which AlarmManager then uses to drop alarms with the same action.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = getAlarmManager();
        try {
            am.cancel(pi);
            cancelled = true;
        } catch (Exception e) {

        }

        return cancelled;
    }

    /**
     * Counts every key in the preferences file, or returns 0 if reading fails.
     */
    public int getAlarmCount() {
        int count = 0;
        SharedPreferences alarmSettings = context.getSharedPreferences(PREFERENCE_LOCAL_NOTIFICATIONS, Context.MODE_PRIVATE);
        try {
            Map<String, ?> allAlarms = alarmSettings.getAll();
            count = allAlarms.size();
        } catch (Exception ex) {

        }
        return count;
    }

    /**
     * "Last" means the last entry parsed in the map's iteration order, not the latest time.
     * Entries that fail to parse are skipped, and null is returned when none parse.
     */
    public AlarmOptions getLastAlarm() {
        SharedPreferences alarmSettings = context.getSharedPreferences(PREFERENCE_LOCAL_NOTIFICATIONS, Context.MODE_PRIVATE);
        Map<String, ?> allAlarms = alarmSettings.getAll();
        Set<String> alarmIds = allAlarms.keySet();
        AlarmOptions returnOptions = null;

        for (String alarmId : alarmIds) {
            try {

                String alarmString = alarmSettings.getString(alarmId, null);
                if (alarmString != null) {
                    JSONArray alarmDetails = new JSONArray(alarmSettings.getString(alarmId, ""));
                    AlarmOptions options = new AlarmOptions();
                    options.parseOptions(alarmDetails);
                    returnOptions = options;
                }

            } catch (Exception e) {
            }
        }

        return returnOptions;
    }

    /**
     * Cancels each saved id through cancelAlarm, then clears the whole file. Always returns true.
     */
    public boolean cancelAll() {

        SharedPreferences alarmSettings = context.getSharedPreferences(PREFERENCE_LOCAL_NOTIFICATIONS, Context.MODE_PRIVATE);
        Map<String, ?> allAlarms = alarmSettings.getAll();
        Set<String> alarmIds = allAlarms.keySet();
        Log.d(TAG, "Running alarm helper cancel");

        for (String alarmId : alarmIds) {
            Log.d(TAG, "Canceling notification with id: " + alarmId);
            cancelAlarm(alarmId);
        }

        unPersistAlarmAll();
        return true;

    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
