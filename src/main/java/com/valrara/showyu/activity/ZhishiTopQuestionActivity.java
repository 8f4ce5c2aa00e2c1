/*
 * Runs a multiple-choice quiz one question at a time. On start it fetches the question list with
 * the session token and turns each JSON entry into an Album: the id goes in title, the question
 * text in cover, the type in subtitle, and the options become key/value pairs in items. It then
 * shows the question at currentIndex. A picked option is stored back into that question's total
 * field as 1..4, with 0 meaning unanswered. The previous/next buttons move currentIndex only
 * within the loaded list, so taps do nothing until the list arrives. On the last question the next
 * button submits every question with its chosen option and, on success, opens the result screen
 * and finishes.
 */
package com.valrara.showyu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.util.ToastUtils;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.model.Album;
import com.valrara.showyu.session.AccountManager;
import com.support.libs.util.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the JsonCallback for the question-list request only; submission uses its own anonymous
 * callback, and all option and button taps land in onClick here.
 */
public class ZhishiTopQuestionActivity extends BaseActivity implements JsonCallback {

    private TextView preButton, nextButton;
    private TextView questionText;
    private TextView pageText;
    private TextView optionAText;
    private TextView optionBText;
    private TextView optionCText;
    private TextView optionDText;
    /**
     * Dividers sit above options B to D and are shown or hidden together with their row; option A
     * has none.
     */
    private View dividerB;
    private View dividerC;
    private View dividerD;

    /**
     * Null until the first successful list response; each entry's total is the chosen option
     * number (0 none, 1..4 for A..D), which navigation and submission both read.
     */
    private ArrayList<Album> questions;
    /**
     * Zero-based position of the shown question, kept within 0..size-1 by the checks in onClick.
     */
    private int currentIndex;

    @Override
    protected CharSequence getRightTitle() {
        return "答题记录";
    }

    /**
     * The toolbar's right action, labelled by getRightTitle, opens the answer-record list.
     */
    @Override
    protected void onRightActionClicked() {
        startActivity(new Intent(this, ZhishiTopRecordActivity.class));
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    protected void onContentReady() {
        // The toolbar may be absent in the base layout, hence the null check.
        if (toolbar != null)
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);

        // The two buttons and four option rows send clicks to this activity's onClick; the
        // dividers are only toggled by showQuestion.
        preButton = (TextView) findViewById(R.id.tv_pre);
        preButton.setOnClickListener(this);
        nextButton = (TextView) findViewById(R.id.tv_next);
        nextButton.setOnClickListener(this);
        questionText = (TextView) findViewById(R.id.tv_question);
        pageText = (TextView) findViewById(R.id.tv_page);
        optionAText = (TextView) findViewById(R.id.tv_1);
        optionAText.setOnClickListener(this);
        optionBText = (TextView) findViewById(R.id.tv_2);
        optionBText.setOnClickListener(this);
        optionCText = (TextView) findViewById(R.id.tv_3);
        optionCText.setOnClickListener(this);
        optionDText = (TextView) findViewById(R.id.tv_4);
        optionDText.setOnClickListener(this);
        dividerB = findViewById(R.id.v_1);
        dividerC = findViewById(R.id.v_2);
        dividerD = findViewById(R.id.v_3);
        // The request is sent after every view is bound because the response calls showQuestion,
        // which writes to them.
        loadQuestions();
    }

