/*
 * Runs a nine-card flip draw that spends points held on a server. onCreate reads token and host
 * from the launching intent, sizes the layout to the screen, resets every card to its back and,
 * for any host but "123", loads the balance. Tapping a card back opens PayDialog; confirming posts
 * a draw whose prize goes on the tapped card's face while the other eight faces get random icons.
 * A MessageDialog shows the prize, and closing it flips every card and blocks further draws until
 * the again button flips them back. Server code 2003, or result code 2 from a child screen, closes
 * this screen with result 2.
 */
package valrara.com.pointexchangelib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.support.libs.App;
import com.support.libs.activity.BaseActivity;
import com.support.libs.net.RequestHelper;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.util.CommonUtils;
import com.support.libs.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import valrara.com.pointexchangelib.R;
import valrara.com.pointexchangelib.anim.CardFlipper;
import valrara.com.pointexchangelib.dialog.MessageDialog;
import valrara.com.pointexchangelib.dialog.PayDialog;

/**
 * All taps reach the onClick override below, because initLayout registers this activity as the
 * listener on every card back, the record and rule icons and the again button.
 */
public class PointExchangeActivity extends BaseActivity {

    /**
     * Session token sent with every request and passed on to the record list.
     */
    private String token;
    /**
     * Prefix for each endpoint URL. Paths such as "points/query_points" are appended with no
     * separator, so host has to end where a path can follow.
     */
    private String host;
    private TextView pointsText;
    /**
     * One back/front pair per card. Only the backs take taps; the fronts show the face icons set
     * by setFaceImages. Which image of a pair is visible decides the flip direction in
     * cardTurnover.
     */
    private ImageView backImage1, frontImage1, backImage2, frontImage2, backImage3, frontImage3,
            backImage4, frontImage4, backImage5, frontImage5, backImage6, frontImage6,
            backImage7, frontImage7, backImage8, frontImage8, backImage9, frontImage9;
    private RelativeLayout background;
    private Button againButton;
    /**
     * Containers that CardFlipper rotates. The number in each name is the card position passed to
     * cardTurnover and drawLottery.
     */
    private RelativeLayout cardRoot1, cardRoot2, cardRoot3, cardRoot4, cardRoot5, cardRoot6, cardRoot7, cardRoot8, cardRoot9;
    /**
     * Local copy of the balance. It is set by queryPoints and changed by each draw without a new
     * query; it stays 0 when queryPoints is skipped or fails.
     */
    private int points;
    /**
     * True once the prize dialog has been closed. onClick ignores card taps while it is set, and
     * only the again button clears it.
     */
    private boolean prizeShown = false;
    // True while a draw request is out, so further card taps start no second draw.
    private boolean drawing = false;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_point_exchange;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back_pe;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are required; each request below sends the token and builds its URL from
        // host.
        token = getIntent().getStringExtra("token");
        host = getIntent().getStringExtra("host");
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(host)) {
            // finish() does not return from onCreate, so the layout, card and query steps below
            // still run.
            finish();
        }

        initLayout();
        // Must come after initLayout, which assigns the card roots this method uses.
        applyCameraDistance();
        initData();
        // With host "123" no balance is fetched, points stays 0, and every card tap shows the
        // not-enough-points toast.
        if (!TextUtils.equals(host,"123")){
            queryPoints();
        }
    }

    /**
     * 屏幕适配
     */
    public void initLayout() {

        // Sizes the balance text margin and the card strip from the pixel height and density. Each
        // value is treated as dp and converted back to pixels by CommonUtils.dpToPx.
        Resources resources =getResources();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        float density = getResources().getDisplayMetrics().density;




        //积分余额
        pointsText = (TextView) findViewById(R.id.tv_point);
        RelativeLayout.LayoutParams rpPoint = (RelativeLayout.LayoutParams) pointsText.getLayoutParams();
        // Density 3 or more uses height/11. For example, 1920 px gives 174, converted as dp.
        if (density >= 3) {
            rpPoint.setMargins(0, CommonUtils.dpToPx(screenHeight / 11,resources), 0, 0);
        } else {
            if (screenHeight >= 1920) {
                rpPoint.setMargins(0, CommonUtils.dpToPx(screenHeight / 9,resources), 0, 0);
            } else {
                // Integer division happens before the multiply: 1280/70 is 18, times 10 gives 180.
                // The result can be up to 9 lower than height/7.
                rpPoint.setMargins(0, CommonUtils.dpToPx(screenHeight / 70 * 10,resources), 0, 0);
            }
        }
        pointsText.setLayoutParams(rpPoint);

        LinearLayout cardLinearLayout = (LinearLayout) findViewById(R.id.ll_pick_view);
        RelativeLayout.LayoutParams lpCard = (RelativeLayout.LayoutParams) cardLinearLayout.getLayoutParams();

        if (density >= 3) {
            lpCard.height = CommonUtils.dpToPx(screenHeight / 9,resources);
        } else {
            // This test is strict while the margin test above uses >=, so at exactly 1920 px the
            // margin uses height/9 but the strip gets the fixed 240.
            if (screenHeight > 1920) {
                lpCard.height = CommonUtils.dpToPx(screenHeight / 7,resources);
            } else {
                lpCard.height = CommonUtils.dpToPx(240,resources);
            }
        }

        cardLinearLayout.setLayoutParams(lpCard);

        //卡片第一排
        cardRoot1 = (RelativeLayout) findViewById(R.id.rl_card_root1);
        background= (RelativeLayout) findViewById(R.id.rl_bg);
        backImage1 = (ImageView) findViewById(R.id.imageView_back1);
        frontImage1 = (ImageView) findViewById(R.id.imageView_front1);
        backImage1.setOnClickListener(this);

        cardRoot2 = (RelativeLayout) findViewById(R.id.rl_card_root2);
        backImage2 = (ImageView) findViewById(R.id.imageView_back2);
        frontImage2 = (ImageView) findViewById(R.id.imageView_front2);
        backImage2.setOnClickListener(this);

        cardRoot3 = (RelativeLayout) findViewById(R.id.rl_card_root3);
        backImage3 = (ImageView) findViewById(R.id.imageView_back3);
        frontImage3 = (ImageView) findViewById(R.id.imageView_front3);
        backImage3.setOnClickListener(this);

        //卡片第二排
        cardRoot4 = (RelativeLayout) findViewById(R.id.rl_card_root4);
        backImage4 = (ImageView) findViewById(R.id.imageView_back4);
        frontImage4 = (ImageView) findViewById(R.id.imageView_front4);
        backImage4.setOnClickListener(this);

        cardRoot5 = (RelativeLayout) findViewById(R.id.rl_card_root5);
        backImage5 = (ImageView) findViewById(R.id.imageView_back5);
        frontImage5 = (ImageView) findViewById(R.id.imageView_front5);
        backImage5.setOnClickListener(this);

        cardRoot6 = (RelativeLayout) findViewById(R.id.rl_card_root6);
        backImage6 = (ImageView) findViewById(R.id.imageView_back6);
        frontImage6 = (ImageView) findViewById(R.id.imageView_front6);
        backImage6.setOnClickListener(this);

        //卡片第三排
        cardRoot7 = (RelativeLayout) findViewById(R.id.rl_card_root7);
        backImage7 = (ImageView) findViewById(R.id.imageView_back7);
        frontImage7 = (ImageView) findViewById(R.id.imageView_front7);
        backImage7.setOnClickListener(this);

        cardRoot8 = (RelativeLayout) findViewById(R.id.rl_card_root8);
        backImage8 = (ImageView) findViewById(R.id.imageView_back8);
        frontImage8 = (ImageView) findViewById(R.id.imageView_front8);
        backImage8.setOnClickListener(this);

        cardRoot9 = (RelativeLayout) findViewById(R.id.rl_card_root9);
        backImage9 = (ImageView) findViewById(R.id.imageView_back9);
        frontImage9 = (ImageView) findViewById(R.id.imageView_front9);
        backImage9.setOnClickListener(this);

        //兑换记录
        findViewById(R.id.iv_record).setOnClickListener(this);
        //规则
        findViewById(R.id.iv_rule).setOnClickListener(this);

        againButton = (Button) findViewById(R.id.btn_again);
        againButton.setOnClickListener(this);
        // Hidden until the first successful draw; the again branch in onClick also checks that it
        // is visible.
        againButton.setVisibility(View.INVISIBLE);
    }

    /**
     * 查询当前积分
     */
    private void queryPoints() {
        // Sends nothing when either extra is empty.
        if (!(TextUtils.isEmpty(token))
                && !(TextUtils.isEmpty(host))) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            RequestHelper.request(this, host + "points/query_points", params, new JsonCallback() {
                @Override
                public void onResponse(JSONObject response, Map<String, String> headers) {

                    JSONObject result = response.optJSONObject("result");
                    String code = result.optString("code");
                    // Code "0" carries the balance in data.points, and optInt gives 0 when the
                    // field is absent. Code "2003" ends the screen with result 2 and hands the
                    // server message to the caller. Any other code shows the message as a toast.
                    if ("0".equalsIgnoreCase(code)) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            points = data.optInt("points");
                            pointsText.setText("我的积分: " + points);
                        }
                    } else if ("2003".equalsIgnoreCase(code)) {
                        String message = result.optString("message");
                        Intent intent = new Intent();
                        intent.putExtra("message", message);
                        setResult(2, intent);
                        finish();
                    } else {
                        String message = result.optString("message");
                        ToastUtils.showToast(App.sInstance, message);
                    }
                }

                @Override
                public void onFail(String error) {

                }
            }, false);
        }
    }

    /**
     * Shows every back with the card-back drawable and hides every front, so each card starts face
     * down and cardTurnover takes its back-visible branch on the first flip.
     */
    public void initData() {
        backImage1.setImageResource(R.drawable.icon_back_pe);
        backImage1.setVisibility(View.VISIBLE);
        frontImage1.setVisibility(View.INVISIBLE);

        backImage2.setImageResource(R.drawable.icon_back_pe);
        backImage2.setVisibility(View.VISIBLE);
        frontImage2.setVisibility(View.INVISIBLE);

        backImage3.setImageResource(R.drawable.icon_back_pe);
        backImage3.setVisibility(View.VISIBLE);
        frontImage3.setVisibility(View.INVISIBLE);

        backImage4.setImageResource(R.drawable.icon_back_pe);
        backImage4.setVisibility(View.VISIBLE);
        frontImage4.setVisibility(View.INVISIBLE);

        backImage5.setImageResource(R.drawable.icon_back_pe);
        backImage5.setVisibility(View.VISIBLE);
        frontImage5.setVisibility(View.INVISIBLE);

        backImage6.setImageResource(R.drawable.icon_back_pe);
        backImage6.setVisibility(View.VISIBLE);
        frontImage6.setVisibility(View.INVISIBLE);

        backImage7.setImageResource(R.drawable.icon_back_pe);
        backImage7.setVisibility(View.VISIBLE);
        frontImage7.setVisibility(View.INVISIBLE);

        backImage8.setImageResource(R.drawable.icon_back_pe);
        backImage8.setVisibility(View.VISIBLE);
        frontImage8.setVisibility(View.INVISIBLE);

        backImage9.setImageResource(R.drawable.icon_back_pe);
        backImage9.setVisibility(View.VISIBLE);
        frontImage9.setVisibility(View.INVISIBLE);

    }

    /**
     * 设置正面抽中和随机的图片
     *
     * @param position 抽中的位置
     * @param prize 奖励的积分数
     */
    private void setFaceImages(int position, int prize) {
        // Maps the prize amount to its icon. Amounts outside 1, 5, 10, 15, 20, 30, 40, 50 and 100
        // keep the 1-point icon.
        int prizeIcon = R.drawable.icon_point1;
        if (prize == 1) {
            prizeIcon = R.drawable.icon_point1;
        } else if (prize == 5) {
            prizeIcon = R.drawable.icon_point5;
        } else if (prize == 10) {
            prizeIcon = R.drawable.icon_point10;
        } else if (prize == 15) {
            prizeIcon = R.drawable.icon_point15;
        } else if (prize == 20) {
            prizeIcon = R.drawable.icon_point20;
        } else if (prize == 30) {
            prizeIcon = R.drawable.icon_point30;
        } else if (prize == 40) {
            prizeIcon = R.drawable.icon_point40;
        } else if (prize == 50) {
            prizeIcon = R.drawable.icon_point50;
        } else if (prize == 100) {
            prizeIcon = R.drawable.icon_point100;
        }

        // Each of the other eight cards draws its own random icon, so decoy faces can repeat or
        // match the prize.
        frontImage1.setImageResource(position == 1 ? prizeIcon : randomFaceIcon());
        frontImage2.setImageResource(position == 2 ? prizeIcon : randomFaceIcon());
        frontImage3.setImageResource(position == 3 ? prizeIcon : randomFaceIcon());
        frontImage4.setImageResource(position == 4 ? prizeIcon : randomFaceIcon());
        frontImage5.setImageResource(position == 5 ? prizeIcon : randomFaceIcon());
        frontImage6.setImageResource(position == 6 ? prizeIcon : randomFaceIcon());
        frontImage7.setImageResource(position == 7 ? prizeIcon : randomFaceIcon());
        frontImage8.setImageResource(position == 8 ? prizeIcon : randomFaceIcon());
        frontImage9.setImageResource(position == 9 ? prizeIcon : randomFaceIcon());

    }

    /**
     * nextInt(9) returns 0 to 8, one value for each of the nine icons, so every icon is equally
     * likely. A new Random is created on each call.
     */
    private int randomFaceIcon() {
        Random random = new Random();
        int icon = 0;
        switch (random.nextInt(9)) {
            case 0:
                icon = R.drawable.icon_point1;
                break;
            case 1:
                icon = R.drawable.icon_point100;
                break;
            case 2:
                icon = R.drawable.icon_point5;
                break;
            case 3:
                icon = R.drawable.icon_point10;
                break;
            case 4:
                icon = R.drawable.icon_point15;
                break;
            case 5:
                icon = R.drawable.icon_point20;
                break;
            case 6:
                icon = R.drawable.icon_point30;
                break;
            case 7:
                icon = R.drawable.icon_point40;
                break;
            case 8:
                icon = R.drawable.icon_point50;
                break;
            default:
                break;
        }
        return icon;
    }

    /**
     * 点击卡片翻转
     *
     * @param which 卡片序号
     */
    public void cardTurnover(int which) {
        // Each case does the same steps for its own card. When the back is visible, the front is
        // first turned 180° about Y and the root is flipped to -180° over 1500 ms. When the front
        // is visible, the root is flipped back to 0°. When neither is visible, nothing happens.
        // Numbers outside 1 to 9 do nothing.
        switch (which) {
            case 1:
                if (backImage1.getVisibility() == View.VISIBLE) {
                    ViewHelper.setRotationY(frontImage1, 180f);
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot1).setViews(R.id.imageView_back1, R.id.imageView_front1)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, -180f, 1500);
                } else if (frontImage1.getVisibility() == View.VISIBLE) {
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot1).setViews(R.id.imageView_back1, R.id.imageView_front1)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, 0f, 1500);
                }
                break;
            case 2:
                if (backImage2.getVisibility() == View.VISIBLE) {
                    ViewHelper.setRotationY(frontImage2, 180f);
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot2).setViews(R.id.imageView_back2, R.id.imageView_front2)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, -180f, 1500);
                } else if (frontImage2.getVisibility() == View.VISIBLE) {
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot2).setViews(R.id.imageView_back2, R.id.imageView_front2)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, 0f, 1500);
                }
                break;
            case 3:
                if (backImage3.getVisibility() == View.VISIBLE) {
                    ViewHelper.setRotationY(frontImage3, 180f);
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot3).setViews(R.id.imageView_back3, R.id.imageView_front3)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, -180f, 1500);
                } else if (frontImage3.getVisibility() == View.VISIBLE) {
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot3).setViews(R.id.imageView_back3, R.id.imageView_front3)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, 0f, 1500);
                }
                break;
            case 4:
                if (backImage4.getVisibility() == View.VISIBLE) {
                    ViewHelper.setRotationY(frontImage4, 180f);
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot4).setViews(R.id.imageView_back4, R.id.imageView_front4)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, -180f, 1500);
                } else if (frontImage4.getVisibility() == View.VISIBLE) {
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot4).setViews(R.id.imageView_back4, R.id.imageView_front4)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, 0f, 1500);
                }
                break;
            case 5:
                if (backImage5.getVisibility() == View.VISIBLE) {
                    ViewHelper.setRotationY(frontImage5, 180f);
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot5).setViews(R.id.imageView_back5, R.id.imageView_front5)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, -180f, 1500);
                } else if (frontImage5.getVisibility() == View.VISIBLE) {
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot5).setViews(R.id.imageView_back5, R.id.imageView_front5)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, 0f, 1500);
                }
                break;
            case 6:
                if (backImage6.getVisibility() == View.VISIBLE) {
                    ViewHelper.setRotationY(frontImage6, 180f);
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot6).setViews(R.id.imageView_back6, R.id.imageView_front6)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, -180f, 1500);
                } else if (frontImage6.getVisibility() == View.VISIBLE) {
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot6).setViews(R.id.imageView_back6, R.id.imageView_front6)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, 0f, 1500);
                }
                break;
            case 7:
                if (backImage7.getVisibility() == View.VISIBLE) {
                    ViewHelper.setRotationY(frontImage7, 180f);
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot7).setViews(R.id.imageView_back7, R.id.imageView_front7)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, -180f, 1500);
                } else if (frontImage7.getVisibility() == View.VISIBLE) {
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot7).setViews(R.id.imageView_back7, R.id.imageView_front7)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, 0f, 1500);
                }
                break;
            case 8:
                if (backImage8.getVisibility() == View.VISIBLE) {
                    ViewHelper.setRotationY(frontImage8, 180f);
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot8).setViews(R.id.imageView_back8, R.id.imageView_front8)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, -180f, 1500);
                } else if (frontImage8.getVisibility() == View.VISIBLE) {
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot8).setViews(R.id.imageView_back8, R.id.imageView_front8)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, 0f, 1500);
                }
                break;
            case 9:
                if (backImage9.getVisibility() == View.VISIBLE) {
                    ViewHelper.setRotationY(frontImage9, 180f);
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot9).setViews(R.id.imageView_back9, R.id.imageView_front9)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, -180f, 1500);
                } else if (frontImage9.getVisibility() == View.VISIBLE) {
                    CardFlipper flipCard =  new CardFlipper.FlipBuilder(cardRoot9).setViews(R.id.imageView_back9, R.id.imageView_front9)
                            .setDirection(2).setScale(1f).build();
                    flipCard.setRepeat(false);
                    flipCard.flip(2, 0f, 1500);
                }
                break;
        }
    }

    private void applyCameraDistance() {
        // The value scales with density, so 3.0 gives 30000. A larger camera distance flattens the
        // perspective of Y rotations. Only roots 1 to 3 are set here.
        float density = getResources().getDisplayMetrics().density;
        float distance = 10000 * density;
        cardRoot1.setCameraDistance(distance);
        cardRoot2.setCameraDistance(distance);
        cardRoot3.setCameraDistance(distance);
    }

    /**
     * 一轮结束 卡片初始化
     */
    private void resetCards() {
        // Flips all nine cards the same way: face-down cards turn up and face-up cards turn down.
        // After the prize dialog closes this reveals every face; the again button calls it a
        // second time to turn them back.
        cardTurnover(1);
        cardTurnover(2);
        cardTurnover(3);
        cardTurnover(4);
        cardTurnover(5);
        cardTurnover(6);
        cardTurnover(7);
        cardTurnover(8);
        cardTurnover(9);
    }

    /**
     * 翻牌抽奖
     *
     * @param position 点击的卡片序号
     */
    private void drawLottery(final int position) {
        // A draw costs 10 points, checked against the local balance. While a draw request is in
        // flight, taps do nothing.
        if (points < 10) {
            ToastUtils.showToast(this, "您的积分不足！");
        } else if (!drawing) {
            PayDialog payDialog = new PayDialog(this);
            payDialog.setOnPayClickListener(new PayDialog.OnPayClickListener() {
                @Override
                public void onResult(View v, String password) {
                    // The request is sent only when the dialog reports the string "0"; any other
                    // result closes with no draw.
                    if (TextUtils.equals("0", password)) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("token", token);
                        // Set before the request and cleared in both callbacks, so one draw is in
                        // flight at a time.
                        drawing = true;
                        RequestHelper.request(PointExchangeActivity.this, host + "game/lottery/draw_prize", params, new JsonCallback() {
                            @Override
                            public void onResponse(JSONObject response, Map<String, String> headers) {
                                drawing = false;
                                JSONObject result = response.optJSONObject("result");
                                String code = result.optString("code");
                                if ("0".equalsIgnoreCase(code)) {
                                    JSONObject data = response.optJSONObject("data");
                                    if (data != null) {
                                        int prize = data.optInt("points");
                                        // The faces are set before the flip that reveals them.
                                        // Balance math: with 25 points and a prize of 5, 25 + 5 -
                                        // 10 leaves 20.
                                        showPrizeDialog(position, prize);
                                        points += prize - 10;
                                        pointsText.setText("我的积分: " + points);
                                        againButton.setVisibility(View.VISIBLE);
                                    }
                                } else if ("2003".equalsIgnoreCase(code)) {
                                    String message = result.optString("message");
                                    Intent intent = new Intent();
                                    intent.putExtra("message", message);
                                    setResult(2, intent);
                                    finish();
                                } else {
                                    String message = result.optString("message");
                                    ToastUtils.showToast(App.sInstance, message);
                                }
                            }

                            @Override
                            public void onFail(String error) {
                                drawing = false;
                            }
                        }, false);
                    }
                }
            });
            payDialog.show();
        }
    }
    /**
     * 显示翻牌dialog
     *
     * @param position 翻开的位置
     * @param prize 奖励的积分数
     */
    private void showPrizeDialog(int position, int prize) {
        // Faces are assigned here, while all cards are still face down, so every flip started on
        // dismiss shows the new icons.
        setFaceImages(position, prize);
        MessageDialog dialog = new MessageDialog(this,prize+"积分");
        dialog.show();
        // Closing the dialog flips every card face up and then sets prizeShown, which blocks card
        // taps until the again button is pressed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                resetCards();
                prizeShown = true;
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Card taps are ignored while prizeShown is set; drawLottery then applies its own balance
        // and in-flight checks.
        if (v.getId() == R.id.imageView_back1) {
            if (!prizeShown) {
                drawLottery(1);
            }
        } else if (v.getId() == R.id.imageView_back2) {
            if (!prizeShown) {
                drawLottery(2);
            }
        } else if (v.getId() == R.id.imageView_back3) {
            if (!prizeShown) {
                drawLottery(3);
            }
        } else if (v.getId() == R.id.imageView_back4) {
            if (!prizeShown) {
                drawLottery(4);
            }
        } else if (v.getId() == R.id.imageView_back5) {
            if (!prizeShown) {
                drawLottery(5);
            }
        } else if (v.getId() == R.id.imageView_back6) {
            if (!prizeShown) {
                drawLottery(6);
            }
        } else if (v.getId() == R.id.imageView_back7) {
            if (!prizeShown) {
                drawLottery(7);
            }
        } else if (v.getId() == R.id.imageView_back8) {
            if (!prizeShown) {
                drawLottery(8);
            }
        } else if (v.getId() == R.id.imageView_back9) {
            if (!prizeShown) {
                drawLottery(9);
            }
        } else if (v.getId() == R.id.iv_rule) {//规则
            // Both child screens use request code 10086 so that onActivityResult can pass result 2
            // back up.
            startActivityForResult(new Intent(this, RuleActivity.class), 10086);
        } else if (v.getId() == R.id.iv_record) {//记录
            startActivityForResult(new Intent(this, RecordListActivity.class).putExtra("token", token)
                    .putExtra("host", host), 10086);
        } else if (v.getId() == R.id.btn_again) {//再来一次
            // Both conditions hold only after a successful draw whose prize dialog has closed.
            // This branch flips the cards face down again and reopens card taps.
            if (prizeShown && againButton.getVisibility() == View.VISIBLE) {
                resetCards();
                prizeShown = false;

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 2 from either child screen is passed up with its data, the same way this screen
        // reports server code 2003.
        if (requestCode == 10086 && resultCode == 2) {
            setResult(2, data);
            finish();

        }
    }
}
