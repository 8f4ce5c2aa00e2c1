/*
 * Opens ImageActivity with two image URLs and the second one as current, then checks the pager
 * size, position and title, and waits for every created page to hold a bitmap. Raw MotionEvents
 * are then fed to the current ZoomImageView. A two-finger spread must raise its scale without
 * closing the screen, and a single quick tap must finish the activity. pinch scripts the gesture
 * as a sequence of steps, and send turns each step into one multi-pointer event.
 */
package com.valrara.showyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.valrara.showyu.R;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.widgets.ZoomImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    @Test
    public void showsTheImagesZoomsAndClosesOnTap() {
        TestSupport.startServer();
        // Both URLs are files served by the test server started above; b is also passed as
        // EXTRA_NET_URL, so it is the page shown first.
        String a = "http://api.example/showyu/files/rec_201_a.png", b = "http://api.example/showyu/files/rec_201_b.png";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra(ImageActivity.EXTRA_NET_URL, b)
                .putStringArrayListExtra(ImageActivity.EXTRA_IMAGE_URLS, new ArrayList<>(Arrays.asList(a, b)));
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Starting on b puts the pager at index 1, and the title counts from 1, giving 2 of 2.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("预览(2/2)", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        // The last child is taken as b's page. The loop then waits for every created page to hold
        // a BitmapDrawable, so the pinch acts on a loaded image.
        ZoomImageView image = (ZoomImageView) pager.getChildAt(pager.getChildCount() - 1);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ZoomImageView page = (ZoomImageView) pager.getChildAt(i);
            TestSupport.waitFor("image " + i, () -> page.getDrawable() instanceof BitmapDrawable);
        }

        float before = image.getScale();
        pinch(image, 100, 300);
        // Spreading the fingers from 100 to 300 pixels apart must grow the scale, and the pinch
        // must not be treated as a closing tap.
        assertTrue(image.getScale() > before);
        assertFalse(activity.isFinishing());

        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart form a tap, which must finish the activity.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(activity.isFinishing());
    }

    /** Two fingers around (200, 200) moving from gap apart to gap2 apart. */
    private static void pinch(ZoomImageView v, float gap, float gap2) {
        long t = SystemClock.uptimeMillis();
        // Pointer 0 keeps the default id and pointer 1 gets id 1, so the two fingers stay distinct
        // across every event.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        send(v, t, t, MotionEvent.ACTION_DOWN, 1, props, 200, 200 - gap / 2, 200, 200 + gap / 2);
        // ACTION_POINTER_DOWN with index 1 shifted into the action adds the second finger; from
        // here on the count is 2.
        send(v, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, 200, 200 - gap / 2, 200, 200 + gap / 2);
        for (int i = 1; i <= 5; i++) {
            // Five moves step the gap evenly. With gaps of 100 and 300 the moves sit at 140, 180,
            // 220, 260 and 300.
            float g = gap + (gap2 - gap) * i / 5;
            send(v, t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, props, 200, 200 - g / 2, 200, 200 + g / 2);
        }
        // Lifts the second finger at the final gap and then the first, so the gesture ends with no
        // pointer down.
        send(v, t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, 200, 200 - gap2 / 2, 200, 200 + gap2 / 2);
        send(v, t, t + 140, MotionEvent.ACTION_UP, 1, props, 200, 200 - gap2 / 2, 200, 200 + gap2 / 2);
    }

    /**
     * xy holds an x, y pair per pointer. Only the first count pairs and props are used, so a
     * one-pointer event ignores the second finger's coordinates.
     */
    private static void send(ZoomImageView v, long down, long at, int action, int count, MotionEvent.PointerProperties[] props, float... xy) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Pressure 1, size 1 and x and y precision of 1 make each pointer a plain touch. The down
        // time stays the same across the whole gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, count, Arrays.copyOf(props, count), coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
