/*
 * Stores support chat messages in one SQLite table and maps rows to and from Message objects.
 * Callers get the shared instance through getInstance, which opens the one writable connection
 * held in the database field; every query and update method uses that connection. Server messages
 * go through addMessage with checkServerId set, so a message already stored under the same remote
 * id is updated in place instead of being inserted twice. The static helpers
 * getContentValuesFromMessage and getMessageFromCursor map between columns and Message fields for
 * all reads and writes here. A new column therefore needs changes in onCreate, COLUMNS, both
 * helpers and DB_VERSION.
 */
package com.jalrerix.roamer.activities.chat.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrerix.roamer.activities.chat.support.models.Message;

public class SupportChatDatabase extends SQLiteOpenHelper {

    public static final String DB_NAME = "support";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * and recreates the table and loses every stored message; lowering it does the same through
     * onDowngrade.
     */
    public static final int DB_VERSION = 4;

    private static final String TBL_NAME = "chat_messages";

    public static final String KEY_ID = "_id";
    public static final String KEY_ID_REMOTE = "id_remote";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_IS_ANSWER = "is_answer";
    public static final String KEY_IS_FLASH = "is_flash";
    public static final String KEY_IS_SENT = "is_sent";
    public static final String KEY_IS_READ = "is_red";
    public static final String KEY_IS_FROM_PUSH = "is_from_push";
    public static final String KEY_ERROR = "error";
    public static final String KEY_BODY = "body";

    /**
     * Projection for the single-row queries; getMessageFromCursor looks columns up by name, so
     * every column it reads must be listed here.
     */
    private static final String[] COLUMNS = {
        KEY_ID, KEY_ID_REMOTE, KEY_TIMESTAMP, KEY_IS_ANSWER, KEY_IS_FLASH, KEY_IS_SENT, KEY_IS_READ, KEY_IS_FROM_PUSH, KEY_ERROR, KEY_BODY
    };

    /**
     * Process-wide singleton, created and read only inside the synchronized getInstance.
     */
    private static SupportChatDatabase instance = null;

    private SQLiteDatabase database;

    Context context;

