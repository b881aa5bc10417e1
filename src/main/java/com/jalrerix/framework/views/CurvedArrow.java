/*
 * Draws a dashed white quadratic curve from a start point to an end point, bent toward a control
 * point, and places a rotated arrow bitmap on the end point. Callers pass all six coordinates to
 * changeLineCoordinates, which stores them and invalidates the view so onDraw repaints with them.
 * onDraw builds a new paint and path on each pass. While either end coordinate is negative nothing
 * is drawn, which is the state until the first call, because toX and toY start at -1.
 */
package com.jalrerix.framework.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.jalrerix.roamer.R;
import com.jalrerix.roamer.utils.Utils;

/**
 * View to draw curved arrow / line
 */
public class CurvedArrow extends View
{
	///////////////////////////////////
	// DATA
	///////////////////////////////////
	
	float dashPattern = 0;
	float fromX = 0;
	float fromY = 0;
	/**
	 * A negative end coordinate keeps the view blank; see the check at the top of onDraw.
	 */
	float toX = -1;
	float toY = -1;
	
	float curveX = 0;
	float curveY = 0;
	
	Bitmap		mArrow;
	
	///////////////////////////////////
	// CONSTRUCTOR
	///////////////////////////////////
	
	public CurvedArrow(Context context)
	{
		this(context,null);
	}
	
	public CurvedArrow(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public CurvedArrow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		dashPattern = Utils.convertDpToPixel(3);
		
		// Load drawable assets
		mArrow = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_arrow); // TODO: optimize
	}
	
	///////////////////////////////////
	// DRAW METHOD
	///////////////////////////////////
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (toX>=0 && toY>=0)
		{
			PointF controlPoint = new PointF(curveX, curveY);
			PointF endPoint = new PointF(toX, toY);
		
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Utils.convertDpToPixel(2));
			paint.setPathEffect(new DashPathEffect(new float[]{dashPattern, dashPattern*2}, 0));
			paint.setColor(Color.WHITE);
			Path curve = createCurve(controlPoint, endPoint);
		
			canvas.drawPath(curve, paint);
			
			// Draw arrow
			// Calculate angle for arrow
			float rotationAngleRadians = -(float) Math.atan2(curveX - toX, curveY - toY);
	         
			if (rotationAngleRadians <= 0)
			{
				rotationAngleRadians += 2* Math.PI;
			}
	        
			float rotationAngleDegrees = (float) (rotationAngleRadians * (360 / (2 * Math.PI)));

			Matrix matrix = new Matrix();
			// Rotates around the bitmap's centre, then the translation moves that centre onto the
			// end point, so the arrow tip area sits on the curve's end.
			matrix.setRotate(rotationAngleDegrees, mArrow.getWidth()/2, mArrow.getHeight()/2);
			matrix.postTranslate(toX - mArrow.getWidth()/2, toY - mArrow.getHeight()/2);
			canvas.drawBitmap(mArrow, matrix, null);
		}
	}
	
	/**
	 * A quadratic curve from (fromX, fromY) to endPoint, bent toward controlPoint.
	 */
	private Path createCurve(PointF controlPoint, PointF endPoint)
	{
		Path curve = new Path();
		curve.moveTo(fromX, fromY);
		// The start comes from the fields, while the control and end points come from the
		// arguments.
		curve.quadTo(controlPoint.x, controlPoint.y, endPoint.x, endPoint.y);
		
		return curve;
	}
	
	///////////////////////////////////
	// SETTERS
	///////////////////////////////////
	
	public void changeLineCoordinates(float fromX, float fromY, float toX, float toY, float curveX, float curveY)
	{
		this.fromX = fromX; 
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
		
		this.curveX = curveX;
		this.curveY = curveY;
		
		invalidate();
	}
}
