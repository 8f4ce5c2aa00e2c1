// Stand-in for android.support.v7.widget.Toolbar (support library v7, served by no registry).
// A bar that shows a navigation icon, a title and the visible items of its menu (each as a clickable icon,
// or as its title when it has no icon; the item view carries the item's id). Children declared in XML are
// laid out as in a FrameLayout (e.g. a centred title TextView).
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class Toolbar extends FrameLayout {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final ImageButton navButton;
    private final TextView titleView;
    private final LinearLayout menuView;
    private CharSequence title;
    private Menu menu;
    private OnMenuItemClickListener menuItemClickListener;
    private boolean syncPosted;

    public Toolbar(Context context) {
        this(context, null);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        // XML attributes such as title, subtitle, navigationIcon or the content insets are never
        // read here, unlike in the support Toolbar, which applies them when inflated.
        super(context, attrs, defStyleAttr);
        int dp = (int) context.getResources().getDisplayMetrics().density;
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(56 * dp);
        navButton = new ImageButton(context);
        navButton.setBackground(null);
        navButton.setPadding(16 * dp, 0, 16 * dp, 0);
        navButton.setVisibility(GONE);
        titleView = new TextView(context);
        titleView.setTextAppearance(android.R.style.TextAppearance_Material_Widget_Toolbar_Title);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(16 * dp, 0, 0, 0);
        menuView = new LinearLayout(context);
        bar.addView(navButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        bar.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(menuView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setNavigationIcon(int resId) {
        setNavigationIcon(resId != 0 ? getContext().getDrawable(resId) : null);
    }

    public void setNavigationIcon(Drawable icon) {
        navButton.setImageDrawable(icon);
        navButton.setVisibility(icon != null ? VISIBLE : GONE);
    }

    public void setNavigationOnClickListener(OnClickListener listener) {
        navButton.setOnClickListener(listener);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void inflateMenu(int resId) {
        new MenuInflater(getContext()).inflate(resId, getMenu());
    }

    /** The menu shown in the bar; changes made to it show once the main thread is free again. */
    public Menu getMenu() {
        if (menu == null) {
            menu = new PopupMenu(getContext(), this).getMenu();
        }
        if (!syncPosted) {
            syncPosted = true;
            post(new Runnable() {
                @Override
                public void run() {
                    showMenuItems();
                }
            });
        }
        return menu;
    }

    private void showMenuItems() {
        syncPosted = false;
        menuView.removeAllViews();
        int pad = 12 * (int) getResources().getDisplayMetrics().density;
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Every visible item gets its own view in the bar and there is no overflow menu. The
            // support Toolbar puts items not flagged to show as actions into an overflow popup.
            if (!item.isVisible()) {
                continue;
            }
            View view;
            if (item.getIcon() != null) {
                ImageButton button = new ImageButton(getContext());
                button.setBackground(null);
                button.setImageDrawable(item.getIcon());
                button.setContentDescription(item.getTitle());
                view = button;
            } else {
                TextView text = new TextView(getContext());
                text.setTextAppearance(android.R.style.TextAppearance_Material_Widget_ActionBar_Menu);
                text.setGravity(Gravity.CENTER);
                text.setText(item.getTitle());
                view = text;
            }
            view.setId(item.getItemId());
            view.setPadding(pad, 0, pad, 0);
            view.setEnabled(item.isEnabled());
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuItemClickListener != null) {
                        menuItemClickListener.onMenuItemClick(item);
                    }
                }
            });
            menuView.addView(view, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }
}
