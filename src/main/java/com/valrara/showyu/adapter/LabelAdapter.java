/*
 * Lists label strings, each in a TextView from layoutRes whose text size and padding follow the
 * small flag, and passes taps on a label to an OnLabelClickListener.
 */
package com.valrara.showyu.adapter;

import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.support.libs.adapter.SimpleListAdapter;
import com.support.libs.util.CommonUtils;
import com.valrara.showyu.R;

public class LabelAdapter extends SimpleListAdapter<String>{

	private boolean small;
	private OnLabelClickListener listener;

	protected LabelAdapter() {
		super(null, null, 0);
	}

	@Override
	protected View createView(int position) {
		View view = inflater.inflate(layoutRes,null);
		LabelHolder h = new LabelHolder();
		h.label = (TextView) view.findViewById(R.id.label_text);
		// small is read only here, when a view is created, so views already built keep their size.
		// Small labels get 9dp text with 2/2/3/2dp padding, and others get 12dp text with
		// 3/4/3/5dp padding (left, top, right, bottom).
		if(small){
			h.label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			h.label.setPadding(CommonUtils.dpToPx(2, context.getResources()), CommonUtils.dpToPx(2, context.getResources()), 
					CommonUtils.dpToPx(3, context.getResources()), CommonUtils.dpToPx(2, context.getResources()));
		}
		else{
			h.label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			h.label.setPadding(CommonUtils.dpToPx(3, context.getResources()), CommonUtils.dpToPx(4, context.getResources()), 
					CommonUtils.dpToPx(3, context.getResources()), CommonUtils.dpToPx(5, context.getResources()));
		}
		
		view.setTag(h);
		return view;
	}
	
	@Override
	protected void bindView(View convertView, int position) {
		LabelHolder h = (LabelHolder) convertView.getTag();
		if(h != null){
			final String label = items.get(position);
			h.label.setText(label);
			// A new listener is set on every bind so a reused view reports the label of its
			// current row. The listener field is checked at click time and may be null.
			h.label.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onLabelClick(label);
					}
				}
			});
		}
	}
	
	public interface OnLabelClickListener{
		public void onLabelClick(String label);
	}
	
	private final class LabelHolder{
		public TextView label;
	}

}
