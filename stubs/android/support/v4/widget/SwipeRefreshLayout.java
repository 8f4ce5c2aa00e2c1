// Stand-in for android.support.v4.widget.SwipeRefreshLayout (a support-v4 class that r7 lacks; no registry
// serves a later support-v4). Holds one content child; pulling it down while it is at its top shows a progress
// indicator and calls onRefresh. setRefreshing(true) from code only shows the indicator.
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar progress;
    private final int touchSlop;
    private final int triggerDistance;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (64 * density);
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(GONE);
        LayoutParams lp = new LayoutParams((int) (40 * density), (int) (40 * density),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = (int) (16 * density);
        addView(progress, lp);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        progress.setVisibility(refreshing ? VISIBLE : GONE);
        if (refreshing) {
            progress.bringToFront();
        }
    }

    /**
     * Only the first colour tints the spinner here; the support library's layout cycles its
     * progress arrow through all the colours given.
     */
    public void setColorSchemeColors(int... colors) {
        if (colors.length > 0) {
            progress.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
        }
    }

    private boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != progress) {
                return child.canScrollVertically(-1);
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            return false;
        }
        track(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        // Nothing follows the finger in this stub, and the indicator appears only on a release
        // more than 64dp below the touch-down point. The support library's layout instead draws
        // its spinner moving down with the pull.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && dragging && ev.getY() - downY > triggerDistance) {
            dragging = false;
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh();
            }
            return true;
        }
        track(ev);
        return true;
    }

    private void track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
    }

    /** Like the real layout with a plain (non nested-scrolling) child: a child's request does not stop the pull. */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
