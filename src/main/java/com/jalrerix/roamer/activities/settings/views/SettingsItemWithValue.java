/*
 * A settings row that shows a text value. The value is kept in `value` and written into a TextView
 * once generateView has made it. It comes from a fixed string or from a Getter, which is read at
 * construction and by update(). setValue applies the colour and hides the view when the value is
 * empty. SettingsList fills the two colour fields before it generates the view.
 */
package com.jalrerix.roamer.activities.settings.views;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.utils.TextUtils;

public class SettingsItemWithValue extends SettingsItemWithIcon {
    /**
     * Null until generateView, so setValue() only stores the value until then.
     */
    TextView valueView;
    String value;
    private Getter getter;
    protected int LAYOUT_RESOURCE = R.layout.settings_item_with_value;
    /**
     * 0 means no colour was set, and the layout's own text colour is kept. mValueColorState takes
     * priority when it is non-null.
     */
    public int mValueColor = 0;
    public ColorStateList mValueColorState;

    public SettingsItemWithValue(int icon, String title, String description, String value, View.OnClickListener onClickListener) {
        super(icon, title, description, onClickListener);
        this.value = value;
    }

    public SettingsItemWithValue(int icon, String title, String description, Getter getter) {
        this(icon, title, description, getter, null);
    }

    public SettingsItemWithValue(int icon, String title, String description, Getter getter, View.OnClickListener onClickListener) {
        // The getter is read once here to seed `value`, so a null getter throws immediately.
        this(icon, title, description, getter.generate(), onClickListener);
        this.getter = getter;
    }

    public SettingsItemWithValue(int icon, String title, String description, String value) {
        this(icon, title, description, value, null);
    }

    public String getValue() {
        return value;
    }

    public void setValue() {
        if (valueView != null) {
            if (mValueColorState != null) {
                valueView.setTextColor(mValueColorState);
            } else if (mValueColor != 0) {
                valueView.setTextColor(mValueColor);
            }
            // GONE rather than INVISIBLE, so an empty value takes up no room in the row.
            if (!TextUtils.isStringEmpty(value)) {
                valueView.setText(value);
                valueView.setVisibility(View.VISIBLE);
            } else {
                valueView.setVisibility(View.GONE);
            }
        }
    }

    public void setValue(String value) {
        this.value = value;
        setValue();
    }

    @Override
    public void update() {
        super.update();
        // Before the view exists, the getter is not read. The else branch then reaches setValue()
        // with a null valueView and does nothing.
        if (getter != null && valueView != null) {
            this.setValue(getter.generate());
        } else {
            this.setValue();
        }
    }

    @Override
    public View generateView(ViewGroup parent) {
        // The subclass field hides the parent's, so the value layout is copied into it before the
        // parent inflates.
        super.LAYOUT_RESOURCE = LAYOUT_RESOURCE;
        super.generateView(parent);

        valueView = (TextView) generatedView.findViewById(R.id.value);
        this.setValue(value);

        return generatedView;
    }

    public interface Getter {
        abstract String generate();
    }
}
