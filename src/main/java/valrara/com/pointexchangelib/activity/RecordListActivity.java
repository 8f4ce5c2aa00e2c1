/*
 * Shows the point record list inside the base activity's titled layout. When the base activity
 * asks for its fragment, this reads the "token" and "host" string extras from the launching intent
 * and passes them to RecordFragment.newInstance. The content-ready and click callbacks do nothing.
 */
package valrara.com.pointexchangelib.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import com.support.libs.activity.BaseActivity;

import valrara.com.pointexchangelib.R;
import valrara.com.pointexchangelib.fragment.RecordFragment;

public class RecordListActivity extends BaseActivity {

    private String token;
    private String host;

    @Override
    protected void onContentReady() {

    }

    @Override
    protected Fragment createFragment() {
        token = getIntent().getStringExtra("token");
        host = getIntent().getStringExtra("host");
        return RecordFragment.newInstance(token, host);
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back_pe;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_fragment_with_title_layout;
    }

    @Override
    public void onClick(View v) {

    }
}
