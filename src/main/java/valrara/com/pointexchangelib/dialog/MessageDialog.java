/*
 * Shows a cancelable dialog that displays one message string and closes when its OK button is
 * tapped. The constructor only stores the message. onCreate then inflates the layout, sizes the
 * window, and binds the views, so the text is applied only when the dialog is first created.
 */
package valrara.com.pointexchangelib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import valrara.com.pointexchangelib.R;

public class MessageDialog extends Dialog implements android.view.View.OnClickListener {

	protected Context context;
	private String message;
	private TextView priceView;

	public MessageDialog(Context context, String message) {
		super(context, R.style.Dialog);
		this.context = context;
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		this.initWindow();
		this.initViews();
	}

	/**
	 * Subclasses can override this to supply another layout, which must still contain views with
	 * the ids btn_ok and tv_price for initViews to bind.
	 */
	protected int getLayoutId() {
		return R.layout.dialog_message_layout;
	}

	private void initWindow() {
		Window window = getWindow();
		window.setWindowAnimations(R.style.dialog_animation_top);
		WindowManager.LayoutParams params = window.getAttributes();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		params.width = dm.widthPixels;
		// Width fills the screen and height is three quarters of it; for example, a 1920 px tall
		// display gives 1920 - 480 = 1440 px.
		params.height = dm.heightPixels - dm.heightPixels / 4;
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}

	private void initViews() {
		findViewById(R.id.btn_ok).setOnClickListener(this);
		priceView = (TextView) findViewById(R.id.tv_price);
		priceView.setText(message);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_ok){
			dismiss();
		}
	}
}
