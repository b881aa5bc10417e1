/*
 * Sends the device's unsynced contacts to the server in the background and records which of their
 * numbers belong to app users. checkContactsSync and syncContactById first run a local integrity
 * check and post a "contacts_updated" notice to the user's observers when it reports a change.
 * They then call syncContacts, which posts one form request holding the stored timestamp and each
 * contact's number and name. processSyncResponse marks each returned number as a user in both the
 * contacts and R2R number tables, marks the other sent numbers as non-users, flags all contacts
 * synced and stores the server's timestamp in shared preferences. The syncInProgress flag keeps a
 * second upload from starting while one is running.
 */
package com.jalrerix.roamer.activities.main.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.api.http.HTTPDataEvent;
import com.jalrerix.roamer.api.http.HTTPDataRequestCode;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ConnectionUtils;
import com.jalrerix.roamer.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsSyncController
{
    /**
     * Shared-preference file name and key under which the server's last sync timestamp is kept.
     */
    public class Prefs {
        public static final String NAME = "contacts_sync_preferences";
        public static final String SYNC_TIMESTAMP = "sync_timestamp";
    }
    /**
     * Single shared controller; getInstance creates it on first use.
     */
    private static ContactsSyncController instance = null;
    Context context;
    /**
     * Set in syncContacts before its worker starts and cleared when the worker ends, so calls made
     * in between skip the upload.
     */
    boolean syncInProgress = false;
    public ContactsSyncController(Context context)
    {
        this.context = context;
    }
    /**
     * Returns the one instance but swaps in the caller's context each time, so later preference
     * and database work uses whichever context was passed last.
     */
    public synchronized static ContactsSyncController getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new ContactsSyncController(context);
        }
        instance.context = context;
        return instance;
    }
    /**
     * Stores the timestamp with a synchronous commit, so a getSyncTimestamp that follows on
     * another thread reads the new value.
     */
    public void setSyncTimestamp(int timestamp)
    {
        SharedPreferences prefs = context.getSharedPreferences(ContactsSyncController.Prefs.NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(ContactsSyncController.Prefs.SYNC_TIMESTAMP, timestamp).commit();
    }
    /**
     * Returns 0 before any sync has stored a value, so the first upload sends timestamp 0 and any
     * positive R2R timestamp counts as newer.
     */
    public int getSyncTimestamp()
    {
        SharedPreferences prefs = context.getSharedPreferences(ContactsSyncController.Prefs.NAME, Context.MODE_PRIVATE);
        return prefs.getInt(ContactsSyncController.Prefs.SYNC_TIMESTAMP, 0);
    }
    /**
     * The lock covers only starting the worker thread; the integrity check and the sync run on
     * that thread after this method returns.
     */
    public synchronized void checkContactsSync()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long syncTime = Calendar.getInstance().getTimeInMillis();
                RoamerDatabase database = RoamerDatabase.getInstance(context);
                // A true result means the local contacts changed, so observers are told before the
                // upload starts.
                boolean needUpdate = database.ContactsDB.checkContactsIntegrity(context);
                if(needUpdate)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("reason", "contacts_updated");
                    User.getInstance().triggerObservers(bundle);
                }
                // syncContacts starts its own thread and returns, so the logged time covers the
                // integrity check and the start of the upload, not the request itself.
                syncContacts();
                syncTime = Calendar.getInstance().getTimeInMillis() - syncTime;
                Log.e("CSYNC", "TOTAL TIME: " + syncTime);
            }
        }).start();
    }

    /**
     * Same flow as checkContactsSync, but the integrity check is limited to the one contact id.
     */
    public synchronized void syncContactById(final long contact_id)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long syncTime = Calendar.getInstance().getTimeInMillis();
                RoamerDatabase database = RoamerDatabase.getInstance(context);
                boolean needUpdate = database.ContactsDB.checkContactsIntegrity(context, contact_id);

                if(needUpdate)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("reason", "contacts_updated");
                    User.getInstance().triggerObservers(bundle);
                }
                syncContacts();

                syncTime = Calendar.getInstance().getTimeInMillis() - syncTime;
                Log.e("CSYNC BY ID TIME", ""+syncTime);
            }
        }).start();

    }
    public synchronized void syncContacts()
    {
                ConnectionUtils connectionUtils  = new ConnectionUtils();
                // Returns without doing anything when an upload is already running, the user is
                // not fully authorized or there is no connection; nothing queues the skipped
                // request.
                if(!syncInProgress && User.getInstance().isAuthorizedFully() && connectionUtils.hasConnection())
                {
                    syncInProgress = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RoamerDatabase database = RoamerDatabase.getInstance(context);
                            Cursor contacts = database.ContactsDB.getUnSyncedContactsCursor();
                            // Uploads when there are unsynced rows or when the R2R timestamp
                            // preference is newer than the last stored sync. For example, a stored
                            // value of 100 and a preference of 150 with no unsynced rows posts
                            // only the timestamp field.
                            if((contacts != null && contacts.getCount() >  0) || User.getInstance().Preferences.R2R_TIMESTAMP.get() > getSyncTimestamp())
                            {
                                List<NameValuePair> params = new ArrayList<NameValuePair>();
                                params.add(new BasicNameValuePair("timestamp", ""+getSyncTimestamp()));
                                // Collects every number sent so the response can show which ones
                                // came back as users; a number repeated in the cursor is kept here
                                // only once.
                                HashMap<String, Boolean> synced_numbers = new HashMap<String, Boolean>();
                                while(contacts != null && contacts.moveToNext())
                                {
                                    String name = ContactsDatabaseHelper.getName(contacts);
                                    String phone_number = ContactsDatabaseHelper.getPhoneNumber(contacts);
                                    // Each contact becomes a form field keyed by its number, e.g.
                                    // contacts[+15551234567]=name.
                                    params.add(new BasicNameValuePair("contacts["+phone_number+"]", name));
                                    synced_numbers.put(phone_number, true);
                                }
                                // An exception from the request or from handling its reply is
                                // dropped without notice, and the cursor is still closed and the
                                // flag reset below.
                                try {
                                    String response = HTTPController.getInstance().doRequest("https://api.service.example/api2/contact/", new UrlEncodedFormEntity(params, HTTP.UTF_8), HTTPController.Method.POST, false, true);
                                    processSyncResponse(response, synced_numbers);
                                }
                                catch(Exception e)
                                {}
                            }
                            if (contacts != null) {
                                contacts.close();
                            }
                            // Cleared last, so no new upload can start until this cursor has been
                            // closed.
                            syncInProgress = false;
                        }
                    }).start();
                }
    }
    /**
     * Parses the reply only when ErrorUtils finds no error in it; an error reply changes no table
     * and notifies no observer.
     */
    private void processSyncResponse(String response, HashMap<String, Boolean> synced_numbers)
    {
        HTTPDataEvent data = new HTTPDataEvent();
        data.setRequestCode(HTTPDataRequestCode.CONTACTS_SYNC);
        ErrorUtils.checkError(data, response);
        if(!data.hasError())
        {
            try
            {
                RoamerDatabase database = RoamerDatabase.getInstance(context);
                JSONObject json = new JSONObject(response);
                JSONArray numbers = json.getJSONArray("numbers");
                int numbersLength = numbers.length();
                for(int i = 0; i < numbersLength; i++)
                {
                    // The server returns numbers without the leading plus, so 15551234567 becomes
                    // +15551234567, and only a sent key in exactly that form is removed from
                    // synced_numbers.
                    String number = "+" + numbers.getString(i);
                    database.ContactsDB.setRoamerUser(number);
                    database.R2RNumbersDB.setNumberR2R(number);
                    synced_numbers.remove(number);
                }
                // Numbers the server did not report back are not app users
                for (String key : synced_numbers.keySet())
                {
                    database.ContactsDB.setRoamerUser(key, false);
                    database.R2RNumbersDB.setNumberR2R(key, false);
                }
                // Contacts are marked synced and the timestamp is saved only after both loops
                // finish, so an exception before this point leaves the contacts unsynced and the
                // next call sends them again.
                database.ContactsDB.setAllSynced();
                int timestamp = json.getInt("timestamp");
                setSyncTimestamp(timestamp);
            }
            catch(Exception e)
            {
                // The finally block still runs after this return, so observers hear
                // contacts_synced even when parsing failed part way.
                return;
            }
            finally
            {
                Bundle bundle = new Bundle();
                bundle.putString("reason", "contacts_synced");
                User.getInstance().triggerObservers(bundle);
            }
        }
    }
}
