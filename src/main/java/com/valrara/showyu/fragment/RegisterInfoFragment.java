/*
 * Collects the profile step of registration (nickname, age, sex and an optional head image) and
 * hands it to RegisterActivity as a form map. The head image comes from ImageSelectorActivity. It
 * is checked for aspect ratio and file size, scaled, saved as a JPEG in the temp directory and
 * uploaded, and the upload callback records the result under head_image. Age and sex are picked
 * from ChoiceDialog lists. The complete button is enabled while the name field has text, and
 * validateForm fills the map before clickButton(1, ...) is called.
 */
package com.valrara.showyu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.fragment.BaseFragment;
import com.support.libs.net.request.UploadCallback;
import com.support.libs.util.CommonUtils;
import com.support.libs.util.ImageResizer;
import com.support.libs.util.ToastUtils;
import com.support.libs.widgets.ChoiceDialog;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.R;
import com.valrara.showyu.activity.ImageSelectorActivity;
import com.valrara.showyu.activity.RegisterActivity;
import com.valrara.showyu.config.AppPaths;
import com.valrara.showyu.session.AccountManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterInfoFragment extends BaseFragment implements TextWatcher{

    private ImageView headImage;
    private TextView completeButton;
    private TextView sexText;
    private TextView ageText;
    private EditText nameEdit;
    /**
     * Form values sent on completion: head_image from a finished upload, plus nickname, age and
     * sex from validateForm. The map is recreated in each onViewInflated, so a rebuilt view loses
     * the earlier upload.
     */
    private Map<String,String> formParams;

    private UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void onSuccess(String filePath, String res) {
            // If several uploads are in flight, each success overwrites head_image, so the last
            // one to finish wins.
            formParams.put("head_image",filePath);
            if(headImage != null){
                ImageLoader.with(activity).load(filePath).asBitmap().placeholder(R.drawable.default_head).into(headImage);
            }
        }

        @Override
        public void onFailure(String errMsg, String res) {
            // On failure head_image keeps any value from an earlier successful upload.
            ToastUtils.showToast(activity,"上传失败："+errMsg);
        }
    };

    @Override
    protected int getDefaultLayoutResId() {
        return R.layout.fragment_register_info_layout;
    }

    @Override
    protected void onViewInflated(LayoutInflater inflater,View root) {
        formParams = new HashMap<>();

        headImage = (ImageView) root.findViewById(R.id.img_head);
        headImage.setOnClickListener(this);

        completeButton = (TextView) root.findViewById(R.id.tv_complete);
        completeButton.setOnClickListener(this);

        nameEdit = (EditText) root.findViewById(R.id.name_edt);
        nameEdit.addTextChangedListener(this);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a key event with the Enter key code hides the keyboard and consumes the
                // action; an IME action delivered with a null event returns false and gets default
                // handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });

        sexText = (TextView) root.findViewById(R.id.tv_sex);
        ageText = (TextView) root.findViewById(R.id.tv_age);

        ageText.setOnClickListener(this);
        sexText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.img_head:
                Intent intent = new Intent(activity,ImageSelectorActivity.class);
                intent.putExtra("select_count_mode",0);
                // Request code 1 is the only code onActivityResult handles.
                startActivityForResult(intent,1);
                break;
            case R.id.tv_age:
                ChoiceDialog dialog = new ChoiceDialog(activity, new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onChoose(DialogInterface dialog,String[] selections) {
                        // The picked value gets the 岁 suffix for display; validateForm strips it
                        // again before sending.
                        ageText.setText(selections[0]+"岁");
                    }
                });
                List<String> ages = new ArrayList<>();
                // Builds the strings "0" through "99" for the age picker.
                for (int i = 0; i < 100; i++) {
                    ages.add(String.valueOf(i));
                }
                dialog.setItems(ages,"岁","20");
                dialog.show();
                break;
            case R.id.tv_sex:
                ChoiceDialog dialog1 = new ChoiceDialog(activity, new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onChoose(DialogInterface dialog,String[] selections) {
                        sexText.setText(selections[0]);
                    }
                });
                List<String> sexs = new ArrayList<>();
                sexs.add("男");
                sexs.add("女");
                dialog1.setItems(sexs,"","男");
                dialog1.show();
                break;
            case R.id.tv_complete:
                // clickButton is reached only when the host is RegisterActivity; under any other
                // host the button does nothing.
                if(activity instanceof RegisterActivity){
                    if(validateForm()) {
                        ((RegisterActivity) activity).clickButton(1, formParams);
                    }
                }
                break;
        }
    }

    /**
     * Returns true only when the trimmed name has at least 2 characters and the sex text is not
     * empty. nickname and age are written before sex is checked, so a failed sex check can leave
     * them in formParams. Example: " ab " trims to "ab", which has length 2 and passes; an age
     * text of "25岁" is sent as "25".
     */
    private boolean validateForm(){
        boolean valid = false;
        String name = nameEdit.getText().toString().trim();
        if(!TextUtils.isEmpty(name) && name.length() >= 2){
            formParams.put("nickname",name);
            formParams.put("age", ageText.getText().toString().replace("岁", ""));
            String sex = sexText.getText().toString();
            if(TextUtils.isEmpty(sex)){
                ToastUtils.showToast(activity,"请输入性别");
            }else{
                // Sex is sent as "1" when the text equals the first picker option, and as "2" for
                // any other non-empty text.
                formParams.put("sex",TextUtils.equals("男", sex) ? "1" : "2");
                valid = true;
            }
        }else{
            ToastUtils.showToast(activity,"请输入2-18位昵称");
        }
        return valid;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any non-empty text enables the button, including spaces only; the trimmed length check
        // happens later in validateForm.
        completeButton.setEnabled(!TextUtils.isEmpty(nameEdit.getText().toString()));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the head-image pick is handled.
        if(resultCode == Activity.RESULT_OK && requestCode == 1){
            Bitmap bitmap = null;
            try {
                // Only the first selected path is used.
                ArrayList<String> images = data.getStringArrayListExtra("select_result");
                String imagePath = images.get(0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are decoded.
                BitmapFactory.decodeFile(imagePath, options);

                // width-to-height ratio must lie between 0 and 3
                float ratio = options.outWidth * 1.0f / options.outHeight;
                // Example: 1200x400 gives 3.0 and is rejected; 1199x400 gives about 2.998 and
                // passes. A height of 0 makes the ratio infinite, which is also rejected.
                if (ratio <= 0f || ratio >= 3.0f) {
                    ToastUtils.showToast(activity, "图片比例不符合要求，太长或者太扁");
                    return;
                }

                // reject files smaller than about 10 KB
                try {
                    File file = new File(imagePath);
                    // Integer division: 10,499 bytes gives 10 and passes, while 9,999 bytes gives
                    // 9 and is rejected.
                    if (file.length() / 1000 < 10) {
                        ToastUtils.showToast(activity, "图片太小");
                        return;
                    }
                } catch (Exception e) {
                    // If the size check itself throws, the image is still scaled and uploaded.
                    e.printStackTrace();
                }
                bitmap = ImageResizer.loadScaledBitmap(imagePath);
                if (bitmap != null && !bitmap.isRecycled()){
                    String fileDir = AppPaths.tempFilesDir;
                    // The timestamp gives each pick its own file; tempFilesDir is joined directly,
                    // so it must end with a path separator.
                    String savePath = fileDir + System.currentTimeMillis() + ".jpg";
                    CommonUtils.saveBitmap(savePath, bitmap);
                    // The scaled copy on disk is uploaded, not the original, and the result
                    // arrives in uploadCallback.
                    ApiClient.uploadImage(activity, ApiClient.uploadFileUrl, AccountManager.getToken(),"2", savePath, uploadCallback);
                }else{
                    ToastUtils.showToast(activity, "获取图片失败!");
                }
            } catch (Throwable e) {
                // Catching Throwable also covers errors such as OutOfMemoryError while scaling,
                // which are only logged.
                e.printStackTrace();
            } finally {
                // Once saved, the upload works from the file, so the pixels can be recycled on
                // every path, including early returns and errors.
                if(bitmap != null)
                    bitmap.recycle();
            }
        }
    }
}
