/*
 * Keeps a local SQLite copy of country data: a countries table (ISO code, dialling prefix,
 * supported flag, callback, base rate) and a country_rates table holding one rate per type for
 * each country. The static onCreate, onUpgrade and onDowngrade hooks rebuild both tables and fill
 * them from a bundled JSON cache. An instance wraps an already open database and refills it
 * whenever the stored COUNTRIES_DATA_VERSION preference is 0. updateCountryData merges newer JSON
 * into the same rows. The query methods turn rows into Country objects, each carrying its per-type
 * rate map.
 */
package com.jalrerix.roamer.countries;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalrerix.roamer.api.http.HTTPController;
import com.jalrerix.roamer.countries.models.Country;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ResourceUtils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All methods that can be called by this helper expect the SQLiteDatabase to be valid and open!
 */
public class CountriesDatabaseHelper {
	
	public final static String TAG = "CountriesDatabaseHelper";
	public static final int DB_VERSION = 2;
	public static final String TBL_NAME = "countries";
	public static final String TBL_NAME_RATES = "country_rates";
	
	public static final String KEY_ID = "_id";
	public static final String KEY_ISO = "iso";
	public static final String KEY_PREFIX = "prefix";
	public static final String KEY_SUPPORTED = "supported";
	public static final String KEY_CALLBACK= "callback";
	public static final String KEY_RATE = "rate";
	public static final String KEY_COUNTRY_ID = "country_id";
	public static final String KEY_TYPE = "type";
	
	/**
	 * Index names are built from table and column names, so IDX_ISO becomes "idx_countries_iso";
	 * the unique ISO index is what lets a country be found and replaced by its code.
	 */
	public static final String IDX_ISO = "idx_"+ TBL_NAME +"_"+ KEY_ISO;
	public static final String IDX_PREFIX = "idx_"+ TBL_NAME +"_"+ KEY_PREFIX;
	public static final String IDX_SUPPORTED = "idx_"+ TBL_NAME +"_"+ KEY_SUPPORTED;
	/**
	 * Resolves to "idx_country_rates_country_id_type". Being unique, it allows at most one row per
	 * rate type for each country, which getRatesByCountryId relies on when it keys its map by
	 * type.
	 */
	public static final String IDX_RATES_UNIQUE = "idx_"+ TBL_NAME_RATES +"_"+ KEY_COUNTRY_ID +"_"+ KEY_TYPE;
	
	/**
	 * Projection for country queries; getCountryFromCursor reads every one of these columns,
	 * including _id for the rate lookup.
	 */
	private final static String[] COLUMNS = new String[]{
		KEY_ID, 
		KEY_ISO, 
		KEY_PREFIX, 
		KEY_SUPPORTED, 
		KEY_CALLBACK, 
		KEY_RATE
	};
	
	private final static String[] COLUMNS_RATES = new String[]{
		KEY_ID, 
		KEY_COUNTRY_ID, 
		KEY_TYPE, 
		KEY_RATE
	};
	
	/**
	 * Supplied by the caller already open; the helper never opens or closes it.
	 */
	private SQLiteDatabase database;
	Context mContext;
	
	public CountriesDatabaseHelper(SQLiteDatabase db, Context context){
		database = db;
		mContext = context;
		checkCountriesIntegrity();
	}
	
	/**
	 * COUNTRIES_DATA_VERSION is 0 after onCreate or clearDatabase, and also when a previous fill
	 * failed, so the check makes every new helper retry the fill from the bundled cache.
	 */
	public void checkCountriesIntegrity(){
		if(User.getInstance().Preferences.COUNTRIES_DATA_VERSION.get() == 0){
			populateDatabase(database);
		}
	}

