/*
 * Exercises the app's content provider through the application's ContentResolver under
 * Robolectric. One test checks how bulkInsert treats rows already in each table: replaced by key,
 * replaced by group, the whole table cleared, cleared only on a first page, or never replaced. The
 * other test checks single inserts, the update-on-insert-failure flags, queries by where clause
 * and by id path, and deletes on every table in DataProvider.CONTENT_URIS. Rows are built with
 * row() and checked with count(), so assertions compare row counts. Within one test, each expected
 * count depends on the rows that earlier steps left behind.
 */
package com.valrara.showyu.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valrara.showyu.ShowApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's database behind the provider: per-table replace rules, update on insert failure, query, delete. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    /**
     * Needs ShowApp.sInstance to be set by the time the test object is created.
     */
    private final ContentResolver resolver = ShowApp.sInstance.getContentResolver();

    /**
     * Takes alternating keys and values and stores every value through String.valueOf, so
     * row("banner_id", 1) holds "1". An odd count of arguments throws
     * ArrayIndexOutOfBoundsException, and a key that is not a String fails the cast.
     */
    private static ContentValues row(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
        return v;
    }

    /**
     * Queries all columns and returns the cursor's row count, closing the cursor afterwards; a
     * null where counts the whole table, and args is then an empty array.
     */
    private int count(Uri table, String where, String... args) {
        try (Cursor c = resolver.query(table, null, where, args, null)) {
            return c.getCount();
        }
    }

    /** Adds rows, then a second batch; returns how many rows with the given column value the table ends with. */
    private int twice(Uri table, ContentValues[] first, ContentValues[] second, String column, String value) {
        resolver.bulkInsert(table, first);
        resolver.bulkInsert(table, second);
        return count(table, column + "=?", value);
    }

    @Test
    public void bulkInsertReplacesByEachTablesRule() {
        // user: rows of the first item's phone go, rows are matched by user_id, rows without one are skipped
        assertEquals(2, resolver.bulkInsert(ShowyuContract.UserTable.TABLE_URI, new ContentValues[]{
                row("user_id", "u1", "phone", "p1", "name", "a"), row("user_id", "u2", "phone", "p2", "name", "b")}));
        // Trace: the first item has phone p1, so u1's row goes. u2 is matched and replaced, now
        // with name c. The phone-only row has no user_id and is not stored, so 2 is returned and
        // the table ends with u3 and u2.
        assertEquals(2, resolver.bulkInsert(ShowyuContract.UserTable.TABLE_URI, new ContentValues[]{
                row("user_id", "u3", "phone", "p1"), row("user_id", "u2", "phone", "p2", "name", "c"), row("phone", "p4")}));
        assertEquals(0, count(ShowyuContract.UserTable.TABLE_URI, "user_id=?", "u1"));
        assertEquals(1, count(ShowyuContract.UserTable.TABLE_URI, "user_id=? AND name=?", "u2", "c"));
        assertEquals(2, count(ShowyuContract.UserTable.TABLE_URI, null));

        // banner by place, article by appid: only the first item's group is replaced
        ContentValues[] two = {row("place", "1", "banner_id", 1), row("place", "1", "banner_id", 2)};
        // A place-2 banner is stored first so the later count can show that replacing the place-1
        // group leaves other places alone.
        resolver.bulkInsert(ShowyuContract.BannerTable.TABLE_URI, new ContentValues[]{row("place", "2")});
        // The same two place-1 rows go in twice and only 2 remain, because the second batch
        // replaced the first batch's group.
        assertEquals(2, twice(ShowyuContract.BannerTable.TABLE_URI, two, two, "place", "1"));
        assertEquals(1, count(ShowyuContract.BannerTable.TABLE_URI, "place=?", "2"));
        two = new ContentValues[]{row("appid", "a", "title", "x"), row("appid", "a", "title", "y")};
        resolver.bulkInsert(ShowyuContract.ArticleTable.TABLE_URI, new ContentValues[]{row("appid", "b")});
        assertEquals(2, twice(ShowyuContract.ArticleTable.TABLE_URI, two, two, "appid", "a"));
        assertEquals(1, count(ShowyuContract.ArticleTable.TABLE_URI, "appid=?", "b"));

        // address: the whole table is replaced
        resolver.bulkInsert(ShowyuContract.AddressTable.TABLE_URI, new ContentValues[]{row("address", "old"), row("address", "old")});
        // Two old rows are followed by one new row and only that new row is left.
        resolver.bulkInsert(ShowyuContract.AddressTable.TABLE_URI, new ContentValues[]{row("address", "new")});
        assertEquals(1, count(ShowyuContract.AddressTable.TABLE_URI, null));

        // replies of one article, and the per-user lists: a first page clears that group, a next page adds to it
        ContentValues[] page = {row("article_id", "7", "app_id", "1", "content", "r")};
        // Without first_page the second page adds to the first, so 1 + 1 = 2.
        assertEquals(2, twice(ShowyuContract.ArticleReplyTable.TABLE_URI, page, page, "article_id", "7"));
        ContentValues[] first = {row("article_id", "7", "app_id", "1", "content", "r", "first_page", 1)};
        // Trace: the two rows from before plus another page make 3, then the batch marked
        // first_page clears article 7 and stores its single row, leaving 1.
        assertEquals(1, twice(ShowyuContract.ArticleReplyTable.TABLE_URI, page, first, "article_id", "7"));
        for (Uri table : new Uri[]{ShowyuContract.MessageTable.TABLE_URI, ShowyuContract.DuihuanRecordTable.TABLE_URI,
                ShowyuContract.ZhishiTopRecordTable.TABLE_URI}) {
            // Another user's row is stored first so the last assertion shows that clearing touches
            // only the paging user's group.
            resolver.bulkInsert(table, new ContentValues[]{row("user_id", "other")});
            page = new ContentValues[]{row("user_id", "me"), row("user_id", "me")};
            assertEquals(table.toString(), 4, twice(table, page, page, "user_id", "me"));
            first = new ContentValues[]{row("user_id", "me", "first_page", 1)};
            // Trace: 4 rows of "me" plus another page of 2 make 6; the first_page batch then
            // clears them and leaves its 1 row.
            assertEquals(table.toString(), 1, twice(table, page, first, "user_id", "me"));
            assertEquals(table.toString(), 1, count(table, "user_id=?", "other"));
        }

        // city and store only append
        for (Uri table : new Uri[]{ShowyuContract.CityTable.TABLE_URI, ShowyuContract.StoreTable.TABLE_URI}) {
            // Counted first because the table need not start empty.
            int before = count(table, null);
            assertEquals(2, resolver.bulkInsert(table, new ContentValues[]{row("name", "n"), row("name", "n")}));
            assertEquals(before + 2, count(table, null));
        }
    }

    @Test
    public void insertUpdatesOnFailureQueriesAndDeletesOnEachTable() {
        ContentValues user = row("user_id", "42", "name", "first");
        Uri inserted = resolver.insert(ShowyuContract.UserTable.TABLE_URI, user);
        // A plain insert returns a uri under the table's path.
        assertTrue(inserted.toString(), inserted.toString().startsWith(ShowyuContract.UserTable.TABLE_URI + "/"));
        // Same user_id again without the update flags: the insert gives null rather than a uri.
        assertNull(resolver.insert(ShowyuContract.UserTable.TABLE_URI, row("user_id", "42", "name", "dup")));

        ContentValues again = row("user_id", "42", "name", "second");
        again.put("update_on_insert_failure", true);
        again.put("update_on_insert_failure_key", "user_id");
        // With both flags set, the failed insert becomes an update keyed on user_id, and the
        // returned uri ends with that key's value, 42.
        assertEquals(Uri.withAppendedPath(ShowyuContract.UserTable.TABLE_URI, "42"), resolver.insert(ShowyuContract.UserTable.TABLE_URI, again));
        assertEquals(1, count(ShowyuContract.UserTable.TABLE_URI, "user_id=? AND name=?", "42", "second"));

        // Every listed table accepts a row holding only _id. The row is found both by a where
        // clause and by the table/4242 path, and a delete by _id reports exactly 1 row.
        for (Uri table : DataProvider.CONTENT_URIS) {
            ContentValues v = new ContentValues();
            v.put("_id", 4242);
            resolver.insert(table, v);
            assertEquals(table.toString(), 1, count(table, "_id=?", "4242"));
            assertEquals(table.toString(), 1, count(Uri.withAppendedPath(table, "4242"), null));
            assertEquals(table.toString(), 1, resolver.delete(table, "_id=?", new String[]{"4242"}));
            assertEquals(table.toString(), 0, count(table, "_id=?", "4242"));
        }
        // An unknown path neither throws nor gives null: the query returns an empty cursor whose
        // columns are the requested projection.
        try (Cursor c = resolver.query(Uri.parse("content://com.valrara.showyu/unknown"), new String[]{"x"}, null, null, null)) {
            assertEquals(0, c.getCount());
            assertEquals("x", c.getColumnName(0));
        }
    }
}
