/*
 * Draws the normal radio button, then a filled, anti-aliased circle on top in a fixed colour, with
 * every size given in dp and converted through the display density.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Radio button that draws a red dot, the colour of message_new_dot, to the upper right of its
 * center.
 */
public class NewMessageDot extends RadioButton {
	private Paint paint;
    private float density;
    private Context context;
    public NewMessageDot(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public NewMessageDot(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}


	private void initialize(Context context) {
		paint = new Paint();
        this.context = context;
		paint.setColor(0xFFF44336);
		paint.setAntiAlias(true);
		// Pixels per dp; with density 2 the circle has radius 8 px, its centre 12 px right of the
		// middle and 24 px below the top.
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(getWidth() / 2 + 6f * density, 12f * density, 4 * density, paint);
	}
}
