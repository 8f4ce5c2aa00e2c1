/*
 * Drives BaseActivity subclasses under Robolectric and checks the toolbar they build: the title,
 * the fragment placed in the container, the right-hand actions and the up button. One test starts
 * the app's image selector. The other starts Host, whose fragment comes from the static
 * Host.fragment, so a test must set that field before building the activity; ItemListFragmentTest
 * reuses Host the same way. navigation finds the up button by walking the toolbar's view tree for
 * its first ImageButton.
 */
package com.support.libs.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.support.libs.R;
import com.support.libs.fragment.MultiImageSelectorFragment;
import com.valrara.showyu.activity.ImageSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A BaseActivity with both toolbar actions; hosts the fragment a test puts in {@link #fragment}. */
    public static class Host extends BaseActivity {
        /**
         * Static so createFragment can read it during setup(). It keeps its value from one test to
         * the next, so each test that builds Host sets it first.
         */
        public static Fragment fragment;
        /**
         * Click counts for the two toolbar actions, read back by the test to show that each click
         * reached only its own callback.
         */
        int right, right2;

        @Override
        public int getLayoutResource() {
            return R.layout.base_activity_fragment_layout;
        }

        @Override
        protected Fragment createFragment() {
            return fragment;
        }

        @Override
        protected CharSequence getRightTitle() {
            return "保存";
        }

        @Override
        protected CharSequence getLeftTitle() {
            return "分享";
        }

        @Override
        protected void onRightActionClicked() {
            right++;
        }

        @Override
        protected void onRightAction2Clicked() {
            right2++;
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Depth-first search. It returns the view itself if it is an ImageButton, otherwise the first
     * ImageButton found among the children in order, or null when the tree holds none. The tests
     * treat the first one in a toolbar as the up button.
     */
    static ImageButton navigation(View toolbar) {
        if (toolbar instanceof ImageButton) {
            return (ImageButton) toolbar;
        }
        for (int i = 0; toolbar instanceof ViewGroup && i < ((ViewGroup) toolbar).getChildCount(); i++) {
            ImageButton b = navigation(((ViewGroup) toolbar).getChildAt(i));
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void titleFromLabelFragmentInContainerAndUpCancels() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectorActivity.class);
        ImageSelectorActivity activity = Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup().get();
        // Runs work queued on the main looper, such as posted fragment transactions, before the
        // views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("选择图片", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof MultiImageSelectorFragment);
        // The selector's toolbar has no second right action.
        assertNull(activity.findViewById(R.id.action_right2));

        ImageButton up = navigation(activity.findViewById(R.id.toolbar));
        assertEquals(View.VISIBLE, up.getVisibility());
        // Up closes the screen as a cancel: the activity finishes with RESULT_CANCELED.
        up.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void rightActionsReachTheirCallbacks() {
        // With null here createFragment gives nothing, so only the toolbar and its actions are
        // under test.
        Host.fragment = null;
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView right = activity.findViewById(R.id.action_right);
        TextView right2 = activity.findViewById(R.id.action_right2);
        // getRightTitle lands on action_right and getLeftTitle lands on action_right2.
        assertEquals("保存", right.getText().toString());
        assertEquals("分享", right2.getText().toString());

        right.performClick();
        assertEquals(1, activity.right);
        assertEquals(0, activity.right2);
        right2.performClick();
        assertEquals(1, activity.right2);
        // Up still finishes the activity when a subclass has its own actions.
        navigation(activity.findViewById(R.id.toolbar)).performClick();
        assertTrue(activity.isFinishing());
    }
}
