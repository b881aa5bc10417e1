/*
 * Binds one long key to a SharedPreferenceHelper. Reads return the stored value or the default,
 * which is -1 unless one is given, and writes commit at once.
 */
package com.jalrerix.roamer.tools.preferences.types;

import com.jalrerix.roamer.tools.preferences.SharedPreferenceHelper;

public class LongPreference{
    private String name;
    private long defaultValue = -1L;
    SharedPreferenceHelper mSharedPreferences;

    public LongPreference(SharedPreferenceHelper preferences, String name){
        this.name = name;
        mSharedPreferences = preferences;
    }

    public LongPreference(SharedPreferenceHelper preferences, String name, long defaultValue){
        this.name = name;
        mSharedPreferences = preferences;
        this.defaultValue = defaultValue;
    }

    public long get(){
        // There is no getter step here, unlike the int and boolean types.
        return mSharedPreferences.getLong(name, defaultValue);
    }

    public long getDefault(){
        return defaultValue;
    }

    public void set(long value){
        mSharedPreferences.putLong(name, value);
    }
}
