/*
 * Screen that shows PromotionFragment in the shared fragment layout, with a back icon and the
 * toolbar background the other screens here use.
 */
package com.valrara.showyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.showyu.R;
import com.valrara.showyu.fragment.PromotionFragment;

public class ZhishiActivity extends BaseActivity {

    @Override
    protected void onContentReady() {
        if (toolbar != null) {
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);
        }
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected Fragment createFragment() {
        // Content fragment for this screen, built by PromotionFragment.createInstance.
        return PromotionFragment.createInstance();
    }
}
