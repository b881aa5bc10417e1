/*
 * Keeps a table of phone numbers, each with a flag saying whether it belongs to an app user, on a
 * database handle passed to the constructor. The static onCreate, onUpgrade and onDowngrade build
 * the schema, and the instance methods set, query and clear the flag per number.
 */
package com.jalrerix.roamer.activities.main.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.jalrerix.roamer.utils.Utils;

public class R2RNumbersHelper
{
    private SQLiteDatabase database;
    public static final int DB_VERSION = 20;
    public static final String TAG = "R2RNumbersHelper";
    public static final String TBL_NAME = "r2r_numbers";
    public static final String KEY_ID = BaseColumns._ID;
    public static final String KEY_PHONE_NUMBER = "phone_number";
    public static final String KEY_IS_R2R = "is_r2r";
    public static final String IDX_PHONE_NUMBER = "idx_r2r_numbers_phone_number";
    public static final String IDX_IS_R2R = "idx_r2r_numbers_is_r2r";

    public R2RNumbersHelper(SQLiteDatabase db)
    {
        database = db;
    }
    /**
     * Drops any existing table before creating it, so each call starts empty; the unique index on
     * the number lets a later replace-insert overwrite a row instead of adding a duplicate.
     */
    public static void onCreate(SQLiteDatabase db)
    {
        String CREATE_TABLE = "CREATE TABLE " + TBL_NAME + " ( "
                + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_PHONE_NUMBER + " TEXT, "
                + KEY_IS_R2R + " INTEGER DEFAULT 0 );";
        db.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);
        db.execSQL(CREATE_TABLE);
        db.execSQL("CREATE INDEX " + IDX_IS_R2R + " ON " + TBL_NAME + " (" + KEY_IS_R2R + " ASC);");
        db.execSQL("CREATE UNIQUE INDEX " + IDX_PHONE_NUMBER + " ON " + TBL_NAME + " (" + KEY_PHONE_NUMBER + " ASC);");
    }
    /**
     * Any version change rebuilds the table and discards all stored numbers.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onCreate(db);
    }
    public static void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onCreate(db);
    }

    public void setNumberR2R(String number)
    {
        setNumberR2R(number, true);
    }
    /**
     * Marking a number as a user inserts or replaces its row, while clearing the mark only updates
     * an existing row, so a number never seen before gets no row. Empty numbers are ignored.
     */
    public void setNumberR2R(String number, boolean r2r)
    {
        if(!Utils.isStringEmpty(number))
        {
            ContentValues values = new ContentValues();
            values.put(KEY_IS_R2R, (r2r) ? 1 : 0);
            if(r2r)
            {
                values.put(KEY_PHONE_NUMBER, number);
                // With CONFLICT_REPLACE, a clash on the unique number index deletes the old row
                // and inserts a new one, which can give it a new _id.
                database.insertWithOnConflict(TBL_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            else
            {
                database.update(TBL_NAME, values, KEY_PHONE_NUMBER + " = ?", new String[]{number});
            }
        }
    }
    /**
     * Returns true only when a row with this exact number has the flag set to 1; the query stops
     * at one row, and an empty number returns false without querying.
     */
    public boolean isNumberR2R(String number)
    {
        boolean is_r2r = false;
        if(!Utils.isStringEmpty(number))
        {
            Cursor cursor = database.query(
                    TBL_NAME,
                    new String[]{KEY_ID},
                    KEY_PHONE_NUMBER + " = ? AND " + KEY_IS_R2R + " = 1",
                    new String[]{number},
                    null,
                    null,
                    null,
                    "1"
            );
            if (cursor != null && !cursor.isClosed())
            {
                if(cursor.getCount() > 0 && cursor.moveToFirst())
                {
                    is_r2r = true;
                }
                cursor.close();
            }
        }
        return is_r2r;
    }
    /**
     * Removes every row but keeps the table and its indexes.
     */
    public void clearDatabase()
    {
        String query = "DELETE FROM " + TBL_NAME;
        database.execSQL(query);
    }
}
