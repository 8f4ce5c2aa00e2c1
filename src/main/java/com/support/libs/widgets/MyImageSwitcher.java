/*
 * Shows a list of images one at a time. The list can hold Uri, Drawable, String or resource-id
 * items. Each image is loaded into the hidden child view with ImageLoader, and showNext then
 * brings that child forward. Two things move position: a Handler-posted Runnable that advances it
 * every interval milliseconds while not paused, and horizontal swipes handled in onTouchEvent.
 * Both wrap around the ends of the list and update the optional indicator dots and the change
 * listener. Loading waits until currentWidth and currentHeight are positive; setLayoutParams or
 * the first onMeasure fills them, and onMeasure then loads the current image and starts the auto
 * slide.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.image.loader.ImageLoader;
import com.support.libs.R;
import com.support.libs.storage.AppConfig;

import java.util.Arrays;
import java.util.List;

public class MyImageSwitcher extends ImageSwitcher implements ViewSwitcher.ViewFactory {
	private ImageView.ScaleType scaleType;
	/**
	 * Source kind code: 0 Uri, 1 Drawable, 3 String, and 2 for anything else, which setImage
	 * treats as an Integer resource id.
	 */
	private int sourceType;
	private List<?> images;
	private int position;
	private Handler handler;
	/**
	 * Milliseconds between automatic advances; a negative value turns auto sliding off.
	 */
	private int interval = 3000;
	private boolean paused;
	private Runnable slideTask;

	/**
	 * Target size; setImage does nothing while either value is not positive.
	 */
	private int currentWidth, currentHeight;

	private int downX;
	private int downY;
	/**
	 * Absolute movement since ACTION_DOWN, updated only by ACTION_MOVE; used on release to tell a
	 * tap from a drag.
	 */
	private float deltaX;
	private float deltaY;

	private OnRefreshListener refreshListener;
	private View.OnClickListener clickListener;
	private OnChangeListener changeListener;
	private OnConflictListener conflictListener;

	/**
	 * While true, the next onMeasure reloads the current image and restarts the slide even if the
	 * size is already known.
	 */
	private boolean layoutPending = true;
	private boolean interceptTouch = true;
	private boolean showIndicator = false;
	private LinearLayout dotLayout;
	private int dotSize;
	private int dotMargin;


	public MyImageSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyImageSwitcher, 0, 0);
        // -1 marks the attribute as unset; any other value is used directly as an index into
        // ScaleType.values().
        int scaleTypeVal = ta.getInt(R.styleable.MyImageSwitcher_android_scaleType, -1);
        ta.recycle();

        if (scaleTypeVal >= 0) {
            scaleType = ImageView.ScaleType.values()[scaleTypeVal];
        }
        else {
            scaleType = ImageView.ScaleType.FIT_XY;
        }

        setFactory(this);

        handler = new Handler();
        // Advances one step, wraps from the last image to the first, and reposts itself. It stops
        // when paused or when there is no list or only one image.
        slideTask = new Runnable() {
            public void run() {
                if (paused) {
                    return;
                }
                if (images == null || images.size() == 1) {
                    return;
                }

                // With 3 images, position 2 is set to -1 so the increment below lands on 0.
                if (position >= images.size() - 1) {
                    position = -1;
                }

                ++position;
                setImage(position);
                notifyPageChanged(position);

                if (interval >= 0)
                    handler.postDelayed(slideTask, interval);
            }
        };

        // Default indicator dot size is 12 scaled by AppConfig.widthScale.
        dotSize = (int)(12 * AppConfig.widthScale);
    }

	public MyImageSwitcher(Context context) {
		this(context, null);
	}

	public void setImages(List<?> list) {
		if (list != null) {
			// Keeps the current position if the new list still reaches it; otherwise starts at 0.
			// For example, position 4 with a new list of 3 starts at 0.
			showImages(list, (position < list.size()) ? position : 0);
		}
	}

	/**
	 * position must be within the list, because list.get throws otherwise. An empty list is
	 * ignored and leaves the previous list in place.
	 */
	public void showImages(List<?> list, int position) {
		if (list.isEmpty()) {
			return;
		}
		this.position = position;
		this.images = list;

		// The source kind is decided from this one element and then applied to every index.
		Object obj = list.get(position);
		if (obj instanceof Uri)
			sourceType = 0;
		else if (obj instanceof Drawable)
			sourceType = 1;
		else if (obj instanceof String)
			sourceType = 3;
		else
			sourceType = 2;

		// If the size is not yet known this is a no-op, and the image is loaded later from
		// onMeasure.
		setImage(position);
		buildDots();
		setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds the indicator from scratch. It needs setDotLayout beforehand, and it adds no dots
	 * when the indicator is off or there is only one image.
	 */
	private void buildDots() {
		if (dotLayout == null) {
			return;
		}
		dotLayout.removeAllViews();
		int size = images.size();
		if ( !showIndicator || size <= 1) {
			return;
		}
		for (int i = 0; i < size; i++) {
			View dot = new View(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
			layoutParams.gravity = Gravity.CENTER;
			if (i != size - 1) {
				// Every dot but the last gets a right margin; a zero dotMargin falls back to
				// dotSize, giving a gap equal to one dot.
				layoutParams.rightMargin = (dotMargin == 0) ? dotSize : dotMargin;
			}
			dot.setLayoutParams(layoutParams);
			dot.setBackgroundResource(R.drawable.circle_white_selector);
			// The dot of the current position starts active.
			dot.setActivated(i == position);
			dotLayout.addView(dot);
			// Dots are added in list order, so the child index and this tag both equal the image
			// index.
			dot.setTag(Integer.valueOf(i));
		}
	}

	/**
	 * Marks only the dot at position as activated, then reports the new position to the change
	 * listener.
	 */
	private void notifyPageChanged(int position) {
		if (showIndicator && dotLayout != null) {
			int count = dotLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View dot = dotLayout.getChildAt(i);
				dot.setActivated(i == position);
			}
		}
		if (changeListener != null) {
			changeListener.onPositionChanged(position);
		}
	}

	/**
	 * An array always starts from the first image.
	 */
	public void setImages(Uri[] list) {
		showUris(list, 0);
	}

	public void showUris(Uri[] uris, int position) {
		showImages(Arrays.asList(uris), position);
	}

	public void setDotLayout(LinearLayout layout) {
		dotLayout = layout;
	}

	public void setShowIndicator(boolean show) {
		showIndicator = show;
	}

	/**
	 * Both arguments are animation resource ids; they are loaded and applied only when a context
	 * is available.
	 */
	public void setAnimations(int in, int out) {
		Context context = getContext();
		if (context != null) {
			setInAnimation(AnimationUtils.loadAnimation(context, in));
			setOutAnimation(AnimationUtils.loadAnimation(context, out));
		}
	}

	/****************** listener interfaces *****************************/
	public interface OnRefreshListener {
		/**
		 * Called with false on ACTION_DOWN and true on release. On a mostly vertical move it is
		 * called with true once vertical travel reaches 5 px.
		 */
		void onTouchState(boolean touchable);
	}
	public interface OnChangeListener {
		void onPositionChanged(int position);
	}
	public interface OnConflictListener{
		void onConflict(boolean conflict);
	}

	/**
	 * The listener is only stored, not passed to the View, so clicks come solely from tap
	 * detection in onTouchEvent.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		clickListener = l;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		changeListener = listener;
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		this.refreshListener = l;
	}

	public void setOnConflictListener(OnConflictListener l){
		this.conflictListener = l;
	}

	public void setInterceptTouchEvent(boolean flag) {
		this.interceptTouch = flag;
	}

	/**
	 * A running slide is not rescheduled here; the new interval is used from the next post.
	 */
	public void setSwitchInterval(int msec) {
		if (msec != interval) {
			interval = msec;
		}
	}

	/**
	 * Needs an attached window (a non-null window token) and more than one image. Removing
	 * callbacks before posting keeps only one pending task.
	 */
	public void startAutoSlide() {
		if (interval < 0 || images == null) {
			return;
		}
		if (images.size() > 1 && getWindowToken() != null) {
			paused = false;
			handler.removeCallbacks(slideTask);
			handler.postDelayed(slideTask, interval);
		}
	}

	/**
	 * Setting paused also makes a task that is already running return without advancing.
	 */
	public void stopAutoSlide() {
		paused = true;
		handler.removeCallbacks(slideTask);
	}

	/**
	 * The image goes into the hidden child before showNext swaps it in. Any exception, such as a
	 * failed cast, is logged and skips showNext, so the visible image stays.
	 */
	public void setImage(int index) {
		if (currentWidth <= 0 || currentHeight <= 0) {
			return;
		}
		try {
			switch (sourceType) {
			case 0:  // Uri
				Uri uri = (Uri)images.get(index);
				String path = uri.toString();
				ImageLoader.with(getContext()).load(path)
						.prepare().into((ImageView)getNextView());
				break;

			case 1:
				Drawable drawable = (Drawable)images.get(index);
				ImageLoader.with(getContext()).load(drawable)
						.prepare().into((ImageView)getNextView());
				break;

			case 2:
				// Unboxing requires an Integer here, because every element that is not a Uri,
				// Drawable or String falls into this case.
				int resId = (Integer)images.get(index);
				ImageLoader.with(getContext()).load(Integer.valueOf(resId))
						.asResource().prepare().into((ImageView)getNextView());
				break;

			case 3:
				String url = (String)images.get(index);
				ImageLoader.with(getContext()).load(url)
						.prepare().into((ImageView)getNextView());
				break;
			}
			showNext();
		} catch (Exception e) {
			Log.w("Lib.MyImageSwitcher", "Failed to set image " + index, e);
		}
	}

	/**
	 * Shows an arbitrary drawable without changing images or position.
	 */
	public void setImageDrawable(Drawable drawable) {
		ImageView imageView = (ImageView)getNextView();
		imageView.setImageDrawable(drawable);
		showNext();
	}

	/**
	 * ViewSwitcher calls this through setFactory to create its child views, each filling the
	 * switcher with the configured scale type.
	 */
	public View makeView() {
		ImageView imageView = new ImageView(getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lp);
		imageView.setScaleType(scaleType);
		return imageView;
	}

	/**
	 * Returning true makes the view take every touch sequence, even when onTouchEvent reports the
	 * event as not handled.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		return true;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		boolean swipeDetected = false;
		// Saved so a swipe that wraps back to the same index, as with one image, does not reload.
		int prev = position;

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (refreshListener != null) {
				refreshListener.onTouchState(false);
			}
			deltaY = deltaX = 0;

			downX = (int) event.getRawX();
			downY = (int) event.getRawY();

            // Stops a scrolling parent from taking over the gesture. With interception off, the
            // event gets default View handling instead.
            if (interceptTouch){
                try{
                    if (conflictListener != null) {
                        conflictListener.onConflict(true);//通知父view，此view不允许被拦截！
                    }
                    ViewParent parent = getParent();
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                catch (NullPointerException npe){
                    // do nothing
                }
            }
            else {
                return super.onTouchEvent(event);
            }
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (refreshListener != null) {
				refreshListener.onTouchState(true);
			}
			// Threshold is 30 raw pixels. For example, down at x=100 and up at x=140 gives +40, a
			// move to the previous image, so position 0 wraps to the last index.
			if (event.getRawX() - downX > 30) { // to left
				--position;
				if (position < 0) {
					position = images.size()-1;
				}
				notifyPageChanged(position);
				swipeDetected = true;
			}
			else if (event.getRawX() - downX < -30) { // to right
				++position;
				if (position > images.size()-1) {
					position = 0;
				}
				notifyPageChanged(position);
				swipeDetected = true;
			}

			if ( !swipeDetected) {
				// A tap needs both deltas under 5. A release with no MOVE events leaves them at 0,
				// so it counts as a tap when it is not a swipe.
				boolean clicked = deltaY < 5 && deltaX < 5;
				if (clicked && clickListener != null) {
					clickListener.onClick(this);
				}
			}
            else if (position != prev) {
                // Cancels the pending advance and reposts it, so a full interval passes after a
                // manual swipe.
                handler.removeCallbacks(slideTask);
                setImage(position);
				if (interval >= 0)
					handler.postDelayed(slideTask, interval);
			}

            // Lets the parent intercept touches again once the gesture ends.
            if (interceptTouch){
                try{
                    if (conflictListener != null) {
                        conflictListener.onConflict(false);//通知父view，此view可以被拦截！
                    }
                    ViewParent parent = getParent();
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                catch (NullPointerException npe){
                    // do nothing
                }
            }
			break;

		case MotionEvent.ACTION_MOVE:
			deltaX = Math.abs(event.getRawX() - downX);
			deltaY = Math.abs(event.getRawY() - downY);
            // Mostly horizontal moves are consumed at once, without notifying the refresh
            // listener.
            if (deltaX > deltaY) { // must return;
                return true;
            }
			if (refreshListener != null) {
                refreshListener.onTouchState( ! (deltaY < 5));
			}
			break;
		}

        // 相应的消息没有处理（消费）
        return interceptTouch || swipeDetected || super.onTouchEvent(event);
    }

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (AppConfig.debugEnabled)
			Log.d("Lib.MyImageSwitcher", "ImageSwitcher attached to window");
		// Makes the next measure pass after reattachment reload the image and restart the slide.
		layoutPending = true;
	}

	protected void onDetachedFromWindow() {
		// Cancels pending slide posts so nothing runs against a detached view.
		stopAutoSlide();
		super.onDetachedFromWindow();
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Static, so one value is shared by every instance. setScale divides by 400; for example, 720
	 * gives 1.8, and a 1080-pixel screen then gets a height of 600.
	 */
	private static float scale = 1.8f;
	public void setScale(float val){
		scale = val / 400f;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (AppConfig.debugEnabled) {
			Log.d("Lib.MyImageSwitcher", "ImageSwitcher width: " + getMeasuredWidth()
					+ ", height: " + getMeasuredHeight() + " desired width: " + currentWidth
					+ ", desired height: " + currentHeight);
		}
		// Once both sizes are known, only a pending layout proceeds. Otherwise any missing size is
		// taken from the measured size, and loading always proceeds.
		if (currentWidth > 0 && currentHeight > 0) {
			if ( !layoutPending) {
				return;
			}
		}
		else {
			if (currentWidth <= 0) currentWidth = getMeasuredWidth();
			if (currentHeight <= 0) currentHeight = getMeasuredHeight();
		}
		layoutPending = false;
		// set the image and start auto slide
		setImage(position);
		// Runs after the first image is requested, so sliding starts from the current position.
		startAutoSlide();
	}

	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// With a match-parent width, the height comes from the display width. A height of exactly
		// 100 selects a fixed 2.05 ratio, so 1080 px gives 526; any other height uses the shared
		// scale.
		if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
			if (params.height != 100) {
                try{
                    Log.d("Lib.MyImageSwitcher", "ImageSwitcher layout params.scale: "+
                            scale + ", height: " + currentHeight);
                    params.height = (int)(getContext().getResources().getDisplayMetrics()
                            .widthPixels/scale);
                }
                catch( Exception e ){
                }
            }
			else {
                try{
                    Log.d("Lib.MyImageSwitcher", "ImageSwitcher layout params.scale: "+
                            scale + ", height: " + currentHeight);
                    params.height = (int)(getContext().getResources().getDisplayMetrics()
                            .widthPixels/2.05f);
                }
                catch( Exception e ){

                }
            }
		}
		super.setLayoutParams(params);
		// MATCH_PARENT is replaced by AppConfig.screenWidth. A non-positive height stays as it is
		// until onMeasure fills it from the measured height.
		currentWidth = params.width;
		if (currentWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
			currentWidth = AppConfig.screenWidth;
		}
		currentHeight = params.height;
		if (AppConfig.debugEnabled) {
			Log.d("Lib.MyImageSwitcher", "ImageSwitcher layout params.width: " + currentWidth
					+ ", height: " + currentHeight);
		}
	}

	public int getCurrentWidth() {
		return this.currentWidth;
	}

	public int getCurrentHeight() {
		return this.currentHeight;
	}

	/**
	 * New values apply only when buildDots next runs.
	 */
	public void setDotSizeAndMargin(int dotSize, int margin) {
		this.dotSize = dotSize;
		this.dotMargin = margin;
	}


}
