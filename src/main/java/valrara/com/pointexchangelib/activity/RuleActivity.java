/*
 * Shows the rules screen: an image from a drawable fills the background view, and a text button
 * closes the activity.
 */
package valrara.com.pointexchangelib.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.activity.BaseActivity;

import valrara.com.pointexchangelib.R;

public class RuleActivity extends BaseActivity {

    private ImageView backgroundView;
    private TextView closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backgroundView = (ImageView) findViewById(R.id.iv_bg);
        closeButton = (TextView) findViewById(R.id.tv_btn);
        ImageLoader.with(this).load(R.drawable.bg_rule).into(backgroundView);
        closeButton.setOnClickListener(this);
        // The button is raised above its siblings so that the loaded background image does not
        // draw over it.
        closeButton.bringToFront();
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back_pe;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_rule;
    }

    @Override
    public void onClick(View v) {
        // This listener is registered only on the close button, so clicks on any other id are
        // ignored.
        if (v.getId() == R.id.tv_btn) {
            finish();
        }
    }

}
