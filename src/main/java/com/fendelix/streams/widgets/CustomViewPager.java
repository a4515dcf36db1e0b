/*
 * Extends ViewPager so that touches landing on one chosen descendant, found by the id given to
 * setChildId, go to that descendant instead of turning the page. Interception compares the touch's
 * screen position with the descendant's on-screen box in each page. With no id set, it acts like a
 * plain ViewPager.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomViewPager extends ViewPager {
    private int childId;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        boolean ret = true;
        // An id of zero or below, the default, skips the search.
        if (childId > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view == null)
                    continue;
                View scroll = view.findViewById(childId);
                if (scroll != null) {
                    Rect rect = new Rect();
                    int [] location = new int[2];
                    scroll.getLocationOnScreen(location);
                    scroll.getHitRect(rect);
                    int height = rect.bottom - rect.top;
                    int width = rect.right - rect.left;

                    int [] myLocation = new int[2];
                    // Event coordinates are relative to the pager, so adding the pager's screen
                    // position makes them comparable with the child's. For example, a pager at
                    // screen x 0, a touch at x 120 and a child spanning 100 to 300 give a hit, so
                    // the pager does not intercept.
                    getLocationOnScreen(myLocation);
                    if (event.getX() + myLocation[0] >= location[0] && event.getX() + myLocation[0] <= location[0] + width && event.getY() + myLocation[1] >= location[1] && event.getY() + myLocation[1] <= location[1] + height) {
                        ret = false;
                        break;
                    }
                }
            }
        }
        if (ret) {
            ret = super.onInterceptTouchEvent(event);
        }
        return ret;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        try {
            // Runs the superclass for its side effects, discards any exception, and always returns
            // null, so the pager saves no state.
            super.onSaveInstanceState();
        } catch (Exception e) {
            //ignore
        }
        return null;
    }

     public void setChildId(int id) {
         childId = id;
     }
}
