/*
 * Robolectric tests for the picture-puzzle screens, run against the server in server.ShowyuServer
 * with a fresh login each time. The helpers open the picture list with the user's token and the
 * API host and wait until its adapter has loaded. They also map a picture index to its grid cell,
 * and a board position to the centre pixel of its tile. The tests cover the list with its done
 * marks and rules dialog, solving a board by tile swaps through to the saved points and done mark,
 * and the ranking of recorded times.
 */
package com.example.puzzle.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.puzzle.R;
import com.example.puzzle.model.Puzzle;
import com.valrara.showyu.ApiClient;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

    private PuzzleListActivity list(User user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleListActivity.class)
                .putExtra("token", user.token).putExtra("host", ApiClient.apiUrl);
        // setup() takes the activity through create, start and resume before the grid is looked
        // up.
        PuzzleListActivity activity = Robolectric.buildActivity(PuzzleListActivity.class, intent).setup().get();
        RecyclerView grid = grid(activity);
        // a header, then two rows of two pictures
        TestSupport.waitFor("the pictures", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 3);
        return activity;
    }

    private static RecyclerView grid(PuzzleListActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.my_list);
    }

    /** The grid cell of picture {@code index} (0-based): row index/2+1 after the header. */
    private static View cell(PuzzleListActivity activity, int index) {
        // Rows exist only once the RecyclerView has laid them out, so the row can be null at
        // first. For example, index 2 waits for row 2 and returns its first child.
        TestSupport.waitFor("layout", () -> TestSupport.row(grid(activity), 1 + index / 2) != null);
        LinearLayout row = (LinearLayout) TestSupport.row(grid(activity), 1 + index / 2);
        return row.getChildAt(index % 2);
    }

    /** The colour in the middle of the tile shown at this board position. */
    private static int centre(ViewGroup board, int pos) {
        // The board holds three row groups of three image views each, so position 5 is row 1,
        // column 2.
        ImageView cell = (ImageView) ((ViewGroup) board.getChildAt(pos / 3)).getChildAt(pos % 3);
        Bitmap tile = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        // One centre pixel is enough to tell tiles apart because the second test first checks that
        // all nine centres differ.
        return tile.getPixel(tile.getWidth() / 2, tile.getHeight() / 2);
    }

    /** Whether every position shows the part of the picture that belongs there. */
    private static boolean whole(ViewGroup board, Bitmap picture) {
        // Each ninth of the picture is w by h, and position pos is compared with the centre of
        // cell (pos%3, pos/3). For example, pos 7 is compared with pixel (w + w/2, 2h + h/2).
        int w = picture.getWidth() / 3, h = picture.getHeight() / 3;
        for (int pos = 0; pos < 9; pos++) {
            if (centre(board, pos) != picture.getPixel(pos % 3 * w + w / 2, pos / 3 * h + h / 2)) return false;
        }
        return true;
    }

    @Test
    public void pictureListShowsTwoColumnsWithDoneMarksAndRules() throws Exception {
        User user = TestSupport.freshLogin();
        // A play of picture 2 in 40 seconds is saved beforehand, so the second cell should carry
        // the done mark and the first should not.
        TestSupport.call("game/puzzle/save_play_info", "token=" + user.token + "&pic_id=2&time=40");
        PuzzleListActivity activity = list(user);
        assertEquals(3, grid(activity).getAdapter().getItemCount());
        LinearLayout row = (LinearLayout) TestSupport.row(grid(activity), 1);
        assertEquals(2, row.getChildCount());
        assertEquals(View.GONE, cell(activity, 0).findViewById(R.id.puzzle_item_done).getVisibility());
        assertEquals(View.VISIBLE, cell(activity, 1).findViewById(R.id.puzzle_item_done).getVisibility());

        // The right toolbar image opens the rules dialog. It shares its layout with the success
        // dialog, with the rule part visible and the success part gone.
        activity.findViewById(R.id.action_image_right).performClick();
        Dialog rules = ShadowDialog.getLatestDialog();
        assertTrue(rules.isShowing());
        assertEquals(View.VISIBLE, rules.findViewById(R.id.puzzle_rule_layout).getVisibility());
        assertEquals(View.GONE, rules.findViewById(R.id.puzzle_success_layout).getVisibility());
        rules.findViewById(R.id.btn_sure).performClick();
        assertFalse(rules.isShowing());

        // The left toolbar image acts as back and finishes the list.
        activity.findViewById(R.id.action_image_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swappingTilesHomeSavesTheTimeShowsThePointsAndMarksThePictureDone() throws Exception {
        User user = TestSupport.freshLogin();
        PuzzleListActivity activity = list(user);
        // Opens the third picture. The started intent carries the Puzzle, whose URL is downloaded
        // further down so tiles can be compared with the real image.
        cell(activity, 2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class, started).setup().get();
        ViewGroup board = (ViewGroup) puzzle.findViewById(R.id.puzzle_board);
        ImageView first = (ImageView) ((ViewGroup) board.getChildAt(0)).getChildAt(0);
        // Tiles appear asynchronously, so the board is read only once the first cell holds a
        // bitmap.
        TestSupport.waitFor("the tiles", () -> first.getDrawable() instanceof BitmapDrawable);
        Bitmap picture;
        try (InputStream in = new URL(((Puzzle) started.getSerializableExtra("puzzle")).getUrl()).openStream()) {
            picture = BitmapFactory.decodeStream(in);
        }
        Set<Integer> colours = new HashSet<>();
        for (int pos = 0; pos < 9; pos++) colours.add(centre(board, pos));
        assertEquals("the nine tiles differ", 9, colours.size());
        // The shuffled board must not already match the picture.
        assertFalse(whole(board, picture));

        // The private order array is read live through reflection. The swap loop treats order[pos]
        // as the home position of the tile now shown at pos.
        Field field = PuzzleActivity.class.getDeclaredField("order");
        field.setAccessible(true);
        int[] order = (int[]) field.get(puzzle);
        boolean shuffled = false;
        for (int i = 0; i < order.length; i++) shuffled |= order[i] != i;
        assertTrue("tiles start shuffled", shuffled);

        // tap a misplaced tile, then the place where it belongs: the two swap
        for (int pos = 0; pos < order.length; pos++) {
            // Each swap sends the tile at pos to its home, so every pass fixes at least one tile.
            // For example, order[0]=4 moves that tile to position 4, and the tile from 4 comes to
            // 0.
            while (order[pos] != pos) {
                int home = order[pos];
                ((ViewGroup) board.getChildAt(pos / 3)).getChildAt(pos % 3).performClick();
                ((ViewGroup) board.getChildAt(home / 3)).getChildAt(home % 3).performClick();
                // Checks the swap in the activity's own array, which this reference still points
                // to.
                assertEquals(home, order[home]);
            }
        }
        assertTrue(whole(board, picture));
        // The success dialog comes up asynchronously, so the test waits until the latest dialog is
        // showing and contains the success layout.
        TestSupport.waitFor("the success dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.puzzle_success_layout) != null);
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, success.findViewById(R.id.puzzle_success_layout).getVisibility());
        assertEquals("获得2积分", ((TextView) success.findViewById(R.id.puzzle_success_point)).getText().toString());
        assertTrue(((TextView) puzzle.findViewById(R.id.puzzle_time)).getText().toString().startsWith("用时："));
        // A fresh login holds 100 points, as the bean game lobby test shows, so this solve's 2
        // points make 102.
        assertEquals(102, server.ShowyuServer.points(user.phone));
        // Result code 1 is what the list later receives through receiveResult to mark the picture
        // done.
        assertEquals(1, shadowOf(puzzle).getResultCode());
        puzzle.findViewById(R.id.puzzle_ranking).performClick();
        // Grid cell 2 is picture id 3, matching how pic_id 2 marked cell 1 in the first test.
        assertEquals("3", shadowOf(puzzle).getNextStartedActivity().getStringExtra("id"));

        // Robolectric does not pass results between separately built activities, so the result is
        // handed to the list by hand, and the list then shows the done mark.
        shadowOf(activity).receiveResult(started, 1, null);
        TestSupport.waitFor("the picture marked done", () -> cell(activity, 2).findViewById(R.id.puzzle_item_done).getVisibility() == View.VISIBLE);
    }

    @Test
    public void rankingListsTheFastestTimesWithRankNicknameAndTime() throws Exception {
        User user = TestSupport.freshLogin();
        // The expected rows show 65 and 90 seconds already held for picture 1. The user's 70 falls
        // between them in row 1, and the 80-second play is not among the first three rows.
        TestSupport.call("game/puzzle/save_play_info", "token=" + user.token + "&pic_id=1&time=70");
        TestSupport.call("game/puzzle/save_play_info", "token=" + user.token + "&pic_id=1&time=80");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleRankingActivity.class)
                .putExtra("token", user.token).putExtra("host", ApiClient.apiUrl).putExtra("id", "1");
        PuzzleRankingActivity ranking = Robolectric.buildActivity(PuzzleRankingActivity.class, intent).setup().get();
        RecyclerView rows = (RecyclerView) ranking.findViewById(R.id.my_list);
        TestSupport.waitFor("the ranking", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() >= 3);
        TestSupport.waitFor("layout", () -> TestSupport.row(rows, 2) != null);
        // Rank and time pairs for rows 0 to 2, read as expected[2*i] and expected[2*i+1].
        String[] expected = {"1", "65秒", "2", "70秒", "3", "90秒"};
        for (int i = 0; i < 3; i++) {
            View row = TestSupport.row(rows, i);
            assertEquals(expected[2 * i], ((TextView) row.findViewById(R.id.ranking_item_rank)).getText().toString());
            assertEquals(expected[2 * i + 1], ((TextView) row.findViewById(R.id.ranking_item_time)).getText().toString());
        }
        View mine = TestSupport.row(rows, 1);
        // Row 1 is the user's 70-second entry, shown under the test account's nickname.
        assertEquals("测试", ((TextView) mine.findViewById(R.id.ranking_item_name)).getText().toString());

        // The left toolbar image closes the ranking.
        ranking.findViewById(R.id.action_image_left).performClick();
        assertTrue(ranking.isFinishing());
    }
}
