/*
 * Gives a number picker's text-entry children a fixed text color by recoloring each EditText as it
 * is added to the picker.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

public final class CustomerNumberPicker extends NumberPicker {


    public CustomerNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public CustomerNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each of the three addView overloads calls applyTextColor after the child is attached, so an
     * EditText is recolored whichever overload adds it.
     */
    @Override
    public void addView(View child) {
        super.addView(child);
        applyTextColor(child);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        applyTextColor(child);
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);
        applyTextColor(child);
    }

    public void applyTextColor(View child) {
        // Children that are not an EditText are left as they are.
        if (child instanceof EditText) {
            ((EditText) child).setTextColor(Color.parseColor("#BAA785"));
        }
    }
}