    /**
     * The first call builds the helper on the application context, so no activity is held, and
     * opens the writable connection; later calls only swap in the caller's application context.
     * The query methods depend on database, which only this method opens, so an instance built
     * with the public constructor has no connection.
     */
    public static synchronized SupportChatDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new SupportChatDatabase(context.getApplicationContext());
            instance.database = instance.getWritableDatabase();
        } else {
            instance.context = context.getApplicationContext();
        }

        return instance;
    }

    public SupportChatDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTable = "CREATE TABLE " + TBL_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_ID_REMOTE + " INTEGER, "
            + KEY_TIMESTAMP + " DATETIME, "
            + KEY_IS_ANSWER + " INTEGER DEFAULT 0, "
            + KEY_IS_FLASH + " INTEGER DEFAULT 0, "
            + KEY_IS_SENT + " INTEGER DEFAULT 0, "
            + KEY_IS_READ + " INTEGER DEFAULT 0, "
            + KEY_IS_FROM_PUSH + " INTEGER DEFAULT 0, "
            + KEY_ERROR + " INTEGER DEFAULT 0, "
            + KEY_BODY + " TEXT"
            + ")";

        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: upgrading from any older version throws away all messages and starts with
        // an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);

        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);

        onCreate(db);
    }

    public Message getMessage(long id) {
        return getMessage(id, KEY_ID);
    }

    /**
     * selectionKey is a column name placed into the WHERE clause, while id is bound as an
     * argument. With limit 1 only the first matching row comes back, and null when none matches.
     * addMessage calls this with KEY_ID_REMOTE to find a stored copy of a server message.
     */
    public Message getMessage(long id, String selectionKey) {
        Cursor cursor = database.query(
            TBL_NAME, // table
            COLUMNS, // column names
            selectionKey + " = ?", // selections
            new String[] {
                String.valueOf(id)
            }, // selection args
            null, // group by
            null, // having
            null, // order by
            "1" // limit
        );

        Message message = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                message = getMessageFromCursor(cursor);
            }

            // Closed whether or not a row was found; the Message has already been copied out of
            // it.
            cursor.close();
        }

        return message;
    }

    /**
     * Returns the support answer with the highest remote id that did not arrive through a push, or
     * null if there is none.
     */
    public Message getLastAnswerMessage() {
        Cursor cursor = database.query(
            TBL_NAME, // table
            COLUMNS, // column names
            KEY_IS_ANSWER + " = ? AND " + KEY_IS_FROM_PUSH + " = ?", // selections
            new String[] {
                "1", "0"
            }, // selection args
            null, // group by
            null, // having
            KEY_ID_REMOTE + " DESC", // order by
            "1" // limit
        );

        Message message = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                message = getMessageFromCursor(cursor);
            }

            cursor.close();
        }

        return message;
    }

    /**
     * Picks the unread flash answer with the lowest remote id, because the order has no DESC. A
     * repeated call moves past a message only once that message is stored as read.
     */
    public Message getNextFlashMessage() {
        Cursor cursor = database.query(
            TBL_NAME, // table
            COLUMNS, // column names
            KEY_IS_ANSWER + " = ? AND " + KEY_IS_FLASH + " = ? AND " + KEY_IS_READ + " = ?", // selections
            new String[] {
                "1", "1", "0"
            }, // selection args
            null, // group by
            null, // having
            KEY_ID_REMOTE, // order by
            "1" // limit
        );

        Message message = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                message = getMessageFromCursor(cursor);
            }

            cursor.close();
        }

        return message;
    }

    public Cursor getAll() {
        return getAll(KEY_TIMESTAMP);
    }

    /**
     * Returns an open cursor over all columns of all rows; the caller owns it and must close it.
     * orderBy is placed into the SQL as given, for example KEY_TIMESTAMP.
     */
    public Cursor getAll(String orderBy) {
        String selectQuery = "SELECT * FROM " + TBL_NAME
            + " ORDER BY " + orderBy;

        return database.rawQuery(selectQuery, null);
    }

    /**
     * Flags every row still marked unsent as errored; rows already sent keep their error value.
     */
    public void setErrorToAllUnsent() {
        String query = "UPDATE " + TBL_NAME
            + " SET " + KEY_ERROR + " = 1"
            + " WHERE " + KEY_IS_SENT + " = 0";

        database.execSQL(query);
    }

    /**
     * Marks every message read, the user's own messages and answers alike.
     */
    public void setAllRead() {
        String query = "UPDATE " + TBL_NAME
            + " SET " + KEY_IS_READ + " = 1"
            + " WHERE " + KEY_IS_READ + " = 0";

        database.execSQL(query);
    }

    public long getUnreadMessagesCount() {
        // Counts only unread answers, so the user's own messages never add to the result.
        return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM " + TBL_NAME + " WHERE " + KEY_IS_READ + " = 0 AND " + KEY_IS_ANSWER + " = 1", null);
    }

    public void deleteMessage(Message message) {
        deleteMessage(message.getId());
    }

    public void deleteMessage(long id) {
        String query = "DELETE FROM " + TBL_NAME
            + " WHERE " + KEY_ID + " = " + id;

        database.execSQL(query);
    }

    public long addMessage(Message message) {
        return addMessage(message, false);
    }

    /**
     * With checkServerId, a stored row with the same positive remote id is updated instead of
     * duplicated, and the incoming message takes that row's _id and read flag. For example, remote
     * id 42 arriving with isRead 0 while row 7 holds remote id 42 with isRead 1 is written to row
     * 7 with isRead 1, and 7 is returned. A remote id of 0 fails the > 0 test, so that message is
     * always inserted.
     */
    public long addMessage(Message message, boolean checkServerId) {
        if (checkServerId) {
            Message oldMessage = getMessage(message.getIdRemote(), KEY_ID_REMOTE);
            if (oldMessage != null && oldMessage.getIdRemote() > 0) {
                message.setId(oldMessage.getId());
                message.setIsRead(oldMessage.getIsRead());
                updateMessage(message);

                return oldMessage.getId();
            }
        }

        ContentValues values = getContentValuesFromMessage(message);

        // The values never contain _id, so AUTOINCREMENT assigns a fresh key. insertWithOnConflict
        // returns -1 on failure, and then the message keeps its previous id.
        long id = database.insertWithOnConflict(TBL_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        if (id > -1) {
            message.setId(id);
        }

        return id;
    }

    /**
     * Overwrites every column except _id on the row whose _id equals message.getId(); if no row
     * has that id, nothing changes.
     */
    public void updateMessage(Message message) {
        ContentValues values = getContentValuesFromMessage(message);

        database.update(
            TBL_NAME, // table
            values, // column/value,
            KEY_ID + " = ?", // selections
            new String[] {
                String.valueOf(message.getId())
            } // selection args
        );
    }

    /**
     * KEY_ID is left out, so inserts get a generated key and updates never change it.
     */
    public static ContentValues getContentValuesFromMessage(Message message) {
        ContentValues values = new ContentValues();

        values.put(KEY_ID_REMOTE, message.getIdRemote());
        values.put(KEY_TIMESTAMP, message.getTimestamp());
        values.put(KEY_IS_ANSWER, message.getIsAnswer());
        values.put(KEY_IS_FLASH, message.getIsFlash());
        values.put(KEY_IS_SENT, message.getIsSent());
        values.put(KEY_IS_READ, message.getIsRead());
        values.put(KEY_IS_FROM_PUSH, message.getIsFromPush());
        values.put(KEY_ERROR, message.getError());
        values.put(KEY_BODY, message.getBody());

        return values;
    }

    /**
     * Expects the cursor to sit on a row that has all these columns, as rows from COLUMNS and from
     * getAll's SELECT * do.
     */
    public static Message getMessageFromCursor(Cursor cursor) {
        Message message = new Message();

        message.setId(getId(cursor));
        message.setIdRemote(getIdRemote(cursor));
        message.setTimestamp(getTimestamp(cursor));
        message.setIsAnswer(isAnswer(cursor));
        message.setIsFlash(isFlash(cursor));
        message.setIsSent(isSent(cursor));
        message.setIsRead(isRead(cursor));
        message.setIsFromPush(isFromPush(cursor));
        message.setError(hasError(cursor));
        message.setBody(getBody(cursor));

        return message;
    }

    /**
     * Read as an int and widened to long by Message.setId.
     */
    public static int getId(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_ID));
    }

    public static int getIdRemote(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_ID_REMOTE));
    }

    /**
     * The DATETIME column has numeric affinity, so the long written by getContentValuesFromMessage
     * comes back unchanged.
     */
    public static long getTimestamp(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP));
    }

    public static int isAnswer(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_IS_ANSWER));
    }

    public static int isFlash(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_IS_FLASH));
    }

    public static int isSent(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_IS_SENT));
    }

    public static int isRead(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_IS_READ));
    }

    public static int isFromPush(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_IS_FROM_PUSH));
    }

    public static int hasError(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(KEY_ERROR));
    }

    public static String getBody(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_BODY));
    }

}
