/*
 * Builds its whole layout in code: a centred row holding the wheel and a unit label, above an OK
 * button, in a dialog without a title. setItems loads the wheel and picks the starting value. A
 * tap on OK reads the current value, dismisses the dialog, then hands the one-element selection to
 * the listener the public constructor stored. The two listener interfaces have the same shape, and
 * the constructor chosen sets only one of them, so at most one fires.
 */
package com.support.libs.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

/**
 * Wheel picker dialog: one wheel of items, an optional unit beside it and an OK button that
 * hands {selected item} to the listener.
 */
public class ChoiceDialog extends Dialog {

    public interface OnChoiceListener {
        void onChoice(DialogInterface dialog, String[] choices);
    }

    public interface ChoiceListener {
        void onChoose(DialogInterface dialog, String[] selections);
    }

    private OnChoiceListener onChoiceListener;
    private ChoiceListener choiceListener;
    private final CustomerNumberPicker picker;
    private final TextView unitView;
    /**
     * Starts empty, so OK pressed before setItems hands over {null} instead of indexing into
     * nothing.
     */
    private String[] items = new String[0];

    public ChoiceDialog(Context context, OnChoiceListener listener) {
        this(context);
        onChoiceListener = listener;
    }

    public ChoiceDialog(Context context, ChoiceListener listener) {
        this(context);
        choiceListener = listener;
    }

    private ChoiceDialog(Context context) {
        super(context);
        // Must come before setContentView, because window features requested after the content is
        // set throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        picker = new CustomerNumberPicker(context, null);
        // Keeps the wheel's inner text field from taking focus, so it cannot be typed into.
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        unitView = new TextView(context);
        row.addView(picker);
        row.addView(unitView);
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minimum value is 0, so the wheel value indexes items directly.
                String[] selected = {items.length == 0 ? null : items[picker.getValue()]};
                dismiss();
                if (onChoiceListener != null) {
                    onChoiceListener.onChoice(ChoiceDialog.this, selected);
                }
                if (choiceListener != null) {
                    choiceListener.onChoose(ChoiceDialog.this, selected);
                }
            }
        });
        root.addView(row);
        root.addView(ok);
        setContentView(root);
    }

    /**
     * Fills the wheel, shows unit beside it and selects defaultItem when it is in the list.
     */
    public void setItems(List<String> list, String unit, String defaultItem) {
        // The wheel works on this copy, so later changes to list do not reach it.
        items = list.toArray(new String[list.size()]);
        // Clearing the labels first means the old array is never indexed against the new range,
        // such as 2 old labels against a new maximum of 4.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        // An empty list keeps the range at 0..0 and sets no labels.
        picker.setMaxValue(Math.max(0, items.length - 1));
        if (items.length > 0) {
            picker.setDisplayedValues(items);
        }
        picker.setWrapSelectorWheel(false);
        // A defaultItem that is not in the list selects the first item.
        int index = list.indexOf(defaultItem);
        picker.setValue(index < 0 ? 0 : index);
        unitView.setText(unit);
    }
}