	public static void onCreate(SQLiteDatabase db) {
		// Reset before the tables are built, so the version stays 0 if the population below throws
		// and the next constructor call tries again.
		User.getInstance().Preferences.COUNTRIES_DATA_VERSION.set(0);
		
		final String TABLE_CREATE 
		= "CREATE TABLE "+ TBL_NAME +" ( "
		+ KEY_ID +" INTEGER PRIMARY KEY, "
		+ KEY_ISO +" TEXT, "
		+ KEY_PREFIX + " TEXT, "
		+ KEY_SUPPORTED +" INTEGER DEFAULT 0, "
		+ KEY_CALLBACK + " TEXT, "
		+ KEY_RATE + " REAL DEFAULT 0 );";
		
		// The table is dropped before it is created, so this also serves as the upgrade and
		// downgrade path, and all stored rows are discarded.
		db.execSQL("DROP TABLE IF EXISTS "+ TBL_NAME);
		db.execSQL(TABLE_CREATE);
		db.execSQL("CREATE UNIQUE INDEX "+ IDX_ISO +" ON "+ TBL_NAME +" ("+ KEY_ISO +" ASC);");
		db.execSQL("CREATE INDEX "+ IDX_PREFIX +" ON "+ TBL_NAME +" ("+ KEY_PREFIX +" ASC);");
		db.execSQL("CREATE INDEX "+ IDX_SUPPORTED +" ON "+ TBL_NAME +" ("+ KEY_SUPPORTED +" ASC);");
		
		final String TABLE_RATES_CREATE
		= "CREATE TABLE "+ TBL_NAME_RATES +" ( "
		+ KEY_ID +" INTEGER PRIMARY KEY, "
		+ KEY_COUNTRY_ID + " INTEGER REFERENCES "+ TBL_NAME +"("+ KEY_ID +"), "
		+ KEY_TYPE + " TEXT, "
		+ KEY_RATE + " REAL DEFAULT 0 );";
		
		db.execSQL("DROP TABLE IF EXISTS "+ TBL_NAME_RATES);
		db.execSQL(TABLE_RATES_CREATE);
		// Filled at once from the bundled cache; on success the version becomes -1.
		db.execSQL("CREATE UNIQUE INDEX "+ IDX_RATES_UNIQUE +" ON "+ TBL_NAME_RATES +" ("+ KEY_COUNTRY_ID +", "+ KEY_TYPE +" ASC);");
		populateDatabase(db);
	}
	
	/**
	 * Parses the given JSON and merges it into the existing rows. On success the stored version
	 * takes that JSON's "version" value.
	 */
	public void updateCountryData(String data) {
		populateDatabase(database, data);
	}
	
	private static void populateDatabase(SQLiteDatabase db){
		populateDatabase(db, null);
	}
	
