/*
 * A ListView that turns its scroll state into a pixel position and a direction after every draw
 * and reports them to OnPixelScrollListeners, which are held weakly. The list installs itself as
 * its own scroll listener. A listener set by callers is stored and called from there, and scroll
 * state changes also reach the pixel listeners.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fendelix.streams.Settings;

import java.util.Iterator;
import java.util.WeakHashMap;

public class MagicActionbarListView extends ListView implements AbsListView.OnScrollListener {
	
	public interface OnPixelScrollListener {
		public abstract void onPixelScroll(int scrollPos, int scrolledPixelsSinceLastCall, int direction);
        public abstract void onPixelScrollStateChanged(AbsListView view, int scrollState);
	}

	/**
	 * Keys are held weakly, so a listener that nothing else references can be collected and then
	 * silently stops receiving calls.
	 */
	private WeakHashMap<OnPixelScrollListener, Boolean> onPixelScrollListeners;
	int oldPixelScrollPos = 0;
	int oldIndex = 0;
	int oldOffset = 0;
    int forceShowBarsScrollPos = -1;
    /**
     * Starts 10 pixels from the top offset 0, so the first movement is not swallowed by the
     * 3-pixel dead zone.
     */
    int lastDirectionChangeOffset = -10;
	
	public MagicActionbarListView(Context context) {
		super(context);
		init();
	}

	public MagicActionbarListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MagicActionbarListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		// Goes through super because this class's own setOnScrollListener only stores the caller's
		// listener.
		super.setOnScrollListener(this);
        if (Settings.firmwareVersion >= 11) {
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
	}
	
	public void addOnPixelScrollListener(OnPixelScrollListener onPixelScrollListener) {
		if (onPixelScrollListener == null) {
			return;
		}
		if (onPixelScrollListeners == null) {
			onPixelScrollListeners = new WeakHashMap();
		}
		synchronized (onPixelScrollListeners) {
			onPixelScrollListeners.put(onPixelScrollListener, true);
		}
	}
	
	public void delOnPixelScrollListener(OnPixelScrollListener onPixelScrollListener) {
		if (onPixelScrollListener == null || onPixelScrollListeners == null) {
			return;
		}
		synchronized (onPixelScrollListeners) {
			onPixelScrollListeners.remove(onPixelScrollListener);
		}
	}

    /**
     * A value >= 0 forces the bars to be shown whenever the end of the list is visible;
     * a negative value disables this.
     */
    public void forceShowBarsScrollPos(int pos) {
        forceShowBarsScrollPos = pos;
    }
	
	/**
	 * The position comes from the first visible row. At index 0 with the top child at -40, the
	 * position is 40; any later first row reports 1000.
	 */
	private void doMagic() {
		int newScrollPos;
		int index = getFirstVisiblePosition();
		int offset = 0;
		View v = getChildAt(0);
		if (v != null) {
			offset = v.getTop();
		}
		
		if (index > 0) {
			//don't show actionbar if anything else than the first line is visible
			newScrollPos = 1000;
		} else {
			//show or hide ActionBar, based on offset scrolled
			newScrollPos = -offset;
		}
		
		int realDir;
		// 1 means the content moved up, toward the end of the list, and -1 means it moved the
		// other way. The same row moving from offset -20 to -40 gives 1.
		if (oldIndex == index) {
			if (offset == oldOffset) {
				realDir = 0;
			} else if (offset < oldOffset) {
				realDir = 1;
			} else {
				realDir = -1;
			}
		} else if (index > oldIndex) {
			realDir = 1;
		} else {
			realDir = -1;
		}

        int dir = realDir;

        //ignore movements of less than 3 pixels since the last direction change
        if (dir != 0 && Math.abs(offset - lastDirectionChangeOffset) < 3) {
            dir = 0;
        }
        if (forceShowBarsScrollPos >= 0) {
            // When forcing is enabled and the last row is visible, the reported direction is -1
            // whatever the movement.
            if (getLastVisiblePosition() >= getCount() - 1) {
                //end of the list is visible => force show
                dir = -1;               
            }
        }

		// Listeners are called when the position changed, when any real movement happened, or
		// always when Settings.firmwareVersion is below 11; otherwise the old values stay as they
		// were. The second argument is the previous position, not a difference.
		if (newScrollPos != oldPixelScrollPos || realDir != 0 || Settings.firmwareVersion < 11) {
			if (onPixelScrollListeners != null) {
				synchronized (onPixelScrollListeners) {
                    Iterator<OnPixelScrollListener> itr = onPixelScrollListeners.keySet().iterator();
                    while(itr.hasNext()) {
                        itr.next().onPixelScroll(newScrollPos, oldPixelScrollPos, dir);
                    }
				}
			}
			oldPixelScrollPos = newScrollPos;
			oldOffset = offset;
			oldIndex = index;
            if (dir != 0) {
                lastDirectionChangeOffset = offset;
            }
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		doMagic();
	}

	OnScrollListener onScrollListener = null;
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		onScrollListener = l;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
        if (onPixelScrollListeners != null) {
            synchronized (onPixelScrollListeners) {
                Iterator<OnPixelScrollListener> itr = onPixelScrollListeners.keySet().iterator();
                while(itr.hasNext()) {
                    itr.next().onPixelScrollStateChanged(view, scrollState);
                }
            }
        }
	}
}
