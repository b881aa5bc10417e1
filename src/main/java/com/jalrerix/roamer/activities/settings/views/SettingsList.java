/*
 * A vertical LinearLayout that builds settings rows from SettingsItem objects. Callers add items
 * and then call drawItems, which removes every child and rebuilds the list. While rebuilding, it
 * copies the XML colours and background onto each item, adds each item's view, and puts dividers
 * between plain rows. It also adds shadow strips at group breaks and closes the list with a
 * divider or a shadow and footer. The shadow and secondary setters take effect only on the next
 * drawItems, and clearAllSettings empties the item list but leaves the views in place until then.
 */
package com.jalrerix.roamer.activities.settings.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.utils.ScreenUtils;
import com.jalrerix.roamer.utils.TextUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsList extends LinearLayout {
    LayoutInflater mInflater;
    /**
     * Items are drawn in the order they were added.
     */
    List<SettingsItem> mItems = new ArrayList<>();

    boolean secondaryList = false;
    boolean useShadowsBetweenSections = true;
    boolean shadowBeforeFirstItem = false;

    public boolean addLastFooter = false;

    /**
     * 0 means the attribute was absent. The default passed to getColor is the field's own initial
     * 0.
     */
    int mTitleColor = 0;
    int mTitleColorGroup = 0;
    int mValueColor = 0;
    int mDescriptionColor = 0;
    int mDividerColor = 0;
    int mIconColor = 0;

    /**
     * Given in dp. Any value of 0 or less falls back to 72 dp.
     */
    public int dividerLeftMargin = -1;

    /**
     * In pixels. -1 leaves the bottom shadow at its 6 dp default.
     */
    int shadowHeight = -1;
    float shadowAlpha = 1.0f;

    ColorStateList mTitleColorState;
    ColorStateList mTitleColorGroupState;
    ColorStateList mValueColorState;
    ColorStateList mDescriptionColorState;
    Drawable mItemBackground;

    public SettingsList(Context context, AttributeSet attrs) {
        super(context, attrs);

        parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.SettingsList));
        init(context);
    }

    public void setShadowHeight(int pixels) {
        shadowHeight = pixels;
    }

    public void setShadowAlpha(float alpha) {
        shadowAlpha = alpha;
    }

    public void setSecondary(boolean secondary) {
        secondaryList = secondary;
    }

    private void parseAttributes(TypedArray attributes) {
        // The same attribute is read both as a state list (null when absent) and as a plain
        // colour. Items receive both values.
        mTitleColorState = attributes.getColorStateList(R.styleable.SettingsList_titleColor);
        mTitleColor = attributes.getColor(R.styleable.SettingsList_titleColor, mTitleColor);

        mTitleColorGroupState = attributes.getColorStateList(R.styleable.SettingsList_groupTitleColor);
        mTitleColorGroup = attributes.getColor(R.styleable.SettingsList_groupTitleColor, mTitleColorGroup);

        mValueColorState = attributes.getColorStateList(R.styleable.SettingsList_valueColor);
        mValueColor = attributes.getColor(R.styleable.SettingsList_valueColor, mValueColor);

        mDescriptionColorState = attributes.getColorStateList(R.styleable.SettingsList_descriptionColor);
        mDescriptionColor = attributes.getColor(R.styleable.SettingsList_descriptionColor, mDescriptionColor);

        mDividerColor = attributes.getColor(R.styleable.SettingsList_dividerColor, mDividerColor);

        mItemBackground = attributes.getDrawable(R.styleable.SettingsList_settingsItemBackground);

        mIconColor = attributes.getColor(R.styleable.SettingsList_iconColor, mIconColor);

        attributes.recycle();
    }

    private void init(Context context) {
        mInflater = LayoutInflater.from(context);

        // In the layout editor, sample rows are drawn so the preview is not empty.
        if (this.isInEditMode()) {
            addItem(new SettingsItemBase("Simple item"));
            addItem(new SettingsItemBase("Simple item", "With a description"));
            addItem(new SettingsItemGroup("Group with icons"));
            addItem(new SettingsItemWithValue(0, "Simple item with value", null, "Value here"));
            addItem(new SettingsItemWithValue(0, "Simple item", "With a description", "And a value here"));
            addItem(new SettingsItemWithCheckbox(0, "Simple item", "With a description", true));
            drawItems();
        }
    }

    public void update() {
        for (SettingsItem settingsItem : mItems) {
            settingsItem.update();
        }
    }

    public void addItem(SettingsItem item) {
        mItems.add(item);
    }

    private void addDivider() {
        View divider = new View(getContext());
        // A 1 dp line. RadioGroup.LayoutParams extends LinearLayout.LayoutParams, which is what
        // makes the cast below hold.
        RadioGroup.LayoutParams dividerParams = new RadioGroup.LayoutParams(LayoutParams.FILL_PARENT, Math.round(ScreenUtils.convertDIPToPixels(getContext(), 1)));
        divider.setLayoutParams(dividerParams);
        if (mDividerColor == 0) {
            divider.setBackgroundResource(R.color.main_grey);
        } else {
            divider.setBackgroundColor(mDividerColor);
        }
        // Primary lists inset the divider from the icon side, mirrored for RTL. With
        // dividerLeftMargin at -1, the inset is 72 dp, on the right in RTL layouts and on the left
        // otherwise.
        if (!this.isInEditMode() && !secondaryList) {
            LinearLayout.LayoutParams llm = ((LinearLayout.LayoutParams) divider.getLayoutParams());
            if (TextUtils.isRTL(getContext())) {
                llm.setMargins(0, 0, Math.round(ScreenUtils.convertDIPToPixels(getContext(), dividerLeftMargin > 0 ? dividerLeftMargin : 72)), 0);
            } else {
                llm.setMargins(Math.round(ScreenUtils.convertDIPToPixels(getContext(), dividerLeftMargin > 0 ? dividerLeftMargin : 72)), 0, 0, 0);
            }
        }
        addView(divider);
    }

    /**
     * `force` lets a SettingsShadowDivider draw even when section shadows are turned off.
     */
    private void addGroupShadowDivider(boolean top, boolean force) {
        if (useShadowsBetweenSections || force) {
            int backgroundResource;
            int dividerHeight = ScreenUtils.convertDIPToPixels(getContext(), 6);
            
            if (shadowHeight > 0) {
                dividerHeight = shadowHeight;
            }
            int dividerFinalHeight;
            // The top strip is always 2 dp. The bottom strip is shadowHeight when that is
            // positive, otherwise 6 dp.
            if (top) {
                dividerFinalHeight = Math.round(ScreenUtils.convertDIPToPixels(getContext(), 2));
            } else {
                dividerFinalHeight = Math.round(dividerHeight);
            }
            backgroundResource = top ? R.drawable.list_group_shadow_top : R.drawable.list_group_shadow_bottom;
            View divider = new View(getContext());
            LayoutParams dividerParams = new LayoutParams(LayoutParams.FILL_PARENT, dividerFinalHeight);
            divider.setLayoutParams(dividerParams);
            divider.setBackgroundResource(backgroundResource);
            if (shadowAlpha < 1.0f) {
                ViewHelper.setAlpha(divider, shadowAlpha);
            }

            addView(divider);
        }
    }
    
    private void addFooter() {
        if (useShadowsBetweenSections) {
            View footer = new View(getContext());
            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 lets the footer take any spare height below the last row.
            footerParams.weight = 1;
            footer.setLayoutParams(footerParams);
            footer.setBackgroundColor(Color.parseColor("#e1e1e0"));
            addView(footer);
        }
    }

    public void clearAllSettings() {
        mItems.clear();
    }

    /**
     * Example with Group A, Item1, Item2, Group B, Item3. The first visible item only clears
     * firstGroup. A divider is added before Item2, because Item1 set the divider flag. Group B
     * gets a bottom and a top shadow but no divider. Item3 is last, so it sets no flag.
     */
    public void drawItems() {
        int counter = 1;
        int size = mItems.size();
        boolean addDivider = false;

        boolean firstGroup = true;

        boolean shadowBeforeFirst = shadowBeforeFirstItem;

        // Clearing first stops repeated calls from stacking duplicate views.
        if (getChildCount() > 0) {
            removeAllViews();
        }
        for (SettingsItem item : mItems) {
            if (item.isVisible()) {
                // A shadow divider counts as a group: it suppresses dividers and triggers the
                // shadow pair, but it adds no view of its own.
                boolean isGroup = (item instanceof SettingsItemGroup) || (item instanceof SettingsShadowDivider);
                boolean isShadow = (item instanceof SettingsShadowDivider);

                if (addDivider && !isGroup) {
                    addDivider();
                }
                addDivider = false;

                // Any visible first item clears firstGroup, so the first row gets shadows only
                // when shadowBeforeFirstItem is set.
                if (isGroup && !firstGroup) {
                    addGroupShadowDivider(false, isShadow);
                    addGroupShadowDivider(true, isShadow);
                } else {
                    firstGroup = false;
                    if (shadowBeforeFirst) {
                        addGroupShadowDivider(false, isShadow);
                        addGroupShadowDivider(true, isShadow);
                        shadowBeforeFirst = false;
                    }
                }

                if (!isShadow) {
                    if (item instanceof SettingsItemWithIcon) {
                        ((SettingsItemWithIcon) item).mIconColor = mIconColor;
                    }

                    if (item instanceof SettingsItemWithValue) {
                        // Bubble rows keep their layout's own value colour.
                        if (!(item instanceof SettingsItemWithValueBubble)) {
                            ((SettingsItemWithValue) item).mValueColor = mValueColor;
                            ((SettingsItemWithValue) item).mValueColorState = mValueColorState;
                        }
                    }

                    if (item instanceof SettingsItemGroup) {
                        ((SettingsItemGroup) item).mTitleColor = mTitleColor;
                        ((SettingsItemGroup) item).mTitleColorState = mTitleColorState;
                    } else if (item instanceof SettingsItemBase) {
                        ((SettingsItemBase) item).mTitleColor = mTitleColor;
                        ((SettingsItemBase) item).mTitleColorState = mTitleColorState;
                        ((SettingsItemBase) item).mDescriptionColor = mDescriptionColor;
                        ((SettingsItemBase) item).mDescriptionColorState = mDescriptionColorState;
                        ((SettingsItemBase) item).mItemBackground = mItemBackground;
                    }

                    addView(item.generateView(this));
                }
                if (counter < size && !isGroup) {
                    addDivider = true;
                }
                counter++;
                // update runs after the view is added, so it can fill it. Hidden items are neither
                // drawn nor updated.
                item.update();
            }
        }
        
        // A secondary list ends with a plain divider, unless addLastFooter asks for the shadow and
        // footer.
        if (secondaryList && !addLastFooter) {
            addDivider();
        } else {
            addGroupShadowDivider(false, false);
            addFooter();
        }
    }

    public void setShadowsBetweenSections(boolean show) {
        useShadowsBetweenSections = show;
    }

    public void setShadowsBeforeFirstItem(boolean show) {
        shadowBeforeFirstItem = show;
    }

}
