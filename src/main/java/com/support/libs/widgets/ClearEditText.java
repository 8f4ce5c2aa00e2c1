/*
 * Adds a clear icon to an edit field that appears only while the field has focus and holds text,
 * and empties the field when a release lands on the icon. The icon is taken from the right
 * compound drawable, or from a fallback resource, and is shown or hidden by swapping that slot
 * whenever focus or text changes.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.support.libs.R;

public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {

    // 清除文本的按钮图标
    private Drawable clearIcon;

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClearIcon();
    }

    private void initClearIcon() {
        // 获取EditText的清除按钮图标(在xml布局文件中定义)
        clearIcon = getCompoundDrawables()[2];
        // Without a right drawable in the layout, the search_close resource is used instead.
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.search_close);
        }
        // 设置的图标的边界
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // 默认清除按钮图标不显示
        setClearIconVisible(false);

        // The field listens to itself, so its own focus and TextWatcher callbacks below drive the
        // icon.
        addTextChangedListener(this);
        setOnFocusChangeListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
            // The right slot is empty whenever the icon is hidden, so taps there clear the text
            // only while the field is focused and not empty.
            if (getCompoundDrawables()[2] != null) {
                // The hit zone is the right padding strip: with a width of 400 and a total right
                // padding of 60, x must lie between 340 and 400.
                boolean touchContain = (event.getX() > (getWidth() - getTotalPaddingRight())) &&
                        (event.getX() < getWidth());
                boolean touchHeight = ((event.getY() > 0) && (event.getY() < getHeight()));

                if (touchContain && touchHeight) {
                    this.setText("");
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * 当ClearEditText焦点发生变化的时候，判断里面字符串长度设置清除按钮是否显示
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            boolean isContainText = !TextUtils.isEmpty(getText().toString());
            setClearIconVisible(isContainText);
        } else {
            setClearIconVisible(false);
        }
    }

    /**
     * 设置清除按钮是否显示
     */
    protected void setClearIconVisible(boolean isVisible) {
        Drawable rightDrawable = isVisible ? clearIcon : null;
        // The other three compound drawables are passed back unchanged; setCompoundDrawables uses
        // the drawable's own bounds, which initClearIcon set beforehand.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], rightDrawable, getCompoundDrawables()[3]);
    }

    /**
     * 当输入框里面内容发生变化的时候回调的方法
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int count, int after) {
        // Without focus the icon stays hidden, also when the text is changed from code.
        setClearIconVisible(hasFocus() && text.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }
}
