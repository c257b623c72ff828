/*
 * Linear layout that draws a 4dp light-grey vertical divider at its horizontal centre, over its
 * children, covering the middle half of its height.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class TabBarLinearLayout extends LinearLayout
{
	public TabBarLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Without this a layout has nothing of its own to draw and its draw pass can be skipped,
		// so the divider would not appear.
		setWillNotDraw(false);
	}

	public TabBarLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public TabBarLinearLayout(Context context) {
		super(context);
		setWillNotDraw(false);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first so the divider sits on top of them.
		super.draw(canvas);

		int width = this.getWidth()/2;
		int height = this.getHeight();
		
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#FFD2D2D2"));
		
		WindowManager man = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		man.getDefaultDisplay().getMetrics(metrics);
		float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
		
		// A quarter of the height is trimmed from each end; e.g. height 200 gives a line from y 50
		// to 150.
		float heightPercent = (float)(height*.25);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawLine(width, 0.0f + heightPercent, width, this.getHeight() - heightPercent, paint);
	}
}
