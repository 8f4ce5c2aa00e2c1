/*
 * Provides a template activity that subclasses configure by overriding hooks. onCreate sets a
 * translucent status bar on API 19 and up, loads the subclass layout and sets up an optional
 * toolbar with a title and navigation icon. It then installs the fragment from createFragment and
 * finally calls onContentReady. The options menu inflates one menu whose first two items act as
 * left and right actions, shown or hidden according to the title, icon-resource and drawable
 * hooks. Menu clicks are routed by item id to onHomeClicked and the two right-action callbacks,
 * and home finishes the activity by default.
 */
package com.support.libs.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.support.libs.R;
import com.support.libs.util.StatusBarHelper;

/**
 * Description : Base Activity
 */
public abstract class BaseActivity extends AppCompatActivity
        implements View.OnClickListener {
    /**
     * Holds the fragment returned by createFragment; it stays null when the subclass supplies
     * none, and then no fragment transaction is run.
     */
    protected Fragment currentFragment;

    protected Toolbar toolbar;
    /**
     * Captured in onCreateOptionsMenu, so it is null until the options menu has been created.
     */
    protected Menu optionsMenu;

    /**
     * Found only when a toolbar exists; when it is null, titles fall back to the toolbar's own
     * title.
     */
    protected TextView titleView;

    /**
     * Enable: yes only support ver-4.4(api 19)
     */
    private static final boolean immersiveSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    /**
     * Read only inside onCreate, so setOpenImmersiveBar(false) must run before super.onCreate to
     * keep the status bar opaque and the toolbar unpadded.
     */
    private boolean immersiveEnabled = true;

    /**
     * Title alignment
     */
    protected enum TitleAlignment {
        CENTER, LEFT
    }

    /**
     * Nothing here assigns it again, so setTitleText takes the centered path whenever titleView
     * was found.
     */
    private BaseActivity.TitleAlignment titleAlignment = BaseActivity.TitleAlignment.CENTER;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The translucent flag is added before setContentView, so the window already draws under
        // the status bar when the layout is attached.
        super.onCreate(savedInstanceState);

        // Open immersive bar
        if (immersiveSupported && immersiveEnabled)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Load layout
        int layoutResource = getLayoutResource();
        // A layout id of 0 skips setContentView, and the toolbar and fragment lookups then depend
        // on whatever content is already present.
        if (layoutResource != 0) {
            setContentView(layoutResource);
        }

        // Tool bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // If immersive, do the offset
            if (immersiveSupported && immersiveEnabled) {
                // Under a translucent status bar the toolbar would sit beneath it. Top padding
                // equal to the bar height pushes its contents down, e.g. a 72 px bar gives 72 px
                // of top padding and 0 elsewhere, replacing any padding set in the layout.
                int statusBarHeight = StatusBarHelper.getStatusBarHeight(getBaseContext());
                toolbar.setPadding(0, statusBarHeight, 0, 0);
            }
            // Must be looked up before setTitleText, which chooses between centered and toolbar
            // titles by whether this view was found.
            titleView = (TextView) findViewById(R.id.toolbar_title);

            // Text title
            setTitleText(getTitle());

            setSupportActionBar(toolbar);

            // Navigation icon
            int navigationIconRes = getNavigationIconRes();
            // 0 means no navigation icon; clicks on an icon reach onOptionsItemSelected as
            // android.R.id.home.
            if (navigationIconRes != 0) {
                toolbar.setNavigationIcon(navigationIconRes);
            }
        }

        currentFragment = createFragment();
        if (currentFragment != null) {
            // replace swaps out whatever is in fragment_container, so the layout must contain that
            // id when a fragment is returned. commit is asynchronous, so the fragment may not be
            // attached yet when onContentReady runs.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, currentFragment)
                    .commit();
        }
        // Runs last, after toolbar, title and fragment setup, so subclasses can override the title
        // or use fields they set in createFragment.
        onContentReady();
    }

    /**
     * Layout
     *
     * @return The layout ID
     */
    public abstract int getLayoutResource();

    /**
     * Check whether use immersive
     *
     * @return true/false
     */
    public boolean isImmersiveStatusBar() {
        return immersiveSupported && immersiveEnabled;
    }

    public void setOpenImmersiveBar(boolean open) {
        this.immersiveEnabled = open;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);

        int resRight = getRightIconRes();
        CharSequence rightTitle = getRightTitle();
        Drawable rightDrawable = getRightDrawable();
        // Index 1 of menu_main is treated as the right action and index 0 as the left, so the menu
        // resource needs at least two items in that order.
        MenuItem rightItem = menu.getItem(1);
        // The item is hidden only when all three getters return their empty values. Otherwise each
        // non-empty one is applied, and because the drawable is set second it overrides an icon
        // resource when both are given.
        if (rightTitle == null && resRight == 0 && rightDrawable == null) {
            rightItem.setVisible(false);
        } else {
            if (rightTitle != null) {
                rightItem.setTitle(rightTitle);
            }
            if (resRight != 0) {
                rightItem.setIcon(resRight);
            }
            if (rightDrawable != null) {
                rightItem.setIcon(rightDrawable);
            }
        }

        int resLeft = getLeftIconRes();
        CharSequence leftTitle = getLeftTitle();
        Drawable leftDrawable = getLeftDrawable();
        MenuItem leftItem = menu.getItem(0);
        if (leftTitle == null && resLeft == 0 && leftDrawable == null) {
            leftItem.setVisible(false);
        } else {
            if (leftTitle != null) {
                leftItem.setTitle(leftTitle);
            }
            if (resLeft != 0) {
                leftItem.setIcon(resLeft);
            }
            if (leftDrawable != null) {
                leftItem.setIcon(leftDrawable);
            }
        }
        // Called after both items are configured, so overrides see the final titles, icons and
        // visibility.
        onMenuPrepared();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the three handled ids so the event stops here; any other id goes to the
        // superclass.
        boolean result = true;
        int id = item.getItemId();

        if (android.R.id.home == id) {
            onHomeClicked();
        } else if (R.id.action_right == id) {
            onRightActionClicked();
        } else if (R.id.action_right2 == id) {
            onRightAction2Clicked();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Set the title text
     *
     * @param title
     */
    protected void setTitleText(CharSequence title) {
        // Centered text goes into titleView and the toolbar title is cleared so it is not shown
        // twice. Both branches use toolbar, so this must only be called when a toolbar was found.
        if (titleAlignment == BaseActivity.TitleAlignment.CENTER && titleView != null) {
            titleView.setText(title);
            toolbar.setTitle("");
        } else {
            toolbar.setTitle(title);
        }
    }

    /*
    ----------------------
    Those callback method
    ----------------------
     */

    /**
     * Creating the fragment
     *
     * @return fragment
     */
    protected Fragment createFragment() {
        // Returning null leaves fragment_container untouched.
        return null;
    }

    /**
     * Content has attached to view
     */
    protected void onContentReady() {
    }

    /**
     * Prepare the menu
     */
    protected void onMenuPrepared() {
    }

    /**
     * Home icon clicked
     */
    protected void onHomeClicked() {
        // The default home action closes the activity without setting a result.
        finish();
    }

    protected void onRightActionClicked() {

    }

    protected void onRightAction2Clicked() {

    }

    /*
    ----------------------
    Those instance method
    ----------------------
     */

    protected int getNavigationIconRes() {
        // The 0 returned by these int getters and the null returned by the title and drawable
        // getters mean "not provided"; a menu item is hidden only when all three of its getters
        // return them.
        return 0;
    }

    protected int getRightIconRes() {
        return 0;
    }

    protected int getLeftIconRes() {
        return 0;
    }

    protected CharSequence getRightTitle() {
        return null;
    }

    protected CharSequence getLeftTitle() {
        return null;
    }

    protected Drawable getRightDrawable() {
        return null;
    }

    protected Drawable getLeftDrawable() {
        return null;
    }
}
