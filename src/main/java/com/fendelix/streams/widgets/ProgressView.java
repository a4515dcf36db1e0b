/*
 * Draws one filled slot that marks the current position among `size` equal slots across the view's
 * width. init must be called with a Stream before anything is drawn, because it builds the paint
 * from the stream's title colour. setSize, setPos and clear only store values and request a redraw
 * through postInvalidate.
 */
package com.fendelix.streams.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fendelix.streams.model.Stream;

public class ProgressView extends View {

	private Paint paint;
	private int pos;
	private int size;
	boolean initialized = false;
	
	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public void init(Context context, Stream stream) {
		paint = new Paint();
		float[] hsv = new float[3];
		Color.colorToHSV(stream.getPrefsTitleColor(), hsv);
		// Keeps the hue and saturation of the title colour but fixes the brightness at 0.6, which
		// gives a darker shade of it.
		hsv[2] = 0.6f;
		paint.setColor(Color.HSVToColor(hsv));
		paint.setAlpha(230);
		initialized = true;
		
	}
	
	public void clear() {
		pos = 0;
		size = 0;
		postInvalidate();
	}
	
	public void setSize(int size) {
		this.size = size;
		postInvalidate();
	}
	
	public void setPos(int pos) {
		this.pos = pos;
		postInvalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!initialized) return;
		// With fewer than two slots nothing is drawn, which also keeps the division below from
		// dividing by zero.
		if (size < 2) return;
		// Integer division: a width of 320 with size 3 gives 106-pixel slots, so pos 1 covers 106
		// to 212 and the last 2 pixels are never filled.
		int dotSize = getMeasuredWidth() / size;
		canvas.drawRect(pos * dotSize, 0, (pos + 1) * dotSize, getMeasuredHeight(), paint);
	}
}
