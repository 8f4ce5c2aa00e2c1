/*
 * Settings screen that opens the profile editor and the version screen, asks for confirmation
 * before logging out, and shows the user's points. loadScore first displays the cached
 * ShowApp.sScore. It requests queryPointsUrl only while ShowApp.sScoreInit is false, and once a
 * reply with a data object arrives, both statics are set. Later openings in the same process then
 * show the cached value without a request.
 */
package com.valrara.showyu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.net.request.JsonCallback;
import com.valrara.showyu.R;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.config.PrefsHelper;
import com.valrara.showyu.session.AccountManager;
import com.support.libs.util.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设置
 */
public class SetupActivity extends BaseActivity {

    /**
     * Shows the points value; it is assigned before loadScore runs, so the first display can use
     * it.
     */
    private TextView scoreView;

    @Override
    protected void onContentReady() {
        scoreView = (TextView) findViewById(R.id.tv_score);

        if (toolbar != null) {
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);
        }
        findViewById(R.id.rl_info).setOnClickListener(this);
        findViewById(R.id.tv_logout).setOnClickListener(this);
        findViewById(R.id.rl_version).setOnClickListener(this);

        ((TextView) findViewById(R.id.tv_version)).setText("版本信息：1.0.0v");

        loadScore();
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_setup_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_info:
                startActivity(new Intent(SetupActivity.this, ModifyInfoActivity.class));
                break;
            case R.id.rl_version:
                VersionDownloadActivity.start(this);
                break;

            case R.id.tv_logout:

                DialogUtils.showDialog(SetupActivity.this, "是否选择退出本次登录？", "是", "否",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The dialog is dismissed for either button, but only the positive
                                // one logs out.
                                if (which == DialogInterface.BUTTON_POSITIVE) { // 确定
                                    // Preferences are logged out first and the in-memory session
                                    // cleared second, then this screen closes.
                                    PrefsHelper.logout(SetupActivity.this, false);
                                    AccountManager.clearSession();

                                    finish();
                                }
                            }
                        });

                break;
        }
    }

    private void loadScore() {
        if (scoreView != null) {
            scoreView.setText(String.valueOf(ShowApp.sScore));
        }

        // The points are fetched at most once per process run, guarded by the shared sScoreInit
        // flag.
        if (ShowApp.sScoreInit == false) {
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("token", AccountManager.getToken());
            ApiClient.request(SetupActivity.this, ApiClient.queryPointsUrl, param, new JsonCallback() {
                @Override
                public void onFail(String msg) { }

                @Override
                public void onResponse(JSONObject json, Map<String, String> param) {
                    if (ApiClient.handleResult(json, false)) {
                        JSONObject dataJsonObj = json.optJSONObject("data");

                        if (dataJsonObj != null) {
                            // optInt returns 0 when "points" is missing, and that 0 is still
                            // cached as the initialized value.
                            ShowApp.sScore = dataJsonObj.optInt("points");

                            // The flag is set only when the reply has a data object, so a reply
                            // without one leads to another request the next time this screen
                            // opens.
                            ShowApp.sScoreInit = true;

                            if (scoreView != null) {
                                scoreView.setText(String.valueOf(ShowApp.sScore));
                            }
                        }
                    }
                }
            }, false);
        }
    }
}
