/*
 * Row with an icon and a radio button, set from a fixed boolean or from a Getter. The stored value
 * reaches the button when the row is inflated and on every update, where a Getter, if present, is
 * asked again first. Before generateView there is no button, so isChecked returns false.
 */
package com.jalrerix.roamer.activities.settings.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.jalrerix.roamer.R;

public class SettingsItemWithRadio extends SettingsItemWithIcon
{
    /**
     * Written into the icon class's field in generateView and passed on from there to the base, so
     * this layout is the one inflated and must hold the icon and title views.
     */
    protected int LAYOUT_RESOURCE = R.layout.settings_item_with_radio;
    boolean checked;
    RadioButton radioButton;
    private Getter getter;
    
    public interface Getter
    {
        public boolean generate();
    }
    
    public SettingsItemWithRadio(int icon, String title, String description, boolean checked)
    {
        this(icon, title, description, checked, null);
    }
    
    public SettingsItemWithRadio(int icon, String title, String description, boolean checked, View.OnClickListener onClickListener)
    {
        super(icon, title, description, onClickListener);
        this.checked = checked;
    }
    
    public SettingsItemWithRadio(int icon, String title, String description, Getter getter)
    {
        this(icon, title, description, getter, null);
    }
    
    public SettingsItemWithRadio(int icon, String title, String description, Getter getter, View.OnClickListener onClickListener)
    {
        // Calls the getter once here for the starting value, so a null getter fails at
        // construction.
        this(icon, title, description, getter.generate(), onClickListener);
        this.getter = getter;
    }
    
    public boolean isChecked()
    {
        // Reports the widget's state, not the stored field, so it is false before inflation.
        return (radioButton != null) ? radioButton.isChecked() : false;
    }
    
    public void setChecked()
    {
        if (radioButton != null) {
            radioButton.setChecked(checked);
        }
    }
    
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        setChecked();
    }
    
    @Override
    public void update()
    {
        super.update();
        if (getter != null) {
            boolean newChecked = getter.generate();
            // Keeps the field in step so a later generateView shows the fresh value.
            setChecked(newChecked);
        } else {
            setChecked();
        }
    }
    
    @Override
    public View generateView(ViewGroup root)
    {
        super.LAYOUT_RESOURCE = LAYOUT_RESOURCE;
        super.generateView(root);
        
        radioButton = (RadioButton)generatedView.findViewById(R.id.radio);
        setChecked(checked);
        return generatedView;
    }
}
