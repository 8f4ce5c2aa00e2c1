/*
 * Hosts the exchange record fragment in the shared single-fragment layout with a back icon;
 * DuihuanquActivity opens it from its right toolbar action, and its own click handler does
 * nothing.
 */
package com.valrara.showyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.showyu.R;
import com.valrara.showyu.fragment.ExchangeRecordFragment;

public class DuihuanRecordActivity extends BaseActivity {
    
    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected Fragment createFragment() {
        return ExchangeRecordFragment.create();
    }

    @Override
    public void onClick(View v) {

    }
}
