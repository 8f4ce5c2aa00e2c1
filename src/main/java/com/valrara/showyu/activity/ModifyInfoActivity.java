/*
 * Lets the signed-in user change their nickname, sex and head image from one screen. Each change
 * is posted with the session token to ApiClient.modifyInfoUrl. Only when ApiClient.handleResult
 * accepts the reply is the new value written to the local user table through the content resolver,
 * copied into AccountManager's current user, and confirmed with a toast. The nickname is sent on
 * the keyboard Done action and sex through a two-item ChoiceDialog. The head image takes a longer
 * path: ImageSelectorActivity returns with request code 1, and the image is checked, rescaled,
 * saved as a temporary JPEG and uploaded. uploadCallback then posts the returned URL as
 * head_image.
 */
package com.valrara.showyu.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.support.libs.activity.BaseActivity;
import com.support.libs.util.ImageResizer;
import com.support.libs.util.ToastUtils;
import com.support.libs.util.CommonUtils;
import com.support.libs.net.request.JsonCallback;
import com.support.libs.net.request.UploadCallback;
import com.support.libs.widgets.ChoiceDialog;
import com.valrara.showyu.R;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.config.AppPaths;
import com.valrara.showyu.provider.ShowyuContract;
import com.valrara.showyu.session.AccountManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 信息修改
 */
public class ModifyInfoActivity extends BaseActivity {

	/**
	 * Holds the nickname being edited; its Done action is what submits the change.
	 */
	private EditText nameEdit;
	private ImageView headView;
	private TextView sexView;
	
