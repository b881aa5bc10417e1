/*
 * Resolves countries for the rest of the app through one process-wide instance that wraps the
 * countries table from RoamerDatabase. Home and active countries are chosen by falling back
 * through the user's saved home country, the SIM and network country codes, and finally "US".
 * getInstance must be called before any instance method, because it rebinds the shared context and
 * database helper on every call. Flag bitmaps come from assets through a static LRU cache bounded
 * by memory, so callers need no instance for them.
 */
package com.jalrerix.roamer.countries;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.jalrerix.roamer.RoamerDatabase;
import com.jalrerix.roamer.activities.debug.DebugPreferences;
import com.jalrerix.roamer.countries.models.Country;
import com.jalrerix.roamer.user.User;
import com.jalrerix.roamer.utils.ResourceUtils;
import com.jalrerix.roamer.utils.SimUtils;
import com.jalrerix.roamer.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CountryUtils {
    private CountriesDatabaseHelper mCountriesDB;

    private static CountryUtils instance;

    /**
     * Last-resort code, used when none of the saved home country, the SIM code or the network code
     * names a known country.
     */
    private final static String defaultCountry = "US";

    /**
     * Heap limit in kilobytes; the flag cache gets one sixteenth of it, e.g. a 256 MB heap gives
     * 262144 KB and a 16384 KB cache.
     */
    static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    static final int cacheSize = maxMemory / 16;

    /**
     * Entries are keyed by the code exactly as the caller passed it, so "us" and "US" are cached
     * separately even though both load the same file.
     */
    private static LruCache<String, Bitmap> mCountryImageByCountryCodeCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in kilobytes rather than
            // number of items.
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        }
    };

    private Context mContext;

    /**
     * Synchronized lazy singleton; the context and database helper are replaced on each call, so
     * later methods use the most recent caller's context.
     */
    synchronized public static CountryUtils getInstance(Context context) {
        if(instance == null) {
            instance = new CountryUtils();
        }
        instance.mContext = context;
        instance.mCountriesDB = RoamerDatabase.getInstance(instance.mContext)
                .CountriesDB;
        return instance;
    }

    /**
     * Accepts the first candidate that exists in the countries table; e.g. an empty preference, a
     * SIM code absent from the table and a network code present in it yields the network code.
     */
    public String getDefaultCountryISO() {
        User user = User.getInstance();
        String iso = user.Preferences.HOME_COUNTRY.get();
        if(!countryExists(iso)) {
            iso = SimUtils.getSimCountryISO();
            if(!countryExists(iso)) {
                iso = SimUtils.getNetCountryISO();
                if(!countryExists(iso)) {
                    iso = defaultCountry;
                }
            }
        }
        return iso;
    }
    
    /**
     * On a cache miss the code is normalised with filterISO and lower-cased to build the asset
     * path; if no such asset loads, the dummy flag is used and cached under the original key, so
     * later calls for an unknown code are served from the cache.
     */
    public static Bitmap getCountryFlagByISO(String iso) {
        String originalISO = iso;
        Bitmap countryFlag = mCountryImageByCountryCodeCache.get(iso);
        if(countryFlag == null) {
            iso = filterISO(iso);
            if(iso != null) {
                iso = iso.toLowerCase();
            }
            countryFlag = ResourceUtils.getBitmapFromAsset("img/country-flags/" + iso + ".png");
            if(countryFlag == null) {
                countryFlag = ResourceUtils.getBitmapFromAsset("img/country-flags/dummy_flag.png");
            }
            mCountryImageByCountryCodeCache.put(originalISO, countryFlag);
        }
        return countryFlag;
    }

    /**
     * Trims and upper-cases the code and rewrites "CS" to "RS"; null passes through as null.
     */
    public static String filterISO(String iso){
        if(iso != null) {
            iso = iso.trim().toUpperCase();
            if (iso.equals("CS"))
                iso = "RS";
            return iso;
        } else {
            return null;
        }
    }

    /**
     * Empty codes return false before the database is queried.
     */
    public boolean countryExists(String iso) {
        return !Utils.isStringEmpty(iso) && mCountriesDB.countryExists(iso);
    }

    public boolean isSupportedByISO(String iso) {
        return !Utils.isStringEmpty(iso) && mCountriesDB.isSupportedByISO(iso);
    }

    /**
     * Normalises with filterISO before the lookup, so " gb" and "GB" find the same row; empty
     * input returns null without a query.
     */
    public Country getCountryByIso(String iso) {
        Country returnCountry;

        if(Utils.isStringEmpty(iso))
            returnCountry = null;
        else
            returnCountry = mCountriesDB.getCountryByIso(filterISO(iso));
        
        return returnCountry;
    }

    public Country getHomeCountry() {
        return getCountryByIso(getDefaultCountryISO());
    }

    /**
     * When the SIM code matches no row this falls through to getNetCountry, so the result can also
     * be the default country marked as selected by default.
     */
    public Country getSimCountry() {
        Country returnCountry = getCountryByIso(SimUtils.getSimCountryISO());
        
        if(returnCountry == null)
            returnCountry = getNetCountry();
        
        return returnCountry;
    }

    /**
     * The fallback country is flagged with setSelectedByDefault, which makes
     * Country.isCallbackAvailable return false for it.
     */
    public Country getNetCountry() {
        Country returnCountry = getCountryByIso(SimUtils.getNetCountryISO());
        if(returnCountry == null) {
            returnCountry = getCountryByIso(defaultCountry);
            returnCountry.setSelectedByDefault(true);
        }
        return returnCountry;
    }
    
    /**
     * Precedence: the debug SIM override when enabled, then the user's foreign SIM country, then
     * the home preference; there is no SIM or default fallback here, so the result can be null.
     */
    public Country getActiveCountry() {
        User user = User.getInstance();
        DebugPreferences mDebugPreferences = new DebugPreferences();
        Country returnCountry = null;
        if(mDebugPreferences.SIM_COUNTRY_ENABLED.get())
            returnCountry = getCountryByIso(mDebugPreferences.SIM_COUNTRY_VALUE.get());
        if(returnCountry == null)
            returnCountry = getCountryByIso(user.getForeignSimCountry());
        if(returnCountry == null)
            returnCountry = getCountryByIso(user.Preferences.HOME_COUNTRY.get());
        return returnCountry;
    }

    /**
     * The comparator returns -1 whenever a is the top country and 1 whenever b is, so that code
     * sorts first and the rest by name; e.g. with topCountry "FR", France comes before Austria.
     */
    public ArrayList<Country> getCountryArray(final String topCountry) {
        ArrayList<Country> countryArray = mCountriesDB.getAllAsArray();
        Comparator<Country> comparator;
        if(Utils.isStringEmpty(topCountry)) {
            comparator = new Comparator<Country>() {
                @Override
                public int compare(Country a, Country b) {
                    return a.getName().compareTo(b.getName());
                }
            };
        } else {
            comparator = new Comparator<Country>() {
                @Override
                public int compare(Country a, Country b) {
                    return a.getIso().equals(topCountry) ? -1 : (b.getIso().equals(topCountry) ? 1 :a.getName().compareTo(b.getName()));
                }
            };
        }

        Collections.sort(countryArray, comparator);
        return countryArray;
    }
}
