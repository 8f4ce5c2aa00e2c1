package com.support.libs.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stands in for an empty list: a spinner while loading, or an image and a message when there is
 * no data or the network failed. Retrying on a tap is left to the owner's click listener.
 */
public class EmptyView extends LinearLayout {

    public enum State {
        LOADING, NO_DATA, NETWORK_ERROR
    }

    private State state = State.NO_DATA;
    private final ProgressBar progressBar;
    private final ImageView imageView;
    private final TextView textView;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        imageView = new ImageView(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // 8dp in pixels. For example, density 2 gives 16.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Starts in LOADING, so the spinner shows until the owner sets another state.
        setState(State.LOADING, null);
    }

    public State getState() {
        return state;
    }

    public void setState(State state, String message) {
        // An imageRes of 0 means no image.
        setState(state, message, 0);
    }

    /**
     * A null message, so the state's default text is shown.
     */
    public void setState(State state, int imageRes) {
        setState(state, null, imageRes);
    }

    /**
     * A null message gives the state's default text; an image of 0 shows no image.
     */
    public void setState(State state, String message, int imageRes) {
        this.state = state;
        // An empty message is treated like null and also gets the default text.
        if (TextUtils.isEmpty(message)) {
            message = state == State.LOADING ? "正在加载..."
                    : state == State.NETWORK_ERROR ? "网络不给力，点击重试" : "这里什么都没有";
        }
        progressBar.setVisibility(state == State.LOADING ? View.VISIBLE : View.GONE);
        // The image shows only outside LOADING. In LOADING, imageRes is ignored.
        if (state != State.LOADING && imageRes != 0) {
            imageView.setImageResource(imageRes);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        textView.setText(message);
    }
}
