/*
 * First step of phone registration: the user enters a phone number, requests an SMS code, types
 * the code and a password, and the server checks the code before the collected fields go to the
 * hosting RegisterActivity. The fragment is its own click handler and its own text watcher on the
 * phone and code fields, which together enable the next button. A Handler-driven countdown locks
 * the resend button for 60 seconds after a successful send. The codeRequesting flag blocks a
 * second send while one is in flight. onDestroy removes any pending countdown tick.
 */
package com.valrara.showyu.fragment;

import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.util.CommonUtils;
import com.support.libs.util.ToastUtils;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.activity.RegisterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterPhoneFragment extends BaseFragment implements TextWatcher {

    private EditText phoneEdit, codeEdit, passwordEdit;
    private TextView getCodeButton, nextButton;

    private String phone, code;
    private String password;
    private boolean codeRequesting;//验证码是否在请求状态

    private Handler handler = new Handler();

    /**
     * Seconds left on the resend lock; it is reset to 60 when it reaches zero so that the next
     * send starts a full countdown.
     */
    private int countdownSeconds = 60;
    /**
     * Runs once a second and reposts itself: starting from 60, the first tick shows 59S, and when
     * the count hits 0 the button is re-enabled with the resend text, about 60 seconds after the
     * send succeeded.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            try {
                countdownSeconds--;
                if (countdownSeconds == 0) {
                    countdownSeconds = 60;
                    getCodeButton.setEnabled(true);
                    getCodeButton.setText("重发");
                    handler.removeCallbacks(this);
                } else {
                    getCodeButton.setEnabled(false);
                    getCodeButton.setText(countdownSeconds + "S");
                    handler.postDelayed(this, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * One map is reused for the check-code request; the password is added only after the server
     * accepts the code, and the same map is then handed to the activity.
     */
    private Map<String, String> registerParams;

    @Override
    protected int getDefaultLayoutResId() {
        return R.layout.fragment_register_phone_layout;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View rootView) {
        phoneEdit = (EditText) rootView.findViewById(R.id.edt_one);
        // Limits input to 11 characters, the same length the send-code path requires.
        phoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        codeEdit = (EditText) rootView.findViewById(R.id.edt_two);
        passwordEdit = (EditText) rootView.findViewById(R.id.edt_three);
        nextButton = (TextView) rootView.findViewById(R.id.tv_next);
        // Starts disabled; onTextChanged enables it once both the phone and code fields are
        // non-empty. The password field has no watcher, so it has no effect on the button.
        nextButton.setEnabled(false);

        getCodeButton = (TextView) rootView.findViewById(R.id.tv_getcode);
        getCodeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        registerParams = new HashMap<>();

        phoneEdit.addTextChangedListener(this);
        codeEdit.addTextChangedListener(this);
        rootView.findViewById(R.id.tv_login).setOnClickListener(this);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Called for either watched field, so it reads both fields each time instead of using the
        // changed text s.
        nextButton.setEnabled(!TextUtils.isEmpty(phoneEdit.getText().toString()) && !TextUtils.isEmpty(codeEdit.getText().toString()));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onDestroy() {
        // Drops a queued countdown tick; otherwise the runnable would keep reposting itself and
        // updating the button after the fragment is destroyed.
        handler.removeCallbacks(countdownTask);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_getcode:
                // While a send request is pending, further taps do nothing.
                if (!codeRequesting) {
                    phone = phoneEdit.getText().toString().trim();
                    // Only a length of exactly 11 passes; an empty or shorter number sets an error
                    // on the field and stops here without sending a request.
                    if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                        phoneEdit.setError("请输入11位有效手机号");
                        phoneEdit.requestFocus();
                        break;
                    }

                    // Set before the request and cleared in both onResponse and onFail, so a
                    // rejected or failed send lets the user tap again.
                    codeRequesting = true;
                    Map<String, String> boundMobileParams = new HashMap<String, String>();
                    boundMobileParams.put("phone", phone);
                    boundMobileParams.put("type", "1");
                    ApiClient.request(activity,
                            ApiClient.sendCodeUrl, boundMobileParams, new JsonCallback() {
                                @Override
                                public void onResponse(JSONObject obj, Map<String, String> headers) {
                                    if (ApiClient.handleResult(obj)) {
                                        // The countdown starts only if the server reports success
                                        // and the button still exists; the first tick runs one
                                        // second later.
                                        if (getCodeButton != null) {
                                            getCodeButton.setEnabled(false);
                                            handler.postDelayed(countdownTask, 1000);
                                        }
                                    }
                                    codeRequesting = false;
                                }

                                @Override
                                public void onFail(String err) {
                                    codeRequesting = false;
                                }
                            }, true);
                }
                break;
            case R.id.tv_next:

                // Cleared so that fields from an earlier attempt, including an earlier password
                // hash, do not carry over.
                registerParams.clear();
                phone = phoneEdit.getText().toString().trim();
                code = codeEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();
                // This path checks only that the phone is non-empty, not its length.
                if (TextUtils.isEmpty(phone)) {
                    phoneEdit.setError("请输入11位有效手机号");
                    phoneEdit.requestFocus();
                    break;
                }
                if (TextUtils.isEmpty(code)) {
                    codeEdit.setError("验证码不能为空，请重新输入");
                    codeEdit.requestFocus();
                    break;
                }
                // Codes of 3 characters or fewer are rejected; anything of 4 or more characters
                // passes this check.
                if (code.length() <= 3) {
                    codeEdit.setError("验证码为4位数字");
                    codeEdit.requestFocus();
                    break;
                }

                // A password of 5 characters or fewer stops here with a toast; 6 and above passes
                // this check.
                if (password.length() <= 5) {
                    ToastUtils.showToast(activity, "密码长度必须要6～18位哦");
                    break;
                }

                registerParams.put("phone", phone);
                registerParams.put("code", code.trim());

                ApiClient.request(activity,
                        ApiClient.checkCodeUrl, registerParams, new JsonCallback() {
                            @Override
                            public void onResponse(JSONObject obj, Map<String, String> headers) {
                                if (ApiClient.handleResult(obj)) {
                                    try {
                                        // The password is stored as its md5 hash next to phone and
                                        // code, and the map is passed to the activity's
                                        // clickButton with 0; the cast requires the host to be
                                        // RegisterActivity.
                                        registerParams.put("password", CommonUtils.md5(password));
                                        ((RegisterActivity) activity).clickButton(0, registerParams);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFail(String err) {
                            }
                        }, true);
                break;
            case R.id.tv_login:
                // The login link simply closes the hosting activity.
                activity.finish();
                break;
            default:
                break;
        }
    }

}
