// Stand-in for the GlowPad answer widget: a circle in the centre; dragging from it to the left
// third triggers target 0, to the right third target 2.
package net.frakbot.glowpadbackport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GlowPadView extends View {

    public interface OnTriggerListener {
        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);

        void onFinishFinalAnimation();
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTriggerListener mOnTriggerListener;
    private boolean mGrabbed;

    public GlowPadView(Context context) {
        this(context, null);
    }

    public GlowPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        mOnTriggerListener = listener;
    }

    /**
     * Redraws the widget; the real one pulses to invite a drag.
     */
    public void ping() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 6f, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float third = getWidth() / 3f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mGrabbed = event.getX() >= third && event.getX() <= 2 * third;
                if (mGrabbed && mOnTriggerListener != null) {
                    // Only onGrabbed, onReleased and onTrigger are ever called here; the
                    // backport's GlowPadView also calls onGrabbedStateChange when a grab starts or
                    // ends and onFinishFinalAnimation after its closing animation.
                    mOnTriggerListener.onGrabbed(this, 0);
                }
                return mGrabbed;
            case MotionEvent.ACTION_UP:
                if (!mGrabbed) {
                    return false;
                }
                mGrabbed = false;
                if (mOnTriggerListener != null) {
                    mOnTriggerListener.onReleased(this, 0);
                    if (event.getX() < third) {
                        mOnTriggerListener.onTrigger(this, 0);
                    } else if (event.getX() > 2 * third) {
                        mOnTriggerListener.onTrigger(this, 2);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mGrabbed = false;
                return true;
        }
        return mGrabbed;
    }
}
