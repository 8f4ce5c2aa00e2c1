/*
 * Start screen of the bean game. It takes the user's id, token, avatar, name and server base URL
 * from the launching Intent and shows the avatar. It then sends two independent requests, one for
 * today's used plays and one for the points balance. Their callbacks write the shared fields
 * playTime, canPlay and score, which the start button reads later. Starting the game is allowed
 * only after the play-count request has succeeded. Until then, a tap on start just repeats both
 * requests. The back key and the back image both ask for confirmation before closing.
 */
package com.lorvebex.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.lorvebex.library.R;
import com.lorvebex.views.ConfirmDialog;
import com.support.libs.net.RequestHelper;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StartActivity extends Activity implements View.OnClickListener {
    private String userId;
    private String userToken;
    private String userHead;
    private String userName;
    private String baseUrl;

    /**
     * Free plays left today. This is FREE_TIME minus the plays the server reports as used, never
     * below 0.
     */
    private int playTime;
    private TextView canPlayNumView;
    private TextView scoreView;

    /**
     * Set to true only by a successful play-count response and never set back to false. It gates
     * the start button.
     */
    private boolean canPlay;
    /**
     * Points balance from the server. It stays 0 until the points response arrives, and is passed
     * on to the game.
     */
    private int score;

    /**
     * Number of free plays per day, matching the rules screen.
     */
    public static final int FREE_TIME = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_layout);
        userId = getIntent().getStringExtra("userId");
        userToken = getIntent().getStringExtra("userToken");
        userHead = getIntent().getStringExtra("userHead");
        userName = getIntent().getStringExtra("userName");
        baseUrl = getIntent().getStringExtra("baseUrl");

        scoreView = (TextView) findViewById(R.id.tv_score);
        canPlayNumView = (TextView) findViewById(R.id.tv_can_play_num);

        ImageLoader.with(this).load(R.drawable.beatpeas_start_bg).centerCrop().into((ImageView) findViewById(R.id.img_bg));
        // An empty or null avatar URL falls back to the bundled default head image. The same
        // drawable also shows as a placeholder while a remote avatar loads.
        ImageLoader.with(this).load(TextUtils.isEmpty(userHead) ? R.drawable.default_head : userHead).asBitmap().centerCrop()
                .placeholder(R.drawable.default_head).centerCrop().into((ImageView) findViewById(R.id.img_head));

        findViewById(R.id.tv_rule).setOnClickListener(this);
        findViewById(R.id.img_start).setOnClickListener(this);
        findViewById(R.id.img_back).setOnClickListener(this);

        loadData();
    }

    /**
     * Both requests are sent at once and their responses may arrive in either order. Each callback
     * touches only its own fields, so the order does not matter.
     */
    private void loadData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", getIntent().getStringExtra("userToken"));
        RequestHelper.request(this, baseUrl + "game/beautybean/get_play_times", params, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response, Map<String, String> headers) {
                JSONObject result = response.optJSONObject("result");
                if (result != null) {
                    if (result.optInt("code") == 0) {
                        // The server's data field is the number of plays already used. For
                        // example, 2 used gives 5 - 2 = 3 left, and 7 used gives -2, which is
                        // clamped to 0.
                        playTime = FREE_TIME - response.optInt("data");
                        if (playTime < 0) {
                            playTime = 0;
                        }
                        // canPlay becomes true even when 0 free plays remain, so the game still
                        // opens and receives playTime 0.
                        canPlay = true;
                        if (canPlayNumView != null) {
                            canPlayNumView.setText(String.valueOf(playTime));
                        }
                    } else {
                        // A non-zero code shows the server's message, if there is one, and leaves
                        // canPlay unchanged.
                        String msg = result.optString("message");
                        if (!TextUtils.isEmpty(msg)) {
                            ToastUtils.showToast(StartActivity.this, msg);
                        }
                    }
                } else {
                    // A reply with no result object shows a generic failure toast.
                    ToastUtils.showToast(StartActivity.this, "获取数据失败");
                }
            }

            @Override
            public void onFail(String msg) {

            }
        }, false);

        params = new HashMap<String, String>();
        params.put("token", getIntent().getStringExtra("userToken"));
        RequestHelper.request(this, baseUrl + "points/query_points", params, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response, Map<String, String> headers) {
                JSONObject result = response.optJSONObject("result");
                if (result != null) {
                    if (result.optInt("code") == 0) {
                        // The points object is read from the top-level response, next to result,
                        // not from inside it.
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            score = data.optInt("points");
                            if (scoreView != null) {
                                scoreView.setText("积分：" + String.valueOf(score));
                            }
                        }
                    }
                }
            }

            @Override
            public void onFail(String msg) {

            }
        }, false);

    }

    @Override
    public void onClick(View v) {
        // One listener handles all three clickable views, told apart by view id.
        if (v.getId() == R.id.tv_rule) {
            startActivity(new Intent(StartActivity.this, RuleActivity.class));
        } else if (v.getId() == R.id.img_start) {
            if (canPlay) {
                // FLAG_ACTIVITY_FORWARD_RESULT passes GameActivity's result on to whoever started
                // this screen. This works because this screen finishes right after.
                startActivity(new Intent(StartActivity.this, GameActivity.class)
                        .putExtra("userId", userId).putExtra("userToken", userToken)
                        .putExtra("userHead", userHead).putExtra("userName", userName)
                        .putExtra("baseUrl", baseUrl).putExtra("score", score).putExtra("playTime", playTime)
                        .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                // Finishing here takes the start screen off the back stack, so leaving the game
                // does not come back to it.
                finish();
            } else {
                // When the play count has not yet loaded successfully, tapping start repeats both
                // requests instead of launching the game.
                loadData();
            }
        } else if (v.getId() == R.id.img_back) {
            showExitDialog();
        }
    }

    /**
     * Either button dismisses the dialog, but only the positive "yes" button closes the activity.
     */
    private void showExitDialog() {
        ConfirmDialog.show(StartActivity.this, "确定退出本次游戏？",
                "是", "否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                });
    }

    /**
     * The back key is consumed here: the confirmation dialog is shown and super is not called, so
     * the default finish does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
