/*
 * Runs a two-option guessing round against a points server. The user stakes 1 to 6 units of 5
 * points on option A or B for the current topic, and can claim winnings from the previous topic.
 * onCreate reads the token and host from the intent, then fetches the point balance and the round
 * data; each request sends the token to a path under the host. Server responses set shared fields
 * (betEnabled, rewardClaimable, topicId, lastTopicId, lastWinPoints), and onClick checks them to
 * decide whether a tap does anything. A bet goes onClick → PayDialog confirm → savePlayInfo, and a
 * claim goes onClick → saveWinPoints. Each handler treats result code 0 as success, closes the
 * activity with result 2 and the server message on code 2003, and otherwise toasts the message.
 */
package valrara.com.diffrentlib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.support.libs.App;
import com.support.libs.activity.BaseActivity;
import com.support.libs.util.ToastUtils;
import com.support.libs.net.RequestHelper;
import com.support.libs.net.request.JsonCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import valrara.com.diffrentlib.R;
import valrara.com.diffrentlib.dialog.PayDialog;

public class DifferentMainActivity extends BaseActivity{

    /**
     * Id of the current round's topic, filled by loadPlayInfo and sent as topic_id when a bet is
     * saved.
     */
    private String topicId;
    /**
     * Id of the previous round's topic; saveWinPoints returns early while it is empty, so a claim
     * needs loadPlayInfo to have read a second data entry.
     */
    private String lastTopicId;
    /**
     * Option letter last sent by savePlayInfo, reused in its success message.
     */
    private String choice;
    /**
     * Number of stakes the user is setting up, held between 1 and 6 by onClick; each stake costs 5
     * points, so 3 stakes cost 15.
     */
    private int stakeCount=1;
    /**
     * Balance from query_points. It stays 0 until that response arrives, so until then every bet
     * fails the cost check in onClick.
     */
    private int userPoints;
    /**
     * Point pool of the current round from its stats object; savePlayInfo uses it as the base when
     * it redraws the displayed total.
     */
    private int currentPoints;
    /**
     * True only while no bet is logged for the current round; onClick ignores option, stake and
     * bet taps while it is false.
     */
    private boolean betEnabled=false;
    /**
     * True while the previous round has winnings not yet claimed; onClick only calls saveWinPoints
     * when it is set.
     */
    private boolean rewardClaimable=false;
    /**
     * Previous round's win_points as text, sent to the server when claiming and shown after a
     * successful claim.
     */
    private String lastWinPoints;

    private RelativeLayout lastTimeLayout;

    private TextView currentTitleText;
    private TextView answer1Text;
    private TextView answer2Text;
    private TextView currentTotalPointText;
    private CheckBox optionACheck;
    private CheckBox optionBCheck;

    private TextView plusView;
    private TextView minusView;
    private TextView numberView;

    private TextView payButton;
    private TextView getLastButton;

    private TextView lastTitleText;
    private TextView lastAnswer1Text;
    private TextView lastAnswer2Text;
    private TextView lastTotalPointText;
    private TextView winAnswerText;
    private TextView userPickText;
    private TextView lastNumberAText;
    private TextView lastNumberBText;

    private ProgressBar lastProgressA;
    private ProgressBar lastProgressB;

