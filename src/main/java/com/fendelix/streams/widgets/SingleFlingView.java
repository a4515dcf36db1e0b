/*
 * A horizontal scroll view that snaps to pages one view-width wide and aims each fling at the page
 * next to where the touch began. A touch down records the starting page and scroll offset. A touch
 * up that does not start a fling schedules a snap 100 ms later. fling chooses the target page and
 * lets the scroll view move. onScrollChanged reports page changes to the listener, using the
 * view's centre to decide the page. While flinging, it also replaces the motion with a smooth
 * scroll to the target once the scroll leaves the range between start and target, and it re-snaps
 * when the motion slows below 5 pixels per step.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class SingleFlingView extends HorizontalScrollView {

	private int currentPage;
	private int downPage;

	private boolean flinging;
	private int toPage;
	private int flingEnd;
	private int flingStart;

	public interface OnPageChangedListener
	{
		// Page positions start at 0.
		public void pageChanged(int newPageIndex, int oldPageIndex);
	}

	private OnPageChangedListener listener;

	public SingleFlingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPageChangedListener(OnPageChangedListener listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {

			// Remember the page and position where the touch started.
			int x = getScrollX();
			// getPage divides by the width, so offsets 0 to width-1 are page 0.
			downPage = getPage(x);
			flingStart = x;

		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if(event.getAction() == MotionEvent.ACTION_UP) {
			// The runnable is posted before super.onTouchEvent runs, and that call may start a
			// fling through the override below, which sets flinging. The 100 ms delay and the
			// second check let that fling win, so the view snaps on its own only when no fling has
			// begun.
			if (!flinging) {
				postDelayed(new Runnable() {
					public void run() {
						if (!flinging){
							flingToPage();
						}
					}
				}, 100);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		// Have we changed page?
		int page = getPage(getScrollX() + getWidth()/2);
		if (page != currentPage) {

			if (listener != null) {
				listener.pageChanged(page, currentPage);
			}

			currentPage = page;
		}

		// Are we flinging.
		if (flinging) {

			// Have we gone too far ?
			int max = flingEnd;
			int min = flingStart;
			// Orders start and target so the range test works in either direction; passing either
			// end counts as overshoot.
			if (flingEnd < flingStart) {
				max = flingStart;
				min = flingEnd;
			}
			if (l > max || l < min) {

				flinging = false;
				// TODO overshoot amount.
				smoothScrollTo(
						getPagePos(toPage), 0);
			}

		}

		// Have we stalled?
		if (flinging) {

			// Absolute step since the last scroll change; under 5 pixels the fling is treated as
			// stalled.
			int delta = l - oldl;
			if (delta < 0) {
				delta *= -1;
			}

			if (delta < 5) {
				flingToPage();
			}

		}

		super.onScrollChanged(l, t, oldl, oldt);

	}

	private void flingToPage() {
		int page = getPage(getScrollX() + getWidth()/2);
		int opage = getPage(getScrollX());
		// If the centre has crossed into the page after the left-edge page, it flings forward from
		// opage to opage+1. Otherwise downPage is set to opage+1, so the negative velocity targets
		// opage. For example, with width 400, scrollX 250 gives opage 0, page 1 and target 1,
		// while scrollX 100 gives target 0.
		if (opage < page) {
			downPage = opage;
			fling(1500);
		}
		else {
			downPage = opage + 1;
			fling(-1500);
		}

	}

	@Override
	public void fling(int velocityX) {

		// Set before super.fling so that the scroll callbacks during the fling see it.
		flinging = true;

		// Work out where we want to go to.
		if (velocityX > 0)
			toPage = downPage+1;
		else
			toPage = downPage-1;

		// Left-edge offset of the target page, used as one end of the overshoot range.
		flingEnd = getPagePos(toPage);

		super.fling(velocityX);
	}

	private int getPage(int position) {
		return position / getWidth();
	}

	private int getPagePos(int page) {
		return page * getWidth();
	}

}
