/*
 * Logs in a fresh user, waits until the login's sync has stored two messages in the provider, then
 * opens MessageActivity. The list must show the messages newest first with both marked new, and
 * tapping the first row must clear only its new marker, both on screen and in the table's new
 * column. column reads one column of the current user's rows as a comma-joined string in
 * id-descending order.
 */
package com.valrara.showyu.activity;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrara.showyu.R;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.provider.ShowyuContract;
import com.valrara.showyu.session.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    @Test
    public void messagesAreSyncedListedNewestFirstAndATapMarksOneRead() throws Exception {
        TestSupport.freshLogin();
        // The value 2,1 means ids 2 and 1 are stored for this user; the order comes from id desc.
        TestSupport.waitFor("login's message sync", () -> column(org.robolectric.RuntimeEnvironment.getApplication(), "id").equals("2,1"));
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_list);
        TestSupport.waitFor("two messages", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                && TestSupport.row(list, 1) != null);
        assertEquals("2,1", column(activity, "id"));
        // Both rows start with new set to 1.
        assertEquals("1,1", column(activity, "new"));
        String[] contents = {"积分商城新品上架，快去看看吧。", "欢迎使用秀域！"};
        String[] kinds = {"活动通知", "系统消息"};
        for (int i = 0; i < 2; i++) {
            View row = TestSupport.row(list, i);
            // Row i must match message id 2 and then id 1: the message text is in tv_tag and the
            // kind label in tv_content.
            assertEquals(contents[i], ((TextView) row.findViewById(R.id.tv_tag)).getText().toString());
            assertEquals(kinds[i], ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.img_new).getVisibility());
        }

        TestSupport.row(list, 0).performClick();
        TestSupport.waitFor("newest read", () -> TestSupport.row(list, 0) != null && TestSupport.row(list, 0).findViewById(R.id.img_new).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, TestSupport.row(list, 1).findViewById(R.id.img_new).getVisibility());
        // Only the tapped row, id 2, drops to 0; id 1 keeps 1.
        assertEquals("0,1", column(activity, "new"));
    }

    private static String column(android.content.Context activity, String name) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = activity.getContentResolver().query(ShowyuContract.MessageTable.TABLE_URI, null,
                "user_id=?", new String[]{AccountManager.getUserId()}, "id desc")) {
            while (c.moveToNext()) out.append(out.length() == 0 ? "" : ",").append(c.getString(c.getColumnIndex(name)));
        }
        return out.toString();
    }
}