	/**
	 * Uses the bundled countries-cache file when no countryData is passed, otherwise the passed data.
	 * Once stored, COUNTRIES_DATA_VERSION is set to the version of the passed data, or to -1 when the cache file was used.
	 */
	private synchronized static void populateDatabase(SQLiteDatabase db, String countryData) {
		// If countryData fails to parse, the exception is swallowed and json stays null, so
		// nothing is written and the stored version is left as it was.
		JSONObject json = null;
		if(countryData == null){
			json = ResourceUtils.getJsonFromFile("data/countries-cache.json");
		}else {
			try {
				json = new JSONObject(countryData);
			} catch (Exception e) {}
		}
		
		if(json != null){
			// All countries are written in one transaction. Any exception inside the try skips
			// setTransactionSuccessful, so endTransaction rolls back every country and rate
			// written in this run.
			db.beginTransaction();
			
			try {
				StringBuilder ratesNotToDelete = new StringBuilder();
				
				// Each element is read below as an object with code, prefix, supported, callback,
				// rate and a rates object.
				final JSONArray countriesJSONArray = HTTPController.decompressHead(json.optJSONObject("countries"));
				
				ContentValues countryValues;
				ContentValues countryRateValues;
				final int countriesLength = countriesJSONArray.length();
				for (int i = 0; i < countriesLength; i++) {
					// Cleared for every country, because each country's rate list is built and
					// used only for its own delete.
					ratesNotToDelete.setLength(0);
					JSONObject countryJSON = countriesJSONArray.getJSONObject(i);
					
					String iso = countryJSON.getString("code");
					countryValues = new ContentValues();
					countryValues.put(KEY_ISO, iso);
					countryValues.put(KEY_PREFIX, countryJSON.getString("prefix"));
					countryValues.put(KEY_SUPPORTED, countryJSON.getInt("supported"));
					countryValues.put(KEY_CALLBACK, countryJSON.getString("callback"));
					// Rates are divided by 1000 before storage; for example, a JSON rate of 250 is
					// stored as 0.25. The same scaling applies to the per-type rates below.
					countryValues.put(KEY_RATE, countryJSON.getDouble("rate")/1000);
					
					Cursor country_selection = db.query(TBL_NAME, 
							new String[]{KEY_ID}, 
							KEY_ISO +" = ?", 
							new String[]{iso}, null, null, null, "1");
					
					if(country_selection != null && !country_selection.isClosed()){
						//If a record do exist get the ID and set it so it gets replaced instead of creating a new one.
						if(country_selection.moveToFirst()){
							countryValues.put(KEY_ID, country_selection.getInt(0));
						}
						country_selection.close();
					}else {
						//There were some problems so avoid inserting the country-id key, it will be autogenerated
						countryValues.remove(KEY_ID);
					}
					
					// With _id set to an existing row's id, REPLACE overwrites that row and keeps
					// its id. Without it, a new id is assigned. In both cases the returned row id
					// is what the rates link to.
					long country_insert_id = db.insertWithOnConflict(TBL_NAME, null, countryValues, SQLiteDatabase.CONFLICT_REPLACE);
					
					JSONObject rates = countryJSON.optJSONObject("rates");
					
					@SuppressWarnings("rawtypes")
					Iterator rateKeys = rates.keys();
					// Starting the list with 0 keeps it valid SQL when a country has no rate
					// types, giving "(0)". The ids kept for two rates would read "(0,5,9)".
					ratesNotToDelete.append("(0");
					while(rateKeys.hasNext()){
						final String rateKey = (String) rateKeys.next();
						
						countryRateValues = new ContentValues();
						countryRateValues.put(CountriesDatabaseHelper.KEY_COUNTRY_ID, country_insert_id);
						countryRateValues.put(CountriesDatabaseHelper.KEY_TYPE, rateKey);
						countryRateValues.put(CountriesDatabaseHelper.KEY_RATE, rates.getDouble(rateKey)/1000);
						
						Cursor rate_selection = db.query(TBL_NAME_RATES, 
								new String[]{KEY_ID}, 
								KEY_COUNTRY_ID +" = ? AND "+ KEY_TYPE +" = ?", 
								new String[]{String.valueOf(country_insert_id), rateKey}, 
								null, null, null, "1");
						
						if(rate_selection != null && !rate_selection.isClosed()){
							//If a record do exist get the ID and set it so it gets replaced instead of creating a new one.
							if(rate_selection.moveToFirst()){
								countryRateValues.put(CountriesDatabaseHelper.KEY_ID, rate_selection.getInt(0));
							}
							rate_selection.close();
						}else {
							//There were some problems so avoid inserting the rate-id key, it will be autogenerated
							countryRateValues.remove(KEY_ID);
						}
						
						// Each written rate id is added to the keep list, so only types that
						// appear in this JSON survive the delete below.
						long rate_insert_id = db.insertWithOnConflict(TBL_NAME_RATES, null, countryRateValues, SQLiteDatabase.CONFLICT_REPLACE);
						ratesNotToDelete.append(",");
						ratesNotToDelete.append(rate_insert_id);
					}
					ratesNotToDelete.append(")");
					
					// Removes this country's rate rows whose type was not in the incoming data.
					// For example, the keep list "(0,5,9)" deletes every other row for the
					// country.
					db.delete(TBL_NAME_RATES, KEY_ID +" NOT IN"+ ratesNotToDelete.toString() +" AND "+ KEY_COUNTRY_ID +" = ?", new String[]{String.valueOf(country_insert_id)});
				}
				
				db.setTransactionSuccessful();
				
				// Data from the network records its own version, while the bundled cache records
				// -1. Both differ from 0, so the constructor will not refill.
				if(countryData != null){
					User.getInstance().Preferences.COUNTRIES_DATA_VERSION.set(json.optInt("version"));
				}else {
					User.getInstance().Preferences.COUNTRIES_DATA_VERSION.set(-1);
				}
			} catch (Exception e) {
				// The failure is only reported. Callers get no signal, and because the version is
				// still 0 on a first fill, the next helper instance retries.
				Crashlytics.logException(e);
			}finally {
				db.endTransaction();
			}
			
		}
	}
	
