/*
 * Runs a two-step registration inside a single fragment container. RegisterPhoneFragment is
 * created first. clickButton with any id other than 1 keeps the given params as pendingData and
 * swaps in RegisterInfoFragment. clickButton with id 1 adds the profile fields to pendingData and
 * posts it to the register endpoint. step records which screen is showing, so the toolbar back
 * button returns from the profile screen to the first step instead of closing the activity. On a
 * successful register the login result is saved with the phone and code from the first step,
 * MainActivity is started and this activity finishes.
 */
package com.valrara.showyu.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.support.libs.activity.BaseActivity;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.storage.PrefsStore;
import com.support.libs.util.ToastUtils;
import com.valrara.showyu.R;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.fragment.RegisterInfoFragment;
import com.valrara.showyu.fragment.RegisterPhoneFragment;
import com.valrara.showyu.session.DeviceInfo;
import com.valrara.showyu.session.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	/**
	 * 0 while the first screen shows, 1 while the profile screen shows.
	 */
	private int step = 0 ;
	private RegisterPhoneFragment accountFragment;
	private RegisterInfoFragment profileFragment;
	/**
	 * Params from the first step, extended with the profile fields before submission.
	 */
	private Map<String, String> pendingData;

	@Override
	protected void onContentReady() {
		if(toolbar != null) {
			toolbar.setBackgroundResource(R.drawable.toolbar_bg);
		}
	}

	@Override
	protected Fragment createFragment() {
		// The reference is kept so the fragment can later be hidden and shown again without being
		// recreated.
		accountFragment = new RegisterPhoneFragment();
		return accountFragment;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.base_activity_fragment_layout;
	}

	@Override
	protected int getNavigationIconRes() {
		return R.drawable.ic_back;
	}

	@Override
	protected void onHomeClicked() {
		if(step == 0){
			finish() ;
		} else {
			try {
				step = 0;
				// Restores the activity title that clickButton replaced with "完善资料".
				setTitleText(getTitle());
				FragmentManager manager = getSupportFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				
				// profileFragment is still null only if the second step was never opened.
				if(profileFragment != null) { // 先前创建过界面
					transaction.hide(profileFragment);
				}
				
				transaction.show(accountFragment);
				// commitAllowingStateLoss does not throw if the state was already saved, but the
				// switch may then be lost on restore.
				transaction.commitAllowingStateLoss();

				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	public void clickButton(int id, Map<String, String> param) {
		if(id == 1) {
			// 完成注册
			if(pendingData == null) {
				pendingData = new HashMap<>() ;
			}

			pendingData.put("nickname", param.get("nickname"));
			final String age = param.get("age");
			// Optional fields are added only when non-empty, so blank values are left out of the
			// request instead of being sent empty.
			if(!TextUtils.isEmpty(age)){ // 非必须
				pendingData.put("age", age);
			}
			
			final String sex = param.get("sex");
			if(!TextUtils.isEmpty(sex)){ // 非必须
				pendingData.put("sex", sex);
			}

			pendingData.put("platform", "2");

			final String icon = param.get("head_image");
			if(!TextUtils.isEmpty(icon)){ // 非必须
				pendingData.put("head_image", icon);
			}
			pendingData.put("device", DeviceInfo.getDeviceInfo(this));
			// Defaults to an empty string when no registration id is saved, and in that case the
			// key is omitted.
			final String registrationId = PrefsStore.getString(this,
					"prefs_registration_id", "");

			if(!TextUtils.isEmpty(registrationId)){
				pendingData.put("registration_id", registrationId);
			}
			ApiClient.request(this, ApiClient.registerUrl, pendingData, new JsonCallback() {
				@Override
				public void onResponse(JSONObject json, Map<String, String> param) {
					if(ApiClient.handleResult(json)) {
						// phone and code come from the map stored in the first step, not from this
						// reply.
						AccountManager.saveLoginResult(json, pendingData.get("phone"), pendingData.get("code"));

						startActivity(new Intent(RegisterActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

						setResult(RESULT_OK) ;
						finish();
					}
				}

				@Override
				public void onFail(String msg) {
					ToastUtils.showToast(RegisterActivity.this, msg);
				}
			}, true);
		} else {
			setTitleText("完善资料") ;
			try {
				// The caller's map itself is stored, not a copy, so the puts made on submission
				// write into that same object.
				pendingData = param ;

				step = 1 ;
				FragmentManager manager = getSupportFragmentManager() ;
				Fragment fragment = accountFragment;
				FragmentTransaction transaction = manager.beginTransaction();

				if(fragment != null) {
					transaction.hide(fragment);
				}
				
				// The profile fragment is added only once; later visits re-show the same hidden
				// instance.
				if (profileFragment == null) {
					profileFragment = new RegisterInfoFragment();
					transaction.add(R.id.fragment_container, profileFragment);
				}
				
				transaction.show(profileFragment);
				transaction.commitAllowingStateLoss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
