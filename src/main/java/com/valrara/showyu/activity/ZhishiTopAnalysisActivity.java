/*
 * Shows the answer analysis for a multiple-choice question passed in the intent as a serialized
 * Album under "detail". onContentReady fills the question text from cover, up to four options A to
 * D from items, the correct letter from page and the explanation from note. highlightOption then
 * marks the option whose number is held in total. The option views and dividers are kept in fields
 * because highlightOption restyles them afterwards, so it has to run after onContentReady assigns
 * them.
 */
package com.valrara.showyu.activity;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.support.libs.activity.BaseActivity;
import com.valrara.showyu.R;
import com.valrara.showyu.model.Album;

import java.util.ArrayList;

public class ZhishiTopAnalysisActivity extends BaseActivity{
    private TextView optionA; // 选项A
    private TextView optionB; // 选项B
    private TextView optionC; // 选项C
    private TextView optionD; // 选项D
    private View optionADivider; // 选项之间的分割线
    /**
     * Each divider goes with the option after it: optionADivider is shown or hidden together with
     * option B, optionBDivider with C, and optionCDivider with D.
     */
    private View optionBDivider;
    private View optionCDivider;
    @Override
    protected int getNavigationIconRes() {
        return R.drawable.ic_back;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_zhishi_top_analysis_layout;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onContentReady() {

        // The extra has to be present, since every later step reads fields of detail without a
        // null check.
        Album detail = (Album) getIntent().getSerializableExtra("detail");
        // 设置题目
        TextView mQuestion = ((TextView) findViewById(R.id.tv_question));
        mQuestion.setText(detail.cover);


        // 设置选项
        optionA = ((TextView) findViewById(R.id.tv_1));
        optionB = ((TextView) findViewById(R.id.tv_2));
        optionC = ((TextView) findViewById(R.id.tv_3));
        optionD = ((TextView) findViewById(R.id.tv_4));

        optionADivider = findViewById(R.id.v_1);
        optionBDivider = findViewById(R.id.v_2);
        optionCDivider = findViewById(R.id.v_3);

        ArrayList<Album.Pair> arrayList = detail.items;
        // When items is null, the options and dividers keep the visibility set by the layout.
        if (arrayList != null) {

            // An option is shown only when the list reaches its index and its value is non-empty,
            // so a blank value hides that option even if later ones show; e.g. three items with an
            // empty second one show A and C but hide B and the divider above it.
            if (arrayList.size() > 0
                    && !TextUtils.isEmpty(arrayList.get(0).value)) {
                optionA.setText("A. "+detail.items.get(0).value);
                optionA.setVisibility(View.VISIBLE);
            } else {
                optionA.setVisibility(View.GONE);
            }

            if (arrayList.size() > 1
                    && !TextUtils.isEmpty(arrayList.get(1).value)) {
                optionB.setText("B. "+detail.items.get(1).value);
                optionB.setVisibility(View.VISIBLE);
                optionADivider.setVisibility(View.VISIBLE);
            } else {
                optionB.setVisibility(View.GONE);
                optionADivider.setVisibility(View.GONE);
            }

            if (arrayList.size() > 2
                    && !TextUtils.isEmpty(arrayList.get(2).value)) {
                optionC.setText("C. "+detail.items.get(2).value);
                optionC.setVisibility(View.VISIBLE);
                optionBDivider.setVisibility(View.VISIBLE);
            } else {
                optionC.setVisibility(View.GONE);
                optionBDivider.setVisibility(View.GONE);
            }

            if (arrayList.size() > 3
                    && !TextUtils.isEmpty(arrayList.get(3).value)) {
                optionD.setText("D. "+detail.items.get(3).value);
                optionD.setVisibility(View.VISIBLE);
                optionCDivider.setVisibility(View.VISIBLE);
            } else {
                optionD.setVisibility(View.GONE);
                optionCDivider.setVisibility(View.GONE);
            }
        }


        // 选项高亮
        highlightOption(detail.total);

        // 正确答案
        String mAnswer = "";
        // page holds the correct option as a 1-based number; values outside 1 to 4 leave mAnswer
        // empty, so the line shows only its label.
        switch (detail.page) {
            case 1:
                mAnswer = "A";
                break;

            case 2:
                mAnswer = "B";
                break;

            case 3:
                mAnswer = "C";
                break;

            case 4:
                mAnswer = "D";
                break;
        }
        TextView mChoose;


        /**
         * 解析的处理
         */
        mChoose = ((TextView) findViewById(R.id.tv_choose));
        mChoose.setText("正确答案：" + mAnswer);

        TextView mAnalysis = ((TextView) findViewById(R.id.tv_analysis));
        // note is appended as is; a null note prints as the text null through string
        // concatenation.
        mAnalysis.setText("答案解析："
                + detail.note);
    }

    /**
     * Case 0 resets all four options to dark text on white. Cases 1 to 4 give the matching option
     * pink text on the answer background and reset the other three. Any other value leaves the
     * current colors untouched; e.g. total 3 highlights C and leaves A, B and D plain.
     */
    private void highlightOption(int option) {
        switch (option) {
            case 0:
                optionA.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionA.setBackgroundColor(Color.WHITE);
                optionB.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionB.setBackgroundColor(Color.WHITE);
                optionC.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionC.setBackgroundColor(Color.WHITE);
                optionD.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionD.setBackgroundColor(Color.WHITE);

                break;
            case 1:
                optionA.setTextColor(getResources().getColor(
                        R.color.btn_pink));
                optionA.setBackgroundColor(getResources().getColor(
                        R.color.zhishi_top_answer_choose_bg));
                optionB.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionB.setBackgroundColor(Color.WHITE);
                optionC.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionC.setBackgroundColor(Color.WHITE);
                optionD.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionD.setBackgroundColor(Color.WHITE);
                break;

            case 2:
                optionA.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionA.setBackgroundColor(Color.WHITE);
                optionB.setTextColor(getResources().getColor(
                        R.color.btn_pink));
                optionB.setBackgroundColor(getResources().getColor(
                        R.color.zhishi_top_answer_choose_bg));
                optionC.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionC.setBackgroundColor(Color.WHITE);
                optionD.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionD.setBackgroundColor(Color.WHITE);
                break;
            case 3:
                optionA.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionA.setBackgroundColor(Color.WHITE);
                optionB.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionB.setBackgroundColor(Color.WHITE);
                optionC.setTextColor(getResources().getColor(
                        R.color.btn_pink));
                optionC.setBackgroundColor(getResources().getColor(
                        R.color.zhishi_top_answer_choose_bg));
                optionD.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionD.setBackgroundColor(Color.WHITE);
                break;
            case 4:
                optionA.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionA.setBackgroundColor(Color.WHITE);
                optionB.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionB.setBackgroundColor(Color.WHITE);
                optionC.setTextColor(getResources().getColor(
                        R.color.dark_text_color));
                optionC.setBackgroundColor(Color.WHITE);
                optionD.setTextColor(getResources().getColor(
                        R.color.btn_pink));
                optionD.setBackgroundColor(getResources().getColor(
                        R.color.zhishi_top_answer_choose_bg));
                break;

        }
    }
}