	/**
	 * Upgrading and downgrading both rebuild the tables from scratch and refill them from the
	 * cache, whatever the version numbers.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
	
	public static void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
		onCreate(db);
	}
	
	/**
	 * Clears all tables from the content
	 */
	public void clearDatabase() {
		// Rates are removed before countries because rate rows reference country ids. Resetting
		// the version to 0 makes the next helper repopulate from the cache.
		database.execSQL("DELETE FROM "+ TBL_NAME_RATES);
		database.execSQL("DELETE FROM "+ TBL_NAME);
		User.getInstance(mContext).Preferences.COUNTRIES_DATA_VERSION.set(0);
	}
	
	public static String getLocalizedCountryName(Context c, String countryISO){
		// Looks up a string resource named after the code; for example, "de" looks for
		// country_name_de. If none exists, the result is "Unknown (de)".
		int resId = ResourceUtils.getResource("string", "country_name_"+ countryISO);
		String returnName = "Unknown ("+ countryISO +")";
		if(resId > 0){
			returnName = c.getString(resId);
		}else {
			// Logs a ready-made string resource line for the missing name so it can be copied into
			// the resources.
			Log.e("COUNTRY NAME", "<string name=\"country_name_"+ countryISO +"\">_replace_</string>");
		}
		return returnName;
	}
	
	/**
	 * The cursor must be on a row containing all COLUMNS. Each call also runs a separate rates
	 * query for that country, so building a list costs one extra query per country.
	 */
	private Country getCountryFromCursor(Cursor cursor){
		final String iso = getISO(cursor);
		return new Country(getLocalizedCountryName(mContext, iso), iso, getRate(cursor), 
				getPrefix(cursor), (getSupported(cursor) == 1), getCallback(cursor), getRatesByCountryId(CountriesDatabaseHelper.getId(cursor)));
	}
	
	/**
	 * Database must be valid and open before using this method
	 * @param countryId
	 * @return LinkedHashMap with the String key being the rate type and double the rate for that TYPE
	 */
	public LinkedHashMap<String, Double> getRatesByCountryId(long countryId){
		// Gets every rate row for the country with no ORDER BY, so the map's order is the order
		// SQLite returns. A country with no rates, or an unknown id, yields an empty map.
		Cursor cursor = database.query(TBL_NAME_RATES, COLUMNS_RATES, 
				KEY_COUNTRY_ID +" = ?", 
				new String[]{String.valueOf(countryId)}, null, null, null);
		
		LinkedHashMap<String, Double> returnRates = new LinkedHashMap<String, Double>();
		
		if(cursor != null && !cursor.isClosed()){
			while (cursor.moveToNext()) {
				returnRates.put(CountriesDatabaseHelper.getType(cursor), CountriesDatabaseHelper.getRate(cursor));
			}
			cursor.close();
		}
		
		return returnRates;
	}
	
