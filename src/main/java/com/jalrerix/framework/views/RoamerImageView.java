/*
 * An image view, built on CheckableImageView, that reports taps made while it is disabled to a
 * listener. onTouchEvent follows the same down, move, up and cancel rules as the button version.
 * This version also shows the pressed state while a click is pending, and it catches any exception
 * the listener throws. Reporting is off until a listener is set, and setDisabledClickEnabled can
 * switch it afterwards. Every event still reaches the superclass.
 */
package com.jalrerix.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class RoamerImageView extends CheckableImageView
{
	
	/**
	 * Interface called to notify that onClickDisabled was called
	 */
    public interface OnClickDisabledListener {

        /**
         * Called when a disabled image has been clicked.
         */
        void onClickDisabled();
    }
    
    protected int mTouchSlop;
    private OnClickDisabledListener mClickDisabledListener;
    boolean mDisabledClickPending = false;
    
    private boolean disabledClickEnabled = false;

    /**
     * Set the listener to clicks when the <code>ImageView</code> is disabled.
     *
     * @param listener the listener to notify
     */
    public void setOnClickDisabledListener(OnClickDisabledListener listener) {
    	// Setting a listener turns reporting on. A later setDisabledClickEnabled(false) turns it
    	// off again and keeps the listener.
    	disabledClickEnabled = true;
        mClickDisabledListener = listener;
    }

	
	public RoamerImageView(Context context)
	{
		this(context,null);
	}
	
	public RoamerImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs,0);
	}
	
	public RoamerImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
    @Override
    public boolean pointInView(float localX, float localY,float slop)
    {
    	return localX >= -slop && localY >= -slop && localX < ((getRight() - getLeft()) + slop) &&
    	        localY < ((getBottom() - getTop()) + slop);
    }
	
    /**
     * Whether clicks are reported to the listener while the view is disabled
     * @param value true to report them
     */
    public void setDisabledClickEnabled(boolean value)
    {
    	disabledClickEnabled = value;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isEnabled() && mClickDisabledListener!=null && disabledClickEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDisabledClickPending = true;
                    // The pressed state lasts while the click is pending. It is cleared when the
                    // finger leaves the slop area, on cancel, and on every up.
                    setPressed(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (!pointInView(x, y, mTouchSlop)) {
                        mDisabledClickPending = false;
                        setPressed(false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                     if (mDisabledClickPending) {
                        mDisabledClickPending = false;
                        try
                        {
                        	mClickDisabledListener.onClickDisabled();
                        }
                        catch (Exception e){}
                    }
                    // Cleared on each up, including when the click had already been dropped.
                    setPressed(false);
                    
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mDisabledClickPending = false;
                    setPressed(false);
                    break;
            }
        }

        return super.onTouchEvent(event);
    }
	
}
