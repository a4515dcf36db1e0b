/*
 * A ProgressBar that is visible only while it spins. When Settings.firmwareVersion is below 14, it
 * reads a drawable from the Spinner styleable attributes and uses it as the indeterminate drawable
 * with extra padding. On such firmware it also turns the image with a RotateAnimation that
 * onMeasure builds around the measured centre. setSpinning switches visibility and starts or
 * clears that animation. setImageResource and onMeasure both restart spinning, so a new drawable
 * or a new animation takes effect at once.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;

public class Spinner extends ProgressBar {

	private boolean spinning = false;
	private RotateAnimation rotate;
	private int imageResource = R.drawable.spinner_white;

	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Start invisible.
		setVisibility(INVISIBLE);

		// Compat.
		if (Settings.firmwareVersion < 14) {

			// Get the custom xml image resource.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Spinner, 500, 0);
			// Reads the first attribute of the Spinner styleable and falls back to the white
			// spinner when the layout does not set it.
			int spinnerResource = a.getResourceId(0, R.drawable.spinner_white);
			setImageResource(spinnerResource);

		}

	}

	public void setImageResource(int resId) {
		this.imageResource = resId;

		// Compat.
		if (Settings.firmwareVersion < 14) {

			// Custom resource selected, use it.
			Drawable d = getResources().getDrawable(resId);

			// Some padding so the image doesn't clip.
			int p = (int)(3.0 * Settings.resDensity);
			setPadding(getPaddingLeft() + p, getPaddingTop() + p, getPaddingRight() + p,
					getPaddingBottom() + p);

			setIndeterminateDrawable(d);
			// Restart spinning so the new drawable is animated.
			if (spinning) {
				// Going off and then on passes setSpinning's change check twice, which clears the
				// animation and starts it again.
				setSpinning(false);
				setSpinning(true);
			}
		}
	}

	public boolean isSpinning() {
		return spinning;
	}

	public void setSpinning(boolean value) {

		// Acts only on a real change, so repeating the current value does nothing.
		if (value != spinning) {
			spinning = value;

			if (spinning) {

				// Start the animation.
				if (rotate != null)
				{
					startAnimation(rotate);
				}

				setVisibility(VISIBLE);

			} else {

				// Clean up.
				setVisibility(INVISIBLE);
				clearAnimation();

			}
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Compat.
		if (Settings.firmwareVersion < 14) {

			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			// Rotation and interpolation.
			rotate = new RotateAnimation(0.0f, 360.0f, (float)(width / 2.0), (float)(height / 2.0));
			// One full turn every 1600 ms, repeated without end.
			rotate.setDuration(1600);
			rotate.setRepeatMode(Animation.RESTART);
			rotate.setRepeatCount(Animation.INFINITE);
			rotate.setInterpolator(new ProgressInterpolator());

			// Reset.
			if (spinning){
				setSpinning(false);
				setSpinning(true);
			}

		}

	}

	public class ProgressInterpolator extends LinearInterpolator
	{
		// Limit 12 steps.
	    public float getInterpolation(float input)
	    {
	      // Rounds progress to the nearest twelfth, so the image jumps in 30-degree steps. Input
	      // 0.2 gives round(2.4) = 2, and 2/12 ≈ 0.167 of a turn is 60 degrees.
	      return (float)((Math.round(input * 12.0)) / 12.0);
	    }
	}


}
