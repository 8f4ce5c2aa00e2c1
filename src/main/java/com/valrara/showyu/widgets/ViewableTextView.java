/*
 * Builds a horizontal row holding a single-line EditText and a tappable text toggle that switches
 * the field between masked and visible password input. showText keeps the visible flag, the input
 * type and the toggle caption in step. The constructor calls it with false, so the field starts
 * masked. A TextWatcher forwards each text change to the optional listener, and the setters
 * configure the inner EditText.
 */
package com.valrara.showyu.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Password field with a toggle that shows or hides the text.
 */
public class ViewableTextView extends LinearLayout implements View.OnClickListener {

	public interface TextChangeListener {
		void onTextChanged(CharSequence text);
	}

	private EditText editText;
	private TextView toggle;
	private boolean visible;
	private TextChangeListener textChangeListener;

	public ViewableTextView(Context context) {
		this(context, null);
	}

	public ViewableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		editText = new EditText(context);
		editText.setSingleLine(true);
		// A width of 0 with weight 1 lets the field take all the space the toggle leaves.
		addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		toggle = new TextView(context);
		toggle.setPadding(16, 8, 16, 8);
		toggle.setOnClickListener(this);
		addView(toggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		showText(false);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The listener may be unset, or set only later, so text typed before
				// setTextChangeListener reaches no one.
				if (textChangeListener != null) {
					textChangeListener.onTextChanged(s);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void showText(boolean show) {
		visible = show;
		editText.setInputType(InputType.TYPE_CLASS_TEXT
				| (show ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
		// Puts the cursor after the last character once the input type has been changed.
		editText.setSelection(editText.getText().length());
		toggle.setText(show ? "隐藏" : "显示");
	}

	@Override
	public void onClick(View v) {
		showText(!visible);
	}

	public void setHintText(String hint) {
		editText.setHint(hint);
	}

	public void setMaxlength(int maxLength) {
		// Replaces any filters already on the field, so only this length limit remains.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	public void setNeedFocusChangeListener(View.OnFocusChangeListener listener) {
		editText.setOnFocusChangeListener(listener);
	}

	/**
	 * Only one listener is held; a later call replaces the earlier one, and null stops forwarding.
	 */
	public void setTextChangeListener(TextChangeListener listener) {
		this.textChangeListener = listener;
	}

	public String getText() {
		return editText.getText().toString();
	}
}
