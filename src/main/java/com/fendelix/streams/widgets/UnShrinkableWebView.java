/*
 * Keeps a WebView from ever getting smaller than the largest size it has been measured at.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class UnShrinkableWebView extends WebView {
    int maxWidth = 0;
    int maxHeight = 0;

    public UnShrinkableWebView(Context context) {
        super(context);
    }

    public UnShrinkableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnShrinkableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public UnShrinkableWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    /**
     * Each pass keeps the largest width and height seen so far and reports those, e.g. measuring
     * 300 px tall and later 200 px still reports 300.
     */
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredHeight() > maxHeight) {
            maxHeight = getMeasuredHeight();
        }
        if (getMeasuredWidth() > maxWidth) {
            maxWidth = getMeasuredWidth();
        }
        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        // The suggested minimum height is raised to that largest height as well.
        int height = Math.max(maxHeight, super.getSuggestedMinimumHeight());
        return height;
    }


}
