/*
 * Settings row that uses the group layout by copying its own LAYOUT_RESOURCE into the base field
 * at construction.
 */
package com.jalrerix.roamer.activities.settings.views;

import com.jalrerix.roamer.R;

public class SettingsItemGroup extends SettingsItemBase
{
    
    protected int LAYOUT_RESOURCE = R.layout.settings_item_group;
    
    public SettingsItemGroup(String title)
    {
        super(title);
        super.LAYOUT_RESOURCE = LAYOUT_RESOURCE;
    }
}
