/*
 * Wraps an already opened SQLiteDatabase to store call history rows in the history table and read
 * them back. The static onCreate, onUpgrade and onDowngrade build the schema, and both upgrade and
 * downgrade drop the table and recreate it, so stored rows are lost. Inserts go through addRow one
 * at a time or through addRowsTransaction as one batch. Reads either return single values and
 * entries or hand out raw cursors, which the caller must close. The static getters read one named
 * column from the current cursor row and are shared by this class and by HistoryDetailAdapter.
 */
package com.jalrerix.roamer.activities.main.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Log;

import com.jalrerix.roamer.activities.main.history.models.HistoryEntry;
import com.jalrerix.roamer.utils.NumberUtils;

import java.util.Calendar;

public class HistoryDatabaseHelper
{
	// database version
	public static final int DB_VERSION = 24;

	// table name
	public static final String TBL_NAME = "history";

	// indexes
	public static final String IDX_TIMESTAMP = "idx_history_timestamp";
	public static final String IDX_NUMBER = "idx_history_number";
	/**
	 * Unique over the (server_id, timestamp) pair, so a second row with the same pair conflicts;
	 * addRowsTransaction resolves that by replacing the old row.
	 */
	public static final String IDX_UNIQUE = "idx_history_server_id_timestamp";

	// table columns
	public static final String KEY_ID 			= "_id";
	public static final String KEY_NUMBER 		= "number";
	public static final String KEY_COUNTRY_ISO = "country_iso";
	public static final String KEY_COST 		= "cost";
	public static final String KEY_TIMESTAMP 	= "timestamp";
	public static final String KEY_DURATION 	= "duration";
	/**
	 * The incoming flag is stored in a column named status.
	 */
	public static final String KEY_INCOMING 	= "status";
	public static final String KEY_ACCEPTED 	= "accepted";
	public static final String KEY_WIFI 		= "wifi";
	public static final String KEY_GROUP_ID 	= "group_id";
	public static final String KEY_SERVER_ID 	= "server_id";

	// group columns
	public static final String GROUP_KEY_INCOMING 	= "group_incoming";
	public static final String GROUP_KEY_ACCEPTED 	= "group_accepted";
	public static final String GROUP_KEY_COUNT		= "group_count";


	public static final String TAG = "HistoryDatabaseHelper";

	/**
	 * Owned by the caller; this helper never opens or closes it.
	 */
	private SQLiteDatabase database;

	public HistoryDatabaseHelper(SQLiteDatabase _database)
	{
		database = _database;
	}

	//region Create Table statics

	public static void onCreate(SQLiteDatabase db)
	{
		// _id is the first column, which getLastHistoryEntryId relies on when it reads column 0.
		String CREATE_HISTORY_TABLE = "CREATE TABLE " + TBL_NAME
				+ " ( " + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_SERVER_ID
				+ " INTEGER, " + KEY_NUMBER + " TEXT, "
				+ KEY_COUNTRY_ISO + " TEXT, " + KEY_COST + " TEXT, "
				+ KEY_TIMESTAMP + " INTEGER, " + KEY_DURATION
				+ " INTEGER, " + KEY_INCOMING + " INTEGER, "
				+ KEY_ACCEPTED + " INTEGER, " + KEY_WIFI + " INTEGER, "
				+ KEY_GROUP_ID + " INTEGER );";

		// Dropping first lets onCreate also serve as the reset used by onUpgrade and onDowngrade.
		db.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);
		db.execSQL(CREATE_HISTORY_TABLE);

