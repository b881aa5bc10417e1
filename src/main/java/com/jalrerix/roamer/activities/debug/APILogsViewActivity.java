/*
 * Shows every logged entry stored under one mAPILogs key, chosen by the "key" extra that
 * APILogsActivity sends. onCreate collects the key's entry objects, sorts them by their
 * "timestamp" field, joins their "data" strings and renders the result as HTML in a single
 * TextView.
 */
package com.jalrerix.roamer.activities.debug;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerMenuActivity;
import com.jalrerix.framework.application.RoamerBaseApplication;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.tools.AppTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class APILogsViewActivity extends RoamerMenuActivity {

    TextView mText;

    String key = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras is expected to be non-null and to hold a "key" string; the same key becomes
        // the screen title in onResume.
        key = getIntent().getExtras().getString("key");

        setContentView(R.layout.activity_debug_api_logs_view);

        mText = (TextView) findViewById(R.id.text);

        // Any missing key or malformed entry ends the whole block: the text stays empty and the
        // error is shown.
        try {
            JSONObject logs = ((RoamerBaseApplication) getApplicationContext()).mAPILogs.getJSONObject(key);

            List<JSONObject> jsonObjectArray = new ArrayList<>();
            Iterator<String> keys = logs.keys();
            while( keys.hasNext() ){
                String k = keys.next();
                jsonObjectArray.add(logs.getJSONObject(k));
            }

            // newest entries first
            Collections.sort(jsonObjectArray, new NewestFirstComparator());

            String html = "";
            for( JSONObject entry: jsonObjectArray ){
                // Entries are joined with no separator, so any spacing between them has to come
                // from the data strings themselves.
                html += entry.getString("data");
            }

            mText.setText(Html.fromHtml(html));
        } catch (Exception e) {
            showError(0);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        mRoamerActivity.setTitle(key);
        AppTracker.getInstance().trackEvent(
            "Page view",
            "Debug",
            "API: " + key
        );
    }

    /**
     * Puts larger timestamps first: comparing 200 with 100 returns -1, so 200 sorts ahead. Equal
     * timestamps, or an entry without a readable timestamp, compare as 0 and keep their relative
     * order, because Collections.sort is stable.
     */
    public class NewestFirstComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            int result = 0;
            try {
                long timestamp1 = o1.getLong("timestamp");
                long timestamp2 = o2.getLong("timestamp");
                if( timestamp1 != timestamp2 ){
                    result = timestamp1 < timestamp2 ? 1 : -1;
                }
            } catch (Exception e) {
            }
            return result;
        }
    }
}
