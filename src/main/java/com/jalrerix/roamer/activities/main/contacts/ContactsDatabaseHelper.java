/*
 * Keeps a local SQLite copy of the device's phone-number contacts. Each row carries a keypad digit
 * key built from the name, plus flags for app users, sync state and soft deletion.
 * checkContactsIntegrity reads phone rows from the Android contacts provider and compares them
 * with stored versions and names from getContactsSyncArray. It writes the changed rows in one
 * transaction through addOrUpdateContacts, and in full mode it marks rows whose provider _id has
 * disappeared as deleted. Static onCreate, onUpgrade and onDowngrade build the table; upgrade and
 * downgrade rebuild it empty and force a full resync. The query methods read results back through
 * the static cursor wrappers.
 */
package com.jalrerix.roamer.activities.main.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.main.contacts.models.Contact;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.NumberUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ContactsDatabaseHelper {

    /**
     * Handle that every instance method reads and writes; it is supplied by the caller and never
     * opened or closed here.
     */
    private SQLiteDatabase database;
    /**
     * Used only for its R2RNumbersDB lookup, which decides the is_roamer_user flag when a row is
     * written.
     */
    private RoamerDatabase roamerDatabase;
    public static final int DB_VERSION = 26;

    public static final String TBL_NAME = "contacts";
    public static final String TAG = "ContactsDatabaseHelper";
    public static final String KEY_ID = "_id";
    public static final String KEY_CONTACT_ID = "contact_id";
    public static final String KEY_RAW_CONTACT_ID = "raw_contact_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_T9_KEY = "t9_key";
    public static final String KEY_PHONE_NUMBER = "phone_number";
    public static final String KEY_DATA_VERSION = "data_version";
    public static final String KEY_IS_SYNCED = "is_synced";
    public static final String KEY_IS_DELETED = "is_deleted";
    public static final String KEY_IS_ROAMER_USER = "is_roamer_user";

    public static final String IDX_CONTACT_ID = "idx_contacts_contact_id";
    public static final String IDX_RAW_CONTACT_ID = "idx_contacts_raw_contact_id";
    public static final String IDX_PHONE_NUMBER = "idx_contacts_phone_number";
    public static final String IDX_T9_KEY = "idx_contacts_t9_key";
    public static final String IDX_IS_ROAMER_USER = "idx_contacts_is_roamer_user";
    public static final String IDX_IS_DELETED = "idx_contacts_is_deleted";
    public static final String IDX_IS_SYNCED = "idx_contacts_is_synced";

    /**
     * Full projection used by addOrUpdateContact and getContact, so the cursor wrappers find every
     * column they ask for.
     */
    private static final String[] COLUMNS = {
            KEY_ID, KEY_CONTACT_ID, KEY_RAW_CONTACT_ID, KEY_NAME,
            KEY_PHONE_NUMBER, KEY_T9_KEY, KEY_DATA_VERSION,
            KEY_IS_ROAMER_USER, KEY_IS_DELETED, KEY_IS_SYNCED};
    /**
     * Keypad lookup table: the index of an entry is the digit emitted for any character that entry
     * contains. getContactT9Hash scans entries in order, so a character listed in two entries
     * takes the lower index.
     */
    private static final String[] T9_MAP = {"0+ ", "1", "abc\u0430\u0431\u0432\u04332", "def\u0434\u0435\u0451\u0436\u04373",
            "ghi\u0438\u0439\u043a\u043b4", "jkl\u043c\u043d\u043e\u043f5", "mno\u0440\u0441\u0442\u04436",
            "pqrs\u0444\u0445\u0446\u04477", "tuv\u0448\u0449\u044a\u044b8", "wxyz\u044c\u044d\u044e\u044f9"};

    public ContactsDatabaseHelper(SQLiteDatabase database, RoamerDatabase roamerDatabase) {
        this.database = database;
        this.roamerDatabase = roamerDatabase;
    }

    /**
     * Builds the keypad key by lowercasing the name and emitting, per character, the index of the
     * first T9_MAP entry containing it, or ";" when none does. For example, "Al B" becomes "al b",
     * which yields 2, 5, 0 (space is in entry 0) and 2, giving "2502". A null or empty name yields
     * "".
     */
    private String getContactT9Hash(String name) {
        String t9_hash = "";
        if (!Utils.isStringEmpty(name)) {
            String lowerCaseName = name.toLowerCase();
            StringBuilder t9_builder = new StringBuilder(lowerCaseName.length());
            boolean gotChar;
            for (int i = 0; i < lowerCaseName.length(); i++) {
                int map_counter = 0;
                gotChar = false;
                for (String map : ContactsDatabaseHelper.T9_MAP) {
                    // Concatenating with "" turns the char into a one-character String for
                    // String.contains.
                    if (map.contains("" + lowerCaseName.charAt(i))) {
                        t9_builder.append(map_counter);
                        gotChar = true;
                        break;
                    }
                    map_counter++;
                }
                // The ";" placeholder keeps the key the same length as the name, so digit
                // positions still line up with name characters.
                if (!gotChar) {
                    t9_builder.append(";");
                }
            }
            t9_hash = t9_builder.toString();
        }
        return t9_hash;
    }

    /**
     * Also used to rebuild the table, which is why it drops any existing table first; on that path
     * every stored contact is lost.
     */
    public static void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE "
                + ContactsDatabaseHelper.TBL_NAME + " ( "
                + ContactsDatabaseHelper.KEY_ID
                + " INTEGER PRIMARY KEY, "
                + ContactsDatabaseHelper.KEY_CONTACT_ID
                + " INTEGER DEFAULT 0, "
                + ContactsDatabaseHelper.KEY_RAW_CONTACT_ID + " INTEGER DEFAULT 0, "
                + ContactsDatabaseHelper.KEY_NAME + " TEXT, "
                + ContactsDatabaseHelper.KEY_PHONE_NUMBER + " TEXT, "
                + ContactsDatabaseHelper.KEY_T9_KEY
                + " TEXT, "
                + ContactsDatabaseHelper.KEY_DATA_VERSION + " INTEGER DEFAULT 0, "
                + ContactsDatabaseHelper.KEY_IS_ROAMER_USER + " INTEGER DEFAULT 0, "
                + ContactsDatabaseHelper.KEY_IS_DELETED + " INTEGER DEFAULT 0, "
                + ContactsDatabaseHelper.KEY_IS_SYNCED
                + " INTEGER DEFAULT 0 );";
        // Dropping the table also drops its indexes in SQLite, so the CREATE INDEX statements
        // below do not collide with old ones.
        db.execSQL("DROP TABLE IF EXISTS " + ContactsDatabaseHelper.TBL_NAME);
        db.execSQL(CREATE_TABLE);

        // One ascending index per column that the queries below filter on.
        db.execSQL("CREATE INDEX " + ContactsDatabaseHelper.IDX_CONTACT_ID + " ON " + TBL_NAME + " (" + KEY_CONTACT_ID + " ASC);");
        db.execSQL("CREATE INDEX " + ContactsDatabaseHelper.IDX_RAW_CONTACT_ID + " ON " + TBL_NAME + " (" + KEY_RAW_CONTACT_ID + " ASC);");
        db.execSQL("CREATE INDEX " + ContactsDatabaseHelper.IDX_PHONE_NUMBER + " ON " + TBL_NAME + " (" + KEY_PHONE_NUMBER + " ASC);");
        db.execSQL("CREATE INDEX " + ContactsDatabaseHelper.IDX_T9_KEY + " ON " + TBL_NAME + " (" + KEY_T9_KEY + " ASC);");
        db.execSQL("CREATE INDEX " + ContactsDatabaseHelper.IDX_IS_ROAMER_USER + " ON " + TBL_NAME + " (" + KEY_IS_ROAMER_USER + " ASC);");
        db.execSQL("CREATE INDEX " + ContactsDatabaseHelper.IDX_IS_DELETED + " ON " + TBL_NAME + " (" + KEY_IS_DELETED + " ASC);");
        db.execSQL("CREATE INDEX " + ContactsDatabaseHelper.IDX_IS_SYNCED + " ON " + TBL_NAME + " (" + KEY_IS_SYNCED + " ASC);");
    }

    /**
     * Rebuilds the table empty instead of migrating it. The sync timestamp is then reset to 0 so
     * the sync controller reimports everything. Observers get a "contacts_synced" reason so
     * screens reload.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("DOWNGRADE", "UP");
        ContactsDatabaseHelper.onCreate(db);
        /* Set contacts to get resynced */
        User user = User.getInstance();
        ContactsSyncController.getInstance(user.getApplicationContext()).setSyncTimestamp(0);
        /* Notify observers that contacts changed */
        Bundle bundle = new Bundle();
        bundle.putString("reason", "contacts_synced");
        User.getInstance().triggerObservers(bundle);
    }

    /**
     * Same handling as onUpgrade: the table is rebuilt empty, the timestamp is reset and observers
     * are notified.
     */
    public static void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("DOWNGRADE", "DOWN");
        ContactsDatabaseHelper.onCreate(db);
        /* Set contacts to get resynced */
        User user = User.getInstance();
        ContactsSyncController.getInstance(user.getApplicationContext()).setSyncTimestamp(0);
        /* Notify observers that contacts changed */
        Bundle bundle = new Bundle();
        bundle.putString("reason", "contacts_synced");
        User.getInstance().triggerObservers(bundle);
    }

    public boolean checkContactsIntegrity(Context context) {
        // A contact id of 0 selects full mode: every phone row is compared and vanished rows are
        // soft-deleted.
        return checkContactsIntegrity(context, 0);
    }

    public void clearDatabase() {
        // Removes every row outright. Unlike deleteContactsNotIn, this does not only set
        // is_deleted.
        String query = "DELETE FROM " + TBL_NAME;
        database.execSQL(query);
    }

    /**
     * Returns true only when addOrUpdateContacts wrote at least one row. A positive contact_id
     * limits both the provider query and the stored map to that contact and skips the deletion
     * step.
     */
    public boolean checkContactsIntegrity(Context context, long contact_id) {
        Log.e("CONTACTS SYNC", "CHECK INTEGRITY START");
        long startTime = Calendar.getInstance().getTimeInMillis();
        long _id;
        int version;
        long contact_db_id, raw_contact_db_id;
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        Cursor contactLookup;
        boolean syncAll = contact_id == 0, needSync = false;
        // Provider column names; "data1" is the number column for phone data rows.
        String _ID = "_id", KEY_CONTACT_ID = "contact_id", KEY_RAW_ID = "raw_contact_id",
                KEY_DISPLAY_NAME = "display_name", KEY_PHONE_NUMBER = "data1",
                KEY_DATA_VERSION = "data_version";
        String[] projection = {_ID, KEY_CONTACT_ID, KEY_RAW_ID, KEY_DISPLAY_NAME, KEY_DATA_VERSION, KEY_PHONE_NUMBER};
        String selection = ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ?";
        String[] selectionArgs = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        };
        if (!syncAll) {
            // The id is a long, so concatenating it cannot break the SQL text.
            selection += " AND " + KEY_CONTACT_ID + " = " + contact_id;
        }
        contactLookup = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, KEY_CONTACT_ID);
        StringBuilder doNotDelete = new StringBuilder();
        // The clause starts with 0 so it stays valid even when no row qualifies. With an empty
        // provider result it reads "NOT IN(0)", and every stored row is then marked deleted.
        if (syncAll) {
            doNotDelete.append("NOT IN(0");
        }
        String name, number;
        List<ContactSync> contactsList = new ArrayList<>();
        if (contactLookup != null && contactLookup.getCount() > 0) {
            HashMap<Long, CompareContact> contactsArray = getContactsSyncArray(contact_id);
            while (contactLookup.moveToNext()) {
                _id = contactLookup.getLong(contactLookup.getColumnIndex(_ID));
                version = contactLookup.getInt(contactLookup.getColumnIndex(KEY_DATA_VERSION));
                number = contactLookup.getString(contactLookup.getColumnIndex(KEY_PHONE_NUMBER));
                name = contactLookup.getString(contactLookup.getColumnIndex(KEY_DISPLAY_NAME));
                // Numbers of four characters or fewer are ignored entirely, so they are neither
                // stored nor protected from deletion. For example, rows _id 5 with "+123456" and
                // _id 7 with "112" produce "NOT IN(0,5)".
                if (number != null && number.length() > 4) {
                    /* Keep contact - do not delete */
                    if (syncAll) {
                        doNotDelete.append(",");
                        doNotDelete.append(_id);
                    }
                    // A row counts as unchanged when its data version matches and its name is
                    // empty or equal to the stored one. The stored map is keyed by provider Data
                    // _id, which is also the local primary key.
                    if (contactsArray != null && contactsArray.containsKey(_id) &&
                            contactsArray.get(_id).version == version && (Utils.isStringEmpty(name) ||
                            name.equals(contactsArray.get(_id).name))) {
                        /* Skip contact - it is already up to date in db */
                        continue;
                    }
                    contact_db_id = contactLookup.getLong(contactLookup.getColumnIndex(KEY_CONTACT_ID));
                    raw_contact_db_id = contactLookup.getLong(contactLookup.getColumnIndex(KEY_RAW_ID));
                    // The stored number is the result of NumberUtils.prefixNumber, not the raw
                    // provider string, and synced starts at 0.
                    contactsList.add(new ContactSync(_id, raw_contact_db_id, contact_db_id, name, NumberUtils.prefixNumber(number), version, 0));
                }
            }
            contactLookup.close();
            // The cursor is closed before writing, and all collected rows go through one
            // transaction.
            needSync = addOrUpdateContacts(contactsList);
        } else if (contactLookup != null) {
            contactLookup.close();
        }
        if (syncAll) {
            doNotDelete.append(")");
            deleteContactsNotIn(doNotDelete.toString());
        }
        Log.e("CONTACTS SYNC", "CHECK INTEGRITY END: " + (Calendar.getInstance().getTimeInMillis() - startTime));
        return needSync;
    }

    /**
     * The cursor must be closed by the caller. The search term matches as a substring of the
     * keypad key or the number, and deleted rows are excluded. Because the term goes into a LIKE
     * pattern, any % or _ in it acts as a wildcard.
     */
    public Cursor findByT9(String searchTerm) {
        String[] columns = new String[]{KEY_ID,
                KEY_NAME,
                KEY_PHONE_NUMBER,
                KEY_T9_KEY,
                ContactsDatabaseHelper.KEY_CONTACT_ID,
                "(SELECT COUNT(*) FROM history WHERE `phone_number` = `number`) as call_count"};
        String selection = ContactsDatabaseHelper.KEY_IS_DELETED + " = 0 AND ("
                + ContactsDatabaseHelper.KEY_T9_KEY + " LIKE ? OR "
                + ContactsDatabaseHelper.KEY_PHONE_NUMBER + " LIKE ?)";
        String[] arguments = new String[]{"%" + searchTerm + "%", "%" + searchTerm + "%"};
        return database.query(
                ContactsDatabaseHelper.TBL_NAME,
                columns,
                selection,
                arguments,
                null,
                null,
                "call_count DESC, name",
                null
        );
    }

    /**
     * Soft delete: rows stay in the table with is_deleted = 1. The argument is pasted into the SQL
     * as-is and must be a complete clause such as "NOT IN(0,5,9)".
     */
    public void deleteContactsNotIn(String whereNotIn) {
        Log.e("CONTACTS SYNC TIME DEL", "" + whereNotIn);
        String query = "UPDATE " + TBL_NAME
                + " SET " + KEY_IS_DELETED + " = 1"
                + " WHERE " + KEY_ID
                + " " + whereNotIn;
        database.execSQL(query);
    }

    public List<String> getR2RNumbers() {
        return this.getR2RNumbers(0);
    }

    /**
     * Returns the numbers of non-deleted app-user rows, limited to one contact when contact_id >
     * 0. The list is empty, not null, when nothing matches, and a number stored on several rows
     * appears once per row.
     */
    public List<String> getR2RNumbers(long contact_id) {
        String[] columns = new String[]{KEY_ID, KEY_PHONE_NUMBER};
        String selection = KEY_IS_ROAMER_USER + " = 1 AND "
                + KEY_IS_DELETED + " = 0";
        String[] arguments = null;
        if (contact_id > 0) {
            selection += " AND " + KEY_CONTACT_ID + " = ?";
            arguments = new String[]{"" + contact_id};
        }
        Cursor selectCursor = database.query(TBL_NAME, columns, selection, arguments,
                null, null, null, null);
        int count;
        List<String> returnArray = new ArrayList<>();
        if (selectCursor != null && !selectCursor.isClosed() && (count = selectCursor.getCount()) > 0) {
            returnArray = new ArrayList<>(count);
            while (selectCursor.moveToNext()) {
                returnArray.add(ContactsDatabaseHelper.getPhoneNumber(selectCursor));
            }
        }
        if (selectCursor != null) {
            selectCursor.close();
        }
        return returnArray;
    }

    public HashMap<Long, CompareContact> getContactsSyncArray() {
        return getContactsSyncArray(0);
    }

    /**
     * Maps each stored _id to its name and data version for change detection. Deleted rows are
     * included, and a contact_id > 0 limits the map to that contact. When no rows exist the map is
     * empty, not null.
     */
    public HashMap<Long, CompareContact> getContactsSyncArray(long contact_id) {
        String[] columns = new String[]{KEY_ID, KEY_DATA_VERSION, KEY_NAME, KEY_IS_ROAMER_USER};
        String selection = null;
        String[] arguments = null;
        if (contact_id > 0) {
            selection = KEY_CONTACT_ID + " = ?";
            arguments = new String[]{"" + contact_id};
        }
        Cursor selectCursor = database.query(TBL_NAME, columns, selection, arguments,
                null, null, null, null);
        int count;
        HashMap<Long, CompareContact> returnArray = new HashMap<>();
        if (selectCursor != null && !selectCursor.isClosed() && (count = selectCursor.getCount()) > 0) {
            // Here count is positive, which HashMap requires of the load factor argument.
            returnArray = new HashMap<>(count, count);
            while (selectCursor.moveToNext()) {
                returnArray.put(ContactsDatabaseHelper.getId(selectCursor),
                        new CompareContact(ContactsDatabaseHelper.getName(selectCursor), ContactsDatabaseHelper.getDataVersion(selectCursor)));
            }
        }
        if (selectCursor != null) {
            selectCursor.close();
        }
        return returnArray;
    }

    /**
     * Returns false without starting a transaction when the list is empty. Otherwise every row is
     * written inside one transaction.
     */
    public boolean addOrUpdateContacts(List<ContactSync> contactsList) {
        int length = contactsList.size();
        if (length <= 0) {
            return false;
        }
        // beginTransactionNonExclusive exists only from Honeycomb on, so older releases fall back
        // to an exclusive transaction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            database.beginTransaction();
        } else {
            database.beginTransactionNonExclusive();
        }
        try {
            // One ContentValues is reused for every row. That works because each iteration sets
            // every key again, so no value carries over from the previous row.
            ContentValues values = new ContentValues();
            for (int i = 0; i < length; i++) {
                values.put(ContactsDatabaseHelper.KEY_ID, contactsList.get(i)._id);
                values.put(ContactsDatabaseHelper.KEY_RAW_CONTACT_ID, contactsList.get(i).raw_id);
                values.put(ContactsDatabaseHelper.KEY_CONTACT_ID, contactsList.get(i).contact_id);
                values.put(ContactsDatabaseHelper.KEY_NAME, contactsList.get(i).name);
                values.put(ContactsDatabaseHelper.KEY_PHONE_NUMBER, contactsList.get(i).number);
                values.put(ContactsDatabaseHelper.KEY_T9_KEY, getContactT9Hash(contactsList.get(i).name));
                values.put(ContactsDatabaseHelper.KEY_DATA_VERSION, contactsList.get(i).version);
                values.put(ContactsDatabaseHelper.KEY_IS_SYNCED, contactsList.get(i).synced);
                values.put(ContactsDatabaseHelper.KEY_IS_ROAMER_USER, roamerDatabase.R2RNumbersDB.isNumberR2R(contactsList.get(i).number) ? 1 : 0);
                // REPLACE on the _id primary key deletes the old row and inserts a fresh one.
                // Columns not set here, such as is_deleted, therefore return to their defaults,
                // which brings a soft-deleted row back.
                database.insertWithOnConflict(ContactsDatabaseHelper.TBL_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
            return true;
        } finally {
            // If any insert throws, setTransactionSuccessful is never reached and ending the
            // transaction rolls back every row in the batch.
            database.endTransaction();
        }
    }

    /**
     * Single-row variant: it writes only when no stored row has the same _id, version and name,
     * and returns whether it wrote. For example, a stored row (_id 5, version 3, "Ann") called
     * with version 4 finds no match, so it is replaced and the method returns true. A null cursor
     * also returns false.
     */
    public boolean addOrUpdateContact(long _id, long raw_contact_id, long contact_id, String name,
                                      String number, int version, int synced) {
        boolean gotNewInfo = false;
        // A contact with no name matches a stored row with no name.
        String selectionString = KEY_ID + " = ? AND " + KEY_DATA_VERSION + " = ? AND IFNULL(" + KEY_NAME + ", '') = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(_id), String.valueOf(version), name == null ? "" : name
        };
        // The limit "1" is enough because only the presence of a matching row matters.
        Cursor selectCursor = database.query(ContactsDatabaseHelper.TBL_NAME, ContactsDatabaseHelper.COLUMNS,
                selectionString, selectionArgs, null, null, null, "1");
        if (selectCursor != null && !selectCursor.isClosed()) {
            if (selectCursor.getCount() <= 0) {
                ContentValues values = new ContentValues();
                values.put(ContactsDatabaseHelper.KEY_ID, _id);
                values.put(ContactsDatabaseHelper.KEY_RAW_CONTACT_ID, raw_contact_id);
                values.put(ContactsDatabaseHelper.KEY_CONTACT_ID, contact_id);
                values.put(ContactsDatabaseHelper.KEY_NAME, name);
                values.put(ContactsDatabaseHelper.KEY_PHONE_NUMBER, number);
                values.put(ContactsDatabaseHelper.KEY_T9_KEY, getContactT9Hash(name));
                values.put(ContactsDatabaseHelper.KEY_DATA_VERSION, version);
                values.put(ContactsDatabaseHelper.KEY_IS_SYNCED, synced);
                values.put(ContactsDatabaseHelper.KEY_IS_ROAMER_USER, roamerDatabase.R2RNumbersDB.isNumberR2R(number) ? 1 : 0);
                database.insertWithOnConflict(ContactsDatabaseHelper.TBL_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                gotNewInfo = true;
            }
            selectCursor.close();
        }
        return gotNewInfo;
    }

    /**
     * Marks every not-yet-synced row as synced in one statement, with no filter on contact or
     * deletion state.
     */
    public void setAllSynced() {
        String query = "UPDATE " + TBL_NAME + " SET "
                + KEY_IS_SYNCED + " = 1"
                + " WHERE " + KEY_IS_SYNCED + " = 0";
        database.execSQL(query);
    }

    /**
     * Joins the contact_id of every app-user row with commas, for example rows with contact ids 12
     * and 40 give "12,40". Deleted rows are not filtered out, and a contact with several app-user
     * numbers appears once per row. When there are none, the method returns null rather than "".
     */
    public String getRoamerUsersIdsAsString() {
        String selectQuery = "SELECT " + KEY_CONTACT_ID + " FROM " + TBL_NAME
                + " WHERE " + KEY_IS_ROAMER_USER + " = 1";
        Cursor c = database.rawQuery(selectQuery, null);
        StringBuilder returnData = null;
        int i = 0;
        if (c != null && !c.isClosed()) {
            if (c.getCount() > 0) {
                returnData = new StringBuilder();
                while (c.moveToNext()) {
                    // The counter keeps the comma off the first element.
                    if (i == 0) {
                        returnData.append(ContactsDatabaseHelper.getContactId(c));
                    } else {
                        returnData.append(",").append(ContactsDatabaseHelper.getContactId(c));
                    }
                    i++;
                }
            }
            c.close();
        }
        return returnData != null ? returnData.toString() : null;
    }

    public void setRoamerUser(String phone_number) {
        // Defaults to marking the number as an app user.
        this.setRoamerUser(phone_number, true);
    }

    /**
     * Updates every row whose stored number equals phone_number exactly and also marks those rows
     * synced.
     */
    public void setRoamerUser(String phone_number, boolean isRoamerUser) {
        ContentValues values = new ContentValues();
        values.put(KEY_IS_SYNCED, 1);
        values.put(KEY_IS_ROAMER_USER, isRoamerUser ? 1 : 0);
        String where = KEY_PHONE_NUMBER + " = ?";
        String[] whereArgs = new String[]{phone_number};
        database.update(TBL_NAME, values, where, whereArgs);
    }

    /**
     * Returns null for an empty number or when no row matches exactly. The query has no ORDER BY,
     * so which row is picked when several share the number is not fixed, and deleted rows can
     * match.
     */
    public Contact getContact(String phone_number) {
        Contact contact = null;
        if (!Utils.isStringEmpty(phone_number)) {
            Cursor c = database.query(TBL_NAME, COLUMNS,
                    KEY_PHONE_NUMBER + " = ?",
                    new String[]{phone_number},
                    null, null, null, "1");
            if (c != null) {
                if (c.getCount() > 0 && c.moveToFirst()) {
                    contact = new Contact(getId(c), getContactId(c), getName(c),
                            getPhoneNumber(c), isSynced(c), isRoamerUser(c),
                            getDataVersion(c));
                }
                c.close();
            }
        }
        return contact;
    }

    /**
     * Returns every column of each unsynced row, deleted ones included; the caller must close the
     * cursor.
     */
    public Cursor getUnSyncedContactsCursor() {
        String selectQuery = "SELECT * FROM "
                + ContactsDatabaseHelper.TBL_NAME + " WHERE "
                + ContactsDatabaseHelper.KEY_IS_SYNCED
                + " = 0";
        return database.rawQuery(selectQuery, null);
    }

    /**
     * True only if a non-deleted app-user row exists for this contact id.
     */
    public boolean isRoamerUserByContactId(long contact_id) {
        boolean is_r2r = false;
        Cursor c = database.query(TBL_NAME, new String[]{KEY_ID, KEY_CONTACT_ID, KEY_IS_ROAMER_USER},
                KEY_CONTACT_ID + " = ? AND " + KEY_IS_ROAMER_USER + " = 1 AND " +
                        KEY_IS_DELETED + " = 0",
                new String[]{String.valueOf(contact_id)},
                null, null, null, "1");
        if (c != null) {
            if (c.getCount() > 0) {
                is_r2r = c.moveToFirst();
            }
            c.close();
        }
        return is_r2r;
    }

    /**
     * Unlike isRoamerUserByContactId, this lookup does not exclude deleted rows.
     */
    public boolean isRoamerUserByNumber(String number) {
        boolean is_r2r = false;
        Cursor c = database.query(TBL_NAME, new String[]{KEY_ID},
                KEY_PHONE_NUMBER + " = ? AND " + KEY_IS_ROAMER_USER + " = 1",
                new String[]{number},
                null, null, null, "1");
        if (c != null) {
            if (c.getCount() > 0) {
                is_r2r = c.moveToFirst();
            }
            c.close();
        }
        return is_r2r;
    }

    /* Cursor wrapper functions */

    public static long getId(Cursor c) {
        // Each wrapper finds its column by name on the cursor's current row, so the cursor must
        // have been queried with that column. Otherwise getColumnIndex returns -1 and the read
        // fails.
        return c.getLong(c.getColumnIndex(KEY_ID));
    }

    public static long getContactId(Cursor c) {
        return c.getLong(c.getColumnIndex(KEY_CONTACT_ID));
    }

    public static String getName(Cursor c) {
        return c.getString(c.getColumnIndex(KEY_NAME));
    }

    public static String getT9Key(Cursor c) {
        return c.getString(c.getColumnIndex(KEY_T9_KEY));
    }

    public static String getPhoneNumber(Cursor c) {
        return c.getString(c.getColumnIndex(KEY_PHONE_NUMBER));
    }

    public static int getDataVersion(Cursor c) {
        return c.getInt(c.getColumnIndex(KEY_DATA_VERSION));
    }

    public static int isRoamerUser(Cursor c) {
        // The flag wrappers return the stored integer (0 or 1 as written here), not a boolean.
        return c.getInt(c.getColumnIndex(KEY_IS_ROAMER_USER));
    }

    public static int isDeleted(Cursor c) {
        return c.getInt(c.getColumnIndex(KEY_IS_DELETED));
    }

    public static int isSynced(Cursor c) {
        return c.getInt(c.getColumnIndex(KEY_IS_SYNCED));
    }

    /**
     * One provider phone row waiting to be written by addOrUpdateContacts, with fields mapped one
     * to one onto table columns. As a non-static inner class, each instance is tied to a helper
     * instance.
     */
    class ContactSync {

        long _id = 0, raw_id = 0, contact_id = 0;
        String name = "", number = "";
        int version, synced;

        ContactSync(long _id, long raw_id, long contact_id, String name, String number, int version, int synced) {
            this._id = _id;
            this.raw_id = raw_id;
            this.contact_id = contact_id;
            this.name = name;
            this.number = number;
            this.version = version;
            this.synced = synced;
        }
    }

    /**
     * Stored state used by checkContactsIntegrity to decide whether a provider row changed: the
     * name and the data version.
     */
    class CompareContact {

        String name;
        int version;

        CompareContact(String name, int version) {
            this.name = name;
            this.version = version;
        }
    }

}
