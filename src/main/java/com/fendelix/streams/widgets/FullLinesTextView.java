/*
 * Limits a TextView to the number of lines that fit wholly in its current height, lowered further
 * to a user limit when one is set. The count is recomputed on each draw and passed to setMaxLines
 * only when it changes. setMaxLines(int, boolean) switches between this automatic mode and a fixed
 * limit.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fendelix.streams.Settings;

/**
 * This TextView tries to magically adjust its MaxLines value to the
 * number of lines that fully fit into its height, optionally capped
 * by a user-defined maximum.
 */
public class FullLinesTextView extends TextView {

    /**
     * Internal cache to store line count.
     */
    private int measuredLines = -1;
    /**
     * -1 means no user limit; in fixed mode it becomes Integer.MAX_VALUE.
     */
    private int userMaxLines = -1;
    private boolean magic = true;

    public FullLinesTextView(Context context) {
        super(context);
    }

    public FullLinesTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullLinesTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param maxLines Max lines
     * @param magic Enable adjusting for max lines value
     */
    public void setMaxLines(int maxLines, boolean magic) {
        userMaxLines = maxLines;
        // Leaving fixed mode for automatic mode raises the old fixed limit to 1000 before onDraw
        // applies its own count.
        if (!this.magic && magic) {
            //reset cached max lines
            super.setMaxLines(1000);
        }
        this.magic = magic;
        if (!magic) {
            if (maxLines == -1) {
                super.setMaxLines(Integer.MAX_VALUE);
            } else {
                super.setMaxLines(maxLines);
            }
        }
    }

    /**
     * This method calculates the exact number of lines that are fully visible
     * @param viewHeight height of the view in pixels
     * @return number of fully visible lines
     */
    private int measureLinesSpace(int viewHeight) {
        // The margin drops a line that only just fits. Height 100 with line height 20 gives 5.0 -
        // 0.1 = 4.9, floored to 4; height 105 gives 5.15 and 5 lines. Tablets use the larger 0.26
        // margin.
        double ret = viewHeight / (double)getLineHeight();
        if (Settings.tablet) {
            ret -= 0.26;
        } else {
            ret -= 0.1;
        }
        return (int) Math.floor(ret);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (magic) {
            int l = measureLinesSpace(getHeight());

            if (userMaxLines > -1 && userMaxLines < l) {
                l = userMaxLines;
            }
            if (l != measuredLines) {
                measuredLines = l;
                // A height too small for one full line keeps the previous limit, although the
                // cache records the new count.
                if (l > 0) {
                    super.setMaxLines(l);
                }
            }
        }
        super.onDraw(canvas);
    }
}
