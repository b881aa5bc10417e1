/*
 * Binds one string key to a SharedPreferenceHelper and layers three optional steps on each read: a
 * default that is fixed or produced by a generator, a getter that reshapes the value, and a list
 * of allowed values that forces anything else back to the default. Writing null removes the key.
 */
package com.jalrerix.roamer.tools.preferences.types;

import com.jalrerix.roamer.tools.preferences.SharedPreferenceHelper;

import java.util.Arrays;

public class StringPreference{
    public interface DefaultGenerator{
        String generate();
    }
    public interface Getter{
        String generate(String value);
    }
    @SuppressWarnings("all")
    public static Getter UpperCaseGetter = new Getter() {
        @Override
        public String generate(String value) {
            return value!=null?value.toUpperCase():value;
        }
    };
    @SuppressWarnings("all")
    public static Getter LowerCaseGetter = new Getter() {
        @Override
        public String generate(String value) {
            return value!=null?value.toLowerCase():value;
        }
    };
    private String name;
    private String defaultValue = null;
    private DefaultGenerator defaultGenerator;
    private Getter getter;
    private String[] allowedValues;

    SharedPreferenceHelper mSharedPreferences;

    public StringPreference(SharedPreferenceHelper preferences, String name){
        this.name = name;
        mSharedPreferences = preferences;
    }

    public StringPreference(SharedPreferenceHelper preferences, String name, String[] allowedValues, String defaultValue){
        this(preferences, name, defaultValue);
        this.allowedValues = allowedValues;
    }

    public StringPreference(SharedPreferenceHelper preferences, String name, String defaultValue){
        this(preferences, name);
        this.defaultValue = defaultValue;
    }
    public StringPreference(SharedPreferenceHelper preferences, String name, String defaultValue, Getter getter){
        this(preferences, name, defaultValue);
        this.getter = getter;
    }

    public StringPreference(SharedPreferenceHelper preferences, String name, DefaultGenerator defaultGenerator){
        this(preferences, name);
        this.defaultGenerator = defaultGenerator;
    }

    public StringPreference(SharedPreferenceHelper preferences, String name, Getter getter){
        this(preferences, name);
        this.getter = getter;
    }

    public String get(){
        // The generator runs on every call, so its default can change between reads. If it throws,
        // the fixed default is used.
        String defaultValue = this.defaultValue;
        if(defaultGenerator!=null)
            try{defaultValue = defaultGenerator.generate();}catch(Exception e){}
        return get(defaultValue);
    }

    public String get(String defaultValue){
        String result = mSharedPreferences.getString(name, defaultValue);
        if(getter!=null)try{result = getter.generate(result);}catch(Exception e){};
        // Applied after the getter, so the transformed value is what gets checked. With allowed
        // {"A","B"} and UpperCaseGetter, stored "b" gives "B"; stored "c" gives "C", which is not
        // listed, so the default is returned. The default itself is neither transformed nor
        // checked.
        if(allowedValues != null && allowedValues.length > 0){
            if(!Arrays.asList(allowedValues).contains(result))
                result = defaultValue;
        }
        return result;
    }

    /**
     * Returns the fixed default only; a generator's value is not reflected here.
     */
    public String getDefault(){
        return defaultValue;
    }

    public void set(String value){
        mSharedPreferences.putString(name, value);
    }
}
