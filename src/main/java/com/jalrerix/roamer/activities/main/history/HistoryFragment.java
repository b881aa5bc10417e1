/*
 * Shows the call history as a grouped, sticky-header list read from the local history database,
 * and pulls newer calls from the server to merge into that database. onCreate builds the adapter
 * over a grouped cursor before onCreateView attaches it to the list. GetHistoryTask fetches on a
 * background thread and hands the JSON to processServerResponse, which writes rows with computed
 * group ids and then reloads the cursor on a worker thread and swaps it in on the UI thread.
 * mHistoryIsLoading keeps a second fetch from starting and makes observer updates wait until a
 * fetch finishes. The empty-view text doubles as the loading indicator.
 */
package com.jalrerix.roamer.activities.main.history;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalrerix.framework.activity.RoamerFragment;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.jalrerix.roamer.activities.main.history.models.HistoryEntry;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataReceiver;
import com.jalrerix.roamer.api.http.HTTPDataRequestCode;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HistoryFragment extends RoamerFragment implements HTTPDataReceiver, Observer {

    private HistoryGroupAdapter mAdapter;
    private View mEmpty;
    private View mView;
    MainActivity mParent;
    private TextView mEmptyText;
    private RoamerDatabase mRoamerDatabase;
    /**
     * Set in onResume before a fetch starts and cleared in GetHistoryTask.onPostExecute; while
     * true, onResume starts no new task and update() ignores notifications.
     */
    AtomicBoolean mHistoryIsLoading = new AtomicBoolean(false);

    public static HistoryFragment newInstance() {
        return newInstance(null);
    }

    /**
     * args may be null, as the no-argument overload passes.
     */
    public static HistoryFragment newInstance(Bundle args) {
        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mParent = (MainActivity) getActivity();
        mRoamerDatabase = RoamerDatabase.getInstance(mParent.getApplicationContext());
        // The adapter is built here so that onCreateView can attach it; the cursor comes straight
        // from the database at creation time.
        mAdapter = new HistoryGroupAdapter(mParent, mRoamerDatabase.HistoryDB.getGroupedListCursor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_history, container, false);

        mEmpty = mView.findViewById(R.id.empty_list_item);
        mEmptyText = (TextView) mEmpty.findViewById(R.id.empty);
        mEmptyText.setText(R.string.history_list_empty);

        StickyListHeadersListView listView = (StickyListHeadersListView) mView.findViewById(R.id.list);
        listView.setEmptyView(mEmpty);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag is the ViewHolder set by the adapter, which carries the number and
                // group id that the detail screen needs.
                HistoryGroupAdapter.ViewHolder holder = (HistoryGroupAdapter.ViewHolder) view.getTag();
                Bundle extras = new Bundle();
                extras.putString("phone", holder.phone_number);
                extras.putString("group_id", holder.group_id);
                mRoamerActivity.launchActivity(HistoryItemActivity.class, extras);
            }
        });
        return mView;
    }

    /**
     * Posts the loading text, then runs the cursor query off the UI thread; refreshListView posts
     * the cursor swap back to the UI thread and clears the loading text.
     */
    private void refreshHistoryListFromDatabase() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingText();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Cursor historyCursor = mRoamerDatabase.HistoryDB.getGroupedListCursor();
                refreshListView(historyCursor);
            }
        }).start();
    }

    private void refreshListView() {
        refreshListView(null);
    }

    /**
     * A null cursor keeps the current one and only redraws the list.
     */
    private void refreshListView(final Cursor cursor) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cursor != null) mAdapter.changeCursor(cursor);
                mAdapter.notifyDataSetChanged();
                hideLoadingText();
            }
        });

    }

    /**
     * Called from the background task, so every UI change goes through the runOnUiThread helpers.
     * A null response, or any exception while parsing or writing, only clears the loading text.
     */
    public void processServerResponse(String data) {
        boolean historyChanged = false;
        if (data != null) {
            try {
                JSONObject response = new JSONObject(data);
                // If the array is empty, getJSONObject(0) below throws, and the outer catch only
                // clears the loading text.
                JSONArray history = HTTPController.decompressHead(response.getJSONObject("history"));

                HistoryEntry lastHistoryEntry = mRoamerDatabase.HistoryDB.getHistoryEntry(0);
                JSONObject firstLoadedHistoryEntry = history.getJSONObject(0);
                Cursor newCursor = mRoamerDatabase.HistoryDB.getGroupedListCursor();
                int startIndex = 0;
                try {
                    // Row 0 from the server is skipped only when it matches the local entry at
                    // index 0 field by field and the fresh cursor has as many rows as the
                    // adapter's. Otherwise that local entry is deleted so the server copy replaces
                    // it. A null local entry makes this throw, and the catch marks the history as
                    // changed.
                    if (lastHistoryEntry.getServerId() == firstLoadedHistoryEntry.getInt("id") &&
                            lastHistoryEntry.getNumber().equals("+" + firstLoadedHistoryEntry.getString("number")) &&
                            lastHistoryEntry.getTimestamp() == firstLoadedHistoryEntry.getLong("date") &&
                            lastHistoryEntry.getCost() == firstLoadedHistoryEntry.getDouble("cost") &&
                            lastHistoryEntry.getDuration() == firstLoadedHistoryEntry.getLong("duration") &&
                            newCursor.getCount() == mAdapter.getCursor().getCount()) {
                        startIndex = 1;
                    } else {
                        mRoamerDatabase.HistoryDB.deleteLastHistoryEntry();
                    }

                } catch (Exception e) {
                    historyChanged = true;
                }
                newCursor.close();

                // Re-read after the possible delete, so grouping continues from the entry now at
                // index 0.
                lastHistoryEntry = mRoamerDatabase.HistoryDB.getHistoryEntry(0);

                int jsonLength = history.length();
                int counter = 0;
                long group_id = 0;
                HistoryEntry[] historyEntries = new HistoryEntry[jsonLength - startIndex];
                // Walks the server array from its last element down to startIndex, so array
                // element jsonLength-1 becomes historyEntries[0]. With one server row and
                // startIndex 1, the array is empty, nothing is added and only the loading text is
                // cleared.
                for (int i = jsonLength - 1; i >= startIndex; i--) {
                    JSONObject row = history.getJSONObject(i);
                    int server_id = row.getInt("id");
                    // The server sends numbers without the plus sign; it is added so comparisons
                    // with stored numbers match.
                    String number = "+" + row.getString("number");
                    double cost = row.getDouble("cost");
                    long timestamp = row.getLong("date");
                    long duration = row.getLong("duration");
                    int incoming = row.getInt("incoming");
                    int accepted = row.getInt("accepted");
                    int wifi = row.getInt("wifi");

                    historyEntries[counter] = new HistoryEntry(server_id, number, cost, timestamp, duration, incoming, accepted, wifi);

                    // A row shares the previous entry's group when both date and number match;
                    // otherwise the group id goes up by one. For example, with a previous group of
                    // 4, a row from the same number on the same date gets 4, and a different
                    // number gets 5. With an empty database the first row gets group 0.
                    if (lastHistoryEntry != null) {
                        group_id = lastHistoryEntry.getGroupId();
                        if (!(lastHistoryEntry.getDate().equals(historyEntries[counter].getDate()) && lastHistoryEntry.getNumber().equals(historyEntries[counter].getNumber()))) {
                            group_id++;
                        }
                    }

                    historyEntries[counter].setGroupId(group_id);
                    historyChanged = true;
                    lastHistoryEntry = historyEntries[counter];
                    counter++;
                }

                // Inserts all rows in one call, then reloads the list only if at least one row was
                // built or the comparison above threw.
                mRoamerDatabase.HistoryDB.addRowsTransaction(historyEntries);

                if (historyChanged) {
                    refreshHistoryListFromDatabase();
                } else {
                    hideLoadingText();
                }

            } catch (Exception e) {
                hideLoadingText();
            }

        } else {
            hideLoadingText();
        }
    }

    @Override
    public void onResume() {
        // Set before super.onResume so that onVisible redraws the list afterwards.
        mRoamerUser.needToUpdateHistory = true;
        super.onResume();

        // Fetches only for a fully authorized user, and only when no fetch is already running.
        if (mRoamerUser.isAuthorizedFully() && !mHistoryIsLoading.get()) {
            mHistoryIsLoading.set(true);
            new GetHistoryTask().execute();
        }

        mRoamerUser.Preferences.VOIP_MISSED_CALLS.set(null);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Shows the loading text again if the fragment becomes visible while a fetch is running.
        if (mHistoryIsLoading.get()) showLoadingText();

        // Consumes the flag set in onResume, so the list redraws only once per resume.
        if (mRoamerUser.needToUpdateHistory) {
            mAdapter.notifyDataSetChanged();
            mRoamerUser.needToUpdateHistory = false;
        }
        mRoamerUser.Preferences.VOIP_MISSED_CALLS.set(null);
    }

    @Override
    public void onGone() {
        super.onGone();
        mRoamerUser.Preferences.VOIP_MISSED_CALLS.set(null);
    }

    @Override
    public void onDataReceived(HTTPDataEvent data) {
        HTTPDataRequestCode code = data.getRequestCode();
        // Only CALL_HISTORY events with data are handled; any other request code is ignored.
        if (code == HTTPDataRequestCode.CALL_HISTORY) {
            if (data.getData() != null) {
                processServerResponse((String) data.getData());
            }
        }
    }

    public void showLoadingText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmptyText.setText(R.string.history_list_loading);
            }
        });
    }

    public void hideLoadingText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmptyText.setText(R.string.history_list_empty);
            }
        });
    }

    @Override
    public void update(Observable observable, final Object data) {
        if (!mHistoryIsLoading.get())
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A missing reason makes the switch throw on null, and a non-Bundle
                        // argument fails the cast; the catch then treats either case like an
                        // unknown reason and only redraws.
                        switch (((Bundle) data).getString("reason")) {
                            case "history_cleared":
                            case "contacts_updated":
                                refreshHistoryListFromDatabase();
                                break;
                            default:
                                mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        mAdapter.notifyDataSetChanged();
                    }

                }
            });
    }

    @Override
    public void onPause() {
        mRoamerUser.Preferences.VOIP_MISSED_CALLS.set(null);
        ((NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        super.onPause();
    }

    /**
     * Started from onResume with no arguments. It runs the fetch and the merge on the background
     * thread and releases mHistoryIsLoading on the UI thread.
     */
    private class GetHistoryTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String res = null;
            showLoadingText();

            long timestamp = 0;
            try {
                // The timestamp of the entry at index 1 goes to the server as the lower bound. Any
                // exception in this block is swallowed, so timestamp stays 0 if that lookup fails,
                // and the server is asked for the full history.
                timestamp = mRoamerDatabase.HistoryDB.getHistoryEntry(1).getTimestamp();

                if (params[0].equals("sleep")) {
                    Log.w("HISTORY ASYNC", "SLEEPING FOR 500ms");
                    Thread.sleep(500);
                }
            } catch (Exception e) {
            }

            ConnectionUtils connection = new ConnectionUtils(mParent.getApplicationContext());

            // Without a connection the loading text is cleared and nothing is merged;
            // "no_connection" is only passed on to onPostExecute.
            if (!connection.hasConnection()) {
                res = "no_connection";
                hideLoadingText();
            } else {
                List<NameValuePair> getParams = new ArrayList<>(2);
                getParams.add(new BasicNameValuePair("timestamp", timestamp + ""));

                try {
                    String response = HTTPController.getInstance().doRequest("https://api.service.example/api2/call/history",
                            new UrlEncodedFormEntity(getParams, "UTF-8"), HTTPController.Method.POST, false,true);
                    // A response that ErrorUtils flags as an error leaves res null, and
                    // processServerResponse(null) then only clears the loading text.
                    if (!ErrorUtils.hasError(response)) {
                        res = response;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                processServerResponse(res);
            }

            return res;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread after the merge has finished, so the next onResume can start
            // another fetch.
            mHistoryIsLoading.set(false);
        }
    }

}
