/*
 * A value row whose layout adds a badge view. The badge is located after the parent's generateView
 * and is shown or hidden through setBadgeVisible. Every constructor passes straight to
 * SettingsItemWithValue.
 */
package com.jalrerix.roamer.activities.settings.views;

import android.view.View;
import android.view.ViewGroup;

import com.jalrerix.roamer.R;

public class SettingsItemWithValueBubble extends SettingsItemWithValue {
    protected int LAYOUT_RESOURCE = R.layout.settings_item_with_value_bubble;
    /**
     * Null until generateView, so calling setBadgeVisible earlier throws.
     */
    View badge;

    public SettingsItemWithValueBubble(int icon, String title, String description, Getter value) {
        super(icon, title, description, value);
    }

    public SettingsItemWithValueBubble(int icon, String title, String description, Getter value, View.OnClickListener onClickListener) {
        super(icon, title, description, value, onClickListener);
    }

    public SettingsItemWithValueBubble(int icon, String title, String description, String value) {
        super(icon, title, description, value);
    }

    public SettingsItemWithValueBubble(int icon, String title, String description, String value, View.OnClickListener onClickListener) {
        super(icon, title, description, value, onClickListener);
    }

    public void setBadgeVisible(boolean visible) {
        if (visible) {
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }
    
    @Override
    public View generateView(ViewGroup parent) {
        // The bubble layout is written into SettingsItemWithValue's field. That class's
        // generateView then copies the same value on into its own parent, so the layout passes
        // down the whole chain.
        super.LAYOUT_RESOURCE = this.LAYOUT_RESOURCE;
        View view = super.generateView(parent);
        
        badge = view.findViewById(R.id.badge);
        
        return view;
    }
}
