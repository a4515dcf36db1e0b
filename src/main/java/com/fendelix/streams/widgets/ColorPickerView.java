/*
 * Keeps the picked colour as an HSV triple with value pinned to 1, draws the field from two
 * stacked gradients, and maps between that triple and view coordinates both ways: onDraw places
 * the marker from hsv, onTouchEvent writes hsv from the touch. setColor and touches are the two
 * ways to change it, and only touches notify the listener. The gradients are rebuilt whenever the
 * size changes.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour field with the hue running left to right and the saturation top (full) to bottom (white),
 * at full brightness. Touching or dragging picks the colour under the finger and reports it to the
 * listener.
 */
public class ColorPickerView extends View
{
	public interface OnColorChangedListener
	{
		void colorChanged(int color);
	}

	private OnColorChangedListener listener = null;

	/** hue 0..360, saturation 0..1, value 1 */
	private float[] hsv = new float[] { 0f, 1f, 1f };

	private Paint huePaint = new Paint();
	private Paint saturationPaint = new Paint();
	private Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		markerPaint.setColor(Color.BLACK);
	}

	public void setColor(int color)
	{
		Color.colorToHSV(color, hsv);
		// Brightness is dropped, e.g. dark red 0xFF800000 is shown and kept as full red, as the
		// field has no brightness axis.
		hsv[2] = 1f;
		invalidate();
	}

	public void setOnColorChangedListener(OnColorChangedListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// 240 x 160 dp unless the layout says otherwise
		float density = getResources().getDisplayMetrics().density;
		// resolveSize keeps 240 x 160 dp when an AT_MOST limit allows it, caps it at that limit
		// otherwise, and uses an EXACTLY size as given.
		setMeasuredDimension(resolveSize((int)(240 * density), widthMeasureSpec), resolveSize((int)(160 * density), heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Seven equally spaced stops from red back to red, one every 60 degrees of hue, matching
		// the hsv[0] / 360 * w used for the marker.
		int[] hues = new int[] { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };
		huePaint.setShader(new LinearGradient(0, 0, w, 0, hues, null, Shader.TileMode.CLAMP));
		// Transparent white at the top to opaque white at the bottom, drawn over the hues so
		// saturation falls from 1 to 0 downwards.
		saturationPaint.setShader(new LinearGradient(0, 0, 0, h, 0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int w = getWidth();
		int h = getHeight();
		canvas.drawRect(0, 0, w, h, huePaint);
		canvas.drawRect(0, 0, w, h, saturationPaint);

		// Inverse of the touch mapping, e.g. hue 180 on a 480 px wide view puts the marker at x
		// 240.
		float x = hsv[0] / 360f * w;
		float y = (1f - hsv[1]) * h;
		canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, markerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Before layout the size is 0, and dividing by it would make hue and saturation
				// NaN, so the touch is consumed without a pick.
				if (getWidth() == 0 || getHeight() == 0)
					return true;
				float x = Math.max(0f, Math.min(event.getX(), getWidth()));
				float y = Math.max(0f, Math.min(event.getY(), getHeight()));
				// A touch at the right edge gives 360, stored as 359.9 so hue stays below 360.
				hsv[0] = Math.min(x / getWidth() * 360f, 359.9f);
				hsv[1] = 1f - y / getHeight();
				hsv[2] = 1f;
				invalidate();
				if (listener != null)
					listener.colorChanged(Color.HSVToColor(hsv));
				// Returning true for DOWN is what lets the view receive the following MOVE and UP
				// events.
				return true;
		}
		return super.onTouchEvent(event);
	}
}
