/*
 * Lets the flipper detach even when the superclass's detach throws IllegalArgumentException; then
 * stopFlipping is called instead, so flipping is ended even though the normal detach did not
 * complete.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper whose detach survives the IllegalArgumentException some platform versions throw when
 * the flipper's receiver was never registered.
 */
public class BugFreeViewFlipper extends ViewFlipper
{
	public BugFreeViewFlipper(Context context)
	{
		super(context);
	}

	public BugFreeViewFlipper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		try
		{
			super.onDetachedFromWindow();
		}
		catch (IllegalArgumentException e)
		{
			stopFlipping();
		}
	}
}
