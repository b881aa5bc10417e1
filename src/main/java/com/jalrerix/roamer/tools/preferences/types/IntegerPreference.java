/*
 * Binds one int key to a SharedPreferenceHelper, with a default of -1 unless one is given and an
 * optional getter applied to every read.
 */
package com.jalrerix.roamer.tools.preferences.types;

import com.jalrerix.roamer.tools.preferences.SharedPreferenceHelper;

public class IntegerPreference{
    private String name;
    private Integer defaultValue = -1;
    private Getter getter;
    SharedPreferenceHelper mSharedPreferences;

    public IntegerPreference(SharedPreferenceHelper preferences, String name){
        this.name = name;
        mSharedPreferences = preferences;
    }
    public interface Getter{
        public int generate(int value);
    }

    public IntegerPreference(SharedPreferenceHelper preferences, String name, int defaultValue){
        this.name = name;
        mSharedPreferences = preferences;
        this.defaultValue = defaultValue;
    }

    public IntegerPreference(SharedPreferenceHelper preferences, String name, int defaultValue, Getter getter){
        this.name = name;
        mSharedPreferences = preferences;
        this.defaultValue = defaultValue;
        this.getter = getter;
    }

    public IntegerPreference(SharedPreferenceHelper preferences, String name, Getter getter){
        this.name = name;
        mSharedPreferences = preferences;
        this.getter = getter;
    }

    public int get(){
        return get(defaultValue);
    }

    /**
     * The argument replaces the stored default for this call only. The getter runs on stored and
     * default values alike, so with a doubling getter and no stored key, get() returns -2. If the
     * getter throws, the raw value is kept.
     */
    public int get(int defaultValue){
        int result = mSharedPreferences.getInteger(name, defaultValue);
        if(getter!=null)try{result = getter.generate(result);}catch(Exception e){};
        return result;
    }

    /**
     * Returns the configured default without the getter applied.
     */
    public int getDefault(){
        return defaultValue;
    }

    public void set(int value){
        mSharedPreferences.putInteger(name, value);
    }
}
