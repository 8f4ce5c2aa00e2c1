/*
 * Confirmation dialog for a bet. It shows a points label passed in by the caller and reports the
 * answer through OnChoiceListener, "0" for OK and "1" for cancel, then dismisses itself. onCreate
 * sets the content view before sizing the window and looking up views, so the layout exists when
 * initViews runs.
 */
package valrara.com.diffrentlib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import valrara.com.diffrentlib.R;

public class PayDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept to read display metrics when the window is sized.
     */
    protected Context context;
    private OnChoiceListener choiceListener;
    private String points;
    private TextView pointText;


    public PayDialog(Context context,String points) {
        super(context,R.style.Dialog);
        this.context=context;
        // Back or an outside touch also dismisses the dialog, but that path calls no listener, so
        // the caller receives neither result.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        this.points=points;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initWindow();
        initViews();

    }

    protected int getLayoutId(){
        return R.layout.dialog_pay_diffrent_layout;
    }

    private void initWindow() {
        Window window=getWindow();
        window.setWindowAnimations(R.style.dialog_animation_top);
        WindowManager.LayoutParams params=window.getAttributes();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        params.width=metrics.widthPixels;
        // Full screen width and three quarters of the height: on a 1920-pixel-high screen, 1920 -
        // 480 = 1440.
        params.height=metrics.heightPixels-metrics.heightPixels/4;
        params.gravity=Gravity.CENTER;
        window.setAttributes(params);


    }
    private void initViews() {
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        pointText=(TextView)findViewById(R.id.tv_pay_point);
        pointText.setText(points);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btn_ok){
            if(choiceListener!=null){
               choiceListener.onChoice(v,"0");
            }
            this.dismiss();

        }else if(v.getId()==R.id.btn_cancel){
            if(choiceListener!=null){
                choiceListener.onChoice(v,"1");
            }
            this.dismiss();
        }
    }

    /**
     * Must be set before the user taps a button, or the answer is dropped.
     */
    public void setChoiceListener(OnChoiceListener listener){
        this.choiceListener=listener;
    }
    public interface OnChoiceListener{
        public void onChoice(View v,String result);
    }
}
