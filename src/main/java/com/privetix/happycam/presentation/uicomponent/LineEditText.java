/*
 * An EditText that draws a line along its bottom edge after normal drawing, in the hint text color
 * read when the view is constructed.
 */
package com.privetix.happycam.presentation.uicomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineEditText extends EditText {

	private Paint mPaint = new Paint();

	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		// The color is captured once, so changing the hint color later does not recolor the line.
		mPaint.setColor(this.getCurrentHintTextColor());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The y coordinate is height minus 1 so the line stays inside the view's bounds; for a
		// height of 48 it is drawn at y 47.
		canvas.drawLine(0, this.getHeight()-1, this.getWidth() - 1, this.getHeight()-1, mPaint);
	}
	
}
