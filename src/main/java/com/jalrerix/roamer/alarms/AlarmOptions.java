/*
 * Parses that stored array back into public fields. parseOptions must run before the fields hold
 * anything.
 */
package com.jalrerix.roamer.alarms;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * One stored local alarm, as AlarmUtils persists it: a one-element array holding
 * {title, subtitle, ticker, repeatDaily, id, date: "M/d/yyyy/H/m"} with a zero-based month.
 */
public class AlarmOptions {

    public String title;
    public String subtitle;
    public String ticker;
    public boolean repeatDaily;
    public String id;
    public Calendar date;

    public AlarmOptions() {
    }

    public void parseOptions(JSONArray options) throws JSONException {
        JSONObject alarm = options.getJSONObject(0);
        title = alarm.optString("title");
        subtitle = alarm.optString("subtitle");
        ticker = alarm.optString("ticker");
        repeatDaily = alarm.optBoolean("repeatDaily");
        id = alarm.optString("id");

        // The parts are month/day/year/hour/minute, so parts[2] is the year. parts[0] goes to
        // Calendar unchanged because it is already zero-based. A missing date throws
        // JSONException.
        String[] parts = alarm.getString("date").split("/");
        date = Calendar.getInstance();
        date.set(Integer.parseInt(parts[2]), Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), 0);
        // Calendar.getInstance carries the current milliseconds and set(...) leaves them alone, so
        // they are cleared here.
        date.set(Calendar.MILLISECOND, 0);
    }
}
