/*
 * Shows the graded results of one quiz submission. It reads the record id from the launching
 * intent and requests its details. Each returned answer becomes an Album whose items are the
 * options, with page as the one-based position of the correct option, total as the one-based
 * position of the chosen one, and note as the analysis. The inner adapter reads the shared answers
 * list directly, marks each row right or wrong by comparing page and total, and opens the analysis
 * screen for a tapped row. A points dialog appears first when a rightCount other than -1 arrives,
 * and showRightBtn decides whether the toolbar offers the record list.
 */
package com.valrara.showyu.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.activity.BaseActivity;
import com.support.libs.net.request.JsonCallback;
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

public class ZhishiTopResultActivity extends BaseActivity implements JsonCallback {

    private ResultAdapter adapter;
    /**
     * Null until a response with an answer array arrives; the adapter reads it directly for counts
     * and binding.
     */
    private ArrayList<Album> answers;

    @Override
    protected void onContentReady() {
        if (toolbar != null)
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new ResultAdapter(this);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // dataSize defaults to 10 when absent and appears only in the dialog as the highest
        // possible points.
        int dataSize = getIntent().getIntExtra("dataSize", 10);
        //从答题界面跳转过来会带rightCount
        int rightCount = getIntent().getIntExtra("rightCount", -1);
        // -1 is the default and is also what the quiz sends when there is no new best, so no
        // dialog appears; otherwise 6 right gives the congratulation text with 6 points, while 4
        // gives the no-points text.
        if (rightCount != -1) {
            DialogUtils.showDialog(ZhishiTopResultActivity.this, rightCount >= 5 ? "丽颜恭喜您答对了" + String.valueOf(rightCount) + "道题，共获得" + String.valueOf(rightCount) + "积分！如需获取更多积分，可继续答题哦，最高可获取" + String.valueOf(dataSize) + "积分哦！" : "丽颜很遗憾地告知您，本次答对题少于5题，不得积分，您可以继续答题，答对题数超过5题即可获得5积分哦，答对越多，获取更多的积分哦，最高可获取" + String.valueOf(dataSize) + "积分哦！", "我知道了", null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }

        // The record id from the intent selects which submission's details are fetched; the reply
        // arrives in onResponse.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", AccountManager.getToken());
        params.put("id", getIntent().getStringExtra("id"));
        ApiClient.request(this, ApiClient.knowledgeDetailUrl, params, this, true);
    }

    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    protected CharSequence getRightTitle() {
        // The right action exists only when showRightBtn was set, and the click handler checks the
        // same flag again.
        return getIntent().getBooleanExtra("showRightBtn", false) ? "答题记录" : null;
    }

    @Override
    protected void onRightActionClicked() {
        if (getIntent().getBooleanExtra("showRightBtn", false))
            startActivity(new Intent(this, ZhishiTopRecordActivity.class));
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_zhishi_top_result_layout;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onResponse(JSONObject rsp, Map<String, String> params) {
        if (ApiClient.handleResult(rsp)) {
            try {
                JSONObject data = rsp.optJSONObject("data");
                if (data != null) {
                    JSONArray answer = data.optJSONArray("answer");
                    if (answer != null) {
                        // Clearing an existing list makes a repeated response replace the rows
                        // rather than append them.
                        if (answers == null)
                            answers = new ArrayList<>();
                        else
                            answers.clear();
                        // Any malformed entry, such as a non-JSON answer_options or answer string,
                        // throws and is caught below, abandoning the rest of the list; the entries
                        // read before it are still shown.
                        for (int i = 0; i < answer.length(); i++) {
                            JSONObject obj = answer.optJSONObject(i);
                            Album question = new Album();
                            // answer_options is a JSON string that is parsed into an array here;
                            // its id/value pairs become items in order.
                            String options = obj.optString("answer_options");
                            JSONArray optionsList = new JSONArray(options);
                            for (int j = 0; j < optionsList.length(); j++) {
                                JSONObject itemObj = optionsList.optJSONObject(j);
                                question.addItem(itemObj.optString("id"), itemObj.optString("value"));
                            }
                            String defaultAnswerId = null;
                            JSONObject questionObj = obj.optJSONObject("question");
                            if (questionObj != null) {
                                question.title = questionObj.optString("id");
                                question.cover = questionObj.optString("title");
                                question.subtitle = questionObj.optString("type");
                                question.note = questionObj.optString("analysis");
                                // Without a question object, defaultAnswerId stays null, so the
                                // loop below never sets page.
                                defaultAnswerId = questionObj.optString("default_answer");
                            }
                            String answerObj = obj.optString("answer");
                            JSONObject answerItem = new JSONObject(answerObj);
                            String answerId = answerItem.optString("id");
                            // The option whose key equals the default answer sets page and the one
                            // equal to the chosen id sets total; with option keys p, q, r, s,
                            // default r and chosen q, page is 3 and total is 2, which shows as a
                            // wrong row.
                            for (int j = 0; j < question.items.size(); j++) {
                                if (TextUtils.equals(question.items.get(j).key, defaultAnswerId))
                                    question.page = j + 1;
                                if (TextUtils.equals(question.items.get(j).key, answerId))
                                    question.total = j + 1;
                            }
                            answers.add(question);
                        }
                    }
                    // The list is refreshed once after parsing, and again in the catch block so
                    // entries read before a failure still show.
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onFail(String msg) {

    }

    /**
     * Inflates one row per answer and is also the shared click listener for every row.
     */
    private class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultViewHolder> implements View.OnClickListener {

        private Context context;

        ResultAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ResultViewHolder vh, int position) {
            bindItem(vh, position);
        }

        public ResultViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_zhishi_top_result_layout, parent, false);
            return new ResultViewHolder(v);
        }

        public void bindItem(ResultViewHolder holder, int position) {
            // Guards against binding before answers exist or beyond its size.
            if (answers != null && position < answers.size()) {
                Album item = answers.get(position);
                holder.questionText.setText(item.cover);
                // Equal page and total mean the chosen option was the correct one: the right icon
                // on white; otherwise the wrong icon on the marked background.
                if (item.total == item.page) {
                    ImageLoader.with(ZhishiTopResultActivity.this).load(Integer.valueOf(R.drawable.zhishi_top_result_right)).into(holder.tagImage);
                    holder.backgroundLayout.setBackgroundColor(Color.WHITE);
                } else {
                    ImageLoader.with(ZhishiTopResultActivity.this).load(Integer.valueOf(R.drawable.zhishi_top_result_wrong)).into(holder.tagImage);
                    holder.backgroundLayout.setBackgroundResource(R.drawable.zhishi_top_result_bg);
                }
                // The position is stored as a tag on each bind because holders are recycled, and
                // onClick reads it to find the Album.
                holder.itemLayout.setTag(R.id.position, position);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_item:
                    try {
                        // A missing tag or stale position throws and is caught, so the tap simply
                        // does nothing.
                        int position = (Integer) v.getTag(R.id.position);
                        Album item = answers.get(position);
                        startActivity(new Intent(ZhishiTopResultActivity.this, ZhishiTopAnalysisActivity.class).putExtra("detail", item));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return answers == null ? 0 : answers.size();
        }

        class ResultViewHolder extends RecyclerView.ViewHolder {

            LinearLayout itemLayout;
            LinearLayout backgroundLayout;
            TextView questionText;
            ImageView tagImage;

            /**
             * Each holder registers the adapter as its row listener once, when it is created.
             */
            ResultViewHolder(View itemView) {
                super(itemView);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_item);
                itemLayout.setOnClickListener(ResultAdapter.this);
                backgroundLayout = (LinearLayout) itemView.findViewById(R.id.ll_bg);
                questionText = (TextView) itemView.findViewById(R.id.tv_question);
                tagImage = (ImageView) itemView.findViewById(R.id.img_tag);
            }
        }
    }
}
