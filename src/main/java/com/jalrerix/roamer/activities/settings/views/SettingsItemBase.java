/*
 * Base settings row. It keeps title, description, click listener, enabled flag and optional
 * colours as fields and inflates a row from LAYOUT_RESOURCE in generateView. The no-argument
 * setters copy the stored field into the views and do nothing until a view has been generated, so
 * values can be set before or after inflation. Subclasses change the layout by writing
 * LAYOUT_RESOURCE before this generateView runs, and update re-applies title and description.
 */
package com.jalrerix.roamer.activities.settings.views;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.utils.TextUtils;

public class SettingsItemBase extends SettingsItem
{
    
    String title, description;
    TextView titleView, descriptionView;
    /**
     * Subclasses that declare their own LAYOUT_RESOURCE hide this field, so they copy their value
     * in through super before this class inflates.
     */
    protected int LAYOUT_RESOURCE = R.layout.settings_item;
    protected View generatedView;
    View.OnClickListener onClickListener;
    /**
     * -1 means no size was set; only positive sizes are applied.
     */
    float titleTextSize = -1;
    protected boolean enabled = true;
    ViewGroup mRoot;
    
    // styling
    public Drawable mItemBackground;
    /**
     * 0 means unset and keeps the layout's colour, so a colour int of 0 cannot be chosen here; a
     * colour state list, when set, wins over these ints.
     */
    public int mTitleColor = 0;
    public int mDescriptionColor = 0;
    public ColorStateList mTitleColorState;
    public ColorStateList mDescriptionColorState;
    
    public SettingsItemBase(String title)
    {
        this(title, null, null);
    }
    
    public SettingsItemBase(String title, String description)
    {
        this(title, description, null);
    }
    
    public SettingsItemBase(String title, View.OnClickListener onClickListener)
    {
        this(title, null, onClickListener);
    }
    
    public SettingsItemBase(String title, String description, View.OnClickListener onClickListener)
    {
        this.title = title;
        this.description = description;
        this.onClickListener = onClickListener;
    }
    
    public void setTitleTextSize(float size)
    {
        this.titleTextSize = size;
    }
    
    public void setTitle()
    {
        if (titleView != null) {
            if (mTitleColorState != null)
                titleView.setTextColor(mTitleColorState);
            else if (mTitleColor != 0)
                titleView.setTextColor(mTitleColor);
            titleView.setText(title);
        }
    }
    
    public void setTitle(String title)
    {
        this.title = title;
        setTitle();
    }
    
    public void setDescription()
    {
        if (descriptionView != null) {
            if (mDescriptionColorState != null)
                descriptionView.setTextColor(mDescriptionColorState);
            else if (mDescriptionColor != 0)
                descriptionView.setTextColor(mDescriptionColor);
            
            if (!TextUtils.isStringEmpty(description)) {
                descriptionView.setText(description);
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }
        }
    }
    
    public void setDescription(String description)
    {
        this.description = description;
        setDescription();
    }
    
    public void setEnabled()
    {
        if (generatedView != null) {
            generatedView.setEnabled(enabled);
        }
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        setEnabled();
    }
    
    @Override
    public View generateView(ViewGroup root)
    {
        mRoot = root;
        generatedView = LayoutInflater.from(root.getContext()).inflate(LAYOUT_RESOURCE, root, false);
        
        if (this.mItemBackground != null) {
            View container = generatedView.findViewById(R.id.container);
            // A new drawable from the constant state gives each row its own instance instead of
            // one Drawable object shared between views.
            container.setBackgroundDrawable(mItemBackground.getConstantState().newDrawable());
        }
        
        // The layout must contain a title view, because it is used without a null check; a missing
        // description view is tolerated by setDescription.
        titleView = (TextView)generatedView.findViewById(R.id.title);
        titleView.setText(title);
        if (titleTextSize > 0)
            titleView.setTextSize(titleTextSize);
        
        descriptionView = (TextView)generatedView.findViewById(R.id.description);
        // Goes through setDescription, so a description that TextUtils.isStringEmpty reports as
        // empty hides the view.
        setDescription(description);
        
        if (onClickListener != null)
            generatedView.setOnClickListener(onClickListener);
        
        // Applies an enabled flag that was set before inflation.
        setEnabled();
        return generatedView;
    }
    
    @Override
    public void update()
    {
        // Re-applies the stored title, description and their colours to the current views.
        setTitle();
        setDescription();
    }
}