    /**
     * URL prefix; endpoint paths are appended with no separator, so the value needs its own
     * trailing slash.
     */
    private String apiHost;
    private String userToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userToken=getIntent().getStringExtra("token");
        apiHost=getIntent().getStringExtra("host");
        // finish() does not stop the rest of onCreate, so queryPoints and loadPlayInfo repeat this
        // check and return early.
        if(TextUtils.isEmpty(userToken)||TextUtils.isEmpty(apiHost))finish();
        // Runs before bindViews; its callback only writes userPoints and touches no view.
        queryPoints();
        bindViews();
        // Round data is not requested when the host is exactly "123"; the balance query above
        // still runs.
        if(!TextUtils.equals(apiHost,"123"))
            loadPlayInfo();

    }
    /**
     * Fetches the user's balance into userPoints, which onClick compares with the stake cost
     * before it opens PayDialog. onFail is empty, so on a network failure the balance keeps its
     * previous value.
     */
    private void queryPoints(){
        if(TextUtils.isEmpty(userToken)||TextUtils.isEmpty(apiHost))return;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", userToken);
        RequestHelper.request(this, apiHost+"points/query_points", params, new JsonCallback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> header) {
                JSONObject jsonResult=json.optJSONObject("result");
                String code=jsonResult.optString("code");
                if("0".equalsIgnoreCase(code)){
                    // The balance comes from the top-level data object, beside result, not inside
                    // it.
                    JSONObject jsonData=json.optJSONObject("data");
                    if(null!=jsonData){
                        userPoints=jsonData.optInt("points");
                    }
                }else if("2003".equalsIgnoreCase(code)){
                    String msg=jsonResult.optString("message");
                    Intent intent=new Intent();
                    intent.putExtra("message",msg);
                    setResult(2,intent);
                    finish();
                }else{
                    String msg=jsonResult.optString("message");
                    ToastUtils.showToast(App.sInstance, msg);
                }


            }

            @Override
            public void onFail(String error) {

            }
        }, false);
    }
    /**
     * Looks up every view and routes both options, the stake buttons, the bet button and the claim
     * button to this activity's onClick. It must run before any response handler writes to these
     * views.
     */
    private void bindViews(){
        optionACheck=(CheckBox)findViewById(R.id.cb_a);
        optionBCheck=(CheckBox)findViewById(R.id.cb_b);
        optionACheck.setOnClickListener(this);
        optionBCheck.setOnClickListener(this);
        minusView=(TextView)findViewById(R.id.tv_minus);
        plusView=(TextView)findViewById(R.id.tv_plus);
        minusView.setOnClickListener(this);
        plusView.setOnClickListener(this);
        numberView=(TextView)findViewById(R.id.tv_number);
        lastTimeLayout=(RelativeLayout)findViewById(R.id.rl_last_time);
        currentTitleText=(TextView)findViewById(R.id.tv_current_title);
        answer1Text=(TextView)findViewById(R.id.tv_answer1);
        answer2Text=(TextView)findViewById(R.id.tv_answer2);
        currentTotalPointText=(TextView)findViewById(R.id.tv_current_total_point);
        lastTitleText=(TextView)findViewById(R.id.tv_last_title);
        lastAnswer1Text=(TextView)findViewById(R.id.tv_last_answer1);
        lastAnswer2Text=(TextView)findViewById(R.id.tv_last_answer2);
        lastTotalPointText=(TextView)findViewById(R.id.tv_last_total_point);
        payButton=(TextView)findViewById(R.id.btn_pay);
        getLastButton=(TextView)findViewById(R.id.btn_get_last);
        winAnswerText=(TextView)findViewById(R.id.tv_win_answer);
        userPickText=(TextView)findViewById(R.id.tv_user_pick);
        lastNumberAText=(TextView)findViewById(R.id.tv_last_number_a);
        lastNumberBText=(TextView)findViewById(R.id.tv_last_number_b);
        lastProgressA=(ProgressBar)findViewById(R.id.pb_last_a);
        lastProgressB=(ProgressBar)findViewById(R.id.pb_last_b);
        payButton.setOnClickListener(this);
        getLastButton.setOnClickListener(this);
    }

    /**
     * Fetches the round list: data[0] is the current round and data[1], when present, is the
     * previous one. Each entry may hold topic, stats and log objects, and the previous one also
     * holds win_points and status. An exception during parsing shows a failure toast and leaves
     * whatever was already drawn.
     */
    private void loadPlayInfo(){
        if(TextUtils.isEmpty(userToken)||TextUtils.isEmpty(apiHost))return;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", userToken);
        RequestHelper.request(this, apiHost+"game/difference/get_play_info", params, new JsonCallback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> header) {
                JSONObject jsonResult=json.optJSONObject("result");
                String code=jsonResult.optString("code");
                if("0".equalsIgnoreCase(code)){
                    try{
                        JSONArray data=json.optJSONArray("data");
                        int length=null==data?0:data.length();
                        // A missing or empty array, or views not yet bound, leaves the screen
                        // untouched.
                        if(null==data||length==0||null==lastTimeLayout)return;
                        JSONObject dataNew=data.getJSONObject(0);
                        JSONObject topic=dataNew.optJSONObject("topic");
                        JSONObject stats=dataNew.optJSONObject("stats");
                        JSONObject log=dataNew.optJSONObject("log");

                        // With only the current round there is no previous result, so its panel is
                        // hidden.
                        lastTimeLayout.setVisibility(length==1?View.GONE:View.VISIBLE);


                        if(null!=topic){
                            topicId= topic.optString("id");
                            currentTitleText.setText(topic.optString("title"));
                            String choice=topic.optString("choice");
                            // choice is itself a JSON string holding first and second. A missing
                            // value gives an empty string, which new JSONObject rejects with a
                            // JSONException that lands in the catch below.
                            JSONObject jsonChoice = new JSONObject(choice);
                            answer1Text.setText(jsonChoice.optString("first"));
                            answer2Text.setText(jsonChoice.optString("second"));
                        }

                        if(null!=stats){
                            currentPoints=stats.optInt("points",0);
                            currentTotalPointText.setText(String.valueOf(currentPoints));
                        }

                        // A log means the user already bet on this round, so betting is switched
                        // off, the stored option is ticked and both boxes are disabled;
                        // stake_count 2, for example, shows 10 points.
                        if(null!=log){
                            betEnabled=false;
                            String choice=log.optString("choice");
                            String tips="您已选择"+choice+",投注积分"+(log.optInt("stake_count")*5)+"分";
                            payButton.setText(tips);
                            // Any choice other than "A" ticks B.
                            if(TextUtils.equals("A", choice)){
                                optionACheck.setChecked(true);
                                optionBCheck.setChecked(false);
                            }else{
                                optionACheck.setChecked(false);
                                optionBCheck.setChecked(true);
                            }
                            optionACheck.setEnabled(false);
                            optionBCheck.setEnabled(false);

                        }else{
                            // No log yet, so the bet button offers betting at 5 points per stake.
                            betEnabled=true;
                            payButton.setText("投注\n（每注5积分）");
                        }

                        if(length>1){
                            JSONObject dataLast=data.getJSONObject(1);
                            JSONObject lastTopic=dataLast.optJSONObject("topic");
                            if(null!=lastTopic){
                                lastTopicId=lastTopic.optString("id");
                                lastTitleText.setText(lastTopic.optString("title"));
                                String choice=lastTopic.optString("choice");
                                JSONObject jsonChoice = new JSONObject(choice);
                                lastAnswer1Text.setText(jsonChoice.optString("first"));
                                lastAnswer2Text.setText(jsonChoice.optString("second"));
                            }
                            JSONObject lastStats=dataLast.optJSONObject("stats");
                            if(null!=lastStats){
                                String points=lastStats.optString("points")+"积分";
                                lastTotalPointText.setText(points);
                                int countA=lastStats.optInt("first_count",0);
                                int countB=lastStats.optInt("second_count",0);
                                lastNumberAText.setText("共"+countA+"注");
                                lastNumberBText.setText("共"+countB+"注");
                                // Ties count as an A majority, so with 5 and 5 stakes B is shown
                                // as the winner.
                                boolean majorityA=countA>=countB;
                                // Both bars share the total as their maximum so their fills
                                // compare. With 3 A and 7 B stakes the max is 10, A fills 3 and,
                                // having fewer stakes, gets the success drawable.
                                lastProgressA.setMax(countA+countB);
                                lastProgressB.setMax(countA+countB);
                                lastProgressA.setProgress(countA);
                                lastProgressB.setProgress(countB);
                                // the option with fewer stakes wins
                                if(!majorityA){
                                    lastProgressA.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_success_style));
                                    lastProgressB.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_style));
                                }else{
                                    lastProgressA.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_style));
                                    lastProgressB.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_success_style));
                                }
                                String winOption=majorityA?"B":"A";
                                winAnswerText.setText("本期中奖选项为"+winOption);
                            }

                            int winPoints=dataLast.optInt("win_points",0);
                            // A missing status defaults to 1 and counts as already claimed; only 0
                            // or below makes the reward claimable.
                            int status=dataLast.optInt("status",1);
                            if(winPoints>0){
                                lastWinPoints=String.valueOf(winPoints);
                                if(status>0){
                                    rewardClaimable=false;
                                    getLastButton.setText("已领取"+winPoints+"积分");
                                }else{
                                    rewardClaimable=true;
                                    getLastButton.setText("恭喜获得"+winPoints+"积分，点击领取");
                                }
                            }else{
                                rewardClaimable=false;
                                getLastButton.setText("很遗憾，您没猜中。");
                            }
                            JSONObject lastlog=dataLast.optJSONObject("log");
                            if(null!=lastlog){
                                // These locals shadow the stakeCount and choice fields, so the
                                // stake picker and last sent option for the current round keep
                                // their values.
                                int stakeCount=lastlog.optInt("stake_count");
                                String choice=lastlog.optString("choice");
                                userPickText.setText("您的选择："+choice+",共投注："+stakeCount+"注"+(stakeCount*5)+"积分。");
                            }else{
                                // Only the button text is replaced here; rewardClaimable keeps the
                                // value set just above.
                                getLastButton.setText("您没有参与该话题！");
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ToastUtils.showToast(App.sInstance, "获取数据失败");
                    }
                }else if("2003".equalsIgnoreCase(code)){
                    String msg=jsonResult.optString("message");
                    Intent intent=new Intent();
                    intent.putExtra("message",msg);
                    setResult(2,intent);
                    finish();
                }else{
                    String msg=jsonResult.optString("message");
                    ToastUtils.showToast(App.sInstance, msg);
                }


            }

            @Override
            public void onFail(String error) {

            }
        }, false);
    }
    /**
     * Asks for confirmation with the cost as its label, e.g. 4 stakes shows "20积分". Only the OK
     * result "0" goes on to savePlayInfo; cancel does nothing.
     */
    private void showPayDialog(){
        PayDialog dialog = new PayDialog(this,stakeCount*5+"积分");
        dialog.setChoiceListener(new PayDialog.OnChoiceListener() {
            @Override
            public void onChoice(View v, String result) {
                if(TextUtils.equals("0",result)){
                    savePlayInfo();
                }

            }
        });
        dialog.show();
    }
    /**
     * Claims the previous round's winnings by sending lastTopicId and lastWinPoints. onClick only
     * calls this while rewardClaimable is true.
     */
    private void saveWinPoints(){
        if(TextUtils.isEmpty(userToken)||TextUtils.isEmpty(apiHost)||TextUtils.isEmpty(lastTopicId))return;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", userToken);
        params.put("topic_id",lastTopicId);
        params.put("win_points",lastWinPoints);
        RequestHelper.request(this, apiHost+"game/difference/save_win_points", params, new JsonCallback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> header) {
                JSONObject jsonResult=json.optJSONObject("result");
                String code=jsonResult.optString("code");
                if("0".equalsIgnoreCase(code)){
                    // Clearing the flag makes later taps on the claim button do nothing.
                    rewardClaimable=false;
                    getLastButton.setText("已领取"+lastWinPoints+"积分");
                    ToastUtils.showToast(DifferentMainActivity.this,"领取成功!");
                }else if("2003".equalsIgnoreCase(code)){
                    String msg=jsonResult.optString("message");
                    Intent intent=new Intent();
                    intent.putExtra("message",msg);
                    setResult(2,intent);
                    finish();
                }else{
                    String msg=jsonResult.optString("message");
                    ToastUtils.showToast(App.sInstance, msg);
                }


            }

            @Override
            public void onFail(String error) {

            }
        }, false);
    }
    /**
     * Sends the bet for the current topic. It is only reached through PayDialog after onClick has
     * checked that an option is ticked, so the else branch here means B is ticked.
     */
    private void savePlayInfo(){
        if(TextUtils.isEmpty(userToken)||TextUtils.isEmpty(apiHost))return;
        if(optionACheck.isChecked()){
            choice="A";
        }else{
            choice="B";
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", userToken);
        params.put("topic_id",topicId);
        params.put("stake_count",String.valueOf(stakeCount));
        params.put("choice",choice);
        RequestHelper.request(this, apiHost+"game/difference/save_play_info", params, new JsonCallback() {
            @Override
            public void onResponse(JSONObject json, Map<String, String> header) {
                JSONObject jsonResult=json.optJSONObject("result");
                String code=jsonResult.optString("code");
                if("0".equalsIgnoreCase(code)){
                    // Shows the pool grown by this bet: a pool of 100 with 3 stakes displays 115.
                    currentTotalPointText.setText(String.valueOf(currentPoints+stakeCount*5));
                    String msg="您已选择"+choice+",投注积分"+(stakeCount*5)+"分";
                    payButton.setText(msg);
                    // From here on onClick ignores option, stake and bet taps for this round.
                    betEnabled=false;

                }else if("2003".equalsIgnoreCase(code)){
                    String msg=jsonResult.optString("message");
                    Intent intent=new Intent();
                    intent.putExtra("message",msg);
                    setResult(2,intent);
                    finish();
                }else{
                    String msg=jsonResult.optString("message");
                    ToastUtils.showToast(App.sInstance, msg);
                }


            }

            @Override
            public void onFail(String error) {

            }
        }, false);
    }
    @Override
    public int getLayoutResource() {
        return R.layout.activity_different;
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back_dif;
    }

    /**
     * Dispatches on view id. Option and stake taps act only while betEnabled, and the claim tap
     * only while rewardClaimable.
     */
    @Override
    public void onClick(View v) {
        // A CheckBox toggles itself before its click listener runs, so forcing the tapped box on
        // and the other off makes the pair act like radio buttons, and a second tap can't clear
        // the choice.
        if(v.getId()==R.id.cb_a&&betEnabled){
            optionACheck.setChecked(true);
            optionBCheck.setChecked(false);
        }else if(v.getId()==R.id.cb_b&&betEnabled){
            optionACheck.setChecked(false);
            optionBCheck.setChecked(true);
        } else if(v.getId()==R.id.tv_minus){
            if(betEnabled){
                stakeCount--;
                // Decrementing from 1 snaps back to 1, so the stake never reaches 0.
                if(stakeCount==0)stakeCount=1;
                numberView.setText(String.valueOf(stakeCount));

            }
        } else if(v.getId()==R.id.tv_plus){
            if(betEnabled){
                stakeCount++;
                // Capped at 6 stakes, i.e. at most 30 points per bet.
                if(stakeCount>6)stakeCount=6;
                numberView.setText(String.valueOf(stakeCount));
            }
        } else if(v.getId()==R.id.btn_pay){
            if(betEnabled){
                if(!optionACheck.isChecked()&&!optionBCheck.isChecked()){
                    ToastUtils.showToast(this,"请选择一个选项!");
                }else{
                    // With 20 points, 5 stakes cost 25 and give the shortfall toast, while 4
                    // stakes cost exactly 20 and pass.
                    if(userPoints>=stakeCount*5){
                        showPayDialog();
                    }else{
                        ToastUtils.showToast(this,"您的积分不足!");
                    }

                }

            }
        }else if(v.getId()==R.id.btn_get_last){
            if(rewardClaimable){
                saveWinPoints();
            }
        }
    }
}
