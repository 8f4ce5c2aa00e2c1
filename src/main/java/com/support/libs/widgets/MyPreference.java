/*
 * A Preference drawn with a custom layout. Its row background follows its position in a group
 * (top, middle, bottom or solo), and it can show a right-arrow widget. The user's click listener
 * is kept in userClickListener. When the preference has an intent, getView installs one shared
 * handler that clears the checked state, lets the user's listener handle the click first, and
 * otherwise starts the intent. Without an intent, the user's listener is installed directly.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.support.libs.R;
import com.support.libs.util.CommonUtils;
import com.support.libs.util.TraceLog;

public class MyPreference extends Preference {
    /**
     * Read from the showWidget attribute, default true; it also decides whether the arrow widget
     * layout is set.
     */
    private boolean showWidget;
    /**
     * Cleared in each getView and set again in onBindView, so widget updates before binding do
     * nothing.
     */
    private ViewGroup widgetFrame;
    /**
     * 0 top, 1 middle, 2 bottom; any other value, including the default 3, gives the solo
     * background.
     */
    private int position;
    private boolean checked;
    private OnPreferenceClickListener userClickListener;

    public MyPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.preference_layout);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PositionablePreference, defStyle, 0);
        position = ta.getInt(R.styleable.PositionablePreference_position, 3);
        showWidget = ta.getBoolean(R.styleable.PositionablePreference_showWidget, true);
        if (showWidget) {
            setWidgetLayoutResource(R.layout.preference_widget_right_arrow);
        }
        ta.recycle();
    }

    public View getView(View convertView, ViewGroup parent) {
        // The choice is made every time the view is produced, so setting an intent after the
        // listener still routes clicks through clickHandler.
        if (getIntent() != null) {
            super.setOnPreferenceClickListener(clickHandler);
        }
        else {
            super.setOnPreferenceClickListener(userClickListener);
        }

        widgetFrame = null;
        View view = null;
        // Any throwable from the base class is logged, and null is returned.
        try {
            view = super.getView(convertView, parent);
        }
        catch(Throwable thr) {
            TraceLog.warn("Lib.MyPreference", "Exception in Preference.getView()", thr);
        }
        return view;
    }

    protected void onBindView(View view) {
        if (view != null) {
            super.onBindView(view);
            widgetFrame = (ViewGroup)view.findViewById( android.R.id.widget_frame );
            updateWidget();
            // The position background is skipped when CommonUtils.isVivo returns true.
            if ( !CommonUtils.isVivo()) {
                setBackgroundForPosition(view.findViewById(R.id.preference_background), position);
            }
        }
    }

    public static void setBackgroundForPosition(View background, int position) {
        if (background != null) {
            switch (position) {
            case 0:
                background.setBackgroundResource(R.drawable.bg_preference_top_normal);
                break;
            case 1:
                background.setBackgroundResource(R.drawable.bg_preference_middle_normal);
                break;
            case 2:
                background.setBackgroundResource(R.drawable.bg_preference_bottom_normal);
                break;
            default:
                background.setBackgroundResource(R.drawable.bg_preference_solo_normal);
                break;
            }
        }
    }

    /**
     * With an intent, the listener is only stored and is called later by clickHandler; without
     * one, it is also installed on the base class.
     */
    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        if (getIntent() != null) {
            userClickListener = listener;
        }
        else {
            userClickListener = listener;
            super.setOnPreferenceClickListener(listener);
        }
    }

    /**
     * clickHandler calls this to reach the user's listener; returning the installed handler
     * instead would make it call itself.
     */
    public OnPreferenceClickListener getOnPreferenceClickListener() {
        return userClickListener;
    }

    /**
     * Static and shared by all instances; the cast holds because only getView of this class
     * installs it.
     */
    private static final OnPreferenceClickListener clickHandler = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference me) {
            MyPreference mp = (MyPreference)me;
            if (mp.isChecked()) {
                mp.setChecked(false, true);
            }
            OnPreferenceClickListener listener = me.getOnPreferenceClickListener();
            // A listener that returns true stops the intent from being started.
            if (listener != null && listener.onPreferenceClick(me))
                return true;

            boolean handled = false;
            Intent intent = me.getIntent();
            if (intent != null) {
                try {
                    me.getContext().startActivity(intent);
                } catch (Throwable thrw) {
                    Context cxt = me.getContext();
                    Toast toast = Toast.makeText(cxt, "No activity found to handle intent: " + intent, Toast.LENGTH_SHORT);
                    toast.show();
                }
                handled = true;
            }
            return handled;
        }
    };

    /**
     * With update false, only the state changes and the widget is not redrawn.
     */
    public void setChecked(boolean checked, boolean update) {
        if (this.checked != checked) {
            this.checked = checked;
            if (update) {
                updateWidgetVisibility(true);
            }
        }
    }

    public boolean isChecked() {
        return checked;
    }

    private void updateWidget() {
        updateWidgetVisibility(false);
    }

    /**
     * With force true, visibility is left alone and only the icon of the widget frame's first
     * child, which must be an ImageView, is refreshed.
     */
    private void updateWidgetVisibility(boolean force) {
        if (widgetFrame != null) {
            if ( ! force) {
                widgetFrame.setVisibility(showWidget ? View.VISIBLE : View.GONE);
            }
            if (showWidget) {
                ImageView mark = (ImageView)widgetFrame.getChildAt(0);
                mark.setImageResource(checked ? R.drawable.ic_preference : R.drawable.ic_preference);
            }
        }
    }
}
