/*
 * Shows the exam-record list by hosting the fragment from ExamRecordFragment.create() in the
 * shared fragment layout, with a back icon and no click handling of its own.
 */
package com.valrara.showyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.showyu.R;
import com.valrara.showyu.fragment.ExamRecordFragment;

public class ZhishiTopRecordActivity extends BaseActivity {

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected Fragment createFragment() {
        return ExamRecordFragment.create();
    }
}
