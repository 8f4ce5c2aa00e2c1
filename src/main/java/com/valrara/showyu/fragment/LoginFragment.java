/*
 * Phone-number login screen. Setup limits the phone to 11 characters and the password to 18, and
 * fills in the saved prefs_account number. After that, every edit to either field re-evaluates
 * isInputValid to enable or disable the login button. Tapping login registers this fragment with
 * AccountManager and logs in with the MD5 of the password. onSuccess opens MainActivity and
 * finishes the host activity. Forget-password and register are opened for a result, and an OK
 * result reloads the saved number.
 */
package com.valrara.showyu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.util.CommonUtils;
import com.support.libs.util.StatusBarHelper;
import com.valrara.showyu.R;
import com.valrara.showyu.activity.ForgetPasswordActivity;
import com.valrara.showyu.activity.MainActivity;
import com.valrara.showyu.activity.RegisterActivity;
import com.valrara.showyu.config.PrefsHelper;
import com.valrara.showyu.session.AccountManager;
import com.valrara.showyu.widgets.ViewableTextView;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements AccountManager.LoginListener {

    private EditText phoneEdit;
    private ViewableTextView passwordEdit;
    private TextView loginButton;

    protected Toolbar toolbar;
    protected TextView toolbarTitle;
    private MenuItem menuItem;

    @Override
    protected void onViewInflated(LayoutInflater inflater, View contentView) {
        setupToolbar(contentView);
        loginButton = (TextView) contentView.findViewById(R.id.tv_login);
        loginButton.setOnClickListener(this);
        phoneEdit = (EditText) contentView.findViewById(R.id.edt_phone);
        // Caps phone input at 11 characters. The content itself is not checked.
        phoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        passwordEdit = (ViewableTextView) contentView.findViewById(R.id.edt_password);
        passwordEdit.setHintText("请输入密码");
        passwordEdit.setMaxlength(18);
        passwordEdit.setNeedFocusChangeListener(null);
        passwordEdit.setTextChangeListener(new ViewableTextView.TextChangeListener() {

            @Override
            public void onTextChanged(CharSequence text) {
                if (loginButton != null) {
                    loginButton.setEnabled(isInputValid());
                }
            }

        });
        contentView.findViewById(R.id.tv_forget_password).setOnClickListener(this);
        contentView.findViewById(R.id.tv_regist).setOnClickListener(this);
        // The saved number is filled in before the TextWatcher below is added, so this setText
        // does not run it.
        String mobile = PrefsHelper.getString(activity, "prefs_account", "");
        if (!TextUtils.isEmpty(mobile)) {
            phoneEdit.setText(mobile);
            // Puts the cursor after the filled-in number.
            phoneEdit.setSelection(mobile.length());
        }
        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (loginButton != null) {
                    loginButton.setEnabled(isInputValid());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    /**
     * Needs a non-empty phone and a password of at least 6 characters. For example, "12345" fails
     * and "123456" passes. Phone length is not checked beyond being non-empty.
     */
    private boolean isInputValid() {
        String phone = phoneEdit.getText().toString();
        String password = passwordEdit.getText();
        return !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)
                && password.length() > 5;
    }

    @Override
    protected int getDefaultLayoutResId() {
        return R.layout.fragment_login_layout;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        try {
            // Opens the main screen with FLAG_ACTIVITY_CLEAR_TOP, then finishes the host activity.
            // Any exception is only printed.
            startActivity(new Intent(activity, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Login errors and the login-required callback are not acted on here.
     */
    @Override
    public void onError(String s, boolean cancelled) {
    }

    @Override
    public void onLoginRequired() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forget_password:
                // Register below uses the same request code 0, so onActivityResult cannot tell
                // which screen returned.
                startActivityForResult(new Intent(activity, ForgetPasswordActivity.class), 0);
                break;
            case R.id.tv_login:
                // Validation is repeated on click, so empty fields or a short password are never
                // sent.
                if (isInputValid()) {
                    // The listener is set before login so that onSuccess reaches this fragment.
                    AccountManager.setListener(this);
                    // Sends only the MD5 hash of the password. The final true is passed through
                    // unchanged.
                    AccountManager.login(activity, phoneEdit.getText().toString(), CommonUtils.md5(passwordEdit.getText()), true);
                }
                break;
            case R.id.tv_regist:
                startActivityForResult(new Intent(activity, RegisterActivity.class), 0);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Any OK result replaces the phone field with the saved prefs_account value, or with
            // an empty string if none is saved.
            phoneEdit.setText(PrefsHelper.getString(activity, "prefs_account", ""));
        }
    }

    /************************** Toolbar Methods ********************************/

    private void setupToolbar(View contentView) {
        // The status bar is made translucent only when isKitKat is set. The toolbar padding below
        // compensates for it.
        if (isKitKat) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isKitKat) {
                int statusBarHeight = StatusBarHelper.getStatusBarHeight(activity);
                // Top padding equal to the status bar height keeps toolbar content below the
                // translucent bar.
                toolbar.setPadding(0, statusBarHeight, 0, 0);
            }

            toolbarTitle = (TextView) contentView.findViewById(R.id.toolbar_title);
            toolbarTitle.setText("手机号登录");
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);
            toolbar.inflateMenu(R.menu.menu_main);
            // Hides the first two items of menu_main. getItem(1) throws if that menu has fewer
            // than two items.
            toolbar.getMenu().getItem(0).setVisible(false);
            menuItem = toolbar.getMenu().getItem(1);
            menuItem.setVisible(false);
        }
    }

}
