/*
 * Shows one adapter item at a time inside a ViewFlipper and pages between items on horizontal
 * flings. Two ScrollViews alternate as the active page and the passive page. Each one sends its
 * touches through a shared GestureDetector, and a qualifying fling calls triggerFling.
 * triggerFling loads the neighbouring item into the passive view, animates it in, swaps the two
 * references, and then notifies the selection listener after 350 ms. Adapter changes reach refresh
 * through the data observer and re-show the clamped selection. The layout must supply the
 * fling_flipper child so onFinishInflate can find it, and an adapter must be set before
 * setSelection or any fling.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SpinnerAdapter;
import android.widget.ViewFlipper;

import com.fendelix.streams.R;

public class FlingView extends RelativeLayout {

    private GestureDetector flingDetector = new GestureDetector(new FlingDetector());
    private ViewFlipper flipper;
    /**
     * The page currently shown; it swaps roles with passiveView on every completed fling.
     */
    private MyScrollView activeView = null;
    private MyScrollView passiveView = null;

    /**
     * A cached adapter.getCount(), refreshed in setAdapter and refresh; 0 disables flinging.
     */
    private int size;
    private int selectedPos;
    private SpinnerAdapter adapter;
    private MyDataSetObserver dataObserver = new MyDataSetObserver();
    private AdapterView.OnItemSelectedListener selectionListener;
    private boolean noVerticalScroll = false;
    /**
     * Held true from the start of a fling's animation until its delayed callback runs, so
     * overlapping flings are ignored.
     */
    private boolean flingLock = false;

    private int flingStartX = -1;
    private int flingStartY = -1;
    /**
     * The vertical scroll offset at the first scroll after the latest touch-down, or -1 if the
     * page has not scrolled since.
     */
    private int flingLockY = -1;
    private int currentYpos = 0;

    /**
     * Reads the attribute set directly, so this view is meant to be inflated from XML;
     * noVerticalScroll defaults to false.
     */
    public FlingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        final String xmlns = "http://schemas.android.com/apk/res/com.fendelix.streams";
        noVerticalScroll = attributeSet.getAttributeBooleanValue(xmlns, "noVerticalScroll", false);
    }

    public void reset() {
        if (activeView!= null) {
            activeView.scrollTo(0,0);
        }
    }

    /**
     * Passing true turns off the vertical fading edges of both pages; passing false leaves them as
     * they are.
     */
    public void setNoVerticalScroll(boolean value) {
        noVerticalScroll = value;
        if (noVerticalScroll) {
            if (activeView!=null) {
                activeView.setVerticalFadingEdgeEnabled(false);
            }
            if (passiveView!=null) {
                passiveView.setVerticalFadingEdgeEnabled(false);
            }
        }
    }

    public boolean getNoVerticalScroll() {
        return noVerticalScroll;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        flipper = (ViewFlipper)findViewById(R.id.fling_flipper);
        activeView = new MyScrollView(getContext());
        passiveView = new MyScrollView(getContext());
        if (noVerticalScroll) {
            activeView.setVerticalFadingEdgeEnabled(false);
            passiveView.setVerticalFadingEdgeEnabled(false);
        }
    }

    /**
     * Swapping adapters moves the observer to the new one and caches its count, but shows nothing;
     * a page appears only after setSelection or a data-change callback.
     */
    public void setAdapter(SpinnerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
            size = 0;
        }
        this.adapter=adapter;
        if (adapter!= null) {
            adapter.registerDataSetObserver(dataObserver);
            size=adapter.getCount();
        }
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        selectionListener=listener;
    }

    public Object getSelectedItem() {
        // selectedPos starts at 0, so with an adapter and no selection this returns item 0.
        return adapter==null?null:adapter.getItem(selectedPos);
    }

    public int getSelectedPosition() {
        return selectedPos;
    }

    /**
     * The flipper is rebuilt with the active page as its only child, and the listener is notified
     * at once, without the animation delay a fling uses.
     */
    public void setSelection(int position) {
        passiveView.setContent(null, 0);
        activeView.setContent(adapter.getView(position, null, activeView), getPosition(Math.max(position,0)));
        flipper.removeAllViews();
        flipper.addView(activeView);
        flipper.setDisplayedChild(0);
        fireSelected(Math.max(position,0));
    }

    private void fireSelected(int position) {
        selectedPos = position;
        // fire selection event
        if (selectionListener!=null) {
            selectionListener.onItemSelected(null, activeView, selectedPos, 0);
        }
    }

    /**
     * Clamps the selection when the data shrinks; for example, if selectedPos is 4 and the count
     * drops to 3, it becomes 2. With an empty adapter, the old page stays on screen.
     */
    private void refresh() {
        if (adapter!= null) {
            size = adapter.getCount();
        } else {
            size = 0;
        }
        if (size != 0) {
            if (selectedPos >  size-1) {
                selectedPos = size-1;
            }
            setSelection(selectedPos);
        }
    }

    /**
     * A negative velocity means the finger moved right to left and shows the next item; zero or
     * positive shows the previous one. At either end nothing happens; for example, with 3 items
     * and selectedPos 2, a leftward fling is ignored.
     */
    public void triggerFling(float velocityX) {
        if (!flingLock) {
            if (size!=0) {
                boolean doFling = false;
                if (velocityX < 0) {
                    // right to left flip
                    if (selectedPos < (size-1)) {
                        flipper.setInAnimation(getContext(), R.anim.push_left_in_fast);
                        flipper.setOutAnimation(getContext(), R.anim.push_left_out_fast);
                        passiveView.setContent(adapter.getView(selectedPos+1, null, passiveView), getPosition(selectedPos+1));
                        selectedPos++;
                        doFling = true;
                    }
                } else {
                    // left to right flip
                    if (selectedPos > 0) {
                        passiveView.setContent(adapter.getView(selectedPos-1, null, passiveView), getPosition(selectedPos-1));
                        flipper.setInAnimation(getContext(), R.anim.push_right_in_fast);
                        flipper.setOutAnimation(getContext(), R.anim.push_right_out_fast);
                        selectedPos--;
                        doFling = true;
                    }
                }
                if (doFling) {
                    flingLock = true;
                    // getPosition returns 0, so each incoming page starts scrolled to the top.
                    passiveView.scrollTo(0,getPosition(selectedPos));
                    // addView refuses a child that already has a parent, so the passive page is
                    // detached first.
                    ViewFlipper p = (ViewFlipper)passiveView.getParent();
                    if (p!=null) {
                        p.removeView(passiveView);
                    }
                    // The incoming page is added at index 1 and displayed, and then the old page
                    // at index 0 is removed. This leaves a single child, so the next fling can use
                    // the same indices.
                    flipper.addView(passiveView);
                    flipper.setDisplayedChild(1);
                    flipper.removeViewAt(0);
                    MyScrollView tmp = activeView;
                    activeView = passiveView;
                    passiveView = tmp;
                    new Handler().postDelayed(
                            new Runnable() {
                                // do the callback after the animation is done
                                public void run() {
                                    // Resetting the animations keeps the later rebuild in
                                    // setSelection from animating.
                                    flipper.setInAnimation(getContext(), R.anim.nothing);
                                    flipper.setOutAnimation(getContext(), R.anim.nothing);
                                    fireSelected(selectedPos);
                                    flingLock = false;
                                }
                            }, 350);
                }
            }
        }
    }

    private int getPosition(int position) {
        return 0;
    }

    /**
     * Both a change and an invalidation re-read the count and re-show the clamped selection.
     */
    class MyDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            refresh();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            refresh();
        }
    }

    class MyScrollView extends ScrollView {

        public MyScrollView(Context context) {
            super(context);
            // The alpha is zero, so the background is fully transparent.
            setBackgroundColor(0x00FF0000);
            setFillViewport(true);
        }

        /**
         * Stores every scroll offset in currentYpos, but only the first offset after a touch-down
         * in flingLockY, so onFling can measure how far the page moved vertically during the
         * gesture.
         */
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            currentYpos = t;
            if ( l != oldl || t != oldt ) {
                // scroll occurred, set the locky position if not set already
                // so that we can always tell how much the user has scrolled up/down
                if (flingLockY<0) {
                    flingLockY = t;
                }
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent e) {
            // Events the detector consumes never reach the ScrollView. In noVerticalScroll mode,
            // onScroll returns true, so drag moves are swallowed and the page does not scroll.
            if (!flingDetector.onTouchEvent(e)) {
                return super.dispatchTouchEvent(e);
            } else {
                return true;
            }
        }

        /**
         * Removing the incoming view from its old parent clears all of that parent's children. The
         * scroll is posted so that it runs after layout, when the content's height is known.
         */
        public void setContent(View v, final int pos) {
            removeAllViews();
            if (v != null) {
                if (v.getParent()!=null) {
                    ((ViewGroup)v.getParent()).removeAllViews();
                }
                v.setClickable(true);
                addView(v);
                post(new Runnable()
                {
                    public void run()
                    {
                        scrollTo(0,pos);
                    }
                });
            }
        }
    }

    class FlingDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e1) {
            // Returning false lets the down event through to the ScrollView, so normal scrolling
            // and clicks still start.
            flingLockY = -1;
            flingStartX = (int)e1.getX();
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // here is a way to ensure that the flings are purely horizontal
            boolean doit = true;
            // For example, if the page scrolled from 100 to 130 during the gesture, the 30 px
            // difference exceeds 16, so the fling is treated as a vertical scroll and ignored.
            if (flingLockY>-1) {
                // if we vertically scrolled more than 16 pixels,
                // assume we did a vertical scroll although we did a horizontal fling
                if (Math.abs(flingLockY - currentYpos)>16) {
                    doit = false;
                }
            }
            boolean ret = false;
            if (doit) {
                if (noVerticalScroll) {
                    activeView.computeScroll();
                    triggerFling(velocityX);
                    ret = true;
                } else {
                    float vX = velocityX >= 0 ? velocityX : -1*velocityX;
                    float vY = velocityY >= 0 ? velocityY : -1*velocityY;
                    // ensure the horizontal scrolls are more pronounced then the vertical ones
                    if (vX > vY*1.5) {
                        if (Math.abs(e1.getX()-e2.getX())>40) {
                            activeView.computeScroll();
                            triggerFling(velocityX);
                            ret = true;
                        }
                    }
                }
            }
            return ret;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Returning true consumes drag moves, which is how noVerticalScroll blocks scrolling;
            // returning false lets the ScrollView scroll normally.
            boolean ret = true;
            if (noVerticalScroll) {
                ret = true;
            } else {
                float vX = distanceX >= 0 ? distanceX : -1*distanceX;
                float vY = distanceY >= 0 ? distanceY : -1*distanceY;
                ret = false;
            }
            return ret;
        }
    }
}
