// Stand-in for android.support.v7.widget.LinearLayoutManager (support library v7, served by no registry).
// The RecyclerView stand-in always lays out a vertical list; this reports which adapter positions are shown
// (-1 when none is).
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;

    private int orientation = VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        // The value is only stored and never read, so HORIZONTAL changes nothing here, while the
        // support library's LinearLayoutManager lays the items out in a row.
        this.orientation = orientation;
    }

    public int findFirstVisibleItemPosition() {
        return getChildCount() == 0 ? -1 : recyclerView.list.getFirstVisiblePosition();
    }

    public int findLastVisibleItemPosition() {
        return getChildCount() == 0 ? -1 : recyclerView.list.getLastVisiblePosition();
    }

    public int findFirstCompletelyVisibleItemPosition() {
        for (int i = 0; i < getChildCount(); i++) {
            if (completelyVisible(i)) {
                return recyclerView.list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    public int findLastCompletelyVisibleItemPosition() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (completelyVisible(i)) {
                return recyclerView.list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    private boolean completelyVisible(int index) {
        ListView list = recyclerView.list;
        View child = list.getChildAt(index);
        return child.getTop() >= list.getPaddingTop()
                && child.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
