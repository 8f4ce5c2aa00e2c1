/*
 * Reuses the library's multi-image selector, changing only the back icon and, once content is
 * ready, the toolbar background.
 */
package com.valrara.showyu.activity;

import com.support.libs.activity.MultiImageSelectorActivity;
import com.valrara.showyu.R;

public class ImageSelectorActivity extends MultiImageSelectorActivity {

	@Override
	protected int getNavigationIconRes() {
		return R.drawable.ic_back;
	}

	@Override
	protected void onContentReady() {
		super.onContentReady();
		if (toolbar != null) toolbar.setBackgroundResource(R.drawable.toolbar_bg);
	}
	
}
