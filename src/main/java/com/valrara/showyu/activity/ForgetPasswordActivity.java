/*
 * Walks the user through a two-step password reset on one pair of text fields. In step 1 the
 * fields hold a phone number and an SMS code. The get-code button asks the server to send a code
 * and starts a 60-second countdown, and the next button checks the code. Once the code is checked,
 * setStep(2) relabels the same two fields for a new password and its confirmation. The next button
 * then sends the phone, the checked code and the MD5 of the password, and on success the account
 * and hash are stored in prefs and the activity finishes with RESULT_OK.
 */
package com.valrara.showyu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.util.CommonUtils;
import com.support.libs.util.ToastUtils;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.config.PrefsHelper;
import com.valrara.showyu.session.AccountManager;
import com.support.libs.util.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is its own TextWatcher on both fields, so the next button follows whether both are
 * filled.
 */
public class ForgetPasswordActivity extends BaseActivity implements TextWatcher {
	private TextView fieldTitleView;

	private TextView subtitleView;
	
	private TextView getCodeButton;
	
	private TextView nextButton;
	
	/**
	 * Holds the phone number in step 1 and the new password in step 2; setStep swaps its hint,
	 * filter and input type.
	 */
	private EditText phoneEdit;
	
	/**
	 * Holds the SMS code in step 1 and the password confirmation in step 2.
	 */
	private EditText codeEdit;
	
	/**
	 * Current step of the flow, written only by setStep, and read by onHomeClicked and submitStep
	 * to pick their branch.
	 */
	private int step = 1;
	
	/**
	 * Set from the phone field on get-code and on step-1 submit, then reused in the step-2 request
	 * after the field has been cleared for the password.
	 */
	private String phone;
	
	/**
	 * Code accepted by the check request, sent again together with the new password.
	 */
	private String verifyCode;

	private String newPassword;
	
	/**
	 * Shared by both submit requests and cleared at the start of each submitStep call.
	 */
	private Map<String, String> requestParams;
	
	@Override
	protected int getNavigationIconRes() {
		return R.drawable.ic_back;
	}

	@Override
	protected void onContentReady() {
		fieldTitleView = (TextView) findViewById(R.id.tv_tag_one);
		subtitleView = (TextView) findViewById(R.id.tv_tag_two);
		getCodeButton = (TextView) findViewById(R.id.tv_getcode);
		phoneEdit = (EditText) findViewById(R.id.edt_one);
		phoneEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
		codeEdit = (EditText) findViewById(R.id.edt_two);
		nextButton = (TextView) findViewById(R.id.tv_next);
		// Stays off until both fields hold text; see onTextChanged.
		nextButton.setEnabled(false);
		getCodeButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
		requestParams = new HashMap<String, String>();
		phoneEdit.addTextChangedListener(this);
		codeEdit.addTextChangedListener(this);
		// Applies the step-1 labels, filters and input types; phone is still null here, so the
		// phone field starts empty.
		setStep(1);
		if (toolbar != null) toolbar.setBackgroundResource(R.drawable.toolbar_bg);
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_forget_password_activity;
	}
	
