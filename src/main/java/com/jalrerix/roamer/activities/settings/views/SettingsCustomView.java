/*
 * Wraps a view that is already built as a settings item; generateView returns that same view on
 * every call.
 */
package com.jalrerix.roamer.activities.settings.views;

import android.view.View;
import android.view.ViewGroup;

public class SettingsCustomView extends SettingsItem
{

    
    View view;
    
    public SettingsCustomView(View view)
    {
        this.view = view;
    }
    
    @Override
    public View generateView(ViewGroup root)
    {
        return view;
    }
}
