/*
 * Shows items as single lines of text in a RecyclerView, each taken from the item's toString, and
 * gives the row at selectedIndex a highlight background. Long text is cut to its first four
 * characters plus an ellipsis unless it starts with a character in the range checked below. The
 * protected constructor passes a null context and list, so a subclass must supply items before the
 * list is shown.
 */
package com.support.libs.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.support.libs.R;

public class SpinnerAdapter<T> extends RecyclerListAdapter<T, RecyclerView.ViewHolder> {

    public class TextHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public TextHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    private int selectedIndex;

    protected SpinnerAdapter() {
        super(null, null);
    }

    /**
     * Does not notify, so the highlight moves only when rows are next bound.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_spinner_item_layout, parent, false);
        return new TextHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions outside the list, and a null holder, are left unbound.
        if (position <= items.size() - 1 && position >= 0 && holder != null) {
            ((TextHolder) holder).textView.setBackgroundColor(selectedIndex == position ? Color.parseColor("#f6f6f6") : Color.TRANSPARENT);
            String text = items.get(position).toString();
            // Length is measured in bytes of the platform default charset, so text with multi-byte
            // characters reaches the limit with fewer characters.
            if (!TextUtils.isEmpty(text) && text.getBytes().length > 10) {
                char first = text.charAt(0);
                // long text that does not start with a CJK ideograph is shortened
                if (first < 19968 || first >= '\u9fa5') {
                    text = text.substring(0, 4) + "...";
                }
            }
            ((TextHolder) holder).textView.setText(text);
        }
    }
}
