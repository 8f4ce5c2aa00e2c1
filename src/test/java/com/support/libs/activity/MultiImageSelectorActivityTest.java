/*
 * Runs the app's image selector over a fake media store and checks what it returns in single and
 * multi selection modes. Images is registered under the "media" authority, so queries on
 * MediaStore's external images URI reach an in-memory SQLite table, which setUp fills with four
 * rows for each test. start launches the activity with the mode, limit and camera extras and waits
 * until the grid holds three items. The tests then tap grid positions and read the result code and
 * the "select_result" list the activity finishes with.
 */
package com.support.libs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.support.libs.R;
import com.support.libs.adapter.ChooseImageAdapter;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.activity.ImageSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MultiImageSelectorActivityTest {

    /** The device's media store: a table that answers the fragment's own query. */
    public static class Images extends ContentProvider {
        /**
         * Replaced by setUp before each test. query and insert both use it and ignore the URI.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Passes projection, selection, args and sort order straight to the table, so the
            // fragment's own filter and order decide which rows come back.
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("images", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Images.db = SQLiteDatabase.create(null);
        // Columns named as MediaStore's DATA, DISPLAY_NAME, DATE_ADDED and MIME_TYPE constants,
        // which the inserts below use as keys.
        Images.db.execSQL("create table images(_data text, _display_name text, date_added integer, mime_type text)");
        // Must come before the inserts, which go through the content resolver to this provider.
        Robolectric.setupContentProvider(Images.class, "media");
        // Each row is path, date_added, mime type. By date the newest is d.gif (400), then c.png
        // (300), b.jpg (200) and a.jpg (100).
        String[][] rows = {{"/sdcard/DCIM/Camera/a.jpg", "100", "image/jpeg"}, {"/sdcard/Pictures/c.png", "300", "image/png"},
                {"/sdcard/DCIM/Camera/b.jpg", "200", "image/jpeg"}, {"/sdcard/Pictures/d.gif", "400", "image/gif"}};
        for (String[] r : rows) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, r[0]);
            // The display name is the last path segment, e.g. "a.jpg".
            v.put(MediaStore.Images.Media.DISPLAY_NAME, r[0].substring(r[0].lastIndexOf('/') + 1));
            v.put(MediaStore.Images.Media.DATE_ADDED, Long.parseLong(r[1]));
            v.put(MediaStore.Images.Media.MIME_TYPE, r[2]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
    }

    /**
     * Returns the grid and hands the activity back through out[0].
     */
    private GridView start(ImageSelectorActivity[] out, int mode, int max) {
        // With show_camera false, position 0 is already the newest image, which the assertions
        // rely on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectorActivity.class)
                .putExtra("select_count_mode", mode).putExtra("max_select_count", max).putExtra("show_camera", false);
        out[0] = Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup().get();
        GridView grid = out[0].findViewById(R.id.grid);
        // Four rows were inserted but the grid settles at three. The selector's query leaves the
        // gif out, as the positions asserted below show.
        TestSupport.waitFor("images", () -> grid.getAdapter().getCount() == 3);
        return grid;
    }

    @Test
    public void singleModeReturnsTheTappedImageNewestFirst() {
        ImageSelectorActivity[] a = new ImageSelectorActivity[1];
        GridView grid = start(a, 0, 9);
        ChooseImageAdapter adapter = (ChooseImageAdapter) grid.getAdapter();
        // Newest first without the gif: position 0 is c.png (300), 1 is b.jpg (200) and 2 is a.jpg
        // (100).
        assertEquals("/sdcard/Pictures/c.png", adapter.getImage(0).path);
        assertEquals("/sdcard/DCIM/Camera/a.jpg", adapter.getImage(2).path);

        // In single mode one tap ends the screen at once with that image, here position 1, b.jpg.
        grid.performItemClick(null, 1, 1);
        assertTrue(a[0].isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a[0]).getResultCode());
        assertEquals(Arrays.asList("/sdcard/DCIM/Camera/b.jpg"),
                shadowOf(a[0]).getResultIntent().getStringArrayListExtra("select_result"));
    }

    @Test
    public void multiModeRefusesMoreThanMaxAndReturnsTheSelection() {
        ImageSelectorActivity[] a = new ImageSelectorActivity[1];
        GridView grid = start(a, 1, 2);
        // With a limit of 2, the taps on a.jpg and c.png are kept, and the third tap, on b.jpg, is
        // refused with a toast.
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        // Lets the posted toolbar update run before the finish label is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView finish = a[0].findViewById(R.id.action_right2);
        // The label shows the selected count over the limit, and the screen stays open until the
        // label is tapped.
        assertEquals("完成(2/2)", finish.getText().toString());
        assertFalse(a[0].isFinishing());

        finish.performClick();
        assertTrue(a[0].isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a[0]).getResultCode());
        // Paths come back in the order they were tapped, not in grid order.
        assertEquals(Arrays.asList("/sdcard/DCIM/Camera/a.jpg", "/sdcard/Pictures/c.png"),
                shadowOf(a[0]).getResultIntent().getStringArrayListExtra("select_result"));
    }
}
