/*
 * Shows a bottom-anchored dialog with a grid of share targets. Tapping a cell either shares the
 * content stored by setShareParams through ShareSDK to the QQ, WechatMoments or Wechat platform,
 * or shows a report toast, and then closes the dialog. setShareParams must be called before a cell
 * is tapped: each share method builds its own Platform.ShareParams from the stored one, and
 * without it shows the same toast used for a missing app. When no image URL was given, a bundled
 * drawable is written to AppConfig.shareImagePath and shared as a local file.
 */
package com.valrara.showyu.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.support.libs.storage.AppConfig;
import com.support.libs.util.ToastUtils;
import com.valrara.showyu.R;
import com.valrara.showyu.adapter.ShareAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareDialog extends Dialog {
	protected Context context;
	private Platform.ShareParams shareParams;
	private GridView gridView;
	/**
	 * Attached to whichever platform performs the share; stays null if setActionListener is never
	 * called.
	 */
	private PlatformActionListener actionListener;

	public void setActionListener(PlatformActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public ShareDialog(Context context) {
		super(context, R.style.Theme_Dialog_From_Bottom);
		this.context = context;
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getLayoutId can be overridden, but any replacement layout still needs share_gridview and
		// btn_cancel, since both are looked up below.
		setContentView(getLayoutId());
		adjustWindow();
		gridView = (GridView) findViewById(R.id.share_gridview);
		// shareToPlatform reads grid positions as 0 QQ, 1 WechatMoments, 2 Wechat and 3 report, so
		// the cell order the adapter produces must follow that mapping.
		ShareAdapter shareAdapter = new ShareAdapter(context, null,
				R.layout.share_item);
		gridView.setAdapter(shareAdapter);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		Button mButton = (Button) findViewById(R.id.btn_cancel);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The dialog closes right after the share call is issued, whichever cell was
				// tapped.
				shareToPlatform(position);
				dismiss();
			}
		});
	}

	protected int getLayoutId() {
		return R.layout.share_layout;
	}

	private void adjustWindow() {
		Window window = this.getWindow();
		WindowManager.LayoutParams lay = window.getAttributes();
		DisplayMetrics dis = context.getResources().getDisplayMetrics();
		lay.width = dis.widthPixels;
		// The integer division runs first: a 1920 px tall screen gives 1920 / 5 = 384, times 1.4 =
		// 537.6, stored as 537, while the width spans the whole screen.
		lay.height = (int) ((dis.heightPixels / 5) * 1.4f);
		lay.gravity = Gravity.BOTTOM;
		window.setAttributes(lay);
	}

	public void setShareParams(String title, String text, String contentUrl,
			String imageUrl) {
		Platform.ShareParams sp = new Platform.ShareParams();
		// 1: text only, 4: web page
		sp.setShareType(TextUtils.isEmpty(contentUrl) ? 1 : 4);
		// Empty or null title and text become empty strings, which lets shareToWechatMoments call
		// length() on its title without a null check.
		sp.setTitle(TextUtils.isEmpty(title) ? "" : title);
		sp.setText(TextUtils.isEmpty(text) ? "" : text);
		sp.setUrl(contentUrl);
		sp.setImageUrl(imageUrl);
		shareParams = sp;
	}

	private void shareToPlatform(int position) {
		// Positions outside 0 to 3 share nothing, though the caller still dismisses the dialog.
		if (position == 0) {
			shareToQq();
		} else if (position == 1) {
			shareToWechatMoments();
		} else if (position == 2){
			shareToWechat();
		}else if (position == 3) {
			showReportSuccess();
		}
	}

	private void showReportSuccess() {
		ToastUtils.showToast(context, "举报成功");
	}

	private void shareToWechatMoments() {
		// Both the installed app and an earlier setShareParams call are needed, and either one
		// missing gives the same toast.
		if (ShareDialog.isAppInstalled(context, "com.tencent.mm") && shareParams != null) {
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setShareType(shareParams.getShareType());
			String titleStr = shareParams.getTitle();
			// An empty title falls back to the text, and a title longer than 33 characters is cut
			// to 30 plus an ellipsis: a 40-character title becomes 33 characters, while one of
			// exactly 33 is kept.
			if (TextUtils.isEmpty(titleStr)) {
				titleStr = shareParams.getText();
			}
			if (titleStr.length() > 33){
				titleStr = titleStr.substring(0, 30) + "...";
			}
			sp.setTitle(titleStr);
			sp.setText(shareParams.getText());
			sp.setUrl(shareParams.getUrl());
			 
			String imageUrl = shareParams.getImageUrl();
			// Without an image URL, the bundled image is written to disk if absent and shared by
			// local path instead.
			if (TextUtils.isEmpty(imageUrl)) {
				saveShareImage();
				sp.setImagePath(AppConfig.shareImagePath);
			} else {
				sp.setImageUrl(imageUrl);
			}
			Platform wechatTimeline = ShareSDK.getPlatform(WechatMoments.NAME);
			wechatTimeline.setPlatformActionListener(actionListener);
			wechatTimeline.share(sp);
		} else {
			ToastUtils.showToast(context, "找不到对应的app");
		}
	}

	private void shareToWechat() {
		if (ShareDialog.isAppInstalled(context, "com.tencent.mm") && shareParams != null) {
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setShareType(shareParams.getShareType());
			// Unlike the WechatMoments path, the title is passed unshortened and the content URL
			// is also set as the title URL.
			sp.setTitle(shareParams.getTitle());
			sp.setTitleUrl(shareParams.getUrl());
			sp.setText(shareParams.getText());
			String imageUrl = shareParams.getImageUrl();
			if (TextUtils.isEmpty(imageUrl)) {
				saveShareImage();
				sp.setImagePath(AppConfig.shareImagePath);
			} else {
				sp.setImageUrl(imageUrl);
			}
			sp.setComment("我对此分享内容的评论");
			sp.setUrl(shareParams.getUrl());
			Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
			wechat.setPlatformActionListener(actionListener);
			wechat.share(sp);
		} else {
			ToastUtils.showToast(context, "找不到对应的app");
		}
	}
	
	private void shareToQq() {
        if (ShareDialog.isAppInstalled(context, "com.tencent.mobileqq") && shareParams != null) {
            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(shareParams.getShareType());
            sp.setTitle(shareParams.getTitle());
            sp.setTitleUrl(shareParams.getUrl());
            sp.setText(shareParams.getText());
            if (TextUtils.isEmpty(shareParams.getImageUrl())) {
                saveShareImage();
                sp.setImagePath(AppConfig.shareImagePath);
            } else {
                sp.setImageUrl(shareParams.getImageUrl());
            }
            sp.setComment("我对此分享内容的评论");
            // QQ receives the content URL as both the title URL and the site URL.
            sp.setSiteUrl(shareParams.getUrl());
            Platform qq = ShareSDK.getPlatform(QQ.NAME);
            qq.setPlatformActionListener(actionListener);
            qq.share(sp);
        } else {
            ToastUtils.showToast(context, "找不到对应的app");
        }
    }

	/**
	 * Any package lookup that fails counts as not installed.
	 */
	public static boolean isAppInstalled(Context mContext, String packName) {
		return ShareDialog.getPackageInfo(mContext,packName) != null;
	}

	public static PackageInfo getPackageInfo(Context context, String packName) {
		PackageInfo info = null;
		try {
			// Flag 0 requests no extra package details; a missing package throws, and the catch
			// below turns that into null.
			info = context.getPackageManager().getPackageInfo(packName, 0);
		} catch (Exception e) {

		}
		return info;
	}

	private void saveShareImage() {
		File file = new File(AppConfig.shareImagePath);
		// The image is written only when the file is absent, so later shares reuse the existing
		// file.
		if (!file.exists()) {
			Bitmap bitmap = null;
			FileOutputStream out = null;
			try {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_square);
				File dir = new File(AppConfig.picDirPath);
				// The result of mkdirs is ignored; if the directory cannot be made, the stream
				// below throws and the catch logs it.
				dir.mkdirs();
				out = new FileOutputStream(file.getAbsolutePath());
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				// The stream is closed on every path, and a failing close is ignored.
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}
	
}