    private void loadQuestions() {
        HashMap<String, String> params = new HashMap<>();
        // Only the token is sent; the reply arrives in onResponse below because this activity is
        // passed as the callback.
        params.put("token", AccountManager.getToken());
        ApiClient.request(this, ApiClient.listQuestionDetailUrl, params, this, true);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_zhishi_top_question_layout;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_pre:
                // Going back is allowed only above index 0, so the index never goes negative;
                // showQuestion also hides the button there.
                if (currentIndex > 0) {
                    currentIndex--;
                    showQuestion();
                }
                break;
            case R.id.tv_next:
                // 下一题按钮
                if (questions != null && currentIndex < questions.size()) {
                    // On the last index the same button submits instead of advancing, matching the
                    // label showQuestion gives it.
                    if (currentIndex == questions.size() - 1) {
                        //提交按钮
                        submitAnswers();
                    } else {
                        Album item = questions.get(currentIndex);
                        if (item != null) {
                            // Advancing requires an answer on the current question, so with 10
                            // questions and question 4 unanswered, tapping next leaves
                            // currentIndex at 3.
                            if (item.total != 0) {
                                currentIndex++;
                                showQuestion();
                            }
                        }
                    }
                }
                break;
            case R.id.tv_1:
                // A tap counts only while the current question is unanswered (total == 0), so once
                // picked the answer is locked and later taps on any option are ignored.
                if (questions != null && currentIndex < questions.size() && questions.get(currentIndex).total == 0)
                    selectOption(1);
                break;
            case R.id.tv_2:
                if (questions != null && currentIndex < questions.size() && questions.get(currentIndex).total == 0)
                    selectOption(2);
                break;
            case R.id.tv_3:
                if (questions != null && currentIndex < questions.size() && questions.get(currentIndex).total == 0)
                    selectOption(3);
                break;
            case R.id.tv_4:
                if (questions != null && currentIndex < questions.size() && questions.get(currentIndex).total == 0)
                    selectOption(4);
                break;
        }
    }

    /**
     * Fills the screen from questions[currentIndex] and sets the button states; it returns early
     * before any list exists.
     */
    private void showQuestion() {
        if (questions == null || currentIndex >= questions.size()) return;
        Album item = questions.get(currentIndex);
        if (item != null) {
            questionText.setText(item.cover);
            // The page label is one-based, e.g. index 2 of 10 shows "3/10".
            pageText.setText(String.valueOf(currentIndex + 1) + "/" + String.valueOf(questions.size()));
            ArrayList<Album.Pair> options = item.items;
            if (options != null) {
                // A row appears only when the list has that position and its text is non-empty,
                // and rows B to D take their divider with them; if items is null, the rows keep
                // what the previous question showed.
                if (options.size() > 0 && !TextUtils.isEmpty(options.get(0).value)) {
                    optionAText.setText("A. " + item.items.get(0).value);
                    optionAText.setVisibility(View.VISIBLE);
                } else
                    optionAText.setVisibility(View.GONE);
                if (options.size() > 1 && !TextUtils.isEmpty(options.get(1).value)) {
                    optionBText.setText("B. " + item.items.get(1).value);
                    optionBText.setVisibility(View.VISIBLE);
                    dividerB.setVisibility(View.VISIBLE);
                } else {
                    optionBText.setVisibility(View.GONE);
                    dividerB.setVisibility(View.GONE);
                }
                if (options.size() > 2 && !TextUtils.isEmpty(options.get(2).value)) {
                    optionCText.setText("C. " + item.items.get(2).value);
                    optionCText.setVisibility(View.VISIBLE);
                    dividerC.setVisibility(View.VISIBLE);
                } else {
                    optionCText.setVisibility(View.GONE);
                    dividerC.setVisibility(View.GONE);
                }
                if (options.size() > 3 && !TextUtils.isEmpty(options.get(3).value)) {
                    optionDText.setText("D. " + item.items.get(3).value);
                    optionDText.setVisibility(View.VISIBLE);
                    dividerD.setVisibility(View.VISIBLE);
                } else {
                    optionDText.setVisibility(View.GONE);
                    dividerD.setVisibility(View.GONE);
                }
            }
            // Re-applying the stored total restores the highlight when a question is revisited, or
            // clears all rows for 0; selectOption writes the same value back, so total is
            // unchanged.
            selectOption(item.total);
        }
        // Previous is hidden on the first question, and next is relabelled and restyled as submit
        // on the last.
        preButton.setVisibility(currentIndex == 0 ? View.GONE : View.VISIBLE);
        if (currentIndex == questions.size() - 1) {
            nextButton.setText("提交");
            nextButton.setBackgroundResource(R.drawable.zhishi_top_submit_btn);
        } else {
            nextButton.setText("下一题");
            nextButton.setBackgroundResource(R.drawable.zhishi_top_next_btn);
        }
    }

    /**
     * Highlights the given option (1..4, or 0 for none) and records it in total of the current question.
     * Any other value leaves both views and total unchanged.
     */
    private void selectOption(int option) {
        if (questions == null || currentIndex >= questions.size()) return;
        // Each case resets all four rows to dark text on white and gives only the chosen row pink
        // text and the choose background, so at most one row is highlighted.
        switch (option) {
            case 0:
                optionAText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionAText.setBackgroundColor(Color.WHITE);
                optionBText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionBText.setBackgroundColor(Color.WHITE);
                optionCText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionCText.setBackgroundColor(Color.WHITE);
                optionDText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionDText.setBackgroundColor(Color.WHITE);
                questions.get(currentIndex).total = 0;
                break;
            case 1:
                optionAText.setTextColor(getResources().getColor(R.color.btn_pink));
                optionAText.setBackgroundColor(getResources().getColor(R.color.zhishi_top_answer_choose_bg));
                optionBText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionBText.setBackgroundColor(Color.WHITE);
                optionCText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionCText.setBackgroundColor(Color.WHITE);
                optionDText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionDText.setBackgroundColor(Color.WHITE);
                questions.get(currentIndex).total = 1;
                break;
            case 2:
                optionAText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionAText.setBackgroundColor(Color.WHITE);
                optionBText.setTextColor(getResources().getColor(R.color.btn_pink));
                optionBText.setBackgroundColor(getResources().getColor(R.color.zhishi_top_answer_choose_bg));
                optionCText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionCText.setBackgroundColor(Color.WHITE);
                optionDText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionDText.setBackgroundColor(Color.WHITE);
                questions.get(currentIndex).total = 2;
                break;
            case 3:
                optionAText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionAText.setBackgroundColor(Color.WHITE);
                optionBText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionBText.setBackgroundColor(Color.WHITE);
                optionCText.setTextColor(getResources().getColor(R.color.btn_pink));
                optionCText.setBackgroundColor(getResources().getColor(R.color.zhishi_top_answer_choose_bg));
                optionDText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionDText.setBackgroundColor(Color.WHITE);
                questions.get(currentIndex).total = 3;
                break;
            case 4:
                optionAText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionAText.setBackgroundColor(Color.WHITE);
                optionBText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionBText.setBackgroundColor(Color.WHITE);
                optionCText.setTextColor(getResources().getColor(R.color.dark_text_color));
                optionCText.setBackgroundColor(Color.WHITE);
                optionDText.setTextColor(getResources().getColor(R.color.btn_pink));
                optionDText.setBackgroundColor(getResources().getColor(R.color.zhishi_top_answer_choose_bg));
                questions.get(currentIndex).total = 4;
                break;
        }
    }

    @Override
    public void onResponse(JSONObject rsp, Map<String, String> params) {
        // handleResult decides whether the reply counts as success; only then is the data array
        // read.
        if (ApiClient.handleResult(rsp)) {
            JSONArray data = rsp.optJSONArray("data");
            if (data != null) {
                // The existing list is cleared rather than replaced, so a repeated response swaps
                // the contents instead of appending.
                if (questions == null)
                    questions = new ArrayList<>();
                else
                    questions.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    if (item != null) {
                        Album question = new Album();
                        // title: id
                        question.title = item.optString("id");
                        // cover: 问题
                        question.cover = item.optString("title");
                        // subtitle: option 类型
                        question.subtitle = item.optString("type");
                        // Options are added in response order, so the first answer becomes A
                        // (total 1), the second B, and so on; entries that are not objects are
                        // skipped, moving later options up a letter.
                        JSONArray answerList = item.optJSONArray("answer_list");
                        if (answerList != null) {
                            for (int j = 0; j < answerList.length(); j++) {
                                JSONObject answer = answerList.optJSONObject(j);
                                if (answer != null)
                                    // 答案选项id， 答案选项值
                                    question.addItem(answer.optString("id"), answer.optString("content"));
                            }
                        }
                        questions.add(question);
                    }
                }
                // The screen is drawn at the current index, which is 0 on the first load.
                showQuestion();
            }
            // The welcome dialog appears only when at least one question is held, and its text
            // includes the question count.
            if (getBaseContext() != null && questions != null && questions.size() != 0) {
                DialogUtils.showDialog(ZhishiTopQuestionActivity.this, "欢迎您进入知识冲顶的答题页面，" + String.valueOf(questions.size()) + "道题目，答对5题以上即可获得5积分，" + "超过5题后，每答对一题即可增加1积分", "我知道了", null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
        }
    }

    @Override
    public void onFail(String msg) {

    }

    /**
     * Builds and posts the whole answer set. Nothing is sent while any question is unanswered.
     */
    private void submitAnswers() {
        try {
            if (questions != null) {
                JSONArray data = new JSONArray();
                for (int i = 0; i < questions.size(); i++) {
                    Album item = questions.get(i);
                    // The scan stops at the first unanswered question and names it one-based, e.g.
                    // index 3 gives question 4 in the toast.
                    if (item.total == 0) {
                        ToastUtils.showToast(ZhishiTopQuestionActivity.this, "请填写第" + String.valueOf(i + 1) + "题~");
                        return;
                    }
                    // Each entry pairs a question object (id, type, title) with an answer object
                    // taken from the chosen option; total 3 maps to items index 2.
                    JSONObject post = new JSONObject();
                    JSONObject question = new JSONObject();
                    question.put("id", item.title);
                    question.put("type", item.subtitle);
                    question.put("title", item.cover);
                    post.put("question", question);
                    // The answer object is left out when the chosen number is beyond the option
                    // count.
                    if (item.total - 1 < item.items.size()) {
                        Album.Pair option = item.items.get(item.total - 1);
                        JSONObject answerObject = new JSONObject();
                        answerObject.put("id", option.key);
                        answerObject.put("value", option.value);
                        post.put("answer", answerObject);
                    }
                    data.put(post);
                }
                // The whole array goes as one string parameter named data, next to the token.
                final HashMap<String, String> params = new HashMap<>();
                params.put("token", AccountManager.getToken());
                params.put("data", data.toString());
                ApiClient.request(this, ApiClient.saveKnowledgeUrl, params, new JsonCallback() {
                    @Override
                    public void onResponse(JSONObject rsp, Map<String, String> params) {
                        if (ApiClient.handleResult(rsp)) {
                            JSONObject obj = rsp.optJSONObject("data");
                            // The result screen opens only when the reply carries a non-empty
                            // record id; otherwise the user stays on the quiz.
                            if (obj != null) {
                                String answerId = obj.optString("id");
                                if (!TextUtils.isEmpty(answerId)) {
                                    // For example, right_count 7 with max_right_count 5 passes 7,
                                    // while 5 with a best of 6 passes -1, which the result screen
                                    // treats as "no dialog".
                                    int rightCount = obj.optInt("right_count", -1);
                                    // only a count above the previous best is passed on
                                    if (rightCount <= obj.optInt("max_right_count"))
                                        rightCount = -1;
                                    // The result screen uses id to load details, showRightBtn to
                                    // offer the record link, and dataSize as the maximum points in
                                    // its dialog text.
                                    startActivity(new Intent(
                                            ZhishiTopQuestionActivity.this,
                                            ZhishiTopResultActivity.class).
                                            putExtra("id", answerId).
                                            putExtra("rightCount", rightCount).
                                            putExtra("showRightBtn", true).
                                            putExtra("dataSize", questions.size())
                                    );
                                    // Finishing removes the answered quiz from the back stack.
                                    finish();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFail(String msg) {

                    }
                }, true);
            }
        } catch (Exception e) {
            // A JSON error while building the payload is only printed, and nothing is sent.
            e.printStackTrace();
        }
    }
}
