/*
 * Loads the saved debug API log from DebugPreferences at app start into mAPILogs, the shared
 * in-memory copy.
 */
package com.jalrerix.framework.application;

import android.app.Application;

import com.jalrerix.roamer.activities.debug.DebugPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class RoamerBaseApplication extends Application
{
    /**
     * The debug API log, by URL and request key; HTTPController saves it back to API_LOG_VALUE.
     */
    public JSONObject mAPILogs = new JSONObject();

    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            mAPILogs = new JSONObject(new DebugPreferences(this).API_LOG_VALUE.get());
        }
        catch (JSONException e)
        {
            // Saved text that is not valid JSON is dropped, and logging starts from an empty
            // object.
            mAPILogs = new JSONObject();
        }
    }
}
