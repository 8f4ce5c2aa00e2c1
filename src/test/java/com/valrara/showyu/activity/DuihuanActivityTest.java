/*
 * Runs the points exchange flow against the local server. It covers the shop list and its paging,
 * an item's detail and exchange button, the address form's field checks and the exchange itself,
 * and the record list with its local table. Most tests log in a fresh account. The cached score on
 * ShowApp is reset before each test and BaseListFragment.pageSize after each, so neither leaks
 * from one test into the next.
 */
package com.valrara.showyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.fragment.BaseListFragment;
import com.valrara.showyu.R;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.model.User;
import com.valrara.showyu.provider.ShowyuContract.DuihuanRecordTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.ShowyuServer;

/** Exchange shop: the item list, an item, the address form with its exchange, and the exchange records. */
@RunWith(RobolectricTestRunner.class)
public class DuihuanActivityTest {

    @Before
    public void staleScore() {
        ShowApp.sScore = 0;
        ShowApp.sScoreInit = false;
    }

    @After
    public void restorePageSize() {
        BaseListFragment.pageSize = 20;
    }

    static View row(RecyclerView list, int position) {
        return TestSupport.row(list, position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void shopPagesItemsWithPictureAndPointsAndOpensRecords() throws Exception {
        TestSupport.freshLogin();
        // Set before the activity is built, so its first request asks for two items.
        BaseListFragment.pageSize = 2;
        DuihuanquActivity shop = Robolectric.buildActivity(DuihuanquActivity.class).setup().get();
        RecyclerView list = shop.findViewById(R.id.my_list);
        // Three items on page 1: row 0 shows the score, followed by the two shop items.
        TestSupport.waitFor("page 1", () -> list.getAdapter().getItemCount() == 3);
        // A fresh account holds 100 points.
        TestSupport.waitFor("the score", () -> text(row(list, 0), R.id.tv_score).equals("积分：100"));
        View first = row(list, 1);
        assertEquals("补水面膜", text(first, R.id.tv_name));
        assertEquals("50积分兑换", text(first, R.id.tv_score));
        // Enabled because the item's 50 points are within the 100 held.
        assertTrue(first.findViewById(R.id.tv_score).isEnabled());
        TestSupport.waitFor("the picture", () -> ((ImageView) row(list, 1).findViewById(R.id.img_tag)).getDrawable() != null);

        // A drag that comes to rest at the end loads the next page of two items, for 5 in total.
        TestSupport.scrollEnd(list);
        TestSupport.waitFor("page 2", () -> list.getAdapter().getItemCount() == 5);
        assertEquals("美容体验券", text(row(list, 3), R.id.tv_name));
        assertFalse("300 points are more than 100", row(list, 3).findViewById(R.id.tv_score).isEnabled());

        // Tapping the name in row 2, the second shop item, opens its detail with id 2.
        row(list, 2).findViewById(R.id.tv_name).performClick();
        Intent detail = shadowOf(shop).getNextStartedActivity();
        assertEquals(DuihuanDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("id"));
        // The toolbar's right action opens the records screen.
        shop.findViewById(R.id.action_right).performClick();
        assertEquals(DuihuanRecordActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
    }

    private DuihuanDetailActivity openItem(String id) {
        DuihuanDetailActivity item = Robolectric.buildActivity(DuihuanDetailActivity.class,
                new Intent().putExtra("id", id)).setup().get();
        // The exchange button becoming visible marks the item's data as loaded.
        TestSupport.waitFor("item " + id, () -> item.findViewById(R.id.tv_duihuan).getVisibility() == View.VISIBLE);
        return item;
    }

    @Test
    public void itemShowsItsDetailAndExchangesOnlyWhenPointsCoverIt() throws Exception {
        TestSupport.freshLogin();
        // The held score is set directly to 80, the price the next assertion compares it with.
        ShowApp.sScore = 80;
        DuihuanDetailActivity item = openItem("2");
        assertEquals("护手霜", text(item.getWindow().getDecorView(), R.id.tv_name));
        assertEquals("滋润不油腻。", text(item.getWindow().getDecorView(), R.id.tv_detail));
        TestSupport.waitFor("the picture", () -> ((ImageView) item.findViewById(R.id.img_detail)).getDrawable() != null);
        // Equal points are enough: 80 held against an 80-point item.
        assertTrue("80 points cover 80", item.findViewById(R.id.tv_duihuan).isClickable());
        item.findViewById(R.id.tv_duihuan).performClick();
        Intent address = shadowOf(item).getNextStartedActivity();
        assertEquals(DuihuanAddressActivity.class.getName(), address.getComponent().getClassName());
        assertEquals("2", address.getStringExtra("id"));
        // Tapping the picture starts a viewer with the image URL as an extra.
        item.findViewById(R.id.img_detail).performClick();
        assertEquals("http://api.example/showyu/files/item_2.png", shadowOf(item).getNextStartedActivity().getStringExtra("url"));

        DuihuanDetailActivity dear = openItem("3");
        assertFalse("300 points are more than 80", dear.findViewById(R.id.tv_duihuan).isClickable());
    }

    private DuihuanAddressActivity openAddress() {
        // Every form opened here exchanges item 1.
        return Robolectric.buildActivity(DuihuanAddressActivity.class, new Intent().putExtra("id", "1")).setup().get();
    }

    /**
     * Sets all three fields in one go. The form filters text as it is set, as the later length and
     * character checks show.
     */
    private void fill(DuihuanAddressActivity form, String phone, String name, String address) {
        ((EditText) form.findViewById(R.id.edt_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.edt_name)).setText(name);
        ((EditText) form.findViewById(R.id.edt_address)).setText(address);
    }

    @Test
    public void addressExchangesTheItemAndTheOrderShowsInTheRecords() throws Exception {
        User user = TestSupport.freshLogin();
        // Marking the score as loaded lets the test see the exchange clear the flag.
        ShowApp.sScoreInit = true;
        DuihuanAddressActivity form = openAddress();
        fill(form, "13912345678", "张三", "上海市人民路1号");
        form.findViewById(R.id.tv_finish).performClick();
        TestSupport.waitFor("the exchange", form::isFinishing);
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        // The server takes the item's 50 points from the fresh account's 100.
        assertEquals(50, ShowyuServer.points(user.phone));
        assertFalse("the score is stale", ShowApp.sScoreInit);

        // A second form for the same user comes back filled with the saved phone, name and
        // address.
        DuihuanAddressActivity again = openAddress();
        assertEquals("13912345678", ((EditText) again.findViewById(R.id.edt_phone)).getText().toString());
        assertEquals("张三", ((EditText) again.findViewById(R.id.edt_name)).getText().toString());
        assertEquals("上海市人民路1号", ((EditText) again.findViewById(R.id.edt_address)).getText().toString());

        DuihuanRecordActivity records = Robolectric.buildActivity(DuihuanRecordActivity.class).setup().get();
        RecyclerView list = records.findViewById(R.id.my_list);
        TestSupport.waitFor("the record", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("补水面膜", text(row(list, 0), R.id.tv_name));
        assertEquals("50积分已兑换", text(row(list, 0), R.id.tv_score));
        // Only the first two digits of the year are checked, so the test passes on any run date.
        assertTrue(text(row(list, 0), R.id.tv_description).startsWith("兑换日期：20"));
    }

    @Test
    public void addressFormChecksEachFieldKeepsItPerUserAndRecoversFromARefusal() throws Exception {
        User user = TestSupport.freshLogin();
        DuihuanAddressActivity form = openAddress();
        // Each case gives a phone, name, address and the expected toast; the message names exactly
        // the fields that are wrong. The 10-digit phone is invalid, and an address of a single
        // space counts as missing.
        String[][] cases = {{"", "", "", "请填写收货人的有效手机号、姓名及地址"}, {"1391234567", "张三", "某地", "请填写收货人的有效手机号"},
                {"13912345678", "", "某地", "请填写收货人的姓名"}, {"13912345678", "张三", " ", "请填写收货人的地址"},
                {"", "张三", "", "请填写收货人的有效手机号及地址"}};
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2]);
            form.findViewById(R.id.tv_finish).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // Text is filtered as it is entered: the 12-digit phone is cut to 11 digits, and the name
        // loses its space and digit, leaving Li李四.
        fill(form, "139123456789", "Li 李3四", "北京");
        assertEquals("13912345678", ((EditText) form.findViewById(R.id.edt_phone)).getText().toString());
        assertEquals("Li李四", ((EditText) form.findViewById(R.id.edt_name)).getText().toString());

        // With 10 points, fewer than the item's 50, the server refuses and the form stays open.
        ShowyuServer.setPoints(user.phone, 10);
        form.findViewById(R.id.tv_finish).performClick();
        TestSupport.waitFor("the refusal", () -> "积分不足".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        // With 60 points the retry succeeds, and 60 - 50 leaves 10.
        ShowyuServer.setPoints(user.phone, 60);
        form.findViewById(R.id.tv_finish).performClick();
        TestSupport.waitFor("the second try", form::isFinishing);
        assertEquals(10, ShowyuServer.points(user.phone));

        // A new login switches user. The saved address belonged to the previous user, so the new
        // form's phone is empty.
        TestSupport.freshLogin();
        assertEquals("another user starts empty", "", ((EditText) openAddress().findViewById(R.id.edt_phone)).getText().toString());
    }

    @Test
    public void recordsPageFromTheServerIntoTheTableAndAnEmptyFirstPageClearsIt() throws Exception {
        User user = TestSupport.freshLogin();
        for (String item : new String[]{"1", "4"}) {
            // Two orders, for items 1 and 4, are placed directly through the server API.
            TestSupport.call("shop/exchange_item", "token=" + user.token + "&item_id=" + item + "&name=a&address=b&phone=13912345678");
        }
        // One record per page, so each page holds a single order.
        BaseListFragment.pageSize = 1;
        DuihuanRecordActivity records = Robolectric.buildActivity(DuihuanRecordActivity.class).setup().get();
        RecyclerView list = records.findViewById(R.id.my_list);
        TestSupport.waitFor("page 1", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("限量化妆包", text(row(list, 0), R.id.tv_name));
        TestSupport.scrollEnd(list);
        TestSupport.waitFor("page 2", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("补水面膜", text(row(list, 1), R.id.tv_name));
        // Records from both pages must be stored in the provider table for this user.
        try (Cursor c = records.getContentResolver().query(DuihuanRecordTable.TABLE_URI, null, "user_id =? ", new String[]{user.id}, null)) {
            assertEquals(2, c.getCount());
        }

        // a user whose orders are gone server-side: the stale cached row goes when page 1 comes back empty
        User other = TestSupport.freshLogin();
        // A row for the new user is inserted by hand, with only a record id and the user id.
        android.content.ContentValues stale = new android.content.ContentValues();
        stale.put("record_id", "1");
        stale.put("user_id", other.id);
        records.getContentResolver().insert(DuihuanRecordTable.TABLE_URI, stale);
        DuihuanRecordActivity empty = Robolectric.buildActivity(DuihuanRecordActivity.class).setup().get();
        // The server's empty first page should delete that row, so the wait polls the table until
        // this user has no rows.
        TestSupport.waitFor("the empty list", () -> {
            try (Cursor c = empty.getContentResolver().query(DuihuanRecordTable.TABLE_URI, null, "user_id =? ", new String[]{other.id}, null)) {
                return c.getCount() == 0;
            }
        });
        android.view.ViewGroup emptyView = empty.findViewById(R.id.empty_view);
        // The empty view's third child holds the message text.
        TestSupport.waitFor("the empty message", () -> emptyView.getVisibility() == View.VISIBLE
                && ((TextView) emptyView.getChildAt(2)).getText().toString().equals("没有兑换记录.."));
    }
}
