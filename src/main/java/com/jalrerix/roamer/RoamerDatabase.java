/*
 * Opens one shared SQLite file and builds a helper object for each table group on it.
 * getInstance(Context) creates the singleton once: it opens the writable database, which runs
 * onCreate or onUpgrade first, then hands the open handle to every helper. The create, upgrade and
 * downgrade hooks only pass through to each helper's static method, always in the same fixed
 * order. clearDatabase empties the tables through the helper instances.
 */
package com.jalrerix.roamer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrerix.roamer.activities.main.contacts.ContactsDatabaseHelper;
import com.jalrerix.roamer.activities.main.contacts.R2RNumbersHelper;
import com.jalrerix.roamer.activities.main.history.HistoryDatabaseHelper;
import com.jalrerix.roamer.countries.CountriesDatabaseHelper;
import com.jalrerix.roamer.currencies.CurrencyDatabaseHelper;

/**
 * The one database of history, contacts, app-user numbers, countries and currencies. Its version
 * is the sum of the helpers' versions, so a change in any of them upgrades the schema.
 */
public class RoamerDatabase extends SQLiteOpenHelper {

    public static final String DB_NAME = "roamer";
    /**
     * Example: helper versions 3, 2, 1, 4 and 1 give 11, and raising any one of them by one gives
     * 12. Each helper's onUpgrade then sees 11 and 12, the summed numbers, not its own version.
     */
    public static final int DB_VERSION = HistoryDatabaseHelper.DB_VERSION
            + ContactsDatabaseHelper.DB_VERSION
            + R2RNumbersHelper.DB_VERSION
            + CountriesDatabaseHelper.DB_VERSION
            + CurrencyDatabaseHelper.DB_VERSION;

    /**
     * Null until the first getInstance(Context) call.
     */
    private static RoamerDatabase instance;

    public HistoryDatabaseHelper HistoryDB;
    public ContactsDatabaseHelper ContactsDB;
    public R2RNumbersHelper R2RNumbersDB;
    public CountriesDatabaseHelper CountriesDB;
    public CurrencyDatabaseHelper CurrenciesDB;

    private RoamerDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so two threads can't build two instances. The application context is kept so
     * the singleton outlives the activity that asked for it.
     */
    public static synchronized RoamerDatabase getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            RoamerDatabase database = new RoamerDatabase(appContext);
            // Opening here runs the schema hooks before any helper is built, so every helper gets
            // tables that already exist.
            SQLiteDatabase db = database.getWritableDatabase();
            database.HistoryDB = new HistoryDatabaseHelper(db);
            // The contacts helper also gets this open helper itself, not only the database handle.
            database.ContactsDB = new ContactsDatabaseHelper(db, database);
            database.R2RNumbersDB = new R2RNumbersHelper(db);
            database.CountriesDB = new CountriesDatabaseHelper(db, appContext);
            database.CurrenciesDB = new CurrencyDatabaseHelper(db);
            // Assigned only once every helper is set.
            instance = database;
        }
        return instance;
    }

    /**
     * Returns null if getInstance(Context) has not run yet.
     */
    public static RoamerDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        HistoryDatabaseHelper.onCreate(db);
        ContactsDatabaseHelper.onCreate(db);
        R2RNumbersHelper.onCreate(db);
        CountriesDatabaseHelper.onCreate(db);
        CurrencyDatabaseHelper.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        HistoryDatabaseHelper.onUpgrade(db, oldVersion, newVersion);
        ContactsDatabaseHelper.onUpgrade(db, oldVersion, newVersion);
        R2RNumbersHelper.onUpgrade(db, oldVersion, newVersion);
        CountriesDatabaseHelper.onUpgrade(db, oldVersion, newVersion);
        CurrencyDatabaseHelper.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        HistoryDatabaseHelper.onDowngrade(db, oldVersion, newVersion);
        ContactsDatabaseHelper.onDowngrade(db, oldVersion, newVersion);
        R2RNumbersHelper.onDowngrade(db, oldVersion, newVersion);
        CountriesDatabaseHelper.onDowngrade(db, oldVersion, newVersion);
        CurrencyDatabaseHelper.onDowngrade(db, oldVersion, newVersion);
    }

    public void clearDatabase() {
        HistoryDB.clearDatabase();
        ContactsDB.clearDatabase();
        R2RNumbersDB.clearDatabase();
        CountriesDB.clearDatabase();
        // The bundled countries come back, as at start; the number screen needs them.
        CountriesDB.checkCountriesIntegrity();
    }
}
