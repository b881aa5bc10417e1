/*
 * Binds one boolean key to a SharedPreferenceHelper, with a fallback default and an optional
 * getter that reshapes each value read.
 */
package com.jalrerix.roamer.tools.preferences.types;

import com.jalrerix.roamer.tools.preferences.SharedPreferenceHelper;

public class BooleanPreference {
    private String name;
    /**
     * Stays false unless the boolean constructor sets it; the getter constructor keeps false.
     */
    private Boolean defaultValue = false;
    private Getter getter;
    SharedPreferenceHelper mSharedPreferences;

    public BooleanPreference(SharedPreferenceHelper preferences, String name){
        this.name = name;
        mSharedPreferences = preferences;
    }

    public BooleanPreference(SharedPreferenceHelper preferences, String name, boolean defaultValue){
        this(preferences, name);
        this.defaultValue = defaultValue;
    }
    public BooleanPreference(SharedPreferenceHelper preferences, String name, Getter getter){
        this(preferences, name);
        this.getter = getter;
    }
    public interface Getter{
        public boolean generate(boolean value);
    }


    public boolean get(){

        boolean result = mSharedPreferences.getBoolean(name, defaultValue);
        // The getter sees the stored value or the default, and if it throws, the untransformed
        // value is returned. For example, a getter returning !value makes an absent key read as
        // true.
        if(getter!=null)try{result = getter.generate(result);}catch(Exception e){};
        return result;
    }

    public boolean getDefault(){
        return defaultValue;
    }

    public void set(boolean value){
        mSharedPreferences.putBoolean(name, value);
    }
}
