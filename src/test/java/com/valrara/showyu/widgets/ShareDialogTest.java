/*
 * Opens an article detail screen for a logged-in user while only the WeChat package is registered
 * in the shadow package manager. It then drives the share dialog that the title bar's right action
 * opens. The test checks the four grid entries in order, shares through the WeChat entry and
 * inspects the share parameters. It then checks the messages for QQ, which is not installed, and
 * for the report entry. openDialog reopens the dialog for each tap and waits until a showing
 * ShareDialog is the latest dialog.
 */
package com.valrara.showyu.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.valrara.showyu.R;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.activity.ShoulaArticleDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.sharesdk.framework.Platform;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    @Test
    public void sharesTheArticleThroughTheChosenAppOrSaysItIsMissing() {
        TestSupport.login("13800000002", "123456");
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Only com.tencent.mm is installed, so the WeChat entry can share while the QQ entry
        // reports a missing app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        String page = "http://api.example/showyu/pages/recommend_101.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShoulaArticleDetailActivity.class)
                .putExtra("article_id", "101").putExtra("app_id", "1").putExtra("name", "推荐详情").putExtra("url", page);
        ShoulaArticleDetailActivity a = Robolectric.buildActivity(ShoulaArticleDetailActivity.class, intent).setup().get();
        // Waits until the view count reads "2", which the test takes as the detail having loaded.
        TestSupport.waitFor("detail", () -> "2".equals(((TextView) a.findViewById(R.id.tv_view_num)).getText().toString()));

        GridView grid = openDialog(a);
        String[] names = {"QQ", "朋友圈", "微信", "举报"};
        assertEquals(names.length, grid.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            TextView name = grid.getAdapter().getView(i, null, grid).findViewById(R.id.share_title);
            assertEquals(names[i], name.getText().toString());
        }
        // Position 2 is the 微信 entry in the list checked above.
        grid.performItemClick(null, 2, 2);
        TestSupport.waitFor("share reported", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the dialog's private shareParams field by reflection, so renaming that field
        // breaks this test.
        Platform.ShareParams sp = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "shareParams");
        assertEquals("大秀域", sp.getTitle());
        assertEquals("三招告别小肚腩", sp.getText());
        assertEquals(page, sp.getUrl());
        assertEquals("http://api.example/showyu/files/rec_101.png", sp.getImageUrl());

        openDialog(a).performItemClick(null, 0, 0);
        assertEquals("找不到对应的app", ShadowToast.getTextOfLatestToast());
        openDialog(a).performItemClick(null, 3, 3);
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
    }

    private static GridView openDialog(ShoulaArticleDetailActivity a) {
        a.findViewById(R.id.action_right).performClick();
        TestSupport.waitFor("share dialog", () -> ShadowDialog.getLatestDialog() instanceof ShareDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.share_gridview);
    }
}
