/*
 * Adds a checked flag to an ImageView and merges it into the drawable state, so state-list
 * drawables can show it; toggle and setChecked share one path.
 */
package com.jalrerix.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * ImageView with a checked state, exposed to drawables as state_checked.
 */
public class CheckableImageView extends ImageView implements Checkable
{
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked = false;

    public CheckableImageView(Context context)
    {
        this(context, null);
    }

    public CheckableImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean checked)
    {
        // Only a real change rebuilds the drawable state, so repeated calls with the same value do
        // no work.
        if (mChecked != checked)
        {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked()
    {
        return mChecked;
    }

    @Override
    public void toggle()
    {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
        // Asks the superclass for one spare slot, which mergeDrawableStates fills with
        // state_checked while the view is checked.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked)
        {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
