/*
 * Lists the keys of the application-wide mAPILogs JSON object, one row per key, and opens
 * APILogsViewActivity with the tapped key passed as the "key" extra. The key list is copied into
 * mItems once in onCreate, and the adapter counts and labels its rows from mItems rather than from
 * its own backing list. The clear-history menu action sets the API_LOG_VALUE preference to null,
 * replaces mAPILogs with a new empty object and clears mItems, so the list shows its empty view.
 */
package com.jalrerix.roamer.activities.debug;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerMenuActivity;
import com.jalrerix.framework.application.RoamerBaseApplication;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.tools.AppTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class APILogsActivity extends RoamerMenuActivity {

    ArrayAdapter<String> mAdapter;

    ListView mList;

    View mEmpty;
    TextView mEmptyText;

    DebugPreferences mDebugPreferences;

    List<String> mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug_api_logs);

        mDebugPreferences = new DebugPreferences();

        mList = (ListView) findViewById(R.id.list);

        mEmpty = findViewById(R.id.empty_list_item);
        mEmptyText = (TextView) mEmpty.findViewById(R.id.empty);
        mEmptyText.setText("No logs to show");

        // Shown whenever the adapter reports zero items, including right after clear history.
        mList.setEmptyView(mEmpty);

        initArrayAdapter();

        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle extras = new Bundle();
                // mItems and the displayed rows share positions, so position indexes the key
                // directly.
                extras.putString("key", mItems.get(position));

                launchActivity(APILogsViewActivity.class, extras);
            }
        });
    }

    private void initArrayAdapter() {
        // Read once: keys added to mAPILogs later show up only when this activity is created
        // again.
        JSONObject apiLogs = ((RoamerBaseApplication) getApplicationContext()).mAPILogs;

        mItems = new ArrayList<>();
        Iterator<String> keys = apiLogs.keys();
        while( keys.hasNext() ) {
            String key = keys.next();
            mItems.add(key);
        }

        // The ArrayAdapter's own list stays empty; getCount and getView read mItems, so the
        // adapter must be notified whenever mItems changes.
        mAdapter = new ArrayAdapter<String>(mRoamerActivity.getApplicationContext(), android.R.layout.simple_list_item_1) {
            @Override
            public int getCount() {
                return mItems != null ? mItems.size() : 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                LayoutInflater inflater = (LayoutInflater) mRoamerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflates a row only when no recycled view is handed in, and keeps its TextView
                // in a ViewHolder tag so it is looked up once per view.
                if (convertView == null) {
                    holder = new ViewHolder();

                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, mList, false);
                    holder.mText = (TextView) convertView.findViewById(android.R.id.text1);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                int itemCount = 0;
                // If the value under the key is not a JSON object, the exception is ignored and
                // itemCount stays 0.
                try {
                    itemCount = apiLogs.getJSONObject(mItems.get(position)).length();
                } catch (Exception e) {
                }

                // A count is shown only for two or more entries: a key holding 3 entries reads as
                // the key followed by " (3)", while a key with 1 entry shows just the key.
                if (itemCount > 1) {
                    holder.mText.setText(mItems.get(position) + " (" + itemCount + ")");
                } else {
                    holder.mText.setText(mItems.get(position));
                }

                return convertView;

            }

            class ViewHolder {
                public TextView mText;
            }
        };
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superReturn = super.onPrepareOptionsMenu(menu);

        // findItem returns null when the menu has no such item; the resulting exception is
        // swallowed and the menu stays as the superclass prepared it.
        try {
            menu.findItem(R.id.action_clear_history).setVisible(true);
        } catch (Exception e) {
        }

        return superReturn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        switch (item.getItemId()) {
            case R.id.action_clear_history:
                // Clears both the API_LOG_VALUE preference and the in-memory mAPILogs; mItems is
                // then emptied and the adapter notified so the empty view appears.
                mDebugPreferences.API_LOG_VALUE.set(null);
                ((RoamerBaseApplication) getApplicationContext()).mAPILogs = new JSONObject();

                mItems.clear();
                mAdapter.notifyDataSetChanged();

                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle("API Logs");
        AppTracker.getInstance().trackEvent(
            "Page view",
            "Debug",
            "API Logs"
        );
    }

}
