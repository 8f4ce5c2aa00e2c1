/*
 * Shows a vertical list of tasks fetched from the server and opens a different screen for each
 * task id. onContentReady builds the RecyclerView with TaskAdapter and requests the game list with
 * the account token, page 1 and size 1000. onResponse rebuilds the shared tasks list from
 * data.rows, and TaskAdapter reads that same list directly. Tapping a row reads the task id stored
 * as a view tag and starts the matching screen, mostly for result with request code 1.
 * onActivityResult reacts to result code 2 from those screens by refreshing the account and
 * showing the returned message.
 */
package com.valrara.showyu.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.lorvebex.activity.StartActivity;
import com.example.puzzle.activity.PuzzleListActivity;
import com.support.libs.activity.BaseActivity;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.util.ToastUtils;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.config.ScoreConfig;
import com.valrara.showyu.session.AccountManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import valrara.com.diffrentlib.activity.DifferentMainActivity;
import valrara.com.pointexchangelib.activity.PointExchangeActivity;

public class ZhuanjifenActivity extends BaseActivity implements JsonCallback {

    private TaskAdapter adapter;

    private ArrayList<Task> tasks;


    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_zhuanjifen_layout;
    }

    @Override
    protected void onContentReady() {
        // Clears the app-wide score-init flag each time this screen builds its content.
        ShowApp.sScoreInit = false;
        if (null != toolbar) {
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new TaskAdapter(this);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Asks for page 1 with size 1000 so the whole list arrives in one call; this activity is
        // the callback, so the reply lands in onResponse or onFail.
        Map<String, String> m = new HashMap<>();
        m.put("token", AccountManager.getToken());
        m.put("page", "1");
        m.put("size", "1000");
        ApiClient.request(this, ApiClient.listGameUrl, m, this, false);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onResponse(JSONObject object, Map<String, String> param) {
        // Only a result that ApiClient.handleResult accepts rebuilds the list; otherwise the rows
        // already shown stay as they are.
        if (ApiClient.handleResult(object)) {
            JSONObject data = object.optJSONObject("data");
            if (null != data) {
                JSONArray array = data.optJSONArray("rows");
                // Keeps the same list instance the adapter reads and clears it, so a repeated
                // response replaces the rows instead of appending duplicates.
                if (tasks == null) {
                    tasks = new ArrayList<>();
                } else {
                    tasks.clear();
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject row = array.optJSONObject(i);
                    Task task = new Task();
                    // optString yields an empty string for a missing field, so a row without an id
                    // matches no case in the click switch and does nothing when tapped.
                    task.id = row.optString("id");
                    task.name = row.optString("name");
                    task.icon = row.optString("icon");
                    tasks.add(task);
                }
            }
            // The adapter is notified whenever the result is accepted, even if data was absent and
            // the list did not change.
            if (null != adapter)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFail(String message) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one every task screen is started with; only result code 2 from
        // such a screen refreshes the account, and other outcomes are ignored.
        if (requestCode == 1 && resultCode == 2) {
            // The need-refresh flag is cleared before the account refresh is forced with true.
            ScoreConfig.setNeedRefresh(ShowApp.sInstance, false);
            AccountManager.refresh(true);
            // The returned Intent's "message" extra becomes a toast only when it is non-empty.
            String message = data.getStringExtra("message");
            if (!TextUtils.isEmpty(message)) {
                ToastUtils.showToast(ShowApp.sInstance, message);
            }
        }
    }

    /**
     * Adapter over the activity's tasks list, and also the single click listener shared by every
     * row.
     */
    private class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskHolder> implements View.OnClickListener {
        private Context context;


        TaskAdapter(Context context) {
            this.context = context;
        }

        @Override
        public TaskHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_zhuanjifen_layout, viewGroup, false);
            return new TaskHolder(view);
        }

        @Override
        public void onBindViewHolder(TaskHolder viewHolder, int position) {
            Task task = ZhuanjifenActivity.this.tasks.get(position);
            viewHolder.nameView.setText(task.name);
            ImageLoader.with(ZhuanjifenActivity.this).load(task.icon).into(viewHolder.iconView);
            // Each bind stores the task id, not the position despite the tag key, so onClick can
            // route the tap without looking up the list.
            viewHolder.itemLayout.setOnClickListener(this);
            viewHolder.itemLayout.setTag(R.id.position, task.id);
        }

        @Override
        public void onClick(View view) {
            // Only clicks on the row layout are routed.
            if (view.getId() == R.id.rl_item) {
                String key = (String) view.getTag(R.id.position);
                // Routes by the server's task id. For example, id "3" opens the puzzle list with
                // the token and API host. An id outside "1" to "6" falls through and nothing
                // starts.
                switch (key) {
                    case "1":
                        startActivityForResult(new Intent(ZhuanjifenActivity.this, ZhishiTopQuestionActivity.class), 1);
                        break;
                    case "2":
                        // Hands the current user's id, token, avatar and name, plus the API base
                        // url, to the started screen.
                        startActivityForResult(new Intent(ZhuanjifenActivity.this, StartActivity.class)
                                .putExtra("userId", AccountManager.getCurrentUser().id)
                                .putExtra("userToken", AccountManager.getCurrentUser().token)
                                .putExtra("userHead", AccountManager.getCurrentUser().headIcon)
                                .putExtra("userName", AccountManager.getCurrentUser().name)
                                .putExtra("baseUrl", ApiClient.apiUrl), 1);
                        // Sets this activity's own result to RESULT_OK when task "2" is opened, so
                        // whatever started this screen sees OK once it finishes.
                        setResult(RESULT_OK);
                        break;
                    case "3":
                        startActivityForResult(new Intent(ZhuanjifenActivity.this, PuzzleListActivity.class)
                                .putExtra("token", AccountManager.getToken())
                                .putExtra("host", ApiClient.apiUrl), 1);
                        break;
                    case "4":
                        // Started without a result, so coming back from this screen never reaches
                        // the refresh in onActivityResult.
                        startActivity(new Intent(ZhuanjifenActivity.this, ForwardGameActivity.class));
                        break;
                    case "5":
                        startActivityForResult(new Intent(ZhuanjifenActivity.this, DifferentMainActivity.class)
                                .putExtra("token", AccountManager.getToken())
                                .putExtra("host", ApiClient.apiUrl), 1);
                        break;
                    case "6":
                        startActivityForResult(new Intent(ZhuanjifenActivity.this, PointExchangeActivity.class)
                                .putExtra("token", AccountManager.getToken())
                                .putExtra("host", ApiClient.apiUrl), 1);
                        break;
                }
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 before the first response arrives, so the list draws nothing until then.
            return ZhuanjifenActivity.this.tasks == null ? 0 : ZhuanjifenActivity.this.tasks.size();
        }

        /**
         * Caches the row layout, name label and icon image so binding does not search the view
         * again.
         */
        class TaskHolder extends RecyclerView.ViewHolder {
            RelativeLayout itemLayout;
            TextView nameView;
            ImageView iconView;

            TaskHolder(View view) {
                super(view);
                itemLayout = (RelativeLayout) view.findViewById(R.id.rl_item);
                nameView = (TextView) view.findViewById(R.id.tv_name);
                iconView = (ImageView) view.findViewById(R.id.img_tag);
            }
        }
    }

    /**
     * One row parsed from the response: the id drives click routing, while the name and icon are
     * displayed.
     */
    private class Task {
        String id;
        String name;
        String icon;
    }
}
