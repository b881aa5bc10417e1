/*
 * A LinearLayout whose requestLayout only flags this view through forceLayout and does not call
 * the superclass. A child's layout request therefore stops here and is not passed up to the
 * parents. The view is laid out again only when a layout pass from above reaches it.
 */
package com.jalrerix.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Hack to force layout to all children
 */
public class ForceLayoutLinearLayout extends LinearLayout
{
    public ForceLayoutLinearLayout(final Context context)
    {
    	super(context);
    }

    public ForceLayoutLinearLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ForceLayoutLinearLayout(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestLayout()
    {
        forceLayout();
    }
}
