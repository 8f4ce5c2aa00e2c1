/*
 * Hosts the article reply fragment in the shared single-fragment layout, passing it the article
 * and app ids from the launching intent, and gives the toolbar the app background and a back icon.
 */
package com.valrara.showyu.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;
import com.valrara.showyu.R;
import com.valrara.showyu.fragment.ArticleReplyFragment;

public class ArticleReplyActivity extends BaseActivity {

    @Override
    protected void onContentReady() {
        if (toolbar != null) {
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_fragment_layout;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    protected Fragment createFragment() {
        // A missing extra makes getStringExtra return null, and that null is passed straight to
        // the fragment.
        return ArticleReplyFragment.newInstance(getIntent().getStringExtra("articleId"), getIntent().getStringExtra("appId"));
    }
}
