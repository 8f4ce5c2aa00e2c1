/*
 * Collects a recipient phone, name and address for exchanging the item whose id arrives in the
 * "id" extra, then posts them with the user's token to the exchange endpoint. Each field is
 * prefilled from preferences and saved back on every change, under a key ending in the current
 * user id, so drafts outlive the screen and are kept per user. Tapping the finish view runs
 * validateInput, which also copies the trimmed texts into the fields the request then reads. A
 * submitting flag blocks repeat taps until the request fails or is rejected; on success
 * ShowApp.sScoreInit is cleared and the screen closes.
 */
package com.valrara.showyu.activity;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.support.libs.activity.BaseActivity;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.util.ToastUtils;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.config.PrefsHelper;
import com.valrara.showyu.session.AccountManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DuihuanAddressActivity extends BaseActivity {

    /**
     * Id from the launching intent, sent as item_id; null if the extra is absent.
     */
    private String itemId;
    private EditText phoneEdit;
    private EditText nameEdit;
    private EditText addressEdit;

    /**
     * Blocks a second submission while one request is pending; reset only on the failure paths,
     * because success finishes the activity.
     */
    private boolean submitting = false;
    /**
     * Trimmed inputs written by validateInput and read by the request built in onClick; they hold
     * nothing useful until validateInput has run.
     */
    private String phone;
    private String name;
    private String address;
    /**
     * Created by initNameFilter and installed on nameEdit.
     */
    private InputFilter nameFilter;
    private InputFilter lengthFilter;

    @Override
    protected void onContentReady() {
        itemId = getIntent().getStringExtra("id");
        if (toolbar != null) {
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);
        }
        phoneEdit = (EditText) findViewById(R.id.edt_phone);
        // Caps input at 11 characters, the exact length validateInput requires.
        phoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        // Prefill comes before the watcher is added, so setting the saved draft does not write it
        // back again.
        phoneEdit.setText(PrefsHelper.getString(this, "prefs_banner_duihuan_phone|" + AccountManager.getUserId(), ""));
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Saved on every change, so the stored draft always matches the field, including
                // an empty string once it is cleared.
                PrefsHelper.putString(DuihuanAddressActivity.this, "prefs_banner_duihuan_phone|" + AccountManager.getUserId(), s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        nameEdit = (EditText) findViewById(R.id.edt_name);
        // This filter set is replaced by initNameFilter below, which keeps the same 10-character
        // cap and adds a character filter.
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        nameEdit.setText(PrefsHelper.getString(this, "prefs_banner_duihuan_name|" + AccountManager.getUserId(), ""));
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                PrefsHelper.putString(DuihuanAddressActivity.this, "prefs_banner_duihuan_name|" + AccountManager.getUserId(), s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Must run after nameEdit is assigned, since it installs the filters on it.
        initNameFilter();
        addressEdit = (EditText) findViewById(R.id.edt_address);
        addressEdit.setText(PrefsHelper.getString(this, "prefs_banner_duihuan_address|" + AccountManager.getUserId(), ""));
        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                PrefsHelper.putString(DuihuanAddressActivity.this, "prefs_banner_duihuan_address|" + AccountManager.getUserId(), s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The activity is the listener; the tap is handled in onClick.
        findViewById(R.id.tv_finish).setOnClickListener(this);
    }


    /**
     * Builds a filter that drops every inserted character other than ASCII letters and the range
     * U+4E00 to U+9FA5, and pairs it with a 10-character limit.
     */
    private void initNameFilter() {
        nameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String regEx = "[a-zA-Z\u4e00-\u9fa5]";
                String sourceStr = source.toString();
                StringBuilder buffer = new StringBuilder();
                for (int i = 0; i < sourceStr.length(); i++) {
                    char ch = sourceStr.charAt(i);
                    Pattern p = Pattern.compile(regEx);
                    Matcher m = p.matcher("" + ch);
                    if (m.matches()) {// keep only Latin letters and Chinese characters
                        buffer.append(ch);
                    }
                }
                // The returned text replaces what was inserted, e.g. pasting "Li3 Wei" inserts
                // "LiWei".
                return buffer;
            }
        };
        lengthFilter = new InputFilter.LengthFilter(10);
        // Filters run in array order, so the 10-character cap is applied to text that has already
        // been stripped.
        nameEdit.setFilters(new InputFilter[]{nameFilter, lengthFilter});
    }

    /**
     * Reads the three fields into the phone, name and address fields and returns true only when
     * all are valid. A phone counts only when its trimmed text is exactly 11 characters; name and
     * address need only be non-empty after trimming. The seven branches cover every combination
     * except all-valid, so each failing call shows exactly one toast naming what is missing, e.g.
     * a valid phone with an empty name and address asks for the name and address.
     */
    private boolean validateInput() {
        phone = phoneEdit.getText().toString().trim();
        boolean isPhoneExist = false;
        if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
            isPhoneExist = true;
        }
        name = nameEdit.getText().toString().trim();
        boolean isNameExist = false;
        if (!TextUtils.isEmpty(name)) {
            isNameExist = true;
        }
        address = addressEdit.getText().toString().trim();
        boolean isAddressExist = false;
        if (!TextUtils.isEmpty(address)) {
            isAddressExist = true;
        }
        if (isPhoneExist && isNameExist && isAddressExist) {
            return true;
        } else if (isPhoneExist && !isNameExist && !isAddressExist) {
            ToastUtils.showToast(this, "请填写收货人的姓名及地址");
        } else if (!isPhoneExist && isNameExist && !isAddressExist) {
            ToastUtils.showToast(this, "请填写收货人的有效手机号及地址");
        } else if (!isPhoneExist && !isNameExist && isAddressExist) {
            ToastUtils.showToast(this, "请填写收货人的有效手机号及姓名");
        } else if (!isPhoneExist && isNameExist && isAddressExist) {
            ToastUtils.showToast(this, "请填写收货人的有效手机号");
        } else if (isPhoneExist && !isNameExist && isAddressExist) {
            ToastUtils.showToast(this, "请填写收货人的姓名");
        } else if (isPhoneExist && isNameExist && !isAddressExist) {
            ToastUtils.showToast(this, "请填写收货人的地址");
        } else if (!isPhoneExist && !isNameExist && !isAddressExist) {
            ToastUtils.showToast(this, "请填写收货人的有效手机号、姓名及地址");
        }
        // Reached for every invalid combination, after its toast.
        return false;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_duihuan_address_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_finish:
                if (!submitting) {
                    if (validateInput()) {
                        // Set before sending so taps during the request are ignored.
                        submitting = true;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("token", AccountManager.getToken());
                        params.put("item_id", itemId);
                        params.put("name", name);
                        params.put("address", address);
                        params.put("phone", phone);
                        ApiClient.request(this, ApiClient.exchangeItemUrl, params, new JsonCallback() {
                            @Override
                            public void onResponse(JSONObject json, Map<String, String> params) {
                                // On success the user gets a toast and the screen closes, so
                                // submitting is left true.
                                if (ApiClient.handleResult(json)) {
                                    ToastUtils.showToast(DuihuanAddressActivity.this, "兑换成功");
                                    ShowApp.sScoreInit = false;
                                    finish();
                                } else {
                                    // Rejected by the server: allow another attempt with the same
                                    // inputs.
                                    submitting = false;
                                }
                            }

                            @Override
                            public void onFail(String message) {
                                submitting = false;
                            }
                        }, false);
                    }
                }
                break;
            default:
                break;
        }
    }
}
