/*
 * Adapts a ListAdapter to ViewPager. setAdapter wraps it in a PagerAdapter whose pages are fresh
 * adapter views, each tagged with its position under android.R.id.summary. The page-change
 * listener installed in the constructor uses that tag to find the view for a position and forwards
 * scrolling and selection to the one OnViewChangeListener, when one is set.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Horizontal pager over a ListAdapter: each row of the adapter fills one page, and page changes
 * are reported to the OnViewChangeListener.
 */
public class HorizontalListView extends ViewPager {

    public interface OnViewChangeListener {
        void onViewChanging(View view, int position);

        void onViewChanged(View view, int position);
    }

    private OnViewChangeListener viewChangeListener;

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Installed once here; a later call to setOnPageChangeListener would replace it and stop
        // these callbacks.
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // An offset of 0 is the settled state, so onViewChanging fires only between pages.
                // position is the left page, for example 2 while moving between pages 2 and 3.
                if (viewChangeListener != null && offset > 0) {
                    viewChangeListener.onViewChanging(findPage(position), position);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (viewChangeListener != null) {
                    // The view can be null when that page is not attached.
                    viewChangeListener.onViewChanged(findPage(position), position);
                }
            }
        });
    }

    /**
     * Searches the attached children in order; pages destroyed outside the offscreen limit are not
     * found, and the result is null.
     */
    private View findPage(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The tag holds the autoboxed position, so equals compares values, not box identity.
            if (Integer.valueOf(position).equals(child.getTag(android.R.id.summary))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Overloads ViewPager.setAdapter. The page count is read live from the ListAdapter on each
     * call.
     */
    public void setAdapter(final ListAdapter adapter) {
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // With a null convertView nothing is recycled, and each page is built anew.
                View page = adapter.getView(position, null, container);
                page.setTag(android.R.id.summary, position);
                container.addView(page, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The page view is its own key object, so removing it undoes instantiateItem.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        viewChangeListener = listener;
    }
}
