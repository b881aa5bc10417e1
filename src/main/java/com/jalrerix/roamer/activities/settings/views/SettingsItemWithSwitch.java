/*
 * A settings row with a toggle switch. Its state is kept in `checked` and pushed into the
 * SwitchCompat once generateView has created it. The state comes from a fixed boolean or from a
 * Getter, which is read at construction and again on each update(). Tapping the row toggles the
 * switch. Changes made by code go through setChecked, which raises autoSwitchUpdate around the
 * switch call. While the flag is up, the listener neither records the change as a user choice nor
 * passes it to changeListener.
 */
package com.jalrerix.roamer.activities.settings.views;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.jalrerix.roamer.R;

public class SettingsItemWithSwitch extends SettingsItemWithIcon {
    /**
     * Null until generateView runs, which is why every method here checks it first.
     */
    SwitchCompat switchCompat;
    /**
     * The wanted state. It is valid before any view exists and is applied to the switch by
     * setChecked().
     */
    boolean checked;
    private Getter getter;
    protected int LAYOUT_RESOURCE = R.layout.settings_item_with_switch;

    private CompoundButton.OnCheckedChangeListener changeListener;

    /**
     * True only during the switchCompat.setChecked call in setChecked(). CompoundButton calls its
     * listener synchronously, so the flag is still up when the listener runs.
     */
    private boolean autoSwitchUpdate = false;

    public SettingsItemWithSwitch(int icon, String title, String description, boolean checked, CompoundButton.OnCheckedChangeListener changeListener) {
        super(icon, title, description);
        this.checked = checked;
        this.changeListener = changeListener;
        // A row click calls toggle(), which fires the checked listener exactly as a user tap
        // would. Before generateView, the click does nothing.
        this.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (switchCompat != null) {
                    switchCompat.toggle();
                }
            }
        };
    }

    public SettingsItemWithSwitch(int icon, String title, String description, Getter getter) {
        this(icon, title, description, getter, null);
    }

    public SettingsItemWithSwitch(int icon, String title, String description, Getter getter, CompoundButton.OnCheckedChangeListener changeListener) {
        // getter.generate() is called once here to seed `checked`, so a null getter throws here.
        // The getter can only be stored after this() returns.
        this(icon, title, description, getter.generate(), changeListener);
        this.getter = getter;
    }

    public SettingsItemWithSwitch(int icon, String title, String description, boolean checked) {
        this(icon, title, description, checked, null);
    }

    /**
     * Reads the live switch, not `checked`, so it returns false before the view exists.
     */
    public boolean isChecked() {
        return switchCompat != null && switchCompat.isChecked();
    }

    public void setChecked() {
        // Touches the switch only when it differs from `checked`. Equal states skip the flagged
        // call entirely.
        if (switchCompat != null && switchCompat.isChecked() != checked) {
            autoSwitchUpdate = true;
            switchCompat.setChecked(checked);
            autoSwitchUpdate = false;
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        this.setChecked();
    }

    @Override
    public void update() {
        super.update();
        // With a getter, its value is read again and overrides any user toggle. Without one, the
        // stored `checked` is simply applied again.
        if (getter != null) {
            this.setChecked(getter.generate());
        } else {
            this.setChecked();
        }
    }

    @Override
    public View generateView(ViewGroup parent) {
        // The parent field is hidden by this class's own LAYOUT_RESOURCE, so the switch layout is
        // copied into it before super.generateView runs.
        super.LAYOUT_RESOURCE = LAYOUT_RESOURCE;
        super.generateView(parent);

        // generatedView is read only after super.generateView, which fills it.
        switchCompat = (SwitchCompat) generatedView.findViewById(R.id.switch_compat);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // `checked` follows every user toggle, so update() with no getter keeps the
                // user's choice; the changeListener, when set, is told of it.
                if (!autoSwitchUpdate) {
                    checked = isChecked;
                }
                if (changeListener != null && !autoSwitchUpdate) {
                    changeListener.onCheckedChanged(compoundButton, isChecked);
                }
            }
        });
        // The listener is already attached, but setChecked raises the flag, so the initial sync is
        // not reported as a user change.
        this.setChecked(checked);

        return generatedView;
    }

    public interface Getter {
        abstract boolean generate();
    }
}
