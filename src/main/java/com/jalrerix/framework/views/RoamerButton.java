/*
 * A Button that reports taps made while it is disabled to a listener, on top of normal Button
 * handling. onTouchEvent marks a disabled click as pending on down. Moving beyond the touch slop
 * outside the bounds drops it, and so does a cancel; an up while it is still pending notifies the
 * listener. Reporting needs the button disabled, a listener set, and the flag from
 * setDisabledClickEnabled, which defaults to true. Every event still reaches the superclass
 * afterwards.
 */
package com.jalrerix.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

import com.jalrerix.roamer.R;

public class RoamerButton extends Button
{
	/**
	 * Interface called to notify that onClickDisabled was called
	 */
    public interface OnClickDisabledListener {

        /**
         * Called when a disabled button has been clicked.
         */
        void onClickDisabled();
    }
    
    protected int mTouchSlop;
    private OnClickDisabledListener mClickDisabledListener;
    boolean mDisabledClickPending = false;
    
    private boolean disabledClickEnabled = true;

    /**
     * Set the listener to clicks when the button is disabled.
     *
     * @param listener the listener to notify
     */
    public void setOnClickDisabledListener(OnClickDisabledListener listener) {
        mClickDisabledListener = listener;
    }

	public RoamerButton(Context context)
	{
		this(context,null);
	}
	
	public RoamerButton(Context context, AttributeSet attrs)
	{
		// Only this constructor applies the round button style, as the default style resource with
		// defStyleAttr 0. The three-argument constructor does not apply it.
		super(context, attrs, 0, R.style.Roamer_Button_Round);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	public RoamerButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
    @Override
    public boolean pointInView(float localX, float localY,float slop)
    {
    	// Tests local coordinates against the view's size grown by slop on each side. Example:
    	// width 100 and slop 8 accept x from -8 up to, but not including, 108.
    	return localX >= -slop && localY >= -slop && localX < ((getRight() - getLeft()) + slop) &&
    	        localY < ((getBottom() - getTop()) + slop);
    }
	
    public void setDisabledClickEnabled(boolean value)
    {
    	disabledClickEnabled = value;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled() && mClickDisabledListener!=null && disabledClickEnabled)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    mDisabledClickPending = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // Coordinates are truncated to int before the bounds test.
                    if (!pointInView(x, y, mTouchSlop)) {
                        mDisabledClickPending = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                     // Fires only when no move left the slop area and no cancel came since the
                     // down.
                     if (mDisabledClickPending) {
                        mDisabledClickPending = false;
                        mClickDisabledListener.onClickDisabled();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mDisabledClickPending = false;
                    break;
            }
        }

        return super.onTouchEvent(event);
    }
	
}
