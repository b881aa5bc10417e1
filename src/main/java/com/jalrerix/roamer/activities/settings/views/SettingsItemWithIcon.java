/*
 * Adds an optional tinted icon to the base row. Icon resource 0 hides the icon view; any other
 * resource is shown and tinted with mIconColor or a default colour. Padding and right-margin
 * values are only stored and take effect at the next generateView.
 */
package com.jalrerix.roamer.activities.settings.views;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrerix.roamer.R;

public class SettingsItemWithIcon extends SettingsItemBase
{
    protected int LAYOUT_RESOURCE = R.layout.settings_item_with_icon;
    
    /**
     * -1 and 0 mean unset: padding and margin apply only when positive, and colour 0 falls back to
     * the default tint.
     */
    public int extraIconPadding = -1, iconMarginRight = -1, mIconColor = 0;
    
    ImageView iconView;
    int icon = 0;
    
    public SettingsItemWithIcon(int icon, String title)
    {
        this(icon, title, null, null);
    }
    
    public SettingsItemWithIcon(int icon, String title, String description)
    {
        this(icon, title, description, null);
    }
    
    public SettingsItemWithIcon(int icon, String title, View.OnClickListener onClickListener)
    {
        this(icon, title, null, onClickListener);
    }
    
    public SettingsItemWithIcon(int icon, String title, String description, View.OnClickListener onClickListener)
    {
        super(title, description, onClickListener);
        this.icon = icon;
    }
    
    public void setExtraIconPadding(int iconPadding)
    {
        this.extraIconPadding = iconPadding;
    }
    
    public void setIconMarginRight(int iconMargin)
    {
        this.iconMarginRight = iconMargin;
    }
    
    private void setIcon()
    {
        if (iconView != null) {
            if (icon != 0) {
                iconView.setImageResource(icon);
                if (mIconColor != 0)
                    iconView.setColorFilter(mIconColor, PorterDuff.Mode.SRC_IN);
                else
                    iconView.setColorFilter(Color.parseColor("#a8a8a8"), PorterDuff.Mode.SRC_IN);
                iconView.setVisibility(View.VISIBLE);
            } else
                iconView.setVisibility(View.GONE);
        }
    }
    
    public void setIcon(int icon)
    {
        this.icon = icon;
        setIcon();
    }
    
    @Override
    public View generateView(ViewGroup root)
    {
        // Passes this class's layout, or the one a subclass wrote into this field, down to the
        // base before inflating.
        super.LAYOUT_RESOURCE = LAYOUT_RESOURCE;
        super.generateView(root);
        
        // The inflated layout must contain an icon view, since it is used without a null check.
        iconView = (ImageView)generatedView.findViewById(R.id.icon);
        // The padding is added later from the view's message queue, on each side; for example
        // padding 8 with extraIconPadding 4 becomes 12.
        iconView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (extraIconPadding > 0)
                    iconView.setPadding(iconView.getPaddingLeft() + extraIconPadding, iconView.getPaddingTop() + extraIconPadding, iconView.getPaddingRight() + extraIconPadding, iconView.getPaddingBottom() + extraIconPadding);
            }
        });
        if (iconMarginRight > 0) {
            // The cast requires the icon's parent in the layout to be a RelativeLayout.
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams)iconView.getLayoutParams();
            iconParams.rightMargin = iconMarginRight;
            iconView.setLayoutParams(iconParams);
        }
        // Runs after inflation so icon, tint and visibility reach the new view.
        setIcon();
        
        return generatedView;
    }
    
    @Override
    public void update()
    {
        super.update();
        setIcon();
    }
}
