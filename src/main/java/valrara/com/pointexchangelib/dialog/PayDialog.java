/*
 * Shows a cancelable confirm dialog with OK and cancel buttons that reports the choice through an
 * optional callback and then closes. onCreate inflates the layout, sizes the window to full width
 * and three quarters of the screen height, and wires both buttons to onClick. Callers register the
 * callback with setOnPayClickListener, and each button press passes the clicked view and a result
 * code to it before dismissing.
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

import valrara.com.pointexchangelib.R;

public class PayDialog extends Dialog implements
		android.view.View.OnClickListener {

	protected Context context;
	private OnPayClickListener listener;

	public PayDialog(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		this.initWindow();
		this.initViews();
	}

	protected int getLayoutId() {
		return R.layout.dialog_pay_layout;
	}

	private void initWindow() {
		Window window = getWindow();
		window.setWindowAnimations(R.style.dialog_animation_top);
		WindowManager.LayoutParams params = window.getAttributes();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		params.width = dm.widthPixels;
		params.height = dm.heightPixels - dm.heightPixels / 4;
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}

	private void initViews() {
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	/**
	 * OK sends "0" and cancel sends "1". With no listener set, the dialog still dismisses, and
	 * closing it with back or an outside touch reports nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			// 充值
			if (null != listener) {
				listener.onResult(v, "0");
			}
			dismiss();
		} else if (v.getId() == R.id.btn_cancel) {
			// 取消
			if (null != listener) {
				listener.onResult(v, "1");
			}
			dismiss();
		}
	}

	public void setOnPayClickListener(OnPayClickListener listener) {
		this.listener = listener;
	}

	public interface OnPayClickListener {
		public void onResult(View v, String result);
	}
}
