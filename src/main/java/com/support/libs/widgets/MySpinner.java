/*
 * Shows the chosen item of a SpinnerAdapter as this view's text and, on a touch release, toggles a
 * PopupWindow holding a vertical MyRecyclerView of all items. init reads the XML attributes and
 * builds the list and popup once; onAttachedToWindow then builds the arrow from arrowDrawableResId
 * and arrowTint and places it after the text. A tap on a row reaches itemClickListener, which
 * updates selectedIndex, the adapter's selection, the text and the OnItemSelectedListener, then
 * closes the popup. Opening and closing animate the arrow's level, and the selection, arrow
 * settings and popup visibility are saved and restored through a Bundle.
 */
package com.support.libs.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.support.libs.R;
import com.support.libs.adapter.HeaderFooterAdapter;
import com.support.libs.adapter.SpinnerAdapter;
import com.support.libs.util.CommonUtils;

/**
 * <p>A {@link android.support.v7.widget.AppCompatTextView} that contains a list of items.</p>
 */
@SuppressWarnings("unused")
public class MySpinner extends AppCompatTextView {
    /**
     * Background drawable resource from the backgroundSelector attribute, spinner_selector when
     * the attribute is absent.
     */
    private int                                  backgroundResId;
    private int                                  textColor;
    private int                                  arrowDrawableResId;
    /**
     * When true the arrow is neither shown nor animated; it is restored from saved state.
     */
    private boolean                              arrowHidden;
    /**
     * Integer.MAX_VALUE means no arrowTint attribute was given; createArrowDrawable skips tinting
     * for it and for 0.
     */
    private int                                  arrowTint;
    private Drawable                             arrowDrawable;
    /**
     * Vertical offset in pixels passed to showAsDropDown on each open.
     */
    private int                                  popupWindowYOff;
    private MyRecyclerView recyclerView;
    private PopupWindow                          popupWindow;
    private SpinnerAdapter                       adapter;
    private OnItemSelectedListener               itemSelectedListener;
    /**
     * Pixels taken off the popup height in onMeasure.
     */
    private int dropDownListPaddingBottom;
    /**
     * Position of the item shown as text; setAdapter resets it to 0.
     */
    private int                                  selectedIndex;
    /**
     * 0 turns truncation off; otherwise setText shortens longer text to this many characters plus
     * "...".
     */
    private int maxChar=0;

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The TextView's own state is nested under "instance_state" so onRestoreInstanceState can
        // unwrap it and hand it back to super.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instance_state",
                             super.onSaveInstanceState());
        bundle.putInt("selected_index",
                      selectedIndex);
        bundle.putBoolean("is_arrow_hidden",
                          arrowHidden);
        bundle.putInt("arrow_drawable_res_id",
                      arrowDrawableResId);
        if (popupWindow != null) {
            bundle.putBoolean("is_popup_showing",
                              popupWindow.isShowing());
        }
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable savedState) {
        if (savedState instanceof Bundle) {
            Bundle bundle = (Bundle) savedState;
            selectedIndex = bundle.getInt("selected_index");
            // The text is refreshed only if an adapter was set before the restore; a later
            // setAdapter resets the index to 0 anyway.
            if (adapter != null) {
                setText(adapter.getItem(selectedIndex).toString());
            }
            if (bundle.getBoolean("is_popup_showing") && popupWindow != null) {
                // Deferred with post so showAsDropDown runs in a later pass of the UI message loop
                // rather than in the middle of the restore.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showPopup();
                    }
                });
            }
            arrowHidden = bundle.getBoolean("is_arrow_hidden",
                                            false);
            arrowDrawableResId = bundle.getInt("arrow_drawable_res_id");
            // The unwrapped TextView state replaces the Bundle so super receives what it saved; a
            // state that is not a Bundle goes to super unchanged.
            savedState = bundle.getParcelable("instance_state");
        }
        super.onRestoreInstanceState(savedState);
    }

    private void init(Context context,
                      AttributeSet attrs) {
        getResources();
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                                                                     R.styleable.MySpinner);
        // The leftPadding attribute adds to padding already set, e.g. paddingLeft 8 px plus
        // leftPadding 12 px gives 20 px.
        setPadding(attributes.getDimensionPixelSize(R.styleable.MySpinner_leftPadding,
                                                    0) + getPaddingLeft(),
                   getPaddingTop(),
                   getPaddingRight(),
                   getPaddingBottom());
        this.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        this.setClickable(true);
        maxChar = attributes.getInt(R.styleable.MySpinner_maxChar,0);
        backgroundResId = attributes.getResourceId(R.styleable.MySpinner_backgroundSelector,
                                                   R.drawable.spinner_selector);
        setBackgroundResource(backgroundResId);
        textColor = attributes.getColor(R.styleable.MySpinner_textTint,
                                        getThemeTextColor(context));
        setTextColor(textColor);
        // The list and popup are created once here and reused for every open; the adapter is
        // attached later by setAdapter.
        recyclerView = new MyRecyclerView(context);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setId(getId());
        recyclerView.setPadding(0,
                                0,
                                0,
                                0);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        popupWindow = new PopupWindow(context);
        popupWindow.setContentView(recyclerView);
        // Outside touch together with focus lets a tap outside the popup dismiss it, which the
        // dismiss listener below answers by turning the arrow back.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // setElevation exists only from API 21, so older versions get the drop_down_shadow
        // background instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(16.0F);
            popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context,
                                                                        R.drawable.spinner_drawable));
        }
        else {
            popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context,
                                                                        R.drawable.drop_down_shadow));
        }
        // Covers dismissals that do not go through hidePopup, such as taps outside the popup.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!arrowHidden) {
                    animateArrow(false);
                }
            }
        });
        // This come from the xml
        arrowTint = attributes.getColor(R.styleable.MySpinner_arrowTint,
                                        Integer.MAX_VALUE);
        // Only the resource id is kept here; the drawable is built in onAttachedToWindow.
        arrowDrawableResId =
                attributes.getResourceId(R.styleable.MySpinner_arrowDrawable,
                                         R.drawable.spinner_arrow);

        dropDownListPaddingBottom = attributes.getDimensionPixelSize(R.styleable.MySpinner_dropDownListPaddingBottom,
                                                                                     0);
        // The TypedArray must be recycled after the last read; nothing can be read from it
        // afterwards.
        attributes.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilt on every attach from the current resource id and tint, so a Drawable given to
        // setArrowDrawable(Drawable) is replaced by the resource drawable after a detach and
        // reattach.
        arrowDrawable = createArrowDrawable(arrowTint);
        setArrowDrawableOrHide(arrowDrawable);
    }

    private Drawable createArrowDrawable(int tint) {
       // Null when the resource can't be loaded; setArrowDrawableOrHide then clears the compound
       // drawables.
       Drawable arrowDrawable = ContextCompat.getDrawable(getContext(), arrowDrawableResId);
        if (arrowDrawable != null) {
            // Wrapping lets DrawableCompat tint on all API levels; the wrapped drawable is the one
            // whose level animateArrow changes.
            arrowDrawable = DrawableCompat.wrap(arrowDrawable);
            if (tint != Integer.MAX_VALUE && tint != 0) {
                DrawableCompat.setTint(arrowDrawable,
                                                    tint);
            }
        }
        return arrowDrawable;
    }

    private void setArrowDrawableOrHide(Drawable arrowDrawable) {
        // The arrow takes the right-hand compound slot at its intrinsic size; a hidden or missing
        // arrow clears all four slots.
        if (!arrowHidden && arrowDrawable != null) {
            setCompoundDrawablesWithIntrinsicBounds(null,
                                                    null,
                                                    arrowDrawable,
                                                    null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(null,
                                                    null,
                                                    null,
                                                    null);
        }
    }

    private int getThemeTextColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // Resolves textColorPrimary through the theme, following references, then reads it via
        // obtainStyledAttributes with typedValue.data as the style; Color.BLACK is used when no
        // colour comes back.
        context.getTheme()
               .resolveAttribute(android.R.attr.textColorPrimary,
                                 typedValue,
                                 true);

        TypedArray arr = context.obtainStyledAttributes(typedValue.data,
                                                        new int[]{android.R.attr.textColorPrimary});
        int primaryColor = arr.getColor(0,
                                        Color.BLACK);

        arr.recycle();
        return primaryColor;
    }



    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setArrowDrawable(int resource) {
        this.arrowDrawableResId = resource;
        // The new resource gets the current arrowTint and replaces the shown arrow at once.
        arrowDrawable = createArrowDrawable(arrowTint);
        setArrowDrawableOrHide(arrowDrawable);
    }

    public void setArrowDrawable(Drawable arrowDrawable) {
        // Used as given, without wrapping or tint; animateArrow and setTintColor act on this
        // object from now on.
        this.arrowDrawable = arrowDrawable;
        setArrowDrawableOrHide(this.arrowDrawable);
    }

    /**
     * <p>Set the default selected index.</p>
     */
    public void setSelectedIndex(int position) {
        if (adapter != null) {
            // Positions outside the adapter throw. With no adapter the call is ignored.
            if (position >= 0 && position < adapter.getItemCount()) {
                selectedIndex = position;
                adapter.setSelectedIndex(selectedIndex);
                // Scrolling keeps the chosen row in view when the popup next opens.
                recyclerView.scrollToPosition(selectedIndex);
                setText(adapter.getItem(position).toString());
            } else {
                throw new IllegalArgumentException("Position must be lower than mAdapter count!");
            }
        }
    }

    /**
     * <p>If there is a specific {@link OnItemSelectedListener}
     * you want to attach to this {@link MySpinner}.</p>
     */
    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        itemSelectedListener = onItemSelectedListener;
    }

    /**
     * <p>Set the adapter that will be used to bind the data to this {@link MySpinner}.</p>
     */
    public void setAdapter(SpinnerAdapter adapter) {
        this.adapter = adapter;
        setAdapterInternal(this.adapter);
    }

    private void setAdapterInternal(final SpinnerAdapter adapter) {
        // Each new adapter starts at item 0, discarding the previous selection.
        selectedIndex = 0;
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(itemClickListener);
        // Any exception while reading item 0, such as with an empty or missing adapter, leaves the
        // text empty instead of failing.
        try {
            setText(adapter.getItem(selectedIndex).toString());
        } catch (Exception ex) {
            setText("");
        }
        // Leads to onMeasure, which sizes the popup for the new item count.
        requestLayout();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Every setText call passes through here, adapter text included; e.g. maxChar 5 turns
        // "Spinner" into "Spinn...", 8 characters long.
        if(maxChar!=0 && text!=null && text.length()>maxChar)
            text = text.subSequence(0,maxChar) + "...";
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,
                        heightMeasureSpec);
        // Rows the popup shows: 4 without an adapter, otherwise the item count capped at 8.
        int itemsOnScreen = 4;
        if (adapter != null) {
            itemsOnScreen = adapter.getItemCount() > 8 ? 8 : adapter.getItemCount();
        }
        recyclerView.measure(widthMeasureSpec,
                             heightMeasureSpec);
        popupWindow.setWidth(MeasureSpec.getSize(widthMeasureSpec));
        // Example: 12 items, dpToPx(35) of 70 px and padding 10 px give 8 × 70 − 10 = 550 px. The
        // width is the size in the width spec, not this view's measured width.
        popupWindow.setHeight(itemsOnScreen * CommonUtils.dpToPx(35.0F,
                                                                 getResources()) - dropDownListPaddingBottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isEnabled()) {
            // Only the release toggles the popup, and the event still goes to super for pressed
            // state and clicks; a disabled view passes events straight to super.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!popupWindow.isShowing()) {
                    showPopup();
                } else {
                    hidePopup();
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * <p>Create the rotate animation of the arrow.</p>
     */
    private void animateArrow(boolean shouldRotateUp) {
        // 0 to 10000 spans the full Drawable level range; ObjectAnimator calls setLevel on
        // arrowDrawable with each value, and the drawable decides how its level changes its look.
        int start = shouldRotateUp ? 0 : 10000;
        int end = shouldRotateUp ? 10000 : 0;
        //noinspection WrongConstant
        ObjectAnimator animator = ObjectAnimator.ofInt(arrowDrawable,
                                                       "level",
                                                       start,
                                                       end);


        // Cubic curve through control points (0.4, 0) and (0.2, 1): a slow start and a
        // decelerating end.
        animator.setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f));
        animator.start();
    }

    /**
     * <p>Make the {@link android.widget.PopupWindow} dismiss and set the selected text.</p>
     */
    private HeaderFooterAdapter.ItemClickListener itemClickListener = new HeaderFooterAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view,
                                int position) {
            // Positions outside the adapter change nothing; the popup still closes below.
            if (position >= 0 && position < adapter.getItemCount()) {
                selectedIndex = position;
                adapter.setSelectedIndex(selectedIndex);
                // Re-binds every row so the selection mark moves to the new item.
                recyclerView.getAdapter()
                                       .notifyDataSetChanged();
                recyclerView.scrollToPosition(position);
                // The listener runs after selectedIndex changes but before the text is updated, so
                // getText there still returns the old item.
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSelected(MySpinner.this,
                                                        position);
                }
                setText(adapter.getItem(position)
                               .toString());
            }
            hidePopup();
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    /**
     * <p>Hide {@link android.widget.PopupWindow} contains {@link MyRecyclerView}.</p>
     */
    public void hidePopup() {
        if (!arrowHidden) {
            animateArrow(false);
        }
        // dismiss also fires the dismiss listener set in init.
        popupWindow.dismiss();
    }

    /**
     * <p>Show {@link android.widget.PopupWindow} that contains {@link MyRecyclerView}.</p>
     */
    public void showPopup() {
        if (!arrowHidden) {
            animateArrow(true);
        }
        // Anchored under this view's bottom-left corner, moved down by popupWindowYOff pixels.
        popupWindow.showAsDropDown(this,
                                   0,
                                   popupWindowYOff);
    }

    /**
     * Closes the popup with its window, so it does not outlive the activity.
     */
    @Override
    protected void onDetachedFromWindow() {
        popupWindow.dismiss();
        super.onDetachedFromWindow();
    }


    public void setTintColor(int color) {
        // color is a colour resource id resolved through getResources().getColor, not an ARGB
        // value; nothing happens when the arrow is missing or hidden.
        if (arrowDrawable != null && !arrowHidden) {
            DrawableCompat.setTint(arrowDrawable,
                                                getResources().getColor(color));
        }
    }

    public void setDropDownListPaddingBottom(int paddingBottom) {
        // Takes effect at the next onMeasure.
        dropDownListPaddingBottom = paddingBottom;
    }

    public int getDropDownListPaddingBottom() {
        return dropDownListPaddingBottom;
    }

    public void setPopupWindowYOff(int  yOff) {
        // Used at the next showPopup.
        popupWindowYOff = yOff;
    }

    public void setPopupWindowBackgroundResource(int resource) {
        // Replaces the background chosen in init, on all API levels.
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), resource));
    }

    /**
     * Called with this spinner as the view and the clicked index, only for positions inside the
     * adapter.
     */
    public interface OnItemSelectedListener {
        /**
         * <p>Callback to be invoked when an item in this {@link MySpinner} has been selected.</p>
         */
        void onItemSelected(View view,
                            int position);
    }
}
