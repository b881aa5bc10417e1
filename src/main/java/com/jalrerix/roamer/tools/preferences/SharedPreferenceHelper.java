/*
 * Wraps one named Android SharedPreferences file with typed reads and writes that the preference
 * types build on. Each call fetches the file again from the stored application context, and each
 * write commits synchronously before returning.
 */
package com.jalrerix.roamer.tools.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {

    private String mName;
    private Context mContext;

    public SharedPreferenceHelper(Context context, String name) {
        // Keeping the application context rather than the given one means this helper never holds
        // an Activity alive.
        mContext = context.getApplicationContext();
        mName = name;
    }

    private SharedPreferences getPrefs() {
        // Looked up on every call rather than cached; MODE_MULTI_PROCESS asks Android to reload
        // the file when another process has changed it.
        return mContext.getSharedPreferences(mName, Context.MODE_MULTI_PROCESS);
    }

    private SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    public String getString(String key, String defaultValue) {
        String result;
        try {
            // Only the string getter catches. If the key holds a non-string value, getString
            // throws ClassCastException, and this method returns the default instead.
            result = getPrefs().getString(key, defaultValue);
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor mEditor = getEditor();
        // A null value deletes the key, so a later read returns the caller's default.
        if(value == null){
            mEditor.remove(key).commit();
        } else {
            mEditor.putString(key, value).commit();
        }
    }

    public int getInteger(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public void putInteger(String key, int value) {
        SharedPreferences.Editor mEditor = getEditor();
        mEditor.putInt(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor mEditor = getEditor();
        mEditor.putLong(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor mEditor = getEditor();
        mEditor.putBoolean(key, value).commit();
    }
}
