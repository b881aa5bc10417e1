/*
 * A marker item with no view: drawItems draws only a forced shadow pair for it.
 */
package com.jalrerix.roamer.activities.settings.views;

public class SettingsShadowDivider extends SettingsItem {
    public SettingsShadowDivider() {

    }

    @Override
    public void update() {
        super.update();
    }
}
