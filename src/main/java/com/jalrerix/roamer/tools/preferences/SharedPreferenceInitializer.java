/*
 * Gives subclasses one shared SharedPreferenceHelper and short factory methods, named after the
 * preference types, that bind each new preference to it. A subclass can then declare its settings
 * as fields, for example IntegerPreference("count", 5), without passing the helper each time.
 * Every method only forwards its arguments to the matching constructor, so defaults, getters and
 * allowed values behave as the constructors of those types define.
 */
package com.jalrerix.roamer.tools.preferences;

import com.jalrerix.roamer.tools.preferences.types.BooleanPreference;
import com.jalrerix.roamer.tools.preferences.types.DoublePreference;
import com.jalrerix.roamer.tools.preferences.types.IntegerPreference;
import com.jalrerix.roamer.tools.preferences.types.LongPreference;
import com.jalrerix.roamer.tools.preferences.types.StringPreference;

public class SharedPreferenceInitializer {

    /**
     * Shared by every preference this initializer creates, so all of them read and write the same
     * named preferences file.
     */
    private SharedPreferenceHelper mPreferenceHelper;

    public SharedPreferenceInitializer(SharedPreferenceHelper preferences) {
        mPreferenceHelper = preferences;
    }

    /**
     * The getter transforms whatever value get() finds, whether stored or the default given here.
     */
    protected IntegerPreference IntegerPreference(String name, int defaultValue, IntegerPreference.Getter getter) {
        return new IntegerPreference(mPreferenceHelper, name, defaultValue, getter);
    }

    protected IntegerPreference IntegerPreference(String name, IntegerPreference.Getter getter) {
        return new IntegerPreference(mPreferenceHelper, name, getter);
    }

    protected IntegerPreference IntegerPreference(String name, int defaultValue) {
        return new IntegerPreference(mPreferenceHelper, name, defaultValue);
    }

    /**
     * Without a default, the IntegerPreference falls back to -1 when the key is absent.
     */
    protected IntegerPreference IntegerPreference(String name) {
        return new IntegerPreference(mPreferenceHelper, name);
    }

    protected LongPreference LongPreference(String name, long defaultValue) {
        return new LongPreference(mPreferenceHelper, name, defaultValue);
    }

    /**
     * Without a default, the LongPreference falls back to -1.
     */
    protected LongPreference LongPreference(String name) {
        return new LongPreference(mPreferenceHelper, name);
    }

    protected StringPreference StringPreference(String name, StringPreference.Getter getter) {
        return new StringPreference(mPreferenceHelper, name, getter);
    }

    /**
     * The generator is called on each get() to produce the default, rather than fixing it here.
     */
    protected StringPreference StringPreference(String name, StringPreference.DefaultGenerator defaultGenerator) {
        return new StringPreference(mPreferenceHelper, name, defaultGenerator);
    }

    /**
     * Reads outside allowedValues come back as defaultValue, so this overload restricts the
     * setting to a fixed set.
     */
    protected StringPreference StringPreference(String name, String[] allowedValues, String defaultValue) {
        return new StringPreference(mPreferenceHelper, name, allowedValues, defaultValue);
    }

    protected StringPreference StringPreference(String name, String defaultValue) {
        return new StringPreference(mPreferenceHelper, name, defaultValue);
    }

    protected StringPreference StringPreference(String name, String defaultValue, StringPreference.Getter getter) {
        return new StringPreference(mPreferenceHelper, name, defaultValue, getter);
    }

    protected StringPreference StringPreference(String name) {
        return new StringPreference(mPreferenceHelper, name);
    }

    /**
     * The Double is unboxed into the double constructor of DoublePreference.
     */
    protected DoublePreference DoublePreference(String name, Double defaultValue) {
        return new DoublePreference(mPreferenceHelper, name, defaultValue);
    }

    /**
     * Without a default, the DoublePreference falls back to 0.
     */
    protected DoublePreference DoublePreference(String name) {
        return new DoublePreference(mPreferenceHelper, name);
    }

    protected BooleanPreference BooleanPreference(String name, BooleanPreference.Getter getter) {
        return new BooleanPreference(mPreferenceHelper, name, getter);
    }
    protected BooleanPreference BooleanPreference(String name, boolean defaultValue) {
        return new BooleanPreference(mPreferenceHelper, name, defaultValue);
    }
    /**
     * Without a default, the BooleanPreference falls back to false.
     */
    protected BooleanPreference BooleanPreference(String name) {
        return new BooleanPreference(mPreferenceHelper, name);
    }
}
