// Stand-in for android.support.v7.app.AppCompatActivity (support library v7, served by no registry).
// setSupportActionBar makes a Toolbar the action bar: it shows the activity's title unless the toolbar has
// one, the options menu the activity and its fragments create (rebuilt on invalidateOptionsMenu), and routes
// item clicks, and navigation clicks as android.R.id.home, to onOptionsItemSelected.
package android.support.v7.app;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;

public class AppCompatActivity extends FragmentActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Toolbar actionBarToolbar;
    private boolean menuRebuildPosted;

    public void setSupportActionBar(Toolbar toolbar) {
        actionBarToolbar = toolbar;
        // Unlike AppCompat, which throws IllegalStateException when the theme already gives the
        // window a decor action bar, this stub makes no such check and simply takes the toolbar.
        if (toolbar == null) {
            return;
        }
        if (toolbar.getTitle() == null) {
            toolbar.setTitle(getTitle());
        }
        final MenuItem homeItem = new PopupMenu(this, toolbar).getMenu()
                .add(Menu.NONE, android.R.id.home, Menu.NONE, getTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, homeItem);
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        });
        invalidateOptionsMenu();
    }

    @Override
    public void invalidateOptionsMenu() {
        if (actionBarToolbar == null) {
            super.invalidateOptionsMenu();
            return;
        }
        if (!menuRebuildPosted) {
            menuRebuildPosted = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    menuRebuildPosted = false;
                    if (actionBarToolbar != null && !isDestroyed()) {
                        Menu menu = actionBarToolbar.getMenu();
                        menu.clear();
                        if (onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)) {
                            // The result of onPreparePanel is ignored here, so returning false
                            // still leaves the items shown, whereas AppCompat's toolbar action bar
                            // clears the menu in that case.
                            onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
                        } else {
                            menu.clear();
                        }
                    }
                }
            });
        }
    }
}
