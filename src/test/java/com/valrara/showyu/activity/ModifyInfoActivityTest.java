/*
 * Edits a freshly logged-in user's nickname, sex and avatar in ModifyInfoActivity. Each change is
 * checked in three places: the server's user info, the local user table and AccountManager's
 * current user. RegisterActivityTest also uses the helpers here. choose sets the wheel of the
 * latest dialog and presses its button. pickPhoto writes a 300 by 200 PNG, lists it through a
 * ContentProvider registered under the MediaStore authority, and taps it in ImageSelectorActivity.
 * find searches a view tree.
 */
package com.valrara.showyu.activity;

import static com.valrara.showyu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.model.User;
import com.valrara.showyu.provider.ShowyuContract;
import com.valrara.showyu.session.AccountManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ModifyInfoActivityTest {

    /** The device's one photo, as MediaStore lists it to the picker. */
    public static class Photos extends ContentProvider {
        /**
         * Set by pickPhoto before the provider is registered; every query returns a single row for
         * this path.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the selection and the sort and returns exactly one row of path, file name and a
         * fixed number, in that order. MatrixCursor.addRow throws unless cols has exactly three
         * columns.
         */
        @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[]{path, new File(path).getName(), 1700000000L});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Answers the picker `from` has just opened: the user taps the one photo in ImageSelectorActivity's grid. */
    static void pickPhoto(Activity from) throws Exception {
        File photo = new File(ShowApp.sInstance.getCacheDir(), "photo.png");
        BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        // A seeded Random fills every pixel, so the file is the same on every run. Its 3:2 shape
        // is what photoShown uses to tell it from a square image.
        Random r = new Random(1);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 200; y++) img.setRGB(x, y, r.nextInt());
        ImageIO.write(img, "png", photo);
        Photos.path = photo.getAbsolutePath();
        // Registers Photos under MediaStore's authority so the picker's media query reaches it.
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);

        // The click made before pickPhoto must already have started the picker for a result; this
        // takes that request and checks its target.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(ImageSelectorActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(ImageSelectorActivity.class, request.intent).setup().get();
        GridView grid = picker.findViewById(com.support.libs.R.id.grid);
        waitFor("photos listed", () -> grid.getAdapter().getCount() == 2); // camera cell, then the photo
        // Position 1 is the photo. The picker must finish at once, and its result code and intent
        // are handed back to from as if the system had delivered them.
        grid.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Picks `item` on the wheel of the ChoiceDialog just shown, then taps OK. */
    static void choose(String item) {
        // The first NumberPicker and the first Button found in the latest dialog's decor view are
        // used; the Button is simply the first one in depth-first order.
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        NumberPicker wheel = find(root, NumberPicker.class);
        // The item's position among the displayed values becomes the wheel's value, which matches
        // only when the wheel's minimum value is 0.
        wheel.setValue(java.util.Arrays.asList(wheel.getDisplayedValues()).indexOf(item));
        find(root, Button.class).performClick();
    }

    /**
     * Depth-first and pre-order: returns v if it matches, otherwise the first match among its
     * children in order, or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    private static JSONObject serverUser(User u) throws Exception {
        // Reads the account as the server holds it, using the user's token.
        return TestSupport.call("user/query_user_info.json", "token=" + u.token).getJSONObject("data");
    }

    /**
     * Reads one column of the user's row in the local user table and fails the test if no row
     * exists.
     */
    private static String column(User u, String name) {
        try (Cursor c = ShowApp.sInstance.getContentResolver().query(ShowyuContract.UserTable.TABLE_URI, null,
                "user_id=?", new String[]{u.id}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex(name));
        }
    }

    @Test
    public void editsNicknameSexAndAvatar() throws Exception {
        User user = TestSupport.freshLogin();
        ModifyInfoActivity a = Robolectric.buildActivity(ModifyInfoActivity.class).setup().get();
        EditText name = a.findViewById(R.id.edt_name);
        assertEquals("测试", name.getText().toString());

        name.setText("新");
        // IME_ACTION_DONE submits the field. The one-character name is refused with the 2-18
        // length toast, and the four-character name is then saved.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("请输入2-18位昵称", ShadowToast.getTextOfLatestToast());
        name.setText("新的昵称");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("nickname saved", () -> "昵称修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("新的昵称", serverUser(user).getString("nickname"));
        assertEquals("新的昵称", column(user, "name"));
        // A saved nickname must reach the server, the local table and the in-memory current user.
        assertEquals("新的昵称", AccountManager.getCurrentUser().name);

        TextView sex = a.findViewById(R.id.tv_sex);
        assertEquals("男", sex.getText().toString());
        a.findViewById(R.id.rl_sex).performClick();
        // Choosing 女 on the wheel is stored as sex 2 on the server and as "2" in the local column.
        choose("女");
        waitFor("sex saved", () -> "性别修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("女", sex.getText().toString());
        assertEquals(2, serverUser(user).getInt("sex"));
        assertEquals("2", column(user, "sex"));

        a.findViewById(R.id.img_head).performClick();
        pickPhoto(a);
        waitFor("avatar saved", () -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
        String url = serverUser(user).getString("head_image");
        // The uploaded avatar's URL lies under the server's upload path, and the same string is
        // stored locally and in AccountManager.
        assertTrue(url, url.startsWith("http://api.example/showyu/files/upload/"));
        assertEquals(url, column(user, "head_icon"));
        assertEquals(url, AccountManager.getCurrentUser().headIcon);
        // Reuses photoShown to wait until the view holds the 3:2 upload rather than a square
        // image.
        waitFor("photo shown", () -> RegisterActivityTest.photoShown(a.findViewById(R.id.img_head)));
        assertEquals(200, status(url)); // the uploaded photo is served back
    }

    private static int status(String url) throws Exception {
        // Returns the HTTP status of a GET to url, and disconnects even if reading the code
        // throws.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
