/*
 * Shows a centered dialog that either explains the puzzle rules or, when built with success true,
 * shows a success panel instead, plus a points line. onCreate sets the layout first, then sizes
 * the window and toggles the views from the success and points values given to the constructor.
 * The confirm button only dismisses it.
 */
package com.example.puzzle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.R;

public class RuleDialog extends Dialog implements View.OnClickListener {
	protected Context context;
	private LinearLayout ruleLayout;
	private LinearLayout successLayout;
	private TextView pointText;
	private Button confirmButton;
	private boolean success;
	private int points;

	/**
	 * Rules-only form: success stays false and points stays 0, so initViews shows the rule panel
	 * and also the points line.
	 */
	public RuleDialog(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
		this.setCanceledOnTouchOutside(true);
		this.setCancelable(true);
	}
	
	
	public RuleDialog(Context context, boolean success, int points) {
		super(context, R.style.Dialog);
		this.context = context;
		this.success = success;
		this.points = points;
		this.setCanceledOnTouchOutside(true);
		this.setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content must be set before initViews, since each findViewById there searches this
		// layout.
		this.setContentView(getLayout());
		setupWindow();
		initViews();
	}

	/**
	 * Subclasses can return another layout, but it must still contain the four ids initViews looks
	 * up.
	 */
	protected int getLayout() {
		return com.example.puzzle.R.layout.puzzle_rule_dialog_layout;
	}

	private void setupWindow() {
		Window window = this.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width is the screen width less one seventh, using integer division: 1080 px gives 1080 -
		// 154 = 926 px.
		params.width = dm.widthPixels - dm.widthPixels / 7;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}

	private void initViews() {
		successLayout = (LinearLayout) findViewById(com.example.puzzle.R.id.puzzle_success_layout);
		pointText = (TextView) findViewById(com.example.puzzle.R.id.puzzle_success_point);
		ruleLayout = (LinearLayout) findViewById(com.example.puzzle.R.id.puzzle_rule_layout);
		confirmButton = (Button) findViewById(com.example.puzzle.R.id.btn_sure);
		confirmButton.setOnClickListener(this);
		successLayout.setVisibility(success ? View.VISIBLE : View.GONE);
		ruleLayout.setVisibility(success ? View.GONE : View.VISIBLE);
		// Only a points value of 0 shows the line. Its text is fixed, and the span over indices 2
		// to 3 colors just the digit.
		if (points == 0) {
			pointText.setVisibility(View.VISIBLE);
			SpannableString text = new SpannableString("获得2积分");
			text.setSpan(new ForegroundColorSpan(Color.parseColor("#DC143C")), 2, 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			pointText.setText(text);
		}else {
			pointText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == com.example.puzzle.R.id.btn_sure) {
			dismiss();
		}
	}
}
