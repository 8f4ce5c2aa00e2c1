/*
 * Hosts a preference list, built from a subclass XML resource, inside a custom layout with an
 * optional toolbar. onCreate records the creating thread, loads the layout and preferences, and
 * connects the toolbar's navigation icon and right text button to overridable callbacks. Between
 * onResume and onPause it listens to the screen's SharedPreferences and forwards each change with
 * a non-empty key to onPreferenceChanged on the UI thread. Menu items with the home or
 * right-action id call the same callbacks as the toolbar views.
 */
package com.support.libs.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.support.libs.R;

/**
 * {@link PreferenceActivity} support tool bar
 */
public abstract class BasePreferenceActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate, which runs on the main thread, and compared with the caller's thread to
     * decide whether a change can be handled directly.
     */
    private Thread uiThread;

    protected Toolbar toolbar;
    protected TextView rightActionView;
    /**
     * Kept so subclasses can see which XML resource was loaded.
     */
    protected int preferencesResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiThread = Thread.currentThread();

        // The layout must contain a ListView with id android.R.id.list, as PreferenceActivity
        // requires for getListView and for the preferences added below.
        setContentView(getContentLayout());

        // Transparent list selector
        getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Called after setContentView so the preferences fill the list in the custom layout.
        preferencesResId = getPreferencesResId();
        addPreferencesFromResource(preferencesResId);

        // Tool bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getTitle());

            // Navigation icon
            int navigationIconRes = getNavigationIconRes();
            if (navigationIconRes != 0) {
                toolbar.setNavigationIcon(navigationIconRes);
                // The listener is attached only when an icon exists, so without one, toolbar
                // navigation clicks are not handled here.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNavigationClicked();
                    }
                });
            }

            // Right title button
            rightActionView = (TextView) findViewById(R.id.action_right);
            // The view is optional in the layout. It gets text and a click listener only when
            // getMenuTitle is non-null, so by default it stays blank and does nothing.
            if (rightActionView != null) {
                CharSequence menuTitle = getMenuTitle();
                if (menuTitle != null) {
                    rightActionView.setText(menuTitle);
                    rightActionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onRightActionClicked();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the pair balanced, so the listener
        // never stays attached after the activity leaves the foreground; changes made while paused
        // are not reported.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A null or empty key is ignored.
        if (!TextUtils.isEmpty(key)) {

            // On the UI thread the callback runs synchronously. From any other thread it is posted
            // with runOnUiThread and runs later.
            if (Thread.currentThread() == uiThread) {
                onPreferenceChanged(sharedPreferences, key);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPreferenceChanged(sharedPreferences, key);
                    }
                });
            }

        }
    }

    // --------------------

    /**
     * The preference data has changed
     *
     * @param prefs
     * @param key
     */
    protected void onPreferenceChanged(SharedPreferences prefs, String key) {

    }

    /**
     * The preference resource id
     *
     * @return
     */
    protected abstract int getPreferencesResId();


    // =========== Toolbar actions ===========

    /**
     * Content layout
     *
     * @return
     */
    protected int getContentLayout() {
        // Default library layout; an override must keep the list id, and the toolbar and
        // action_right ids, for the toolbar features to work.
        return R.layout.base_activity_preference_layout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // With neither a title nor an icon, nothing is inflated and the menu stays empty;
        // returning true still allows it to be shown.
        int iconRes = getMenuIconRes();
        CharSequence menuTitle = getMenuTitle();
        if (menuTitle == null && iconRes == 0) {
            return true;
        }
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Index 0 is the right action here, whereas BaseActivity treats index 1 as the right item.
        MenuItem right = menu.getItem(0);

        if (menuTitle != null) {
            right.setTitle(menuTitle);
        }
        if (iconRes != 0) {
            right.setIcon(iconRes);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // home and action_right map to the same callbacks as the toolbar views, so both routes
        // behave alike.
        boolean result = true;
        int id = item.getItemId();

        if (android.R.id.home == id) {
            onNavigationClicked();
        } else if (R.id.action_right == id) {
            onRightActionClicked();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // -----------------------
    /**
     * Click navigation(default is finish self)
     */
    protected void onNavigationClicked() {
        // Closes the activity without setting a result.
        finish();
    }

    /**
     * Right action clicked
     */
    protected void onRightActionClicked() {

    }

    /**
     * Right drawable res
     *
     * @return
     */
    protected int getMenuIconRes() {
        // 0 means no icon; if getMenuTitle is also null, the menu is not inflated.
        return 0;
    }

    protected CharSequence getMenuTitle() {
        return null;
    }

    // -----------------------


    /**
     * Navigation Icon
     *
     * @return
     */
    protected int getNavigationIconRes() {
        return 0;
    }

}
