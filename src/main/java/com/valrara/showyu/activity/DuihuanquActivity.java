/*
 * Hosts the score exchange fragment in the shared single-fragment layout, with the app toolbar
 * background, a back icon and a right toolbar action that opens DuihuanRecordActivity.
 */
package com.valrara.showyu.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.showyu.R;
import com.valrara.showyu.fragment.ScoreExchangeFragment;

public class DuihuanquActivity extends BaseActivity {

    @Override
    protected CharSequence getRightTitle() {
        // Label of the right toolbar action, which reads as exchange records; taps on it arrive in
        // onRightActionClicked.
        return "兑换记录";
    }

    @Override
    protected void onRightActionClicked() {
        startActivity(new Intent(this, DuihuanRecordActivity.class));
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    protected void onContentReady() {

        // The toolbar may be null, so its background is set only when it exists.
        if (toolbar != null) {
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected Fragment createFragment() {
        return ScoreExchangeFragment.create();
    }

    @Override
    public void onClick(View v) {

    }
}
