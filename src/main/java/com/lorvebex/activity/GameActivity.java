/*
 * Runs one timed round of a pea-sorting game and the server exchanges around it. onCreate reads
 * the user's data from the Intent and places views from the screen size, then either shows a
 * one-time guide or starts a round. savePlayInfo registers a free or points-paid play and, on
 * success, starts the countdown, the GameHandler and the first pea. showNextPea, launchPea and
 * flyPeaToBag hand a "next" pea (currentPea/currentIndex) on to a "ready" pea
 * (sendPeaRes/sendIndex), with canSend gating taps. timeRunOut posts the round's total, offers
 * another round, and resets the round state.
 */
package com.lorvebex.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.lorvebex.library.R;
import com.lorvebex.views.CountDownView;
import com.lorvebex.views.ConfirmDialog;
import com.support.libs.storage.PrefsStore;
import com.support.libs.util.ToastUtils;
import com.support.libs.util.CommonUtils;
import com.support.libs.net.RequestHelper;
import com.support.libs.net.request.JsonCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives view clicks through onClick and the end of the countdown through timeRunOut.
 */
public class GameActivity extends Activity implements View.OnClickListener, CountDownView.CountDownListener {
    /**
     * Filled from the Intent in onCreate; the two request methods read the token from the Intent
     * again rather than from userToken.
     */
    private String userId, userToken, userHead, userName, baseUrl;

    /**
     * playMode is 0 until a round is chosen, 1 for a free play and 2 for a play bought with
     * points. roundPoints holds what the server awarded for the last round, and beanPoints is the
     * running total of the current round.
     */
    private int playTimes, playMode, score, roundPoints, beanPoints;
    /**
     * Set from the first save response and sent back with the end-of-round request; it is also
     * kept across a saved instance state while the countdown runs.
     */
    private String recordId= null;
    private CountDownView countDownView;
    private ImageView bagImage, sendPea, preparePea;

    /**
     * currentPea/currentIndex describe the pea sliding in on the right, and sendPeaRes/sendIndex
     * describe the pea the send button fires; the indices point into both peaImages and peaPoints.
     */
    private int currentPea, sendPeaRes, currentIndex, sendIndex;

    private ImageView badPea1, badPea2, badPea3, badPea4, badPea5, sendButton, belleImage;
    private TextView oncePointText, sumPointText, scoreText;

    /**
     * Pixel values worked out in onCreate from the screen size and reused by every animation.
     */
    private float slideDistance, sendBottom, gameAreaHeight;
    private int screenWidth, screenHeight;

    /**
     * True only while a ready pea can be fired; each animation clears it at start and sets it
     * again when it ends.
     */
    private boolean canSend;
    /**
     * Each animation is built on first use and then reused, so its distances stay fixed at their
     * first computed values.
     */
    private TranslateAnimation prepareAnim, sendAnim, flyAnim, rowShiftAnim;
    private GameHandler gameHandler;
    private RelativeLayout guideLayout;
    private ImageView sendGuideImage;

    /**
     * slot1Res to slot4Res mirror the images of badPea1 to badPea4 in the row, and fallingRes is
     * the pea shown in badPea5 after a drop.
     */
    private int slot1Res, slot2Res, slot3Res, slot4Res, fallingRes, columnWidth;
    private TextView playNumText;
    private TextView tipText;

    /**
     * Parallel to peaPoints: indices 0 to 4 are bad peas worth -5 to -50, and 5 to 9 are good peas
     * worth +5 to +50.
     */
    private int[] peaImages = new int[]{R.drawable.pea_bad_1, R.drawable.pea_bad_2, R.drawable.pea_bad_3, R.drawable.pea_bad_4, R.drawable.pea_bad_5, R.drawable.pea_good_1, R.drawable.pea_good_2, R.drawable.pea_good_3, R.drawable.pea_good_4, R.drawable.pea_good_5};
    private int[] peaPoints = new int[]{-5, -10, -20, -30, -50, 5, 10, 20, 30, 50};

    /**
     * 每玩一次消耗的积分
     */
    public static final int ONE_TIME_COST = 8;

