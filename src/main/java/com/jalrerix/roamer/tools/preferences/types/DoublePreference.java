/*
 * Keeps a Double under one key by storing its decimal text through the helper's string methods,
 * since SharedPreferences has no double type.
 */
package com.jalrerix.roamer.tools.preferences.types;

import com.jalrerix.roamer.tools.preferences.SharedPreferenceHelper;

public class DoublePreference{
    private String name;
    private Double defaultValue = 0d;
    SharedPreferenceHelper mSharedPreferences;

    public DoublePreference(SharedPreferenceHelper preferences, String name){
        this.name = name;
        mSharedPreferences = preferences;
    }

    public DoublePreference(SharedPreferenceHelper preferences, String name, double defaultValue){
        this.name = name;
        mSharedPreferences = preferences;
        this.defaultValue = defaultValue;
    }

    public Double get(){
        Double result = defaultValue;
        // A null fallback marks the key as absent, and only then is the default used. Otherwise
        // the text is parsed, so 2.5 is stored as "2.5" and read back as 2.5.
        String stored = mSharedPreferences.getString(name, null);
        if(stored != null)
            result = Double.parseDouble(stored);
        return result;
    }

    public Double getDefault(){
        return defaultValue;
    }

    public void set(Double value){
        mSharedPreferences.putString(name, value.toString());
    }
}
