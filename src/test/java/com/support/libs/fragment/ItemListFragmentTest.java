/*
 * Checks the paged list fragments against a local HTTP server and against the app's message table.
 * Rows requests page and size from the server and fills its items from data.rows. The static url,
 * total and broken fields let a test shape the next reply, and lastPage records which page the
 * server was last asked for. Messages shows the app's message table through a CursorLoader and
 * makes no network calls. Both are placed in BaseActivityTest.Host through its static fragment
 * field, and the tests wait on the lists' state while the requests or the loader run.
 */
package com.support.libs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.support.libs.R;
import com.support.libs.adapter.CursorRecyclerAdapter;
import com.valrara.showyu.provider.ShowyuContract.MessageTable;
import com.support.libs.activity.BaseActivityTest;
import com.support.libs.net.RequestHelper;
import com.support.libs.widgets.EmptyView;
import com.valrara.showyu.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ItemListFragmentTest {
    /**
     * Set in setUp to the server's address on a free port.
     */
    static String url;
    /**
     * The number of rows the server holds; pages are cut from it 20 at a time.
     */
    static int total;
    /**
     * When true, the server answers 500 with its usual body, and Rows adds a header to its list.
     */
    static boolean broken;
    /**
     * The page number the server parsed from the last request body.
     */
    static String lastPage;
    private HttpServer server;

    /** A list like the app's: asks for page/size, fills items from data.rows. */
    public static class Rows extends ItemListFragment<String> {
        /**
         * The last click as "position:item", written by onItemClicked.
         */
        String clicked;

        @Override
        protected RecyclerView.Adapter createAdapter() {
            return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                    TextView v = new TextView(parent.getContext());
                    // A fixed 100-pixel height gives each row a known size when the list is laid
                    // out.
                    v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                    return new RecyclerView.ViewHolder(v) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText(items.get(position));
                }

                @Override
                public int getItemCount() {
                    return items.size();
                }
            };
        }

        @Override
        protected void initViews(LayoutInflater inflater, View view) {
            if (broken) { // the failing list has a header, as the app's ScoreFragment does
                recyclerView.addHeader(new TextView(activity));
            }
        }

        @Override
        protected void loadData() {
            Map<String, String> p = new HashMap<>();
            p.put("page", String.valueOf(pageNo));
            p.put("size", String.valueOf(pageSize));
            // The final false is the same flag that RequestHelperTest passes as true when it
            // expects a progress dialog.
            RequestHelper.request(activity, url, p, responseCallback, false);
        }

        @Override
        protected boolean isValidResponse(JSONObject response) {
            // Page 1 is a first load or a refresh, so it replaces the list; later pages append.
            if (pageNo == 1) {
                items.clear();
            }
            JSONArray rows = response.optJSONObject("data").optJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                items.add(rows.optString(i));
            }
            recyclerView.getAdapter().notifyDataSetChanged(); // the shown (header-wrapping) adapter, as the app's lists do
            updateCanLoadMore();
            // A list left empty after a page shows the empty view through onNoData; otherwise the
            // list takes the empty view's place.
            if (items.isEmpty()) {
                onNoData();
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            return false;
        }

        @Override
        protected void onNoData() {
            // Passing null still puts the empty view into its NO_DATA state, as the second test
            // checks.
            showEmptyMessage(null);
        }

        @Override
        protected void loadItems() {
        }

        @Override
        protected void onItemClicked(int pos, String item) {
            clicked = pos + ":" + item;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below for url.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body is form-encoded, so the regex keeps the digits after "page=". A body
            // holding page=2 gives 2, whatever the order of the parameters.
            int page = Integer.parseInt(body.replaceAll(".*page=(\\d+).*", "$1"));
            lastPage = String.valueOf(page);
            StringBuilder rows = new StringBuilder();
            // Rows run from (page-1)*20 up to the smaller of total and page*20. With total 25,
            // page 1 holds row0..row19 and page 2 holds row20..row24; past the end the array is
            // empty.
            for (int i = (page - 1) * 20; i < Math.min(total, page * 20); i++) {
                rows.append(rows.length() == 0 ? "" : ",").append("\"row").append(i).append('"');
            }
            byte[] out = ("{\"result\":{\"code\":0},\"data\":{\"rows\":[" + rows + "]}}").getBytes(StandardCharsets.UTF_8);
            // The body is the same either way, so a failure comes only from the status code.
            ex.sendResponseHeaders(broken ? 500 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/list";
        // Reset because the field is static and a test may leave it true.
        broken = false;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds Host around a fresh Rows through ItemListFragment.newInstance; the tests then wait
     * for its first page.
     */
    private Rows start() {
        Rows rows = new Rows();
        BaseActivityTest.Host.fragment = ItemListFragment.newInstance(1, "1",
                com.valrara.showyu.R.layout.base_fragment_item_layout1, rows);
        Robolectric.buildActivity(BaseActivityTest.Host.class).setup();
        return rows;
    }

    /**
     * A drag from y=10 down to y=300 over 100 ms, enough travel for the refresh layout to start a
     * refresh, as the first test's last check shows.
     */
    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    @Test
    public void loadsPageOneThenNextPageAtTheEndAndRefreshesBackToPageOne() {
        // 25 rows make one full page of 20 and a second page of 5.
        total = 25;
        Rows rows = start();
        TestSupport.waitFor("page 1", () -> rows.items.size() == 20);
        assertEquals(20, rows.recyclerView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, rows.recyclerView.getVisibility());

        TestSupport.waitFor("row 0 laid out", () -> TestSupport.row(rows.recyclerView, 0) != null);
        // Row 0 holds row0, so the click reports "0:row0".
        TestSupport.row(rows.recyclerView, 0).performClick();
        assertEquals("0:row0", rows.clicked);

        broken = true; // a failed next page is asked for again
        // Requests page 2, which fails. Waiting on loading makes sure that request has finished
        // before broken is cleared.
        rows.loadMoreData();
        TestSupport.waitFor("failed page 2", () -> !rows.loading);
        broken = false;
        // Scrolling to the last row asks for the next page again. The items reach 25 and the
        // server saw page 2, so the failed page was not skipped.
        rows.recyclerView.smoothScrollToPosition(19);
        TestSupport.waitFor("page 2", () -> rows.items.size() == 25);
        assertEquals("2", lastPage);
        assertEquals("row24", rows.items.get(24));

        // The pull is tried from the top of the list; idling applies the scroll first.
        rows.recyclerView.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        pull(rows.getView().findViewById(R.id.my_refresh_layout));
        // A refresh goes back to page 1, which clears the 25 items and leaves 20.
        TestSupport.waitFor("refresh", () -> rows.items.size() == 20);
        assertEquals("1", lastPage);
    }

    @Test
    public void noDataAndNetworkErrorShowInEmptyViewAndTapRetries() throws Exception {
        // With zero rows, page 1 comes back empty, so onNoData shows the empty view as NO_DATA.
        total = 0;
        Rows rows = start();
        TestSupport.waitFor("no data", () -> rows.emptyView.getState() == EmptyView.State.NO_DATA);
        assertEquals(View.VISIBLE, rows.emptyView.getVisibility());

        broken = true;
        // This second Host is built while broken is set. The 500 reply leaves items empty and the
        // empty view in NETWORK_ERROR, and this Rows has a header.
        Rows failing = start();
        TestSupport.waitFor("error", () -> failing.emptyView.getState() == EmptyView.State.NETWORK_ERROR);
        assertTrue(failing.items.isEmpty());

        broken = false;
        total = 3;
        // Tapping the empty view retries page 1. With the server fixed and total 3, the list shows
        // three rows and hides the empty view.
        failing.emptyView.performClick();
        TestSupport.waitFor("retry", () -> failing.items.size() == 3);
        assertEquals(View.GONE, failing.emptyView.getVisibility());
        assertEquals(View.VISIBLE, failing.recyclerView.getVisibility());

        failing.responseCallback.onResponse(new JSONObject("{\"data\":{\"rows\":[\"x\"]}}"), null); // no result object
        // The reply still reaches isValidResponse. pageNo is still 1, so the three rows are
        // cleared and only x is kept.
        assertEquals("[x]", failing.items.toString());
    }

    /** The app's message table through a CursorLoader, newest first; no network of its own. */
    public static class Messages extends CursorListFragment {
        /**
         * The user_id the loader filters on. The test makes it unique with System.nanoTime, so
         * only the rows it inserts match.
         */
        static String user;

        @Override
        protected CursorRecyclerAdapter newCursorAdapter() {
            return new CursorRecyclerAdapter<RecyclerView.ViewHolder>(activity, null) {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                    return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                    };
                }

                @Override
                public void bindView(RecyclerView.ViewHolder holder, Cursor c) {
                    ((TextView) holder.itemView).setText(c.getString(c.getColumnIndex("content")));
                }
            };
        }

        @Override
        protected Loader<Cursor> createLoader(int id, Bundle args) {
            // Sorted by id descending, so the message with the highest id is row 0.
            return new CursorLoader(activity, MessageTable.TABLE_URI, null, "user_id=?", new String[]{user}, "id desc");
        }

        @Override
        protected void onItemClicked(Cursor cursor) {
        }

        @Override
        protected void initViews(LayoutInflater inflater, View view) {
        }

        @Override
        protected void loadData() {
        }

        @Override
        protected void onNoData() {
        }

        @Override
        protected boolean isValidResponse(JSONObject response) {
            return false;
        }
    }

    /**
     * Inserts one message for Messages.user through the resolver's bulkInsert on the table URI.
     */
    private static void message(int id, String content) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("user_id", Messages.user);
        v.put("content", content);
        RuntimeEnvironment.getApplication().getContentResolver().bulkInsert(MessageTable.TABLE_URI, new ContentValues[]{v});
    }

    /**
     * Returns the text of the row at pos, or null while that row has not been laid out.
     */
    private static String row(RecyclerView list, int pos) {
        View row = TestSupport.row(list, pos);
        return row == null ? null : ((TextView) row).getText().toString();
    }

    @Test
    public void cursorListShowsTheLoadersRowsAndFollowsTheTable() {
        Messages.user = "u" + System.nanoTime();
        message(1, "first");
        message(2, "second");
        Messages list = new Messages();
        BaseActivityTest.Host.fragment = CursorListFragment.newInstance(19, "19",
                com.valrara.showyu.R.layout.base_fragment_item_layout1, list);
        Robolectric.buildActivity(BaseActivityTest.Host.class).setup();
        // The waits read laid-out rows, so they also cover the loader delivering its cursor to the
        // adapter.
        TestSupport.waitFor("two rows", () -> "second".equals(row(list.recyclerView, 0)));
        assertEquals("first", row(list.recyclerView, 1));
        assertEquals(View.VISIBLE, list.recyclerView.getVisibility());
        assertTrue(list.emptyView.getVisibility() != View.VISIBLE);

        // The loader follows the table: a row inserted after the list is shown arrives on top
        // without any call on the fragment.
        message(3, "third");
        TestSupport.waitFor("new row on top", () -> "third".equals(row(list.recyclerView, 0)));
        assertEquals(3, list.recyclerView.getAdapter().getItemCount());
    }
}