	@Override
	protected void onHomeClicked() {
		// Back from step 1 leaves directly; from step 2 it first asks for confirmation and
		// finishes only on the positive button.
		if (step == 1) finish();
		else if (step == 3) {
			setResult(RESULT_OK);
			finish();
		} else {
			DialogUtils.showDialog(this, "是否放弃重置密码？", "确定", "取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (which == DialogInterface.BUTTON_POSITIVE) finish();
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_getcode:
			// Ignores taps while a send-code request is in flight; both callbacks clear the flag.
			if (requesting) return;
			phone = phoneEdit.getText().toString().trim();
			// Only an 11-character value passes, matching the field's length filter.
			if (TextUtils.isEmpty(phone) || phone.length() != 11) {
				phoneEdit.setError("请输入注册的有效手机号");
				phoneEdit.requestFocus();
				return;
			}
			requesting = true;
			Map<String, String> params = new HashMap<String, String>();
			params.put("phone", phone);
			params.put("type", "2");
			ApiClient.request(this, ApiClient.sendCodeUrl, params, new JsonCallback() {
				
				@Override
				public void onResponse(JSONObject response, Map<String, String> extraParams) {
        			ApiClient.dismissProgressDialog();
					if (response != null) {
						JSONObject result = response.optJSONObject("result");
						if (result != null) {
							int code = result.optInt("code");
							// On success the button is disabled and the first countdown tick is
							// posted one second later, so the button keeps its old label for that
							// first second.
							if (code == 0) { //成功
								if (getCodeButton != null) {
						        	getCodeButton.setEnabled(false);
						        	handler.postDelayed(countdownRunnable, 1000);
								}
							} else if (ShowApp.sInstance != null) {
								// Code 2003 logs out locally: prefs logout, cleared session, then
								// the server message if there is one.
								if (code == 2003) {
		        					PrefsHelper.logout(ShowApp.sInstance, false);
        							AccountManager.clearSession(); // 退出登录动作
        							String message = result.optString("message");
        							if (!TextUtils.isEmpty(message)) ToastUtils.showToast(ShowApp.sInstance, message);
								} else if (code == 9) {
	        				        DialogUtils.showDialog(ForgetPasswordActivity.this, "您输入的手机号还未注册", "去注册", null, new DialogInterface.OnClickListener() {
	        							
	        							@Override
	        							public void onClick(DialogInterface dialog, int which) {
	        								dialog.dismiss();
	        								startActivity(new Intent(ForgetPasswordActivity.this, RegisterActivity.class));
	        								finish();
	        							}
	        						});
								} else {
        							String message = result.optString("message");
        							if (!TextUtils.isEmpty(message)) ToastUtils.showToast(ShowApp.sInstance, message);
	        					}
							}
						} else ToastUtils.showToast(ShowApp.sInstance, "获取数据失败");
					} else ToastUtils.showToast(ShowApp.sInstance, "获取数据失败");
					// Cleared after every response, parsed or not, so the button can be tapped
					// again.
					requesting = false;
				}
				
				@Override
				public void onFail(String errorMessage) {
					requesting = false;
				}
			}, true);
			break;
		case R.id.tv_next:
			submitStep();
			break;
		}
	}
	
	private void submitStep() {
		// Drops params left by the previous request before this step adds its own.
		requestParams.clear();
		if (step == 1) {
			phone = phoneEdit.getText().toString().trim();
			String code = codeEdit.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				phoneEdit.setError("请输入注册的手机号");
				phoneEdit.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(code)) {
				codeEdit.setError("验证码不能为空，请重新输入");
				codeEdit.requestFocus();
				return;
			}
			// The length filter caps the code at 4, so this accepts exactly 4 characters; for
			// example, "123" is rejected.
			if (code.length() <= 3) {
				codeEdit.setError("验证码是4位数字");
				codeEdit.requestFocus();
				return;
			}
			requestParams.put("phone", phone);
			requestParams.put("code", code);
			ApiClient.request(this, ApiClient.checkCodeUrl, requestParams, new JsonCallback() {
				
				@Override
				public void onResponse(JSONObject response, Map<String, String> extraParams) {
					// handleResult decides success; otherwise the screen stays on step 1 with the
					// inputs as typed.
					if (ApiClient.handleResult(response)) {
						// The code comes from extraParams, not from the field, and is kept for the
						// step-2 request.
						verifyCode = extraParams.get("code");
						setStep(2);
					}
				}
				
				@Override
				public void onFail(String errorMessage) {
				}
			}, true);
		} else if (step == 2) {
			// In step 2 the phone field holds the new password and the code field its
			// confirmation.
			String password = phoneEdit.getText().toString().trim();
			String repassword = codeEdit.getText().toString().trim();
			if (TextUtils.isEmpty(password)) {
				phoneEdit.setError("请输入密码");
				phoneEdit.requestFocus();
				return;
			}
			// Both entries must be 6 to 18 characters after trimming; the 18 cap is also set by
			// the filters in setStep(2).
			if (password.length() < 6 || password.length() > 18) {
				phoneEdit.setError("密码长度必须要6-18位哦~");
				phoneEdit.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(repassword)) {
				codeEdit.setError("请再次输入密码");
				codeEdit.requestFocus();
				return;
			}
			if (repassword.length() < 6 || repassword.length() > 18) {
				codeEdit.setError("密码长度必须要6-18位哦~");
				codeEdit.requestFocus();
				return;
			}
			// Compared after trimming, so surrounding spaces never cause a mismatch.
			if (!password.equals(repassword)) {
				codeEdit.setError("两次输入的新密码不一致，请重新输入");
				codeEdit.requestFocus();
				return;
			}
			newPassword = password;
			requestParams.put("phone", phone);
			requestParams.put("code", verifyCode);
			// Only the MD5 hash is sent, and the same hash is what gets stored below.
			String encryptPswd = CommonUtils.md5(newPassword);
			requestParams.put("new_password", encryptPswd);
			ApiClient.request(this, ApiClient.findPasswordUrl, requestParams, new JsonCallback() {
				
				@Override
				public void onResponse(JSONObject response, Map<String, String> extraParams) {
					if (ApiClient.handleResult(response)) {
						// setStep(3) calls finish(), which only schedules teardown, so the prefs
						// writes that follow still run.
						setStep(3);
						PrefsHelper.putString(ForgetPasswordActivity.this, "prefs_account", phone);
						PrefsHelper.putString(ForgetPasswordActivity.this, "prefs_password", encryptPswd);
					}
				}
				
				@Override
				public void onFail(String errorMessage) {
				}
			}, true);
		}
	}