    /**
     * The length of a round in seconds, passed to the countdown as both the total and the starting
     * value.
     */
    private final int gameSeconds = 30;
    /**
     * Duration in milliseconds of the slide, launch and row-shift animations; the drop uses 50 ms
     * less.
     */
    private final int animDuration = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_layout);

        userId = getIntent().getStringExtra("userId");
        userToken = getIntent().getStringExtra("userToken");
        userHead = getIntent().getStringExtra("userHead");
        userName = getIntent().getStringExtra("userName");
        baseUrl = getIntent().getStringExtra("baseUrl");

        scoreText = (TextView) findViewById(R.id.tv_score);

        // Points shown at the top; the code lowers it by ONE_TIME_COST after a paid start and
        // raises it by the server's award after a round.
        score = getIntent().getIntExtra("score",0);
        scoreText.setText("积分："+String.valueOf(score));

        ImageLoader.with(this).load(R.drawable.beatpea_game_bg_1).centerCrop().into((ImageView) findViewById(R.id.img_bg_1));
        ImageLoader.with(this).load(R.drawable.beatpea_game_bg_2).centerCrop().into((ImageView) findViewById(R.id.img_bg_2));
        // Falls back to the default head drawable when no head URL was passed.
        ImageLoader.with(this).load(TextUtils.isEmpty(userHead) ? R.drawable.default_head : userHead).asBitmap().centerCrop().placeholder(R.drawable.default_head).centerCrop().into((ImageView) findViewById(R.id.img_head));

        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.tv_rule).setOnClickListener(this);

        playNumText=(TextView)findViewById(R.id.tv_can_play_num);
        // The number of free plays left; it decides whether a round can start without spending
        // points.
        playTimes = getIntent().getIntExtra("playTime", 0);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Example: a 1920 px tall screen at density 3 loses 555 px for 185dp, so gameAreaHeight is
        // 1365 and sendBottom is about 539.2; a 1080 px width gives a slideDistance of about
        // 316.4.
        gameAreaHeight = screenHeight - CommonUtils.dpToPx(185f, getResources());
        sendBottom = gameAreaHeight * 0.395f;
        slideDistance = 0.293f * screenWidth;//土豆移动距离

        // (int)(Math.random()*9.9f) gives 0 to 9; 0 to 8 each have a chance of 1/9.9, while 9 has
        // only 0.9/9.9.
        currentIndex = (int) (Math.random() * 9.9f);
        currentPea = peaImages[currentIndex];

        sendIndex = (int) (Math.random() * 9.9f);
        sendPeaRes = peaImages[sendIndex];

        countDownView = (CountDownView) findViewById(R.id.count_down_view);
        countDownView.setCountListener(this);

        preparePea = (ImageView) findViewById(R.id.img_pea_prepare);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) preparePea.getLayoutParams();
        // Subtracting half the pea width centres the pea vertically on the sendBottom line.
        layoutParams.bottomMargin = (int) (sendBottom - getResources().getDimension(R.dimen.pea_width) / 2f);
        layoutParams.leftMargin = (int) (slideDistance - getResources().getDimension(R.dimen.pea_width));
        preparePea.setLayoutParams(layoutParams);

        sendPea = (ImageView) findViewById(R.id.img_pea_send);
        sendPea.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) sendPea.getLayoutParams();
        layoutParams1.bottomMargin = (int) (sendBottom - getResources().getDimension(R.dimen.pea_width) / 2f);
        sendPea.setLayoutParams(layoutParams1);

        sendButton = (ImageView) findViewById(R.id.img_send);
        sendButton.setOnClickListener(this);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) sendButton.getLayoutParams();
        layoutParams2.bottomMargin = (int) (sendBottom - CommonUtils.dpToPx(33f, getResources()));
        sendButton.setLayoutParams(layoutParams2);

        bagImage = (ImageView) findViewById(R.id.img_pea_bag);

        badPea1 = (ImageView) findViewById(R.id.img_pea_bad_1);
        badPea2 = (ImageView) findViewById(R.id.img_pea_bad_2);
        badPea3 = (ImageView) findViewById(R.id.img_pea_bad_3);
        badPea4 = (ImageView) findViewById(R.id.img_pea_bad_4);
        badPea5 = (ImageView) findViewById(R.id.img_pea_bad_5);

        // Five random peas are drawn; badPea5 starts with the same image as badPea1 (slot1Res),
        // and fallingRes is replaced on the first drop.
        slot1Res = peaImages[(int) (Math.random() * 9.9f)];
        fallingRes = peaImages[(int) (Math.random() * 9.9f)];
        slot2Res = peaImages[(int) (Math.random() * 9.9f)];
        slot3Res = peaImages[(int) (Math.random() * 9.9f)];
        slot4Res = peaImages[(int) (Math.random() * 9.9f)];

        badPea5.setImageResource(slot1Res);
        badPea1.setImageResource(slot1Res);
        badPea2.setImageResource(slot2Res);
        badPea3.setImageResource(slot3Res);
        badPea4.setImageResource(slot4Res);

        // The width is split into seven columns; the right margin of slots 2 to 4 is the column
        // width minus one pea, so the peas sit one column apart, which is the distance
        // rowShiftAnim moves.
        columnWidth = getResources().getDisplayMetrics().widthPixels / 7;
        int margin = (int) (columnWidth - getResources().getDimension(R.dimen.pea_width));
        RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) badPea2.getLayoutParams();
        layoutParams3.rightMargin = margin;
        badPea2.setLayoutParams(layoutParams3);
        RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) badPea3.getLayoutParams();
        layoutParams4.rightMargin = margin;
        badPea3.setLayoutParams(layoutParams4);
        RelativeLayout.LayoutParams layoutParams5 = (RelativeLayout.LayoutParams) badPea4.getLayoutParams();
        layoutParams5.rightMargin = margin;
        badPea4.setLayoutParams(layoutParams5);

        tipText = (TextView) findViewById(R.id.tip_tv);

        oncePointText = (TextView) findViewById(R.id.tv_once_point);
        sumPointText = (TextView) findViewById(R.id.tv_sum_point);
        belleImage = (ImageView) findViewById(R.id.img_belle);

        guideLayout = (RelativeLayout) findViewById(R.id.rl_guide);

        sendGuideImage = (ImageView) findViewById(R.id.img_send_guide);
        RelativeLayout.LayoutParams guideParams = (RelativeLayout.LayoutParams) sendGuideImage.getLayoutParams();
        guideParams.bottomMargin = (int) (sendBottom - CommonUtils.dpToPx(33f, getResources()));
        sendGuideImage.setLayoutParams(guideParams);

        // The "flag" extra picks the start mode; a value other than 0 is sent to the server as it
        // stands.
        playMode = getIntent().getIntExtra("flag", 0);

        // On first launch the guide is shown and the flag is cleared at once, so it appears only
        // once; the round then starts from the guide tap in onClick.
        if (PrefsStore.getBoolean(this, "NEED_GUIDE", true)) {
            guideLayout.setVisibility(View.VISIBLE);
            PrefsStore.putBoolean(this, "NEED_GUIDE", false);
            guideLayout.setOnClickListener(this);
        } else {
            // Mode 0 picks a free play while any remain; otherwise it offers to buy a play with
            // points.
            if (playMode == 0) {
                if (playTimes > 0) {
                    playMode = 1;
                    savePlayInfo();
                } else {
                    showExchangeDialog("");
                }
            } else {
                savePlayInfo();
            }
            guideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Registers a play with the server, then starts the countdown and the pea cycle.
     */
    private void savePlayInfo() {//保存游戏记录，获取游戏id，返回结果，开始这一轮自动的游戏。
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getIntent().getStringExtra("userToken"));
        params.put("flag", String.valueOf(playMode));
        // Only a paid play (mode 2) sends a cost.
        if (playMode == 2) {
            params.put("cost_points", String.valueOf(ONE_TIME_COST));
        }
        RequestHelper.request(this, baseUrl + "game/beautybean/save_play_info", params, new JsonCallback() {
            @Override
            public void onResponse(JSONObject jsonObject, Map<String, String> requestParams) {
                JSONObject result = jsonObject.optJSONObject("result");
                if (result != null) {
                    int code = result.optInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        // Reads the mode from the sent request parameters rather than from
                        // playMode, so the right counter is lowered even if playMode changed
                        // before the reply came.
                        int flag = CommonUtils.toInt(requestParams.get("flag"));
                        if (data != null) {
                            recordId = data.optString("id");
                            if (flag == 1) {//普通次数
                                playTimes--;
                                if (playNumText != null) {
                                    playNumText.setText(String.valueOf(playTimes));
                                }
                            } else {//积分兑换，更新积分
                                score = score - ONE_TIME_COST;
                                if (scoreText != null) {
                                    scoreText.setText("积分："+String.valueOf(score));
                                }
                            }
                            // The start sequence: the countdown runs from 30, the send listener is
                            // attached again (timeRunOut removes it), a fresh handler starts the
                            // tip cycle after 1 s, and the first pea slides in.
                            if (countDownView != null) {//每次玩默认30秒
                                countDownView.start(gameSeconds, gameSeconds);
                            }
                            if (sendButton != null) {
                                sendButton.setOnClickListener(GameActivity.this);
                            }
                            gameHandler = new GameHandler(sendPea, tipText, countDownView);

                            gameHandler.sendEmptyMessageDelayed(1, 1000);
                            showNextPea();
                        }
                    } else if (code == 2003) {
                        String msg = result.optString("message");
                        setResult(2, new Intent().putExtra("message", msg));
                        finish();
                    } else {
                        String msg = result.optString("message");
                        ToastUtils.showToast(GameActivity.this, msg);
                    }
                } else {
                    ToastUtils.showToast(GameActivity.this, "请求数据失败，请退出重新尝试");
                }
            }

            @Override
            public void onFail(String errorMessage) {

            }
        }, true);
    }

    /**
     * Called by the countdown at zero; it stops play before posting the round total, so no tap or
     * queued drop can change beanPoints after it is sent.
     */
    @Override
    public void timeRunOut() {
        sendButton.setOnClickListener(null);
        canSend = false;
        // Also drops any queued drop (message 0) and stops the tip cycle.
        gameHandler.removeCallbacksAndMessages(null);
        if (prepareAnim != null) {
            prepareAnim.cancel();
        }
        if (sendAnim != null) {
            sendAnim.cancel();
        }
        if (flyAnim != null) {
            flyAnim.cancel();
        }
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getIntent().getStringExtra("userToken"));
        // The round total is clamped at zero and sent with recordId; the server reply supplies the
        // points actually awarded.
        params.put("bean_points", String.valueOf(beanPoints));
        params.put("id", recordId);
        RequestHelper.request(this, baseUrl + "game/beautybean/save_play_info", params, new JsonCallback() {
            @Override
            public void onResponse(JSONObject jsonObject, Map<String, String> requestParams) {
                JSONObject result = jsonObject.optJSONObject("result");
                if (result != null) {
                    int code = result.optInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            // The award is added to the local score without another fetch.
                            roundPoints = data.optInt("points");
                            score=score+roundPoints;
                            if(scoreText!=null){
                                scoreText.setText("积分："+String.valueOf(score));
                            }
                        }
                        // With free plays left, "play again" starts a mode 1 round; otherwise the
                        // exchange offer is shown with this round's result put in front.
                        if (playTimes > 0) {
                            ConfirmDialog.show(GameActivity.this, "您本次游戏共获得：" + roundPoints + "积分。今天还可以免费玩" + String.valueOf(playTimes) + "次，争取赚更多积分哦！", "再玩一次", "更多活动", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {//更多活动点击事件
                                        finish();
                                    } else {
                                        playMode = 1;
                                        savePlayInfo();
                                    }
                                }
                            });
                        } else {
                            showExchangeDialog("您本次游戏共获得：" + roundPoints + "积分。");
                        }
                    } else if (code == 2003) {
                        String msg = result.optString("message");
                        setResult(2, new Intent().putExtra("message", msg));
                        finish();
                    } else {
                        ToastUtils.showToast(GameActivity.this, result.optString("message"));
                        finish();
                    }
                }
            }

            @Override
            public void onFail(String errorMessage) {
                finish();
            }
        }, true);

        // This reset runs as soon as the request is queued, not when it is answered, so the next
        // round always starts from cleared peas and a zero total.
        currentPea = 0;
        sendPeaRes = 0;
        preparePea.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        sendPea.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

        currentIndex = (int) (Math.random() * 9.9f);
        currentPea = peaImages[currentIndex];
        sendIndex = (int) (Math.random() * 9.9f);
        sendPeaRes = peaImages[sendIndex];
        beanPoints = 0;
        sumPointText.setText("0");
        oncePointText.setText(null);
        // Cleared so that in the next round the first pea to finish sliding in becomes the ready
        // pea again.
        landed = false;
    }

    /**
     * content is put in front of the offer text, so the caller can report the last round's points
     * first.
     */
    private void showExchangeDialog(String content) {
        // Buying needs at least ONE_TIME_COST points and two confirmations; otherwise a
        // single-button dialog offers only to leave.
        if (score >= ONE_TIME_COST) {
            ConfirmDialog.show(this, content + "今日免费次数已用完，您可用" + ONE_TIME_COST + "积分兑换一次游戏机会！", "确认", "玩玩其他的", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_NEGATIVE) {//更多活动点击事件
                        finish();
                    } else {
                        // A second confirmation states the cost before playMode is set to 2 and
                        // the paid play is registered.
                        ConfirmDialog.show(GameActivity.this, "您将消耗" + ONE_TIME_COST + "积分兑换一次游戏", "确认", "玩玩其他的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (which == DialogInterface.BUTTON_NEGATIVE) {//更多活动点击事件
                                    finish();
                                } else {
                                    playMode = 2;
                                    savePlayInfo();
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // No negative button is passed, so the only choice ends the screen.
            ConfirmDialog.show(this, content + "您的积分不足，去玩玩其它的赚更多积分吧！", "玩玩其他的", null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE) {//更多活动点击事件
                        finish();
                    }
                }
            });
        }
    }

    /**
     * False until the first pea of a round finishes sliding in; from then on, ready peas are
     * replaced only by launchPea and the drop.
     */
    private boolean landed = false;

    /**
     * 显示下一个土豆（从右侧滑过来效果,滑动结束后，可以投放）
     */
    private void showNextPea() {
        // Draws a new next pea each time, whether or not the previous one was fired.
        currentIndex = (int) (Math.random() * 9.9f);
        currentPea = peaImages[currentIndex];
        preparePea.setImageResource(currentPea);

        if (prepareAnim == null) {
            prepareAnim = new TranslateAnimation(0, -slideDistance, 0, 0);
            prepareAnim.setDuration(animDuration);
            prepareAnim.setFillAfter(false);
            prepareAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    preparePea.setVisibility(View.VISIBLE);
                    sendPea.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // Every finished slide schedules a drop after 1 s; if the player fires
                        // first, launchPea removes it, so an unfired pea falls into the row.
                        gameHandler.sendEmptyMessageDelayed(0, 1000);//投放后至同一个位置的冷却时间
                        // Only the first slide of a round promotes the next pea to ready and
                        // enables sending; later promotions happen at the end of a launch or drop.
                        if (!landed) {
                            landed = true;//从第一个土豆开始，土豆落地才可以投放
                            sendPeaRes = currentPea;
                            sendIndex = currentIndex;
                            if (sendPeaRes != 0) {
                                sendPea.setImageResource(sendPeaRes);
                                canSend = true;
                            }
                        }
                        // After the slide the prepared pea is hidden, since its image has been
                        // passed on to the ready pea.
                        preparePea.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            preparePea.setAnimation(prepareAnim);
        }
        preparePea.startAnimation(prepareAnim);
    }

    /**
     * 投放一个土豆（向上移动效果,滑动结束后，可以投放）
     */
    private void launchPea() {
        // Cancels the pending automatic drop, because the player fired before it ran.
        gameHandler.removeMessages(0);
        if (sendAnim == null) {
            // Moves up by the game area height less sendBottom less 75dp; with the sizes above at
            // density 3 this is 1365 - 539.2 - 225 ≈ 600.8 px.
            sendAnim = new TranslateAnimation(0, 0, 0, -(gameAreaHeight - sendBottom - CommonUtils.dpToPx(75f, getResources())));//土豆上移距离
            sendAnim.setDuration(animDuration);
            sendAnim.setFillAfter(false);
            sendAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    canSend = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // When the launch ends the fired pea's image is put in the bag, and the
                        // pea that slid in meanwhile becomes ready.
                        if (sendPeaRes != 0) {
                            bagImage.setImageResource(sendPeaRes);
                        }
                        sendPeaRes = currentPea;
                        sendIndex = currentIndex;
                        if (sendPeaRes != 0) {
                            sendPea.setImageResource(sendPeaRes);
                        }
                        canSend = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            sendPea.setAnimation(sendAnim);
        }
        sendPea.startAnimation(sendAnim);
        // The next pea starts sliding in at the same time as the launch, so their endings set up
        // the following cycle.
        showNextPea();
    }

    /**
     * 向滑道或框中投放的动作(土豆进行平移运动。结束后准备下一个土豆)
     */
    private void flyPeaToBag(final ImageView flyToDrop) {
        if (flyAnim == null) {
            // Moves down by sendBottom less half the pea height less 20dp, ending in the spare
            // column of the row.
            flyAnim = new TranslateAnimation(0, 0, 0, (sendBottom - getResources().getDimension(R.dimen.pea_height) / 2f) - CommonUtils.dpToPx(20f, getResources()));
            flyAnim.setDuration(animDuration - 50);
            flyAnim.setFillAfter(false);
            flyAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    canSend = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // The dropped ready pea becomes fallingRes and is shown in badPea5, then
                        // the next pea becomes ready.
                        fallingRes = sendPeaRes;//中间待下落的土豆图标改变
                        if (fallingRes != 0) {
                            badPea5.setImageResource(fallingRes);
                        }
                        badPea5.setVisibility(View.VISIBLE);//显示中间待下落的土豆
                        sendPeaRes = currentPea;//上面待投放的土豆应换成下一个土豆
                        sendIndex = currentIndex;
                        if (sendPeaRes != 0) {
                            sendPea.setImageResource(sendPeaRes);
                        }
                        canSend = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            flyToDrop.setAnimation(flyAnim);
        }
        flyToDrop.startAnimation(flyAnim);//下落动画

        if (rowShiftAnim == null) {
            // Slides the four row slots left by one column, together with the drop.
            rowShiftAnim = new TranslateAnimation(0, -columnWidth, 0, 0);
            rowShiftAnim.setDuration(animDuration);
            rowShiftAnim.setFillAfter(false);
            rowShiftAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // At the start, badPea1 takes slot1Res, the pea from the previous drop, and
                    // badPea5 is hidden.
                    if (slot1Res != 0) {
                        badPea1.setImageResource(slot1Res);
                    }
                    badPea5.setVisibility(View.INVISIBLE);//隐藏下落动画中的土豆
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        //滑道上各个坑中图标切换（都往左移）
                        slot4Res = slot3Res;
                        if (slot4Res != 0) {
                            badPea4.setImageResource(slot4Res);
                        }
                        slot3Res = slot2Res;
                        if (slot3Res != 0) {
                            badPea3.setImageResource(slot3Res);
                        }
                        slot2Res = slot1Res;
                        if (slot2Res != 0) {
                            badPea2.setImageResource(slot2Res);
                        }
                        if (fallingRes != 0) {
                            slot1Res = fallingRes;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            badPea1.setAnimation(rowShiftAnim);//滑道左移动画
            badPea2.setAnimation(rowShiftAnim);
            badPea3.setAnimation(rowShiftAnim);
            badPea4.setAnimation(rowShiftAnim);
        }
        // All four slots share one animation object, so they move together and its listener runs
        // once per shared run.
        badPea1.startAnimation(rowShiftAnim);
        badPea2.startAnimation(rowShiftAnim);
        badPea3.startAnimation(rowShiftAnim);
        badPea4.startAnimation(rowShiftAnim);

        // The next pea slides in during the drop, keeping the one-second drop cycle going.
        showNextPea();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.img_send) {//投放按钮
            if (canSend) {
                canSend = false;
                // Example: sendIndex 7 gives +20; with a total of 10 a bad pea at index 2 gives
                // -20, so the total becomes -10 and is clamped to 0.
                int pointChange = peaPoints[sendIndex];
                if (oncePointText != null) {
                    oncePointText.setText(pointChange == 0 ? "0" : (pointChange > 0 ? "+" : "-") + Math.abs(pointChange));
                }
                beanPoints += pointChange;
                // The round total never goes below zero.
                if (beanPoints < 0) beanPoints = 0;
                if (sumPointText != null) {
                    sumPointText.setText(beanPoints == 0 ? "0" : (beanPoints > 0 ? "+" : "-") + Math.abs(beanPoints));
                }
                if (belleImage != null) {
                    // The picture shows belle_2 for a loss and belle_1 for a gain.
                    belleImage.setImageResource(pointChange < 0 ? R.drawable.belle_2 : R.drawable.belle_1);
                }

                launchPea();//上移投放
            }
        } else if (view.getId() == R.id.rl_guide) {//点击引导层，开始游戏
            // The same start choice as in onCreate, made once the guide is dismissed.
            if (playMode == 0) {
                if (playTimes > 0) {
                    playMode = 1;
                    savePlayInfo();//保存信息
                } else {
                    showExchangeDialog("");
                }
            } else {
                savePlayInfo();
            }
            guideLayout.setVisibility(View.GONE);
        } else if (view.getId() == R.id.img_back) {//退出游戏
            confirmExit();
        } else if (view.getId() == R.id.tv_rule) {
            startActivity(new Intent(this, RuleActivity.class));
        }
    }

    /**
     * Stops the countdown before finishing so timeRunOut is not called for a round the player
     * left.
     */
    private void confirmExit() {
        ConfirmDialog.show(this, "确定退出本次游戏？", "是", "否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (countDownView != null) {
                        countDownView.stop();
                    }
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Instead of passing the back key on to the superclass, shows the exit confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued drop and tip messages so none runs against a destroyed screen.
        if (gameHandler != null) {
            gameHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The remaining time is always saved, and recordId only while a round runs; the id is what
        // marks a round to resume.
        if (countDownView != null) {
            outState.putInt("remain", countDownView.getRemainTime());
            if (countDownView.isRunning()) {
                outState.putString("id", recordId);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restarts the countdown from the saved remaining time with a new handler, only when a
        // round was running and none is now.
        if (countDownView != null && !countDownView.isRunning() && savedInstanceState.getString("id") != null) {
            recordId = savedInstanceState.getString("id");
            gameHandler = new GameHandler(sendPea, tipText, countDownView);
            countDownView.start(gameSeconds, savedInstanceState.getInt("remain"));
        }
    }

    /**
     * Drives two timed loops: message 0 drops an unfired ready pea, and messages 1 and 2 cycle the
     * tip text. The views are held through weak references.
     */
    private class GameHandler extends Handler {
        private WeakReference<ImageView> peaRef;
        private WeakReference<TextView> tipRef;
        private WeakReference<CountDownView> countDownRef;

        GameHandler(ImageView peaView, TextView tipView, CountDownView countDownView) {
            peaRef = new WeakReference<ImageView>(peaView);
            tipRef = new WeakReference<TextView>(tipView);
            countDownRef = new WeakReference<CountDownView>(countDownView);
        }

        @Override
        public void handleMessage(Message msg) {
            // A drop happens only while time remains; at zero every queued message, including the
            // tip cycle, is removed.
            if (msg.what == 0) {
                CountDownView countDownView = countDownRef.get();
                if (countDownView != null && countDownView.getRemainTime() > 0) {
                    ImageView imageView = peaRef.get();
                    if (imageView != null) {//向下动画，模拟投放效果
                        flyPeaToBag(imageView);
                    }
                } else {
                    removeCallbacksAndMessages(null);
                }
            } else if (msg.what == 1) {//顶部提示框显示一秒后展示第一个语录提示
                TextView tipView = tipRef.get();
                if (tipView != null) {
                    tipView.setText(tips[(int) (Math.random() * 9.9f)]);
                    tipView.setVisibility(View.VISIBLE);
                }
                sendEmptyMessageDelayed(2, 2000);
            } else if (msg.what == 2) {//第一个语录提示显示两秒后开始切换语录，一秒一个
                TextView tipView = tipRef.get();
                if (tipView != null) {
                    tipView.setVisibility(View.GONE);
                }
                // The tip stays hidden for 1 s before the next one, so each cycle lasts 3 s until
                // the messages are removed.
                sendEmptyMessageDelayed(1, 1000);
            }
        }
    }

    /**
     * Ten entries, matching the 0 to 9 range of the random index in the handler.
     */
    private String[] tips = new String[]{
            "眼睛大了一点，世界却大了很多",
            "告别毛手毛脚，脱出性感女人",
            "美好的内在岂能装在平庸的外表里",
            "要做一个智慧与美貌并存的女人",
            "对抗衰老，不做木乃伊女人",
            "岁月何时心疼过你",
            "这是一个看脸的世界",
            "生活很美，你可以更美",
            "成就你的美，成全你的心",
            "谁说女人一生只可完美一次",
    };
}
