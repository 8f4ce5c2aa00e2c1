/*
 * Shows the signed-in user's profile page. Name and head image come from the local user table
 * through a cursor loader. The points score comes from the static cache on ShowApp, which one
 * network request fills until it has succeeded once. Views are bound in onViewInflated, the loader
 * starts in onActivityCreated, and the score is refreshed on every onResume, so each async result
 * checks its view for null. Four rows open the settings, message, Duihuanqu and version download
 * screens.
 */
package com.valrara.showyu.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.net.request.JsonCallback;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.activity.DuihuanquActivity;
import com.valrara.showyu.activity.MessageActivity;
import com.valrara.showyu.activity.SetupActivity;
import com.valrara.showyu.activity.VersionDownloadActivity;
import com.valrara.showyu.provider.ShowyuContract;
import com.valrara.showyu.session.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PersonFragment extends BaseFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>{

    private ImageView headImage;
    private TextView nameText;
    private TextView scoreText;

    @Override
    protected int getDefaultLayoutResId() {
        return R.layout.fragment_person_layout;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater, View root) {
        headImage = (ImageView) root.findViewById(R.id.img_head);
        nameText = (TextView) root.findViewById(R.id.tv_name);
        scoreText = (TextView) root.findViewById(R.id.tv_score);

        // Passing this compiles only because BaseFragment supplies View.OnClickListener; every
        // row's clicks are routed by view id in onClick.
        root.findViewById(R.id.rl_setup).setOnClickListener(this);
        root.findViewById(R.id.rl_message).setOnClickListener(this);
        root.findViewById(R.id.rl_duihuanqu).setOnClickListener(this);
        root.findViewById(R.id.rl_version).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_setup:
                startActivity(new Intent(activity,SetupActivity.class));
                break;
            case R.id.rl_message:
                startActivity(new Intent(activity,MessageActivity.class));
                break;
            case R.id.rl_duihuanqu:
                startActivity(new Intent(activity,DuihuanquActivity.class));
                break;
            case R.id.rl_version:
                // Unlike the other rows, the version screen is opened through its own static start
                // helper rather than a plain Intent.
                VersionDownloadActivity.start(activity);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activity is the host reference inherited from BaseFragment; when it is null no loader
        // starts and the name and head image stay as the layout left them.
        if(activity != null){
            // initLoader returns the live loader with id 13 if one exists and redelivers its last
            // cursor instead of building a new query.
            activity.getSupportLoaderManager().initLoader(13,null,this);
        }
    }

    /**
     * The loader id 13 must match the id passed in onActivityCreated() and checked in onLoadFinished; any other id
     * is ignored there.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects all columns of the rows whose user_id equals the current account id, which is
        // bound as a selection argument rather than joined into the SQL text.
        return new android.support.v4.content.CursorLoader(activity, ShowyuContract.UserTable.TABLE_URI,
                null, "user_id=?",
                new String[]{AccountManager.getUserId()}, null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        try {
            // Only the first row is read; a null cursor, an empty cursor or another loader id
            // leaves the views unchanged.
            if (cursor != null && loader.getId() == 13 && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if (nameText != null) {
                    nameText.setText(name);
                }
                String headIcon = cursor.getString(cursor.getColumnIndex("head_icon"));
                // A null or empty head_icon keeps the current image; otherwise the URL is loaded
                // center-cropped, with the default head shown until it arrives.
                if (!TextUtils.isEmpty(headIcon) && headImage != null) {
                    ImageLoader.with(activity).load(headIcon).asBitmap().placeholder(R.drawable.default_head).centerCrop().into(headImage);
                }
            }
        }catch (Exception e){
            // Exceptions while reading the cursor or starting the image load are only logged.
            e.printStackTrace();
        }
    }

    /**
     * The cursor is never stored in a field, so there is nothing to drop when the loader resets.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this page shows whatever ShowApp.sScore holds at
        // that moment.
        loadScore();
    }

    /**
     * Shows the cached score at once, then asks the server only while ShowApp.sScoreInit is false.
     * After a response with a data object the flag is set, and later calls stop at the cached
     * value. Failures change nothing, so the next resume tries again.
     */
    private void loadScore(){
        if(scoreText != null){
            scoreText.setText(String.valueOf(ShowApp.sScore));
        }
        if(!ShowApp.sScoreInit) {
            HashMap<String, String> params = new HashMap<>();
            params.put("token", AccountManager.getToken());
            ApiClient.request(activity, ApiClient.queryPointsUrl, params, new JsonCallback() {
                @Override
                public void onResponse(JSONObject json, Map<String, String> headers) {
                    if (ApiClient.handleResult(json)) {
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            // optInt yields 0 when points is missing or not a number, and the flag
                            // is still set, so that 0 becomes the cached score.
                            ShowApp.sScore = data.optInt("points");
                            ShowApp.sScoreInit = true;
                            // scoreText is null only before onViewInflated has run.
                            if(scoreText != null) {
                                scoreText.setText(String.valueOf(ShowApp.sScore));
                            }
                        }
                    }
                }

                @Override
                public void onFail(String err) {

                }
            }, false);
        }
    }
}
