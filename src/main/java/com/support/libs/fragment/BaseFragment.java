/*
 * Base fragment that picks its layout from the "layoutResId" argument, falls back to
 * getDefaultLayoutResId() when that is missing or zero, inflates the layout only when a container
 * is given, and then hands the view to onViewInflated. Network replies reach subclasses through
 * responseCallback. A non-null response that arrives while an activity is cached goes to
 * onDataReceived. A failure goes to showError, which shows a toast only when debug mode is on.
 */
package com.support.libs.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.support.libs.net.request.JsonCallback;
import com.support.libs.storage.AppConfig;
import com.support.libs.util.ToastUtils;

import java.util.Map;

import org.json.JSONObject;

public abstract class BaseFragment extends Fragment implements
        View.OnClickListener {

    protected FragmentActivity activity;

    protected int layoutResId;

    /**
     * Fixed once per process from the running API level; true on KitKat (API 19) and later.
     */
    protected static final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here for responseCallback and showError; it is not refreshed after onCreate.
        activity = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            layoutResId = args.getInt("layoutResId");
        }
        // Bundle.getInt returns 0 for a missing key, so zero means no usable layout argument and
        // the subclass default is taken.
        if (layoutResId == 0) {
            layoutResId = getDefaultLayoutResId();
        }
    }

    protected int getDefaultLayoutResId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = null;
        // Without a container nothing is inflated, onViewInflated is skipped and null is returned.
        if (container != null) {
            view = inflater.inflate(layoutResId, container, false);
            onViewInflated(inflater, view);
        }
        return view;
    }

    protected void onViewInflated(LayoutInflater inflater, View view) {
    }

    protected void onDataReceived(JSONObject response) {
    }

    protected void showError(String error) {
        if (AppConfig.debugEnabled) {
            ToastUtils.showToast(activity, error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Shared callback for subclasses to pass to requests; successes go to onDataReceived and
     * failures to showError.
     */
    protected JsonCallback responseCallback = new JsonCallback() {
        @Override
        public void onResponse(JSONObject response,
                Map<String, String> params) {
            // Drops replies that arrive with no cached activity or no body.
            if (activity == null || response == null) {
                return;
            }

            // A response without a "result" object is passed on too; the code value is read but not
            // used.
            JSONObject resultObj = response.optJSONObject("result");
            String code = resultObj != null ? resultObj.optString("code") : null;
            onDataReceived(response);
        }

        @Override
        public void onFail(String error) {
            showError(error);
        }
    };

}