		db.execSQL("CREATE INDEX " + IDX_TIMESTAMP + " ON " + TBL_NAME + " (" + KEY_TIMESTAMP + " ASC);");
		db.execSQL("CREATE INDEX " + IDX_NUMBER + " ON " + TBL_NAME + " (" + KEY_NUMBER + " ASC);");
		db.execSQL("CREATE UNIQUE INDEX " + IDX_UNIQUE + " ON " + TBL_NAME + " (" + KEY_SERVER_ID + ", " + KEY_TIMESTAMP + " ASC);");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		onCreate(db);
	}

	public static void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		onCreate(db);
	}

	//endregion

	public void clearDatabase()
	{
		String query = "DELETE FROM " + TBL_NAME;
		database.execSQL(query);
	}

	//region Add Row and Transactions

	long totalTime = 0;

	/**
	 * Uses a plain insert, so a row whose (server_id, timestamp) pair already exists is not
	 * stored; insert then returns -1, which is ignored here. The country ISO is derived from the
	 * number with a leading plus added. Elapsed milliseconds are logged and added to the running
	 * totalTime.
	 */
	public void addRow(HistoryEntry historyEntry)
	{
		long timeStart = Calendar.getInstance().getTimeInMillis();

		ContentValues values = new ContentValues();
		values.put(KEY_SERVER_ID, 	historyEntry.getServerId());
		values.put(KEY_NUMBER, 		historyEntry.getNumber());
		values.put(KEY_COUNTRY_ISO, NumberUtils.getCountryISOFromNumber("+" + historyEntry.getNumber()));
		values.put(KEY_COST,		historyEntry.getCost());
		values.put(KEY_TIMESTAMP,	historyEntry.getTimestamp());
		values.put(KEY_DURATION, 	historyEntry.getDuration());
		values.put(KEY_INCOMING, 	historyEntry.getIncoming());
		values.put(KEY_ACCEPTED, 	historyEntry.getAccepted());
		values.put(KEY_WIFI, 		historyEntry.getWiFi());
		values.put(KEY_GROUP_ID,	historyEntry.getGroupId());

		database.insert(TBL_NAME, null, values);

		long timeEnd = Calendar.getInstance().getTimeInMillis();
		long timeDiff = timeEnd - timeStart;

		totalTime += timeDiff;
		Log.e("HISTORY INSERT TIME", timeDiff + " : " + totalTime);
	}

	/**
	 * An empty array does nothing. If any insert throws, endTransaction rolls back every row of
	 * the batch.
	 */
	public void addRowsTransaction(HistoryEntry[] historyEntries)
	{
		int entryCount = historyEntries.length;

		if (entryCount > 0)
		{
			long timeStart = Calendar.getInstance().getTimeInMillis();

			// beginTransactionNonExclusive exists only from Honeycomb on, so older devices fall
			// back to an exclusive transaction.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				database.beginTransaction();
			}
			else
			{
				database.beginTransactionNonExclusive();
			}

			try
			{
				// One ContentValues is reused, and every key is put again for each entry, so no
				// value carries over from the previous entry.
				ContentValues values = new ContentValues();

				int entryIterator = 0;
				while (entryIterator < entryCount)
				{
					values.put(	KEY_SERVER_ID, historyEntries[entryIterator].getServerId());
					values.put(	KEY_NUMBER, 	historyEntries[entryIterator].getNumber());
					values.put(KEY_COUNTRY_ISO, NumberUtils.getCountryISOFromNumber(historyEntries[entryIterator].getNumber()));
					values.put(	KEY_COST, 		historyEntries[entryIterator].getCost());
					values.put(	KEY_TIMESTAMP, 	historyEntries[entryIterator].getTimestamp());
					values.put(	KEY_DURATION, 	historyEntries[entryIterator].getDuration());
					values.put(	KEY_INCOMING, 	historyEntries[entryIterator].getIncoming());
					values.put(	KEY_ACCEPTED, 	historyEntries[entryIterator].getAccepted());
					values.put(	KEY_WIFI, 		historyEntries[entryIterator].getWiFi());
					values.put(	KEY_GROUP_ID, 	historyEntries[entryIterator].getGroupId());

					// CONFLICT_REPLACE deletes an existing row with the same server_id and
					// timestamp before inserting this one. Re-sending the same entries therefore
					// updates them rather than duplicating them, and each replaced row gets a new
					// _id.
					database.insertWithOnConflict(TBL_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					entryIterator++;
				}

				// Without this call endTransaction would roll back all inserts.
				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}

			long timeEnd = Calendar.getInstance().getTimeInMillis();
			long timeDiff = timeEnd - timeStart;

			totalTime += timeDiff;
			Log.e("HISTORY INSERT TIME", timeDiff + " : " + totalTime);
		}
	}

	//region Get Entries

	public int getLastHistoryEntryId()
	{
		// -1 stands for an empty table; deleteLastHistoryEntry checks for it.
		int entryId = -1;

		String selectQuery = "SELECT  * FROM " + TBL_NAME + " ORDER BY "
				+ KEY_TIMESTAMP + " DESC LIMIT 1";

		Cursor cursor = database.rawQuery(selectQuery, null);

		if (cursor.moveToFirst())
		{
			do
			{
				// Column 0 is _id, per the column order in onCreate. LIMIT 1 means the loop runs
				// at most once.
				entryId = cursor.getInt(0);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return entryId;
	}

	public String getLastNumber()
	{
		// Stays an empty string when the table has no rows.
		String number = "";

		String selectQuery = "SELECT * FROM " + TBL_NAME + " ORDER BY "
				+ KEY_TIMESTAMP + " DESC LIMIT 1";

		Cursor cursor = database.rawQuery(selectQuery, null);

		if (cursor.moveToFirst())
		{
			do
			{
				number = getNumber(cursor);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return number;
	}

	/**
	 * skip counts rows from the newest by timestamp: 0 gives the latest call and 2 the third
	 * latest. The result is null when skip reaches the row count.
	 */
	public HistoryEntry getHistoryEntry(int skip)
	{
		HistoryEntry entry = null;
		String selectQuery = "SELECT  * FROM " + TBL_NAME + " ORDER BY "
				+ KEY_TIMESTAMP + " DESC LIMIT 1 OFFSET " + skip;

		Cursor cursor = database.rawQuery(selectQuery, null);

		if (cursor.moveToFirst())
		{
			do
			{
				int serverId = getServerId(cursor);
				String number = getNumber(cursor);
				double cost = getCost(cursor);
				long timestamp = getTimestamp(cursor);
				long duration = getDuration(cursor);
				int incoming = getIncoming(cursor);
				int accepted = getAccepted(cursor);
				int wifi = getWiFi(cursor);
				entry = new HistoryEntry(serverId, number, cost, timestamp, duration,
						incoming, accepted, wifi);
				entry.setGroupId(getGroupId(cursor));
				entry.setCountryISOCode(getCountryISOCode(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();

		return entry;
	}

	public long getCallsCountByPhoneNumber(String phone_number)
	{
		// Only the digits of phone_number are kept and written into the SQL text.
		// simpleQueryForLong returns the single COUNT value, and the statement is closed in
		// finally even if the query throws.
		SQLiteStatement statement = database.compileStatement("SELECT COUNT(*) FROM " + TBL_NAME + " WHERE " + KEY_NUMBER + " = " + NumberUtils.filterOnlyNumbers(phone_number));
		try
		{
			return statement.simpleQueryForLong();
		}
		finally
		{
			statement.close();
		}
	}

	//endregion

	//region Delete Entries

	public void deleteLastHistoryEntry()
	{
		// Removes the row with the newest timestamp by its id. Nothing happens on an empty table.
		int deleteId = getLastHistoryEntryId();
		if (deleteId != -1)
		{
			String query = "DELETE FROM " + TBL_NAME + " WHERE " + KEY_ID
					+ " = " + deleteId;
			database.execSQL(query);
		}
	}

	public void deleteAll()
	{
		String query = "DELETE FROM " + TBL_NAME;
		database.execSQL(query);
	}

	//endregion

	//region Cursors

	public Cursor getListCursor()
	{
		// Returns an open cursor over all rows, newest first; the caller must close it.
		String selectQuery = "SELECT * FROM " + TBL_NAME + " ORDER BY " + KEY_TIMESTAMP + " DESC";
		return database.rawQuery(selectQuery, null);
	}

	public Cursor getListCursorByIdList(String ids)
	{
		// ids is placed into IN (...) as given, so it must already be a comma-separated list such
		// as 3,7,9.
		String selectQuery = "SELECT * FROM " + TBL_NAME + " WHERE " + KEY_ID + " IN (" + ids + ") ORDER BY " + KEY_TIMESTAMP + " DESC";
		return database.rawQuery(selectQuery, null);
	}

	public Cursor getListCursorByGroup(String group_id)
	{
		// The group id is bound as a parameter rather than concatenated into the SQL.
		String selectQuery = "SELECT * FROM " + TBL_NAME + " WHERE " + KEY_GROUP_ID + " = ? ORDER BY " + KEY_TIMESTAMP + " DESC";
		return database.rawQuery(selectQuery, new String[] { String.valueOf(group_id) });
	}

	public Cursor getGroupedListCursor()
	{
		// Returns one row per group_id. group_count is the number of calls, and group_accepted and
		// group_incoming hold each call's flag joined by commas, e.g. 1,0,1 for three calls.
		// timestamp is the newest call time and starting_id the lowest server_id. The contacts
		// subquery keeps non-deleted contacts whose phone_number appears in history and groups
		// them by phone_number, so each number matches at most one contact and the LEFT JOIN
		// cannot multiply rows. name and contact_id are null when there is no match.
		String selectQuery = "SELECT H." + KEY_ID + ", H." + KEY_WIFI + ", MAX(H."
									+ KEY_SERVER_ID + ") max_server_id, H." + KEY_COUNTRY_ISO + ", "
				    + "COUNT(*) " + GROUP_KEY_COUNT + ", H." + KEY_GROUP_ID + ", "
									+ "GROUP_CONCAT(H." + KEY_ACCEPTED + ") " + GROUP_KEY_ACCEPTED + ", "
									+ "GROUP_CONCAT(H." + KEY_INCOMING + ") " + GROUP_KEY_INCOMING + ", "
					+ "MAX(H." + KEY_TIMESTAMP + ") " + KEY_TIMESTAMP + ", "
					+ "MIN(H." + KEY_SERVER_ID + ") starting_id, "
					+ "H." + KEY_NUMBER + ", C.name name, C.contact_id contact_id "
				    + "FROM " + TBL_NAME + " as H "
					+ "LEFT JOIN "
					+ "(SELECT name,contact_id,phone_number FROM contacts "
					+ "WHERE is_deleted = 0 AND phone_number IN "
					+ "(SELECT DISTINCT number FROM " + TBL_NAME + ") GROUP BY phone_number ) as C "
				    + "ON H." + KEY_NUMBER + " = C.phone_number "
				    + "GROUP BY H." + KEY_GROUP_ID + " "
					+ "ORDER BY max_server_id DESC;";

		// Groups are ordered by their highest server_id. Non-aggregated columns such as _id, wifi,
		// country_iso and number come from one row of each group, as SQLite picks it.
		return database.rawQuery(selectQuery, null);
	}

	//endregion

	//region Get info from row

	public static String getGroupIncoming(Cursor cursor)
	{
		// Holds the comma-joined incoming flags of the group, e.g. 1,1,0.
		return cursor.getString(cursor.getColumnIndex(GROUP_KEY_INCOMING));
	}

	public static String getGroupAccepted(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndex(GROUP_KEY_ACCEPTED));
	}

	public static int getGroupCount(Cursor cursor)
	{
		return cursor.getInt(cursor.getColumnIndex(GROUP_KEY_COUNT));
	}

	public static long getGroupId(Cursor cursor)
	{
		return cursor.getInt(cursor.getColumnIndex(KEY_GROUP_ID));
	}

	public static int getServerId(Cursor cursor)
	{
		return cursor.getInt(cursor.getColumnIndex(KEY_SERVER_ID));
	}

	public static String getNumber(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndex(KEY_NUMBER));
	}

	public static double getCost(Cursor cursor)
	{
		// cost is a TEXT column; getDouble has SQLite convert the stored text to a number.
		return cursor.getDouble(cursor.getColumnIndex(KEY_COST));
	}

	public static long getTimestamp(Cursor cursor)
	{
		// On a grouped cursor the timestamp alias holds the group's newest call time. Values are
		// in seconds, since HistoryDetailAdapter multiplies them by 1000.
		return cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP));
	}

	public static long getDuration(Cursor cursor)
	{
		return cursor.getLong(cursor.getColumnIndex(KEY_DURATION));
	}

	public static int getWiFi(Cursor cursor)
	{
		return cursor.getInt(cursor.getColumnIndex(KEY_WIFI));
	}

	public static int getIncoming(Cursor cursor)
	{
		// Reads the status column, where HistoryDetailAdapter treats 1 as an incoming call.
		return cursor.getInt(cursor.getColumnIndex(KEY_INCOMING));
	}

	public static int getAccepted(Cursor cursor)
	{
		return cursor.getInt(cursor.getColumnIndex(KEY_ACCEPTED));
	}

	public static String getCountryISOCode(Cursor cursor)
	{
		return cursor.getString(cursor.getColumnIndex(KEY_COUNTRY_ISO));
	}

	//endregion
}
