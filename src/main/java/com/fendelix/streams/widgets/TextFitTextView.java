/*
 * A TextView that, after setRefitText, changes its text size so that one line of its text fits the
 * available width. refitText binary-searches between minSize and maxSize on a copy of the view's
 * paint. It runs again when the text changes, when the width changes and on each measure. Until
 * setRefitText is called, the view acts as a plain TextView.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class TextFitTextView extends TextView {
	
    /**
     * A copy of the view's paint, used to measure text at trial sizes without changing the
     * displayed text.
     */
    private Paint mTestPaint = null;
    private boolean isRefitText = false;
    float maxSize = 100;
    float minSize = 10;
    
    public TextFitTextView(Context context) {
        super(context);
        initialise();
    }
    public TextFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    private void initialise() 
    {
    	mTestPaint = new Paint();
    	mTestPaint.set(getPaint());
    }
    
    /* Re size the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    private void refitText(String text, int textWidth) 
    { 
        if (textWidth <= 0) 
            return;
        
        // Padding is subtracted so that the text fits the content area.
        int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
        
        float hi = maxSize;
        float lo = minSize;
        mTestPaint.set(getPaint());
        
        // With sizes 10 to 100, text too wide at 100 sets hi = 100 and tries 55. Each test halves
        // the gap until it is 0.5 or less.
        float testSize = maxSize;
        do
        {
            mTestPaint.setTextSize(testSize);
            float measuredText = mTestPaint.measureText(text);
            if (measuredText >= targetWidth)
                hi = testSize; // too big
            else
                lo = testSize; // too small
            testSize = (hi+lo)/2;
        } while ((hi - lo) > 0.5f && lo >= minSize);
        
        // Use lowerbound to ensure it fits.
        float size = Math.max(lo, minSize);
        // The size is in raw pixels, not sp.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {

    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	if (isRefitText) {
	    	int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
	        int height = getMeasuredHeight();
	        refitText(this.getText().toString(), parentWidth);
	        // The width comes from the spec size, and the height comes from the normal TextView
	        // measure.
	        this.setMeasuredDimension(parentWidth, height);
    	}
    }
    
    @Override 
    protected void onTextChanged(final CharSequence text, final int start, 
        final int before, final int after) 
    {
    	if (isRefitText) {
    		// getWidth is 0 before layout, and refitText returns early in that case.
    		refitText(text.toString(), this.getWidth());
    	}
    }
    
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)  {
     // Height-only changes do not refit.
     if (isRefitText && w != oldw) {
         refitText(this.getText().toString(), w);
     }
    }

    public void setRefitText(CharSequence text, float minTextSize, float maxTextSize) {
    	isRefitText = true;
        this.minSize =  minTextSize;
        this.maxSize = maxTextSize;
    	setText(text);
    }
    
}
