/*
 * Base for settings rows: subclasses override generateView and update, and the list reads
 * isVisible when it draws.
 */
package com.jalrerix.roamer.activities.settings.views;

import android.view.View;
import android.view.ViewGroup;

/**
 * A row of a SettingsList. An item with no view of its own (a shadow divider) returns null.
 */
public abstract class SettingsItem
{
    private boolean visible = true;

    public View generateView(ViewGroup root)
    {
        return null;
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void update()
    {
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Takes effect on the list's next drawItems().
     */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
