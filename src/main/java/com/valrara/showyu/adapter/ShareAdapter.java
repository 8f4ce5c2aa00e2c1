/*
 * Lists share channels, pairing each channel name from the share_channel_name array with the icon
 * at the same position in shareIcons.
 */
package com.valrara.showyu.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.adapter.SimpleListAdapter;
import com.valrara.showyu.R;

import java.util.Arrays;
import java.util.List;

public class ShareAdapter extends SimpleListAdapter<String>{
	
	private static final int[] shareIcons = new int[]{R.drawable.share_qq_click, R.drawable.share_moment_click, R.drawable.share_wechat_click, R.drawable.share_report_click};
	
	public ShareAdapter(Context context, List<String> items, int layoutRes) {
		super(context, items, layoutRes);
		// The items argument is replaced by the channel names from resources, so the rows follow
		// that array.
		this.items = Arrays.asList(context.getResources().getStringArray(R.array.share_channel_name));
	}
	
	@Override
	protected View createView(int position) {
		ShareHolder sh = new ShareHolder();
		View view = inflater.inflate(layoutRes, null);
		sh.iconView =  (ImageView) view.findViewById(R.id.share_icon);
		sh.titleText = (TextView) view.findViewById(R.id.share_title);
		view.setTag(sh);
		return view;
	}
	
	@Override
	protected void bindView(View convertView, int position) {
		ShareHolder sh = (ShareHolder) convertView.getTag();
		// Icons are matched by position, so the name array must not have more entries than the
		// four icons.
		sh.iconView.setImageResource(shareIcons[position]);
		sh.titleText.setText(items.get(position));
	}
	
    private static class ShareHolder {
    	ImageView iconView;
    	TextView titleText;
    }

}
