/*
 * Draws its image through drawMatrix so the user can pinch to zoom, drag to pan and tap to click.
 * The first global layout that finds a drawable fits and centers the image and records that scale
 * as initScale. onScale, driven by the ScaleGestureDetector that onTouch feeds, keeps the zoom
 * between 0.8 and 3 times initScale. A pinch that ends below initScale starts an animator that
 * grows the image back to initScale around the view center. Dragging pans only along axes where
 * the image is larger than the view, and at a horizontal edge the parent may take the touch events
 * back.
 */
package com.valrara.showyu.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.support.libs.util.TraceLog;

public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {
	private static final String TAG = ZoomImageView.class.getSimpleName();

	private float initScale = 1.0f;
	/**
	 * Stays true until a layout pass happens with a drawable present, so the fitting in
	 * onGlobalLayout runs only once.
	 */
	private boolean needInit = true;
	/**
	 * Reused by getScale to read matrix entries without allocating.
	 */
	private final float[] matrixValues = new float[9];
	private ScaleGestureDetector scaleDetector = null;
	private final Matrix drawMatrix = new Matrix();

	/**
	 * Each animator frame multiplies the scale by 1% until the next step would pass initScale or
	 * the animation reaches its last frame.
	 */
	private final float scaleStep = 1.01f;
	private ValueAnimator animator = new ValueAnimator();
	private boolean animating;

	private boolean dragging;
	/**
	 * True from ACTION_DOWN until the gesture drags past the touch slop or adds a second finger;
	 * it decides whether ACTION_UP counts as a click.
	 */
	private boolean tapped;
	private int touchSlop;
	/**
	 * Pointer count of the previous event. A change resets the drag reference, so the focus jump
	 * between finger sets is not applied as a pan.
	 */
	private int lastPointerCount;
	private float lastFocusX;
	private float lastFocusY;

	/**
	 * Set on each drag step and read by clampTranslation, which skips any axis on which the image
	 * is smaller than the view.
	 */
	private boolean verticalScrollable = true;
	private boolean horizontalScrollable = true;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, this);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.setOnTouchListener(this);

		setupAnimator();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float currentScale = getScale();
		float scale = detector.getScaleFactor();
		if (getDrawable() != null) {
			// A pinch is applied only when it moves toward a limit not yet reached: zooming in
			// below 3x initScale, or zooming out above 0.8x initScale.
			if (currentScale < initScale * 3.0f && scale > 1.0f
					|| currentScale > initScale * 0.8f && scale < 1.0f) {
				// The factor is cut so the result lands on the limit: with initScale 1, current
				// 2.5 and factor 1.5, the product 3.75 exceeds 3, so the factor becomes 1.2 and
				// the scale ends at exactly 3.
				if (scale * currentScale < initScale * 0.8f) {
					scale = (initScale * 0.8f) / currentScale;
				}
				if (scale * currentScale > initScale * 3.0f) {
					scale = (3.0f * initScale) / currentScale;
				}

				drawMatrix.postScale(scale, scale, detector.getFocusX(),
						detector.getFocusY());
				// Scaling around the finger focus can shift the image off the view or off center,
				// so the translation is corrected before the matrix is applied.
				fixTranslation();
				setImageMatrix(drawMatrix);
			}
		}
		return true;
	}

	private void fixTranslation() {
		float deltaX = 0, deltaY = 0;
		RectF rect = getMatrixRectF();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// Along an axis where the image covers the view, a gap at either edge is closed by
		// shifting that edge back to the border.
		if (rect.width() >= viewWidth) {
			if (rect.left > 0) {
				deltaX = -rect.left;
			}
			if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		if (rect.height() >= viewHeight) {
			if (rect.top > 0) {
				deltaY = -rect.top;
			}
			if (rect.bottom < viewHeight) {
				deltaY = viewHeight - rect.bottom;
			}
		}

		// Along an axis where the image is smaller, it is centered instead: with a 1000 px view
		// and an image spanning 100 to 500, deltaX = 500 - 500 + 200 = 200, which moves the image
		// to 300..700.
		if (rect.width() < viewWidth) {
			deltaX = viewWidth * 0.5f - rect.right + 0.5f * rect.width();
		}
		if (rect.height() < viewHeight) {
			deltaY = viewHeight * 0.5f - rect.bottom + 0.5f * rect.height();
		}
		TraceLog.debug(TAG, "deltaX = " + deltaX + " , deltaY = " + deltaY);
		drawMatrix.postTranslate(deltaX, deltaY);
	}

	private RectF getMatrixRectF() {
		Matrix matrix = drawMatrix;
		RectF rectF = new RectF();
		Drawable d = getDrawable();
		// Without a drawable the rectangle stays all zero.
		if (d != null) {
			rectF.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(rectF);
		}
		return rectF;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Only a pinch that ends below initScale springs back, and the animating flag keeps a
		// second start from overlapping a running animation.
		if (getScale() < initScale && !animating) {
			animator.start();
		}
	}

	private void setupAnimator() {
		animator.setFloatValues(new float[] { 0.0f, 1.0f });
		animator.setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The animated value is unused. Each frame scales relative to the current scale,
				// the last frame lands on initScale, and once initScale is reached the remaining
				// frames do nothing.
				float currentScale = getScale();
				if (currentScale < initScale) {
					if (currentScale * scaleStep < initScale && animation.getAnimatedFraction() < 1f) {
						drawMatrix.postScale(scaleStep, scaleStep,
								getWidth() / 2, getHeight() / 2);
					} else {
						drawMatrix.postScale(initScale / currentScale, initScale
								/ currentScale, getWidth() / 2, getHeight() / 2);
					}
					setImageMatrix(drawMatrix);
				}
			}
		});
		// The start and end callbacks keep the animating flag in step with the animator for
		// onScaleEnd.
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
			}

			@Override
			public void onAnimationStart(Animator animation) {
				animating = true;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		scaleDetector.onTouchEvent(event);

		// The gesture focus is the average of all pointer positions, so one-finger and two-finger
		// drags are tracked the same way.
		float x = 0, y = 0;
		final int pointerCount = event.getPointerCount();
		for (int i = 0; i < pointerCount; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x = x / pointerCount;
		y = y / pointerCount;

		if (pointerCount != lastPointerCount) {
			dragging = false;
			lastFocusX = x;
			lastFocusY = y;
		}
		lastPointerCount = pointerCount;
		if (pointerCount > 1) {
			tapped = false;
		}

		RectF rect = getMatrixRectF();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// When the image is larger than the view, the parent is told not to intercept, so a
			// scrolling parent does not take over the pan.
			if (rect.width() > getWidth() || rect.height() > getHeight()) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			tapped = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			TraceLog.debug(TAG, "ACTION_UP");
			// Zeroing the pointer count makes the next ACTION_DOWN reset the drag reference.
			lastPointerCount = 0;
			// A single finger that neither dragged nor pinched is a tap, handed on as a click.
			if (tapped && event.getAction() == MotionEvent.ACTION_UP) {
				performClick();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (rect.width() > getWidth() || rect.height() > getHeight()) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			TraceLog.debug(TAG, "ACTION_MOVE");
			float dx = x - lastFocusX, dy = y - lastFocusY;
			if (!dragging) {
				// Once the movement from the reference reaches the touch slop, the gesture stays a
				// drag until the pointer count changes.
				dragging = exceedsTouchSlop(dx, dy);
			}
			tapped &= !dragging;

			if (dragging && getDrawable() != null) {
				// At the left edge while moving right, or at the right edge while moving left, the
				// parent may intercept again and take the swipe.
				if (getMatrixRectF().left == 0 && dx > 0) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
				if (getMatrixRectF().right == getWidth() && dx < 0) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}

				verticalScrollable = true;
				horizontalScrollable = true;

				// An axis on which the image is smaller than the view is locked: its delta is
				// dropped and clampTranslation skips it.
				if (rect.width() < getWidth()) {
					horizontalScrollable = false;
					dx = 0;
				}
				if (rect.height() < getHeight()) {
					verticalScrollable = false;
					dy = 0;
				}

				drawMatrix.postTranslate(dx, dy);
				clampTranslation();
				setImageMatrix(drawMatrix);
			}

			// Until a drag starts, the reference stays at the gesture start so that slow movement
			// still adds up to the touch slop.
			if (dragging) {
				lastFocusX = x;
				lastFocusY = y;
			}

			break;
		default:
			break;
		}

		return true;
	}

	public final float getScale() {
		// Only uniform postScale calls change the matrix scale, so the x scale entry stands for
		// the whole scale.
		drawMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registers for layout passes so onGlobalLayout can fit the image once the view has a
		// size.
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
		if (needInit) {
			Drawable d = getDrawable();
			if (d != null) {
				TraceLog.debug(TAG,
						d.getIntrinsicWidth() + " , " + d.getIntrinsicHeight());
				float scale = 1;
				int viewWidth = getWidth();
				int viewHeight = getHeight();
				int drawableWidth = d.getIntrinsicWidth();
				int drawableHeight = d.getIntrinsicHeight();
				// The branches pick one fit. A 2160x1000 drawable in a 1080x1920 view is only too
				// wide, so scale = 1080 / 2160 = 0.5. A 540x480 drawable is smaller on both axes,
				// so it is enlarged by min(2.0, 4.0) = 2.0. A drawable that exactly matches one
				// side and is smaller on the other keeps scale 1.
				if (drawableWidth > viewWidth && drawableHeight <= viewHeight) {
					// 图片宽度大于屏幕，缩放
					scale = viewWidth * 1.0f / drawableWidth;
				}
				if (drawableHeight > viewHeight && drawableWidth <= viewWidth) {
					// 图片高度大于屏幕，缩放
					scale = viewHeight * 1.0f / drawableHeight;
				}
				if (drawableWidth > viewWidth && drawableHeight > viewHeight) {
					// 宽高都大于屏幕，对比缩放
					scale = Math
							.min(viewWidth * 1.0f / drawableWidth, viewHeight
									* 1.0f / drawableHeight);
				}
				if (drawableWidth < viewWidth && drawableHeight < viewHeight) {
					// 宽高都小于屏幕，对比放大
					scale = Math
							.min(viewWidth * 1.0f / drawableWidth, viewHeight
									* 1.0f / drawableHeight);
				}

				initScale = scale;
				TraceLog.debug(TAG, "initScale = " + initScale);

				// The drawable is first centered at its natural size and then scaled about the
				// view center, which keeps it centered; the offsets use integer division.
				drawMatrix.postTranslate((viewWidth - drawableWidth) / 2,
						(viewHeight - drawableHeight) / 2);
				drawMatrix.postScale(scale, scale, getWidth() / 2,
						getHeight() / 2);
				setImageMatrix(drawMatrix);
				needInit = false;
			}
		}
	}

	// Keeps the image edges from leaving the view borders while dragging
	private void clampTranslation() {
		RectF rect = getMatrixRectF();
		float width = getWidth(), height = getHeight();
		float deltaX = 0, deltaY = 0;
		if (rect.top > 0 && verticalScrollable) {
			deltaY = -rect.top;
		}
		// The bottom check runs after the top one and overrides it when both edges show a gap;
		// right overrides left in the same way.
		if (rect.bottom < height && verticalScrollable) {
			deltaY = height - rect.bottom;
		}
		if (rect.left > 0 && horizontalScrollable) {
			deltaX = -rect.left;
		}
		if (rect.right < width && horizontalScrollable) {
			deltaX = width - rect.right;
		}

		drawMatrix.postTranslate(deltaX, deltaY);
	}

	private boolean exceedsTouchSlop(float dx, float dy) {
		// The distance is Euclidean, so a diagonal move of 6 and 8 px counts as 10 px against the
		// slop.
		return Math.sqrt(dx * dx + dy * dy) >= touchSlop;
	}

}
