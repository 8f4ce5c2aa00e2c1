/*
 * A RecyclerView that wraps any adapter given to setAdapter in a HeaderFooterAdapter built on this
 * view's own header and footer lists. It also guesses keyboard open or close from height changes
 * of more than 200 px and reports them to a listener.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.support.libs.adapter.HeaderFooterAdapter;

import java.util.ArrayList;

public class MyRecyclerView extends RecyclerView {
    /**
     * Passed by reference to every wrapper, so additions here show up in the current wrapper after
     * a refresh.
     */
    private ArrayList<View> headers = new ArrayList<View>();
    private ArrayList<View> footers = new ArrayList<View>();
    private HeaderFooterAdapter wrapperAdapter;
    private KeyboardStateListener keyboardListener;
    
    public interface KeyboardStateListener {
        /**
         * Both state codes are negative.
         */
        public static final int STATE_KEYBOARD_OPEN = -3;
        public static final int STATE_KEYBOARD_CLOSE = -2;

        void onKeyboardStateChanged(int state);
    }

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeader(View header) {
        headers.add(header);
        // The wrapper shares the header list, so a header added after setAdapter only needs a
        // refresh to show.
        if (wrapperAdapter != null) {
            wrapperAdapter.notifyDataSetChanged();
        }
    }

    public int getHeaderSize() {
        return headers == null ? 0 : headers.size();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Each call creates a new wrapper, so an item click listener set before this call is not
        // carried over.
        wrapperAdapter = new HeaderFooterAdapter(headers, footers, adapter);
        super.setAdapter(wrapperAdapter);
    }

    /**
     * Ignored until setAdapter has created a wrapper, so call it after setAdapter.
     */
    public void setOnItemClickListener(HeaderFooterAdapter.ItemClickListener listener) {
        if (wrapperAdapter != null) {
            wrapperAdapter.setOnItemClickListener(listener);
        }
    }

    public void setKeyboardStateListener(KeyboardStateListener listener) {
        keyboardListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // The first sizing from zero height is skipped so that it is not taken for a keyboard
        // change.
        if (oldH == 0) {
            return;
        }
        // Growing by more than 200 px reports CLOSE, and shrinking by more than 200 px reports
        // OPEN; for example, 1600 to 1000 is a drop of 600 and reports OPEN. Changes of 200 px or
        // less report nothing.
        if (h - oldH > 200) {
            if (keyboardListener != null) {
                keyboardListener.onKeyboardStateChanged(KeyboardStateListener.STATE_KEYBOARD_CLOSE);
            }
        }
        else if (oldH - h > 200) {
            if (keyboardListener != null) {
                keyboardListener.onKeyboardStateChanged(KeyboardStateListener.STATE_KEYBOARD_OPEN);
            }
        }
    }
}
