/*
 * Draws a bitmap image span centred vertically in its line of text. getSize widens the line's font
 * metrics around the image's midpoint, and draw shifts the canvas so the image sits halfway
 * between the line's top and bottom. Both methods read the drawable's bounds, so those bounds must
 * already be set.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 让span里的图片居中显示的ImageSpan
 * */
public class CenteredImageSpan extends ImageSpan{
	
	public CenteredImageSpan(Context context, Bitmap bitmap) {
		super(context, bitmap);
	}
	
	@Override
	public int getSize(Paint paint, CharSequence text,
			int start, int end,
			Paint.FontMetricsInt fm) {
		Drawable drawable = getDrawable();
		Rect rect = drawable.getBounds();
		if (fm != null) {
			Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
			// 以图片中线为基准调整行高
			int paintTestHeight = pfm.bottom - pfm.top;
			int spanHeight = rect.bottom - rect.top; 
			// Example: an image 40 high with text 20 high gives descent 20 - 5 = 15 and ascent
			// -(20 + 5) = -25, so the line grows to 40.
			int descent = spanHeight/2 - paintTestHeight/4; 
			int ascent = -((spanHeight/2 + paintTestHeight/4));
			
			fm.ascent = ascent;
			fm.top = ascent;
			fm.bottom = descent;
			fm.descent = descent;
		}
		
		// This is the advance width only while the bounds start at left 0.
		return rect.right;
	}
	
	@Override
	public void draw(Canvas canvas, CharSequence text,
			int start, int end, float x,
			int top, int y, int bottom, Paint paint) {
		Drawable drawable = getDrawable();
		canvas.save();
		
		Rect rectDrawable = drawable.getBounds();
		int height = bottom - top; 
		int drawableHeight = rectDrawable.bottom;
		// Example: top 0, bottom 60 and an image 40 high give an offset of 10, leaving 10 above
		// and 10 below.
		int translateVertical = (height - drawableHeight) / 2 + top; 
		
		canvas.translate(x, translateVertical);
		drawable.draw(canvas);
		canvas.restore();
	}

}
