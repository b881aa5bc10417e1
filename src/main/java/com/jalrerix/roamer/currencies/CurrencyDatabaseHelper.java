/*
 * Owns the currencies SQLite table. Static callbacks build the table and seed it from bundled
 * JSON, while an instance wraps an open database for upserts and lookups. onCreate, onUpgrade and
 * onDowngrade all drop and recreate the table, so any version change discards stored rates and
 * reseeds from data/currencies.json, filtered by data/currency-formats.json. A unique index on iso
 * makes insertWithOnConflict with CONFLICT_REPLACE act as an upsert. Seeding also writes the
 * currency_update preference and notifies the user's observers, the same steps
 * CurrencyController.processCurrencies takes for downloaded rates.
 */
package com.jalrerix.roamer.currencies;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalrerix.roamer.currencies.models.Currency;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ResourceUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyDatabaseHelper {

    public static final int DB_VERSION = 11;
    public static final String TAG = "CurrencyDatabaseHelper";
    public static final String TBL_NAME = "currencies";

    public static final String KEY_ID = "_id";
    public static final String KEY_ISO = "iso";
    public static final String KEY_COUNTRY_ISO = "country_iso";
    public static final String KEY_RATE = "rate";
    public static final String KEY_SIGN = "sign";
    public static final String KEY_COIN_SIGN = "coin_sign";
    public static final String KEY_FORMAT = "format";

    public static final String IDX_ISO = "idx_currencies_iso";
    public static final String IDX_COUNTRY_ISO = "idx_currencies_country_iso";
    
    private SQLiteDatabase database;

    public CurrencyDatabaseHelper(SQLiteDatabase database) {
        this.database = database;
    }

    public static void onCreate(SQLiteDatabase db) {
        // _id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; a REPLACE on an existing
        // iso deletes the old row and inserts a new one with a new id.
        String CREATE_TABLE = "CREATE TABLE " + TBL_NAME + " ( "
                + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_ISO + " TEXT, "
                + KEY_COUNTRY_ISO + " TEXT, "
                + KEY_RATE + " REAL, "
                + KEY_SIGN + " TEXT, "
                + KEY_COIN_SIGN + " TEXT, "
                + KEY_FORMAT + " INTEGER "
                + ");";
        // Dropping first lets onCreate also serve as the upgrade and downgrade path without
        // failing on an existing table.
        db.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);
        //Create tables again
        db.execSQL(CREATE_TABLE);
        // Uniqueness on iso is what makes CONFLICT_REPLACE replace an existing currency rather
        // than add a duplicate.
        String CREATE_INDEX = "CREATE UNIQUE INDEX " + IDX_ISO + " ON " + TBL_NAME + " (" + KEY_ISO + " ASC);";
        db.execSQL(CREATE_INDEX);
        // country_iso is not unique: several codes may share their first two letters.
        CREATE_INDEX = "CREATE INDEX " + IDX_COUNTRY_ISO + " ON " + TBL_NAME + " (" + KEY_COUNTRY_ISO + " ASC);";
        db.execSQL(CREATE_INDEX);
        fillDatabase(db);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public static void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
    
    /**
     * Applies the same filtering as CurrencyController.processCurrencies, but writes rows straight
     * into the given db because no helper instance is used during onCreate; country_iso is the
     * code's first two letters, e.g. "CHF" gives "CH".
     */
    private static void fillDatabase(SQLiteDatabase db) {
        String s = ResourceUtils.getJsonFromFile("data/currencies.json").toString();
            try
            {
                JSONObject currencyFormats = ResourceUtils.getJsonFromFile("data/currency-formats.json");
                JSONObject currenciesJSON = new JSONObject(s);
                JSONObject currencies = currenciesJSON.getJSONObject("currencies");
                Iterator<String> currencyIterator = currencies.keys();
                while(currencyIterator.hasNext()) {
                    String iso = currencyIterator.next();
                    try {
                        JSONObject currencyFormat = currencyFormats.optJSONObject(iso);
                        if(currencyFormat != null && !currencyFormat.optBoolean("hidden", false)) {
                            ContentValues values = new ContentValues();
                            values.put(KEY_ISO, iso);
                            values.put(KEY_COUNTRY_ISO, iso.substring(0, 2));
                            values.put(KEY_RATE, currencies.getDouble(iso));
                            values.put(KEY_SIGN, currencyFormat.getString("sign"));
                            values.put(KEY_COIN_SIGN, currencyFormat.optString("coin_sign"));
                            values.put(KEY_FORMAT, currencyFormat.optString("format"));
                            db.insertWithOnConflict(TBL_NAME, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    } catch (JSONException ignored) { }
                }
                User user = User.getInstance();
                // Reached only if everything above succeeded, so a missing currency_update key
                // leaves the inserted rows with no timestamp and no observer call.
                user.Preferences.CURRENCY_UPDATE.set(currenciesJSON.getString("currency_update"));
                user.triggerObservers();
            } catch (Exception e) {
            Log.e("CURRENCY ERROR", "YO");
            e.printStackTrace();
            }
    }
    
    /**
     * Replaces any row with the same iso. Failures are ignored.
     */
    public void addOrUpdateCurrency(Currency currency) {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ISO, currency.iso);
            // Here country_iso is taken from the Currency object, whereas fillDatabase derives it
            // from the code.
            values.put(KEY_COUNTRY_ISO, currency.country_iso);
            values.put(KEY_RATE, currency.rate);
            values.put(KEY_SIGN, currency.sign);
            values.put(KEY_COIN_SIGN, currency.coin_sign);
            values.put(KEY_FORMAT, currency.format);
            database.insertWithOnConflict(TBL_NAME, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignored) {}
    }
    
    /**
     * The code is bound as a query argument; String.valueOf turns null into "null". The unique
     * index allows at most one matching row, and the method returns null when none matches.
     */
    public Currency getCurrencyByISO(String iso) {
        Currency currency = null;
        String selectQuery = "SELECT * FROM " + TBL_NAME + " WHERE " + KEY_ISO + " = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(iso)});
        if (cursor.moveToFirst()) {
            do {
                iso = getISO(cursor);
                double rate = getRate(cursor);
                String sign = getSign(cursor);
                String coin_sign = getCoinSign(cursor);
                String format = getFormat(cursor);
                currency = new Currency(iso, rate, sign, coin_sign, format );
            } while (cursor.moveToNext());
        }
        cursor.close();
        return currency;
    }
    
    /**
     * The array is sized from the cursor count once a first row exists; an empty table gives a
     * zero-length array, not null, and rows come ordered by ISO code.
     */
    public Currency[] getAll() {
        String selectQuery = "SELECT * FROM " + TBL_NAME + " ORDER BY " + KEY_ISO;
        Cursor cursor = database.rawQuery(selectQuery, null);
        int counter = 0;
        Currency[] currencies = new Currency[0];
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                currencies = new Currency[cursor.getCount()]; 
                do {
                    String iso = getISO(cursor);
                    double rate = getRate(cursor);
                    String sign = getSign(cursor);
                    String coin_sign = getCoinSign(cursor);
                    String format = getFormat(cursor);
                    currencies[counter] = new Currency(iso, rate, sign, coin_sign, format);
                    counter++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return currencies;
    }
    
    /**
     * Column indices are looked up by name, so these helpers work with SELECT * whatever the
     * column order.
     */
    public static String getISO(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_ISO));
    }
    
    public static String getCountryISO(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_COUNTRY_ISO));
    }

    public static double getRate(Cursor cursor) {
        return cursor.getDouble(cursor.getColumnIndex(KEY_RATE));
    }
    
    public static String getSign(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_SIGN));
    }
    
    public static String getCoinSign(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_COIN_SIGN));
    }
    
    public static String getFormat(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_FORMAT));
    }
}
