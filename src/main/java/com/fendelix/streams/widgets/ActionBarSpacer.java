/*
 * Sizes an otherwise empty view to the action bar's height plus one pixel, so content laid out
 * below it starts under the bar. The height is read again from StreamsActionBar on every measure
 * and draw, and kept in a static field shared by all instances. Inside MainActivity the view also
 * gets a solid grey background.
 */
package com.fendelix.streams.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.fendelix.streams.actionbar.StreamsActionBar;
import com.fendelix.streams.activities.MainActivity;

public class ActionBarSpacer extends View {
    /**
     * Shared by every instance and rewritten by each of them; a bar height of 48 stores 49.
     */
    static int currentHeight = 0;

    Activity activity;

    public ActionBarSpacer(Context context) {
        super(context);
        if (context instanceof Activity) {
            activity = (Activity)context;
        }
        setBackgroundColorMaybe(context);
    }


    public ActionBarSpacer(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Activity) {
            activity = (Activity)context;
        }
        setBackgroundColorMaybe(context);
    }

    private void setBackgroundColorMaybe(Context context) {
        if (context instanceof MainActivity) {
            setBackgroundColor(0xff545454);
        }
    }

    private void detectActionBarHeight() {
        currentHeight = StreamsActionBar.getBarHeight() + 1;
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        detectActionBarHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The 2-pixel fallback applies only when the computed height is zero or negative.
        if (currentHeight > 0) {
            setMeasuredDimension(getMeasuredWidth(), currentHeight);
        } else {
            setMeasuredDimension(getMeasuredWidth(), 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        detectActionBarHeight();
        super.onDraw(canvas);
    }
}
