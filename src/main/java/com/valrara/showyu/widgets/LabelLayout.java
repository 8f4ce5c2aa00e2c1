/*
 * A LinearLayout subclass with no behaviour of its own; both constructors pass straight to
 * LinearLayout.
 */
package com.valrara.showyu.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row of article labels.
 */
public class LabelLayout extends LinearLayout {

	public LabelLayout(Context context) {
		super(context);
	}

	public LabelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
