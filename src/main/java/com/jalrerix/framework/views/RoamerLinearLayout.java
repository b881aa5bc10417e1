/*
 * A LinearLayout with a checked flag merged into its drawable state, plus a disabled-click path.
 * While disabled and with a listener set, it tracks a tap itself and calls onClickDisabled when
 * the finger lifts within its bounds plus the touch slop. When enabled, or without a listener, it
 * behaves as a plain LinearLayout.
 */
package com.jalrerix.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * LinearLayout with a checked state (state_checked for its drawables) that reports taps made
 * while it is disabled, through OnClickDisabledListener, instead of clicks.
 */
public class RoamerLinearLayout extends LinearLayout implements Checkable
{
    public interface OnClickDisabledListener
    {
        void onClickDisabled();
    }

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    protected int mTouchSlop;
    private OnClickDisabledListener mClickDisabledListener;
    private boolean mDisabledClickPending = false;
    private boolean mChecked = false;

    public RoamerLinearLayout(Context context)
    {
        this(context, null);
    }

    public RoamerLinearLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RoamerLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The platform's scaled slop, so the tap tolerance matches other views at the same screen
        // density.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnClickDisabledListener(OnClickDisabledListener listener)
    {
        mClickDisabledListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled() && mClickDisabledListener != null)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    mDisabledClickPending = true;
                    // Returning true on DOWN keeps the rest of the gesture coming to this view.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    float y = event.getY();
                    // With width 200 and slop 16, x from -16 to 215 keeps the tap and x of 216 or
                    // -17 cancels it; leaving and coming back does not restore it, since only DOWN
                    // sets the flag.
                    if (x < -mTouchSlop || y < -mTouchSlop || x >= getWidth() + mTouchSlop || y >= getHeight() + mTouchSlop)
                    {
                        mDisabledClickPending = false;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (mDisabledClickPending)
                    {
                        mDisabledClickPending = false;
                        mClickDisabledListener.onClickDisabled();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture never reports a disabled click.
                    mDisabledClickPending = false;
                    return true;
            }
        }
        // Other actions while disabled, and all events while enabled or without a listener, get
        // the normal handling.
        return super.onTouchEvent(event);
    }

    /**
     * A click on the disabled view (e.g. from accessibility) is reported as a disabled click.
     */
    @Override
    public boolean performClick()
    {
        // Same condition as onTouchEvent, so both paths report to the same listener.
        if (!isEnabled() && mClickDisabledListener != null)
        {
            mClickDisabledListener.onClickDisabled();
            return true;
        }
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked)
    {
        // An unchanged value skips refreshDrawableState.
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
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // One extra slot for state_checked, merged in only while the view is checked.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked)
        {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
