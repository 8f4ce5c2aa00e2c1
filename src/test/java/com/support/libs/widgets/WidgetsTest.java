/*
 * Robolectric tests drive the library's custom widgets and helpers inside real activities. Each
 * test builds a widget in a new activity and lays it out at a fixed size with place. It then sends
 * synthetic touches, clicks or draws onto a Recorder canvas, and checks text, drawables, started
 * intents or recorded draw calls. Prefs and its test share the static cleared counter. The
 * TraceLog test flips the global debug flag and puts it back in a finally block, so later tests
 * see the old value.
 */
package com.support.libs.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.support.libs.activity.BasePreferenceActivity;
import com.support.libs.adapter.SpinnerAdapter;
import com.support.libs.storage.AppConfig;
import com.support.libs.util.TraceLog;
import com.valrara.showyu.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * An attribute set with no attributes in it, passed to every widget constructor below.
     */
    private final AttributeSet attrs = Robolectric.buildAttributeSet().build();

    /** Shows the view in an activity at the given size. */
    private static <V extends View> V place(V view, int w, int h) {
        // Only a view without a parent is set as content. Lists that already live in a popup or a
        // preference screen are just measured and laid out where they are. The view's context must
        // be an Activity, or the cast throws.
        if (view.getParent() == null) {
            ((Activity) view.getContext()).setContentView(view, new FrameLayout.LayoutParams(w, h));
            // Idling the main looper runs whatever attaching queued, so the view has settled
            // before it is measured.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // EXACTLY specs force the view to w by h, and laying it out at the origin makes touch
        // coordinates view-local. For example, x 395 in a 400-wide view is 5 px from its right
        // edge.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        return view;
    }

    private static Activity activity() {
        // setup drives the activity through create, start, resume and visible, so content views
        // end up attached to a window.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down time and the event time are both now, and the meta state is 0. The event goes
        // through the view's normal dispatch, so onTouchEvent and any touch listeners see it.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Records the circles and translations drawn on it. */
    static class Recorder extends Canvas {
        /**
         * Each call is stored as one string, so a test can match a whole call at once. A circle
         * entry ends in the paint colour as unpadded hex from Integer.toHexString, which is eight
         * digits for an opaque colour.
         */
        final List<String> calls = new ArrayList<>();

        Recorder() {
            // A real 200 by 200 bitmap backs the canvas, so calls this class does not override
            // still have a surface.
            super(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawCircle(float cx, float cy, float r, Paint paint) {
            calls.add("circle " + cx + "," + cy + "," + r + " " + Integer.toHexString(paint.getColor()));
        }

        @Override
        public void translate(float dx, float dy) {
            calls.add("translate " + dx + "," + dy);
        }
    }

    @Test
    public void clearEditTextShowsItsIconWithTextAndATapOnItClears() {
        // The field is 400 wide and 100 tall. The touch at x 395 lands in the last 5 px, where the
        // right compound drawable sits; x 100 lands on the text.
        ClearEditText edit = place(new ClearEditText(activity(), attrs), 400, 100);
        // Index 2 of getCompoundDrawables is the right drawable, which is null while the field is
        // empty.
        assertNull(edit.getCompoundDrawables()[2]);
        edit.requestFocus();
        edit.setText("abc");
        assertNotNull(edit.getCompoundDrawables()[2]);
        // An up event away from the icon leaves the text alone.
        touch(edit, MotionEvent.ACTION_UP, 100, 50);
        assertEquals("abc", edit.getText().toString());
        // An up event near the right edge clears the text, and once the field is empty the icon is
        // gone again.
        touch(edit, MotionEvent.ACTION_UP, 395, 50);
        assertEquals("", edit.getText().toString());
        assertNull(edit.getCompoundDrawables()[2]);
    }

    @Test
    public void mySpinnerShowsItsItemsAndChoosingOneSetsIt() {
        MySpinner spinner = place(new MySpinner(activity(), attrs), 400, 100);
        // The anonymous adapter fills items in an instance initializer. The spinner must show item
        // 0 as soon as the adapter is set.
        spinner.setAdapter(new SpinnerAdapter<String>() {
            {
                items = new CopyOnWriteArrayList<>(Arrays.asList("北京", "上海", "广州"));
            }
        });
        assertEquals("北京", spinner.getText().toString());
        // A one-element array lets the lambda store the position, since a lambda may only capture
        // effectively final locals.
        int[] chosen = {-1};
        spinner.setOnItemSelectedListener((view, position) -> chosen[0] = position);

        // A down and up pair opens the popup, which is then fetched as the latest PopupWindow the
        // application shadow recorded.
        touch(spinner, MotionEvent.ACTION_DOWN, 10, 10);
        touch(spinner, MotionEvent.ACTION_UP, 10, 10);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView list = (RecyclerView) popup.getContentView();
        // The list already has the popup as its parent, so place only measures it and lays it out
        // at 400 by 300. That creates the rows TestSupport.row reads.
        place(list, 400, 300);
        assertEquals("广州", ((android.widget.TextView) TestSupport.row(list, 2)
                .findViewById(android.R.id.text1)).getText().toString());
        // Clicking row 2 must report position 2, show that row's text, update the selected index
        // and dismiss the popup.
        TestSupport.row(list, 2).performClick();
        assertEquals(2, chosen[0]);
        assertEquals("广州", spinner.getText().toString());
        assertEquals(2, spinner.getSelectedIndex());
        assertFalse(popup.isShowing());
    }

    /**
     * Static so that the listener inside Prefs and the test can share it. Nothing resets it
     * between tests, so the check for 1 holds only while this is the single test that clicks that
     * row.
     */
    static int cleared;

    /** A settings screen holding a MyPreference that opens another screen and one with a listener. */
    public static class Prefs extends BasePreferenceActivity {
        @Override
        protected int getPreferencesResId() {
            // Returns 0 as the resource id. The addPreferencesFromResource override below ignores
            // its argument and builds the screen in code.
            return 0;
        }

        @Override
        public void addPreferencesFromResource(int id) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            MyPreference about = new MyPreference(this, null);
            about.setTitle("关于");
            // A preference that carries an intent starts that activity when tapped.
            about.setIntent(new Intent(this, Activity.class));
            screen.addPreference(about);
            MyPreference clear = new MyPreference(this, null);
            // The pre-increment counts the click, and the comparison then makes the listener
            // return true every time.
            clear.setOnPreferenceClickListener(p -> ++cleared > 0);
            screen.addPreference(clear);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void myPreferenceShowsItsArrowAndATapStartsItsIntentOrCallsItsListener() {
        // setup runs onCreate, which is expected to build the screen through the override above.
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        ListView list = prefs.getListView();
        // The preference ListView is laid out so that its first two rows exist as children.
        place(list, 400, 600);
        View row = list.getChildAt(0);
        assertEquals("关于", ((android.widget.TextView) row.findViewById(android.R.id.title)).getText().toString());
        // widget_frame is the platform preference widget area, where the arrow sits, so it must be
        // visible.
        assertEquals(View.VISIBLE, row.findViewById(android.R.id.widget_frame).getVisibility());
        // An item click on row 0 goes through the preference list and starts that row's intent.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Intent started = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        // Row 1 has no intent, so its click listener runs and cleared goes from 0 to 1.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(1, cleared);
    }

    @Test
    public void newMessageDotDrawsItsRedDotRightOfTheMiddle() {
        // 100 by 60, so the horizontal middle is x 50.
        NewMessageDot dot = place(new NewMessageDot(activity(), attrs), 100, 60);
        // The dot's offsets and radius are in dp, so density turns them into pixels.
        float d = dot.getResources().getDisplayMetrics().density;
        Recorder canvas = new Recorder();
        dot.draw(canvas);
        // The expected circle has its centre 6 dp right of the middle and 12 dp down, with a
        // radius of 4 dp. At density 1 that is 56.0, 12.0 and 4.0. The string must match the
        // Recorder's format exactly, float formatting and hex colour included. On failure, every
        // recorded call is printed.
        assertTrue(canvas.calls.toString(), canvas.calls.contains("circle " + (50 + 6f * d) + "," + 12f * d + "," + 4 * d + " fff44336"));
    }

    @Test
    public void centeredImageSpanCentersItsImageOnTheLine() {
        Activity activity = activity();
        CenteredImageSpan span = new CenteredImageSpan(activity, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        Paint paint = new Paint();
        Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
        // getSize fills fm, which the line-height checks below read. Its return value must equal
        // the drawable's width.
        int width = span.getSize(paint, "x", 0, 1, fm);
        assertEquals(span.getDrawable().getBounds().right, width);
        int h = span.getDrawable().getBounds().bottom;
        // Text height is the font's bottom minus its top.
        int text = paint.getFontMetricsInt().bottom - paint.getFontMetricsInt().top;
        // the line is as tall as the image, and its middle is the text's middle
        assertEquals(h, fm.descent - fm.ascent, 1);
        // Ascent and descent are negative above the baseline. A tolerance of 1 px absorbs integer
        // division in the span and in this check.
        assertEquals(-text / 4, (fm.ascent + fm.descent) / 2, 1);
        Recorder canvas = new Recorder();
        // With line top 10, baseline 50 and bottom 10 + h + 20, the line is h + 20 tall. Centring
        // an h-tall image leaves 10 px above it, so the first canvas call must translate by x 5
        // and y 10 + 10 = 20.
        span.draw(canvas, "x", 0, 1, 5f, 10, 50, 10 + h + 20, paint);
        assertEquals("translate 5.0," + (10 + 10) + ".0", canvas.calls.get(0));
    }

    @Test
    public void customerNumberPickerColoursItsValueField() {
        CustomerNumberPicker picker = place(new CustomerNumberPicker(activity(), attrs), 200, 300);
        picker.setMinValue(18);
        picker.setMaxValue(60);
        picker.setValue(25);
        EditText field = null;
        // The value field is found as the picker's EditText child rather than by id, and the last
        // one found wins.
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (picker.getChildAt(i) instanceof EditText) field = (EditText) picker.getChildAt(i);
        }
        assertEquals("25", field.getText().toString());
        // Compares packed ARGB ints, so the alpha must match as well.
        assertEquals(Color.parseColor("#BAA785"), field.getCurrentTextColor());
    }

    /** Robolectric's region decoder fails on null options, which Android allows. */
    @Implements(BitmapRegionDecoder.class)
    public static class RegionDecoder extends ShadowBitmapRegionDecoder {
        @Implementation
        @Override
        protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
            // A null options argument is swapped for a new default Options before it reaches the
            // shadow, so a caller that passes null still decodes.
            return super.decodeRegion(rect, options == null ? new BitmapFactory.Options() : options);
        }
    }

    @Test
    @Config(shadows = RegionDecoder.class)
    public void pictureViewCropsTheFramedPartOfItsImage() throws Exception {
        Activity activity = activity();
        // A 200 by 400 source, twice as tall as it is wide.
        Bitmap source = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        File file = new File(activity.getCacheDir(), "pic.png");
        // The bitmap is written as a PNG into the cache directory. The view is given both the file
        // path and a bitmap decoded from it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PictureView view = place(new PictureView(activity, attrs), 480, 800);
        view.setImagePath(file.getPath());
        view.setImage(BitmapFactory.decodeFile(file.getPath()));
        Bitmap crop = view.getImage();
        // The crop must keep the source's 200 px width within 2 px, and a height of about twice
        // its width, within 0.05.
        assertEquals(200, crop.getWidth(), 2);
        assertEquals(2.0, crop.getHeight() / (double) crop.getWidth(), 0.05);
    }

    @Test
    public void audioRecordButtonHandsOnAHeldRecordingAndDropsAShortOne() throws Exception {
        AudioRecordButton button = place(new AudioRecordButton(activity(), attrs), 300, 100);
        // One-element arrays let the listener lambda hand both values back to the test.
        float[] seconds = {0};
        String[] path = {null};
        button.setAudioFinishListener((s, p) -> {
            seconds[0] = s;
            path[0] = p;
        });

        // First round: down, a long click to start recording, and an idle to run what the click
        // posted, then up at once. The recording is too short, so the listener must not have been
        // called and path stays null.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        button.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertNull(path[0]);

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        button.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Thread.sleep lets 1.8 s of real time pass; it does not move the looper clock. The length
        // reported must then be at least 1.5 s, and the file must lie under
        // AppConfig.voiceDirPath.
        Thread.sleep(1800);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(seconds[0] >= 1.5f);
        assertTrue(path[0], path[0].startsWith(new File(AppConfig.voiceDirPath).getPath()));
    }

    @Test
    public void traceLogWritesErrorsToItsFileAndDebugOnlyWhenDebugging() throws Exception {
        // External storage is reported as mounted before anything is logged.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The global flag is saved and restored in finally, so a failing log call cannot leave
        // debug off for later tests.
        boolean debug = AppConfig.debugEnabled;
        AppConfig.debugEnabled = false;
        try {
            TraceLog.debug("WidgetsTest", "quiet");
            TraceLog.error("WidgetsTest", "boom");
        } finally {
            AppConfig.debugEnabled = debug;
        }
        File dir = new File(TraceLog.logDirectory);
        // Files that already exist before the flush are noted, and only files new after it are
        // read. If the directory does not exist yet, listFiles returns null and every file counts
        // as new.
        File[] before = dir.listFiles();
        TraceLog.flushSync();
        StringBuilder all = new StringBuilder();
        for (File f : dir.listFiles()) {
            // Each new file's bytes are decoded as UTF-8 and appended.
            if (before == null || !Arrays.asList(before).contains(f)) all.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        // The error line must carry the E/ prefix with the tag, and also the message. The debug
        // text must be absent, because debug was off when it was logged.
        assertTrue(all.toString(), all.toString().contains("E/WidgetsTest(") && all.toString().contains("boom"));
        assertFalse(all.toString().contains("quiet"));
    }
}