	/**
	 * Returns ArrayList<Country> with all the items in the database. Database must be valid and open before using this method
	 */
	public ArrayList<Country> getAllAsArray(){
		// Gets every country with no filter or ordering. A null or closed cursor gives an empty
		// list instead of null.
		Cursor cursor = database.query(TBL_NAME, COLUMNS, null, null, null, null, null, null);
		
		ArrayList<Country> returnArray;
		if(cursor != null && !cursor.isClosed()){
			returnArray = new ArrayList<Country>(cursor.getCount());
			while (cursor.moveToNext()) {
				returnArray.add(getCountryFromCursor(cursor));
			}
			cursor.close();
		}else {
			returnArray = new ArrayList<Country>(0);
		}
		return returnArray;
	}
	
	/**
	 * Returns the first country with the given prefix, or null when there is none.
	 */
	public Country getCountryByPrefix(final String prefix){
		// The prefix index is not unique, so several countries can share a prefix. LIMIT 1 with no
		// ordering returns whichever row SQLite finds first.
		Cursor cursor = database.query(TBL_NAME, COLUMNS, 
				KEY_PREFIX +" = ?", 
				new String[]{prefix}, null, null, null, "1");
		
		Country returnCountry = null;
		if(cursor != null && !cursor.isClosed()){
			if(cursor.moveToFirst()){
				returnCountry = getCountryFromCursor(cursor);
			}
			cursor.close();
		}
		return returnCountry;
	}
	
	/**
	 * Returns the country with the given ISO code, or null when there is none.
	 */
	public Country getCountryByIso(final String iso){
		// ISO codes are unique through IDX_ISO, so at most one row can match.
		final Cursor cursor = database.query(TBL_NAME, COLUMNS, 
				KEY_ISO +" = ?", 
				new String[]{iso}, null, null, null, "1");
		
		Country returnCountry = null;
		if(cursor != null && !cursor.isClosed()){
			if(cursor.moveToFirst()){
				returnCountry = getCountryFromCursor(cursor);
			}
			cursor.close();
		}
		return returnCountry;
	}
	
	public boolean isSupportedByISO(final String iso){
		boolean isSupported = false;
		// Only a stored value of exactly 1 counts as supported, matching the == 1 test in
		// getCountryFromCursor. An unknown code also returns false.
		final Cursor cursor = database.query(TBL_NAME, 
				new String[]{KEY_ID}, 
				KEY_ISO +" = ? AND "+ KEY_SUPPORTED +" = 1", 
				new String[]{iso}, null, null, null, "1");

		if(cursor != null && !cursor.isClosed()){
			if(cursor.getCount() > 0){
				isSupported = true;
			}
			cursor.close();
		}
		
		return isSupported;
	}
	
	public boolean countryExists(final String iso){
		boolean exists = false;
		final Cursor cursor = database.query(TBL_NAME, 
				new String[]{KEY_ID}, 
				KEY_ISO +" = ?", 
				new String[]{iso}, null, null, null, "1");
		
		if(cursor != null && !cursor.isClosed()){
			if(cursor.getCount() > 0){
				exists = true;
			}
			cursor.close();
		}
		
		return exists;
	}
	
	
	
	
	/**
	 * These readers find columns by name, so they work with any projection, but the cursor's
	 * projection must include the column being read.
	 */
	public static long getId(Cursor cursor){
		return cursor.getLong(cursor.getColumnIndex(KEY_ID));
	}

	public static String getISO(Cursor cursor){
		return cursor.getString(cursor.getColumnIndex(KEY_ISO));
	}

	public static String getPrefix(Cursor cursor){
		return cursor.getString(cursor.getColumnIndex(KEY_PREFIX));
	}

	public static int getSupported(Cursor cursor){
		return cursor.getInt(cursor.getColumnIndex(KEY_SUPPORTED));
	}

	public static String getCallback(Cursor cursor){
		return cursor.getString(cursor.getColumnIndex(KEY_CALLBACK));
	}

	public static String getType(Cursor cursor){
		return cursor.getString(cursor.getColumnIndex(KEY_TYPE));
	}

	public static double getRate(Cursor cursor){
		return cursor.getDouble(cursor.getColumnIndex(KEY_RATE));
	}
	
}