	/**
	 * Reconfigures the shared fields for a step, and step 3 ends the activity with RESULT_OK.
	 * Filters and input types are reset on every change because the same EditTexts switch between
	 * the phone, code and password roles.
	 */
	private void setStep(int newStep) {
		switch (newStep) {
		case 1:
			step = 1;
			fieldTitleView.setText("手机号");
			phoneEdit.setText(TextUtils.isEmpty(phone) ? "" : phone);
			phoneEdit.setHint("请输入注册的手机号");
			phoneEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
			subtitleView.setText("验证码");
			codeEdit.setText("");
			codeEdit.setHint("请输入验证码");
			// Limits the code field to 4 characters, which the submit length check relies on.
			codeEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
			nextButton.setEnabled(false);
			getCodeButton.setText("获取验证码");
			getCodeButton.setEnabled(true);
			getCodeButton.setVisibility(View.VISIBLE);
			phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			phoneEdit.requestFocus();
			break;
		case 2:
			step = 2;
			fieldTitleView.setText("密码重置");
			phoneEdit.setText("");
			phoneEdit.setHint("请输入6～18位有效密码");
			phoneEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(18)});
			subtitleView.setText("再次确认");
			codeEdit.setText("");
			codeEdit.setHint("请再次输入新密码");
			codeEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(18)});
			nextButton.setEnabled(false);
			getCodeButton.setVisibility(View.GONE);
			// Masks both entries as passwords.
			phoneEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); 
			codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); 
			phoneEdit.requestFocus();
			break;
		case 3:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs for edits in either field, including the clears done by setStep, and enables next
		// only when both fields are non-empty.
		nextButton.setEnabled(!TextUtils.isEmpty(phoneEdit.getText().toString()) && !TextUtils.isEmpty(codeEdit.getText().toString()));
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	protected void onDestroy() {
		// Removes a pending countdown tick so it never touches the views of a destroyed activity.
		handler.removeCallbacks(countdownRunnable);
		super.onDestroy();
	}
	
	/**警告：requesting和requestParams属于全局参数，慎用；requesting用于避免重复请求*/
	private boolean requesting;
	
	/**
	 * Seconds left; the runnable resets it to 60 on reaching zero, so the next send starts a full
	 * minute.
	 */
	private int countdown = 60;
	private Handler handler = new Handler();
	/**
	 * Starting from 60, the ticks show 59S down to 1S. The 60th tick reaches 0, re-enables the
	 * button as 重发 and stops reposting.
	 */
	private Runnable countdownRunnable = new Runnable() {
		public void run() {
			try { 
				countdown--;
				if (countdown == 0) {
					countdown = 60;
					getCodeButton.setEnabled(true);
					getCodeButton.setText("重发");
					handler.removeCallbacks(this);
				} else {
					getCodeButton.setEnabled(false);
					getCodeButton.setText(countdown + "S");
					handler.postDelayed(this, 1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
}