	@Override
	protected void onContentReady() {
		nameEdit = (EditText) findViewById(R.id.edt_name);
		// The 18-character cap here and the 2-character minimum checked on submit together give
		// the 2 to 18 range named in the toast.
		nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
		nameEdit.setText(AccountManager.getCurrentUser().name);
		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action submits; returning false for any other action leaves it to
				// the editor's default handling.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					final String name = nameEdit.getText().toString().trim();
					// The text is trimmed first, so "  a  " counts as length 1 and is rejected;
					// returning true consumes the action without sending anything.
					if(TextUtils.isEmpty(name) || name.length() < 2) {
						ToastUtils.showToast(ModifyInfoActivity.this, "请输入2-18位昵称");
						return true ;
					}

					HashMap<String, String> param = new HashMap<String, String>();
					param.put("token", AccountManager.getToken());
					param.put("nickname", name);
					// onFail is empty, so a failed request leaves both the field and the stored
					// name unchanged.
					ApiClient.request(ModifyInfoActivity.this, ApiClient.modifyInfoUrl, param, new JsonCallback() {
						@Override
						public void onFail(String msg) { }

						@Override
						public void onResponse(JSONObject json, Map<String, String> param) {
							if(ApiClient.handleResult(json)) {
								final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

								// The nickname is taken from the param map handed to onResponse,
								// not from the response JSON, and that value is what gets
								// displayed and stored.
								final String nickName = param.get("nickname");
								if (nameEdit != null) {
									// The keyboard is hidden and focus is moved to the sex label,
									// which is made focusable in touch mode in onContentReady so
									// it can take focus away from the edit field.
									if (inputMethodManager.isActive()){
										inputMethodManager.hideSoftInputFromWindow(nameEdit.getApplicationWindowToken(), 0);
									}
									nameEdit.setText(nickName);
									if (sexView != null){
										sexView.requestFocus();
									}
								}

								// 更新本地用户数据库
								ContentValues values = new ContentValues() ;
								values.put("name", nickName);
								// Only the row whose user_id matches AccountManager's current user
								// id is updated.
								getContentResolver().update(ShowyuContract.UserTable.TABLE_URI, values, "user_id =? ", new String[] {AccountManager.getUserId()});

								// Keeps the in-memory user in step with the database, so other
								// readers of AccountManager see the new name without a reload.
								AccountManager.getCurrentUser().name = nickName;
								ToastUtils.showToast(ModifyInfoActivity.this, "昵称修改成功");
							}
						}
					}, true);
					return true;
				}
				return false;
			}
		});
		
		headView = (ImageView) findViewById(R.id.img_head);
		headView.setOnClickListener(this);
		// The image loads only when a head icon URL is stored; otherwise the view keeps what the
		// layout gives it.
		if(!TextUtils.isEmpty(AccountManager.getCurrentUser().headIcon))
			ImageLoader.with(this).load(AccountManager.getCurrentUser().headIcon).centerCrop().placeholder(R.drawable.default_head).into(headView);
		
		sexView = (TextView) findViewById(R.id.tv_sex);
		// Both focus flags are needed so the nickname callback can call requestFocus on this label
		// in touch mode.
		sexView.setFocusable(true);
		sexView.setFocusableInTouchMode(true);
		// A stored sex of 1 shows "男"; any other value shows "女".
		sexView.setText(AccountManager.getCurrentUser().sex == 1 ? "男" : "女") ;
		
		findViewById(R.id.rl_sex).setOnClickListener(this);
	}

	@Override
	protected int getNavigationIconRes() {
		return R.drawable.ic_back;
	}
	
	@Override
	public int getLayoutResource() {
		return R.layout.activity_modify_info_layout;
	}

	@Override
	protected void onDestroy(){
		// Closes the soft keyboard before the window goes away, so it does not stay open over the
		// previous screen.
		if (nameEdit != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_head:
			// Request code 1 is the one onActivityResult checks, and single-select mode means only
			// one path comes back.
			startActivityForResult(new Intent(this, ImageSelectorActivity.class)
					.putExtra("select_count_mode", ImageSelectorActivity.MODE_SINGLE),1
					);
			break;
		case R.id.rl_sex:
			ChoiceDialog dialog = new ChoiceDialog(this, new ChoiceDialog.OnChoiceListener() {
				@Override
				public void onChoice(DialogInterface dialog, String[] choices) {
					HashMap<String, String> param = new HashMap<String, String>() ;
					param.put("token", AccountManager.getToken());
					// The first entry of choices is treated as the picked item: "男" sends "1" and
					// anything else sends "2", matching the test of "1" used when displaying the
					// reply.
					param.put("sex", TextUtils.equals(choices[0], "男") ? "1" : "2");
					ApiClient.request(ModifyInfoActivity.this, ApiClient.modifyInfoUrl, param, new JsonCallback() {
						@Override
						public void onFail(String msg) { }

						@Override
						public void onResponse(JSONObject json, Map<String, String> param) {
							if(ApiClient.handleResult(json)) {
								final String sex = param.get("sex");
								sexView.setText(TextUtils.equals(sex, "1") ? "男" : "女") ;
								
								// 更新本地用户数据库
								ContentValues values = new ContentValues() ;
								values.put("sex", sex);
								getContentResolver().update(ShowyuContract.UserTable.TABLE_URI, values, "user_id =? ", new String[] {AccountManager.getUserId()});

								// sex is "1" or "2" as set when the request was built, so the
								// parse yields 1 or 2.
								AccountManager.getCurrentUser().sex = Integer.parseInt(sex);
								ToastUtils.showToast(ModifyInfoActivity.this, "性别修改成功") ;
							}
						}
					}, true);
				}
			});
			List<String> data = new ArrayList<String>() ;
			data.add("男") ;
			data.add("女") ;
			// The options are listed in the same order the listener maps them: "男" to 1 and "女" to
			// 2.
			dialog.setItems(data, "", "男");
			dialog.show() ;
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and other request codes are ignored.
		if (resultCode == RESULT_OK && requestCode == 1){
			Bitmap bitmap = null;
			try {
				List<String> returnList = data.getStringArrayListExtra("select_result");
				// Only the first path is used, since the selector was opened in single-select
				// mode.
				final String imagePath = returnList.get(0);
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
				// allocates no pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath, options);
				// The width-to-height ratio must lie strictly between 0 and 3. For example,
				// 800x400 gives 2.0 and passes, 900x300 gives 3.0 and is rejected, and 300x900
				// gives about 0.33 and passes.
				final float ratio = options.outWidth * 1.0f / options.outHeight;
				final boolean isQualified = !(ratio <= 0.0f) && !(ratio >= 3.0f);
				if(!isQualified) {
					ToastUtils.showToast(ModifyInfoActivity.this, "图片比例不符合要求，太长或者太扁");
					return;
				}

				try { // 通过文件的大小来计算图片大小
					// The size is measured in units of 1000 bytes with integer division. A file of
					// 9999 bytes becomes 9 and is rejected, while one of 10000 bytes becomes 10
					// and passes. An exception here is only logged and processing continues.
					final long length = new File(imagePath).length() / 1000 ;
					if(length < 10) {
						ToastUtils.showToast(ModifyInfoActivity.this, "图片太小") ;
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A null or already-recycled result is treated as a failed load.
				bitmap = ImageResizer.loadScaledBitmap(imagePath) ;
				if(bitmap != null && !bitmap.isRecycled()) {
					// A timestamped name gives each upload its own file under the temp directory;
					// the upload is handed this file path rather than the bitmap.
					final String filePath = AppPaths.tempFilesDir + System.currentTimeMillis() + ".jpg" ;
					CommonUtils.saveBitmap(filePath, bitmap);
					ApiClient.uploadImage(this, ApiClient.uploadFileUrl,
							AccountManager.getToken(), "2", filePath, uploadCallback);
				} else {
					ToastUtils.showToast(ModifyInfoActivity.this, "获取图片失败!");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				// Frees the scaled bitmap's pixel memory on every path out of the try block once a
				// bitmap exists.
				if(bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Second stage of the head-image change. Once the file upload reports success, the returned
	 * URL is posted as head_image, and on an accepted reply it goes through the same display,
	 * database and in-memory update as the other fields.
	 */
	private UploadCallback uploadCallback = new UploadCallback() {
		@Override
		public void onSuccess(String url, String path) {
			HashMap<String, String> param = new HashMap<String, String>() ;
			param.put("token", AccountManager.getToken());
			param.put("head_image", url);
			ApiClient.request(ModifyInfoActivity.this, ApiClient.modifyInfoUrl, param, new JsonCallback() {
				@Override
				public void onFail(String msg) { }

				@Override
				public void onResponse(JSONObject json, Map<String, String> param) {
					if(ApiClient.handleResult(json)) {
						// Read back from the echoed request params, so this is the upload URL that
						// was sent.
						final String headIcon = param.get("head_image");
						if(headView != null) {
							ImageLoader.with(ModifyInfoActivity.this).load(headIcon).centerCrop().placeholder(R.drawable.default_head).into(headView);
						}
						
						// 更新本地用户数据库
						final ContentValues values = new ContentValues() ;
						values.put("head_icon", headIcon);
						getContentResolver().update(ShowyuContract.UserTable.TABLE_URI, values, "user_id =? ", new String[] {AccountManager.getUserId()});

						AccountManager.getCurrentUser().headIcon = headIcon ;
						ToastUtils.showToast(ModifyInfoActivity.this, "头像修改成功") ;
						
					}
				}
			}, true);
		}

		@Override
		public void onFailure(String error, String path) {
			// On upload failure the error text is shown and nothing is stored or requested.
			ToastUtils.showToast(ModifyInfoActivity.this, "上传失败："+error) ;
		}
	};
}
