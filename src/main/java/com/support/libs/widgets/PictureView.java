/*
 * Crops a picture: the bitmap is drawn through a matrix under a translucent mask with a clear
 * centred frame; one finger drags it, two fingers pinch-zoom it, and constrainToFrame keeps it
 * covering the frame. offsetX and offsetY hold the image centre in view pixels, scaledWidth and
 * scaledHeight its shown size, and scale the shown-to-bitmap ratio; each gesture updates them with
 * the matrix. getImage maps the frame back to bitmap coordinates and cropScaledBitmap reads that
 * region, rotated, from the file set by setImagePath, so both setImage and setImagePath are needed
 * before a crop.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.support.libs.R;
import com.support.libs.storage.AppConfig;
import com.support.libs.util.StackBlur;
import com.support.libs.util.TraceLog;

public class PictureView extends View {

	private Bitmap bitmap;
	private Bitmap processedBitmap;

	/**
	 * Degrees added up by setRotate; getImage handles only 0, 90, 180 and 270.
	 */
	private int rotation;

	public float offsetX;
	public float offsetY;
	public float scaledWidth;
	public float scaledHeight;
	private float scale;

	/**
	 * unit = view width / 480 and stroke = 2 units, so a 1080 px view gets unit 2.25 and a 4.5 px
	 * border.
	 */
	private final static int PICVIEW_WIDTH = 480;

	// the scale unit
	private float unit;
	public float strokeWidth;

	// the frame
	private float left;
	private float top;
	private float frameWidth;
	private float frameHeight;
	private Paint bitmapPaint;
	private Paint maskPaint;
	private Paint borderPaint;
	private Matrix matrix;

	private int viewWidth;
	private int viewHeight;

	private int lastTouchY;
	private int lastTouchX;
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_DRAG = 1;
	private static final int TOUCH_ZOOM = 2;
	private int touchMode = TOUCH_NONE;

	private float oldDist;
	private PointF midPoint = new PointF();

	/**
	 * Set when a pinch finger lifts, so the next single-finger move only resets lastTouchX/Y
	 * instead of jumping by the distance to the remaining finger.
	 */
	private boolean skipMove = false;

	/**
	 * When true, onDraw shows processedBitmap and getImage blurs the crop; setImage clears it.
	 */
	private boolean processed = false;

	private int title_height;

	public PictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

    /*
    /* set image from outside
    /*
    /* @param bitmap
     */
	public void setImage(Bitmap bitmap) {
		// The previous bitmap and blurred copy are recycled, so callers must not reuse a bitmap
		// once it has been replaced.
		if(this.bitmap != null) {
			this.bitmap.recycle();
		}
		if(processedBitmap != null) {
			processedBitmap.recycle();
			processedBitmap = null;
		}

		if(bitmap != null && !bitmap.isRecycled()) {
			this.bitmap = bitmap;
			imgWidth = bitmap.getWidth();
			imgHeight = bitmap.getHeight();
			// setRotate(0) keeps the accumulated rotation but recentres on the current frame;
			// layoutFrame and updateMatrix then fit the new image.
			setRotate(0f);
			this.processed = false;
			layoutFrame();
			updateMatrix();
		}
	}

    /*
    /* image blur process
    /*
    /* @param bitmap
    /* @return bitmap
     */
	private Bitmap processBitmap(Bitmap bitmap) {
		// Used by getImage only when processed is set.
		return StackBlur.blurDefault(bitmap, false);
	}


    /* initialize the view
     */
	public void init() {
		// Called from the constructor, before layout, when getWidth is 0; onSizeChanged sets unit
		// and strokeWidth again.
		unit = getWidth() / (float) PICVIEW_WIDTH;
		strokeWidth = 2 * unit;

		matrix = new Matrix();

		bitmapPaint = new Paint();
		maskPaint = new Paint();
		maskPaint.setColor(Color.BLACK);
		maskPaint.setAlpha(127);
		maskPaint.setStyle(Paint.Style.FILL);

		borderPaint = new Paint();
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStrokeWidth(strokeWidth);
		borderPaint.setAlpha(102);
		borderPaint.setStyle(Paint.Style.STROKE);

		title_height = getContext().getResources().getDimensionPixelSize(R.dimen.title_height);
	}

    /*
     * compute the crop region initially
     */
	private int topOffset;
	private int imgWidth;
	private int imgHeight;
	/**
	 * Frame size is computed only while it is 0 or less, so later images keep the first frame.
	 * Example: view 1080 × 1000, topOffset 0, title_height 100, image 1200 × 900: frameHeight 800,
	 * top (1000 − 100 − 800) / 2 = 50, frameWidth 800 × 1200 / 900 ≈ 1066.7, left ≈ 6.7.
	 */
	private void layoutFrame() {
		viewWidth = getWidth();
		viewHeight = getHeight();
		viewHeight += topOffset;
		top = (viewHeight- frameHeight) / 2;
		// A frame already sized but taller than the view is pinned to top 0.
		if(top < 0) {
			top = 0;
			if(frameHeight <= 0) {
				frameHeight = viewHeight - title_height - topOffset;
				top = (viewHeight - title_height - topOffset - viewHeight * 0.8f) / 2;
			}

		}else{
			if(frameHeight <= 0) {
				frameHeight = (viewHeight - topOffset) * 0.8f;
				top = (viewHeight - title_height - topOffset - viewHeight * 0.8f) / 2;
			}
		}
		if(frameWidth <= 0) {
			frameWidth = frameHeight * imgWidth / imgHeight;
		}
		left = (viewWidth - frameWidth)/2;
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The scale unit and frame need the laid-out size; an image set before layout is fitted now.
		unit = w / (float) PICVIEW_WIDTH;
		strokeWidth = 2 * unit;
		borderPaint.setStrokeWidth(strokeWidth);
		if(bitmap != null && !bitmap.isRecycled()) {
			layoutFrame();
			setRotate(0f);
		}
	}

    @Override
	protected void onDraw(Canvas canvas) {
		// lay out the frame lazily, once the view has been measured
		if(left == 0)
			layoutFrame();

		if(bitmap != null && !bitmap.isRecycled()) {
			if(!processed) {
				canvas.drawBitmap(bitmap, matrix, bitmapPaint);
			}else{
				if(processedBitmap != null && !processedBitmap.isRecycled()) {
					canvas.drawBitmap(processedBitmap, matrix, bitmapPaint);
				}
			}
			// The four rectangles darken everything outside the frame: full-height strips left and
			// right of it and strips above and below it; the border goes on last.
			canvas.drawRect(0, 0, left, viewHeight, maskPaint);
			canvas.drawRect(left, 0, left + frameWidth, top, maskPaint);
			canvas.drawRect(left + frameWidth, 0, getWidth(), viewHeight, maskPaint);
			canvas.drawRect(left, top + frameHeight, left + frameWidth, viewHeight, maskPaint);

			canvas.drawRect(left, top, left + frameWidth, top + frameHeight, borderPaint);
		}

		// Requests another draw each time, so onDraw keeps running while the view is shown.
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getPointerCount() == 1){
			int actionY = (int) event.getY();
			int actionX = (int) event.getX();

			// These locals shadow the fields, so the fields are reached through this. here; in the
			// two-finger branch offsetX and offsetY are the fields.
			int offsetY = 0;
			int offsetX = 0;

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastTouchY = actionY;
					lastTouchX = actionX;
					break;
				case MotionEvent.ACTION_MOVE:
					if(skipMove){
						lastTouchY = actionY;
						lastTouchX = actionX;
						skipMove = false;
					}else{
						offsetX = actionX - lastTouchX;
						offsetY = actionY - lastTouchY;

						lastTouchY = actionY;
						lastTouchX = actionX;

						this.offsetX += offsetX;
						this.offsetY += offsetY;
					}

					// On a skipped move both deltas are 0; constrainToFrame pulls the image back
					// if a drag uncovered the frame.
					matrix.postTranslate(offsetX, offsetY);
					constrainToFrame();
					break;
			}
		}else if (event.getPointerCount() == 2) {
		
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {// single touch
					touchMode = TOUCH_DRAG;
				}else {// zoom in/out
					oldDist = getFingerSpacing(event);
					// Pinching starts only with fingers over 10 px apart, keeping newDist /
					// oldDist away from tiny divisors.
					if (oldDist > 10f) {
						calculateMidPoint(midPoint, event);
						touchMode = TOUCH_ZOOM;
					}
				}
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				touchMode = TOUCH_NONE;
				skipMove = true;
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (touchMode == TOUCH_ZOOM){
					float newDist = getFingerSpacing(event);
					if (newDist > 10.0f && bitmap != null && !bitmap.isRecycled()) {
						// Ratio to the previous event's spacing, e.g. 200 px to 220 px gives 1.1;
						// oldDist then moves on so steps compound.
						float newScale = newDist / oldDist;

						oldDist = newDist;


						// Shrinking stops once either side is within 2 px of the frame; a step
						// that would go below it resets to the fitted size.
						if(newScale < 1) {
							if(scaledWidth <= frameWidth + 2 || scaledHeight <= frameHeight + 2) {
								break;
							}
						}

						scaledWidth *= newScale;
						scaledHeight *= newScale;

						if(scaledWidth < frameWidth + 2 || scaledHeight < frameHeight + 2) {
							updateMatrix();
							break;
						}

						scale *= newScale;
						constrainToFrame();
						// Scaling about the image centre leaves that centre in place.
						matrix.postScale(newScale, newScale,
								offsetX, offsetY);
					}
				}
				break;
			default:
				break;
			}

		}
		
		return super.onTouchEvent(event);
	}

    /*
    /* rotate the image with specified amount
    /*
    /* @param rotate
     */
	public void setRotate(float rotate) {
		this.rotation += rotate;

		// Only exactly 360 wraps, e.g. four calls with 90 give 0.
		if(this.rotation == 360){
			this.rotation = 0;
		}

		offsetX = frameWidth / 2 + left;
		offsetY = frameHeight / 2 + top;

		updateMatrix();
	}

	private void updateMatrix() {
		if(bitmap != null && !bitmap.isRecycled()) {
			if(rotation == 90 || rotation == 270){
				scaledWidth = (float) bitmap.getHeight();
				scaledHeight = (float) bitmap.getWidth();
			}else{
				scaledWidth = (float) bitmap.getWidth();
				scaledHeight = (float) bitmap.getHeight();
			}

			float t_scaleH;
			float t_scaleV;
			if (scaledWidth > scaledHeight) {
				t_scaleH = frameHeight / (scaledHeight - 2);
				t_scaleV = frameWidth / (scaledWidth - 2);
			}else {
				t_scaleH = frameWidth / (scaledWidth - 2);
				t_scaleV = frameHeight / (scaledHeight - 2);
			}

			// The larger ratio makes the image cover the frame on both axes, and the 2 px taken
			// off leaves about 1 px overlap per side. Example: 1200 × 900 bitmap, 1066.7 × 800
			// frame: 800 / 898 ≈ 0.8909 beats 1066.7 / 1198 ≈ 0.8904, so the shown size is about
			// 1069 × 802.
			if(t_scaleH > t_scaleV)
				scale = t_scaleH;
			else
				scale = t_scaleV;

			scaledWidth *= scale;
			scaledHeight *= scale;

			float bitmapWidth = bitmap.getWidth() * scale;
			float bitmapHeight = bitmap.getHeight() * scale;

			matrix.reset();
			matrix.setScale(scale, scale);
			// Rotates about the scaled bitmap's centre, then moves that centre to (offsetX,
			// offsetY).
			matrix.postRotate(rotation, bitmapWidth / 2, bitmapHeight / 2);
			matrix.postTranslate(offsetX - bitmapWidth / 2, offsetY - bitmapHeight / 2);

			constrainToFrame();
		}
	}

	/**
	 * Keeps each image edge at least 1 px beyond the frame, moving the centre and the matrix by
	 * the same amount. Example: left 100, shown width 800, offsetX 550: the image starts at 150,
	 * past 99, so it moves −51 and offsetX becomes 499.
	 */
	private void constrainToFrame() {
		float correctX = 0;
		float correctY = 0;

		// scaled bitmap should always cover the frame region
		if(offsetX - scaledWidth/ 2 > left - 1){
			correctX = (left - 1) - (offsetX - scaledWidth / 2);
			offsetX = left - 1 + scaledWidth / 2;
		}else if(offsetX + scaledWidth / 2 < left + frameWidth + 1){
			correctX = (left + frameWidth + 1) - (offsetX + scaledWidth / 2);
			offsetX = left + frameWidth + 1 - scaledWidth / 2;
		}

		if(offsetY - scaledHeight/ 2 > top - 1){
			correctY = (top - 1) - (offsetY - scaledHeight / 2);
			offsetY = top - 1 + scaledHeight / 2;
		}else if(offsetY + scaledHeight / 2 < top + frameHeight + 1){
			correctY = (top + frameHeight + 1) - (offsetY + scaledHeight / 2);
			offsetY = top + frameHeight + 1 - scaledHeight / 2;
		}

		if(correctX != 0 || correctY != 0)
			matrix.postTranslate(correctX, correctY);
	}

	/** Determine the space between the first two fingers */
	private float getFingerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void calculateMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

    /**
    * get exact bitmap with the same region as we cropped
    *
    * @return Bitmap
     */
	public Bitmap getImage() {

		if(this.bitmap == null)
			return null;

		// Null when zoomed below the frame or, unless the image still sits at its default centre
		// filling the frame exactly, when any frame edge lies outside the image.
		if(frameWidth > scaledWidth || frameHeight > scaledHeight)
			return null;

		if((offsetX != getWidth() / 2 || offsetY != (viewHeight - title_height) / 2
				|| scaledWidth != frameWidth
				|| scaledHeight != frameHeight)
				&& ((left - offsetX + scaledWidth / 2 < 0)
				|| (top - offsetY + scaledHeight / 2 < 0)
				|| (offsetX + scaledWidth / 2 - frameWidth - left < 0)
				|| (offsetY + scaledHeight / 2 - top - frameHeight < 0)))
			return null;

		int x = 0, y = 0, w = 0, h = 0;

		switch (rotation) {
			case 0:
				// Frame offset from the image's top-left, divided by scale, in bitmap pixels: with
				// offsetX 540 in the example, (6.7 − 5.5) / 0.891 ≈ 1.3 gives x 1, and w ≈ 1197.
				x = (int) ((left - offsetX + scaledWidth / 2) / scale);
				y = (int) ((top - offsetY + scaledHeight / 2) / scale);
				w = (int) (frameWidth / scale);
				h = (int) (frameHeight / scale);
				break;

			case 90:
				// Rotated images measure from the edges that land on the bitmap's top-left, and w
				// and h swap.
				x = (int) ((top - offsetY + scaledHeight / 2) / scale);
				y = (int) ((offsetX + scaledWidth / 2 - left - frameWidth) / scale);
				w = (int) (frameWidth / scale);
				h = (int) (frameHeight / scale);
				int temp = w;
				w = h;
				h = temp;
				break;

			case 180:
				x = (int) ((offsetX + scaledWidth / 2 - left - frameWidth) / scale);
				y = (int) ((offsetY + scaledHeight / 2 - top - frameHeight) / scale);
				w = (int) (frameWidth / scale);
				h = (int) (frameHeight / scale);
				break;

			case 270:
				x = (int) ((offsetY + scaledHeight / 2 - top - frameHeight) / scale);
				y = (int) ((left - offsetX + scaledWidth / 2) / scale);
				w = (int) (frameWidth / scale);
				h = (int) (frameHeight / scale);
				temp = w;
				w = h;
				h = temp;
				break;
		}


		Bitmap mbitmap;
		try {
			// At 0 or 180 degrees, a crop within 2 px of the full width starting at x 1 or less
			// snaps to the full width from 0, e.g. w 1198 of 1200.
			if((imgWidth - w) <= 2) {
				if(x <= 1 && (rotation == 0 || rotation == 180)) {
					w = imgWidth;
					x = 0;
				}
			}

			mbitmap = this.cropScaledBitmap(x, y, w, h, matrix);
		}catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		try {
			if(processed) {
				Bitmap processedBMP =  processBitmap(mbitmap);
				if(mbitmap != null) {
					mbitmap.recycle();
				}
				mbitmap = processedBMP;
			}
			return mbitmap;
		}catch (Exception ex) {
			ex.printStackTrace();
		}

		return mbitmap;
	}

    /*
    /* crop picture initially by get the upper-left corner coordinate,
    /* the cropped width and height(assume that the image is not rotated)
    /*
    /* @param left
    /* @param top
    /* @param width
    /* @param height
     */
	public Bitmap cropScaledBitmap(int left, int top, int width, int height, Matrix matrix) {

		Bitmap bmp = null;
		try {
			RectF origin = new RectF();
			origin.setEmpty();
			
			BitmapRegionDecoder lDecoder = BitmapRegionDecoder.newInstance(imagePath, true); 
			
            origin.right = lDecoder.getWidth();
            origin.bottom = lDecoder.getHeight();

            float temp;
			// Both branches divide by the bitmap's own width, so temp is file pixels per bitmap
			// pixel, e.g. 4000 / 1200 ≈ 3.33.
			if(rotation == 0 || rotation == 180)
				temp = origin.right / (scaledWidth / scale);
			else
				temp = origin.right / (scaledHeight / scale);

            // Compound assignment truncates to int, e.g. x 1 with temp 3.33 becomes 3.
            left *= temp;
            top *= temp;
            width *= temp;
            height *= temp;

            if(AppConfig.debugEnabled) {
            	TraceLog.debug("TH.PictureView",
            			"getScaleBitmap params: originW=" + (int) origin.right 
            			+ ", originH=" + (int) origin.bottom 
            			+ ", rotate=" + rotation
                        + ", cutX=" + left
                        + ", cutY=" + top
                        + ", cutW=" + width
                        + ", cutH=" + height);
            }

			// A region past the right edge shifts left, or takes the full width from 0 if wider
			// than the file; e.g. file 4000, left 3000, width 1500 gives left 2500. The same holds
			// vertically.
			if(left + width > origin.right) {
				if(width > origin.right){
					left = 0;
					width = (int) origin.right;
				}else{
					left = (int) (origin.right - width);
				}
			}
			
			if(top + height > origin.bottom) {
				if(height > origin.bottom){
					top = 0;
					height = (int) origin.bottom;
				}else{
					top = (int) (origin.bottom - height);
				}
			}

			bmp = lDecoder.decodeRegion(new Rect(left, top, left + width, top + height), null);
			lDecoder.recycle();

			if(bmp == null) {
				try {
					bmp = Bitmap.createBitmap(bitmap, left, top, width, height, matrix, true);
				}catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			
			// Decoded regions are unrotated, so the shown turn is applied here, recycling the
			// unrotated copy.
			if(bmp != null && !bmp.isRecycled() && rotation != 0) {
	            Matrix m = new Matrix();
	            m.postRotate(rotation);
	            Bitmap rotateBitamp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	            bmp.recycle();
	            bmp = rotateBitamp;
			}
		}catch (Throwable ex) {
			// Any failure, including a decoder that can't be created, is logged and bmp, possibly
			// null, is returned.
			TraceLog.error("TH.PictureView", "Failed to decode bitmap", ex);
			return bmp;
		}

		return bmp;
	}

	private String imagePath;
	/**
	 * Must be the same picture as the bitmap given to setImage, since crop coordinates are scaled
	 * from one to the other.
	 */
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

}
