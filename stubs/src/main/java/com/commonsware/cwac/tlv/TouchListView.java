// Stand-in for the cwac TouchListView (com.commonsware.cwac.tlv), which no registry serves, in the
// modified form this app calls (dragOrDropView, stopDragging). Only the members this app calls;
// no custom layout attributes are read.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another position. A drag starts either from the touch
 * events of a row's drag handle, or from a call without event (a long press), after which the list
 * follows the finger itself. The DropListener hears where the row was dropped.
 */
public class TouchListView extends ListView
{
	public interface DropListener
	{
		void drop(int from, int to);
	}

	private DropListener dropListener;

	/**
	 * Position of the dragged row, or INVALID_POSITION when no drag is going on.
	 */
	private int dragPosition = INVALID_POSITION;

	/**
	 * Row under the finger during the drag.
	 */
	private int dropPosition = INVALID_POSITION;

	/**
	 * True for a drag started without a touch event: the list then takes the touch events of the
	 * gesture itself.
	 */
	private boolean listTracksTouch = false;

	private View dragView;

	public TouchListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDropListener(DropListener dropListener)
	{
		this.dropListener = dropListener;
	}

	/**
	 * Same as the five-argument form, at the screen point of the event; without an event, at the
	 * row's vertical centre.
	 */
	public boolean dragOrDropView(View row, int position, MotionEvent ev)
	{
		if (ev == null)
		{
			int[] location = new int[2];
			row.getLocationOnScreen(location);
			return dragOrDropView(row, position, location[0], location[1] + row.getHeight() / 2, null);
		}
		return dragOrDropView(row, position, (int) ev.getRawX(), (int) ev.getRawY(), ev);
	}

	/**
	 * Drags or drops a row; x and y are screen coordinates.
	 * Without a drag going on, ACTION_DOWN or a call without event starts dragging the row at
	 * position; other events are not consumed. During a drag, ACTION_MOVE follows the finger,
	 * ACTION_UP drops at the row under (x, y), ACTION_CANCEL ends the drag without a drop, and
	 * ACTION_DOWN or a call without event drops at position.
	 * @return true if the call was consumed
	 */
	public boolean dragOrDropView(View row, int position, int x, int y, MotionEvent ev)
	{
		int action = ev == null ? MotionEvent.ACTION_DOWN : ev.getActionMasked();
		if (dragPosition == INVALID_POSITION)
		{
			if (action != MotionEvent.ACTION_DOWN)
			{
				return false;
			}
			startDragging(row, position, ev == null);
			return true;
		}
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				drop(position);
				break;
			case MotionEvent.ACTION_MOVE:
				dropPosition = positionAt(y);
				break;
			case MotionEvent.ACTION_UP:
				drop(positionAt(y));
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDragging();
				break;
		}
		return true;
	}

	/**
	 * Ends a drag without a drop.
	 */
	public void stopDragging()
	{
		if (dragView != null)
		{
			dragView.setAlpha(1f);
		}
		dragView = null;
		dragPosition = INVALID_POSITION;
		dropPosition = INVALID_POSITION;
		listTracksTouch = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (dragPosition != INVALID_POSITION && listTracksTouch)
		{
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (dragPosition != INVALID_POSITION && listTracksTouch)
		{
			switch (ev.getActionMasked())
			{
				case MotionEvent.ACTION_MOVE:
					dropPosition = positionAt((int) ev.getRawY());
					break;
				case MotionEvent.ACTION_UP:
					drop(positionAt((int) ev.getRawY()));
					break;
				case MotionEvent.ACTION_CANCEL:
					stopDragging();
					break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void startDragging(View row, int position, boolean byList)
	{
		dragView = row;
		dragPosition = position;
		dropPosition = position;
		listTracksTouch = byList;
		row.setAlpha(0.5f);
		// Neither the list (when a drag handle has the touch) nor its parents may take the
		// gesture over, e.g. for scrolling.
		if (byList)
		{
			if (getParent() != null)
			{
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		else
		{
			requestDisallowInterceptTouchEvent(true);
		}
	}

	private void drop(int to)
	{
		int from = dragPosition;
		stopDragging();
		if (dropListener != null && to != INVALID_POSITION && to != from)
		{
			dropListener.drop(from, to);
		}
	}

	/**
	 * Position of the row at screen height y; above the first row the first, below the last row
	 * the last visible one.
	 */
	private int positionAt(int y)
	{
		int count = getChildCount();
		if (count == 0)
		{
			return dropPosition;
		}
		int[] location = new int[2];
		getLocationOnScreen(location);
		int listY = y - location[1];
		for (int i = 0; i < count - 1; i++)
		{
			if (listY < getChildAt(i).getBottom())
			{
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + count - 1;
	}
}
