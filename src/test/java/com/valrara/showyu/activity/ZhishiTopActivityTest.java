/*
 * Covers the knowledge quiz against the test server: answering ten questions one by one and
 * submitting them, the result screen that marks each answer and opens one question's analysis, and
 * the records list of past attempts, which are also kept in the provider's record table. Attempts
 * are either clicked through the quiz screen or sent straight to the server by submit(), which
 * builds the save_knowledge payload from chosen option positions. RIGHT holds the correct position
 * for each question, so an attempt's score is the number of picks that match it. One test sets the
 * list page size to 1, and @After restores 20.
 */
package com.valrara.showyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.support.libs.fragment.BaseListFragment;
import com.valrara.showyu.R;
import com.valrara.showyu.TestSupport;
import com.valrara.showyu.model.User;
import com.valrara.showyu.provider.ShowyuContract.ZhishiTopRecordTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.ShowyuServer;

/** Knowledge quiz: questions, the scored result, one question's analysis and the records of past attempts. */
@RunWith(RobolectricTestRunner.class)
public class ZhishiTopActivityTest {

    /** Option positions (1-based) that answer questions 1..10 right. */
    private static final int[] RIGHT = {1, 2, 2, 1, 2, 1, 2, 1, 2, 2};

    @After
    public void restorePageSize() {
        // pageSize is static, so the records test's value of 1 must not leak into later tests.
        BaseListFragment.pageSize = 20;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Scrolls first because RecyclerView only binds rows near the visible window; a row further
     * down has no view until then.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestSupport.waitFor("row " + position, () -> TestSupport.row(list, position) != null);
        return TestSupport.row(list, position);
    }

    /** Submits an attempt straight to the server, picking the given option positions; returns the record id. */
    private static String submit(User user, int... picks) throws Exception {
        // Pairs question id q with answer id q*10 + pick; for example, question 8 with pick 3
        // gives answer 83. picks is read from index 0, so it needs ten values.
        JSONArray data = new JSONArray();
        for (int q = 1; q <= 10; q++) {
            data.put(new JSONObject().put("question", new JSONObject().put("id", String.valueOf(q)))
                    .put("answer", new JSONObject().put("id", String.valueOf(q * 10 + picks[q - 1]))));
        }
        // The JSON is URL-encoded for the form body; the new record's id comes back under data.id.
        return TestSupport.call("game/knowledge/save_knowledge", "token=" + user.token + "&data="
                + java.net.URLEncoder.encode(data.toString(), "UTF-8")).getJSONObject("data").getString("id");
    }

    @Test
    public void quizGoesQuestionByQuestionAndTheServerScoresTheSubmission() throws Exception {
        User user = TestSupport.freshLogin();
        ZhishiTopQuestionActivity quiz = Robolectric.buildActivity(ZhishiTopQuestionActivity.class).setup().get();
        View screen = quiz.getWindow().getDecorView();
        // The page counter reading 1/10 means the questions have loaded.
        TestSupport.waitFor("the questions", () -> text(screen, R.id.tv_page).equals("1/10"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("10道题目"));
        assertEquals("皮肤最外层是？", text(screen, R.id.tv_question));
        assertEquals("A. 表皮", text(screen, R.id.tv_1));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_4).getVisibility());
        // Next without an answer must stay on question 1.
        quiz.findViewById(R.id.tv_next).performClick();
        assertEquals("no answer, no next question", "1/10", text(screen, R.id.tv_page));

        // Picks differ from RIGHT on questions 8, 9 and 10 (indexes 7 to 9), so 7 of 10 are right.
        int[] picks = RIGHT.clone();
        picks[7] = 2;
        picks[8] = 1;
        picks[9] = 1;
        // Index 0 is unused, so a 1-based pick maps straight to tv_1 through tv_4.
        int[] options = {0, R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4};
        for (int i = 0; i < 10; i++) {
            assertEquals((i + 1) + "/10", text(screen, R.id.tv_page));
            // On the last question the button reads 提交 and refuses to submit until question 10 is
            // answered.
            if (i == 9) {
                assertEquals("提交", text(screen, R.id.tv_next));
                quiz.findViewById(R.id.tv_next).performClick();
                assertEquals("请填写第10题~", ShadowToast.getTextOfLatestToast());
            }
            quiz.findViewById(options[picks[i]]).performClick();
            quiz.findViewById(R.id.tv_next).performClick();
        }
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that the poll consumed.
        TestSupport.waitFor("the result", () -> (started[0] = shadowOf(quiz).getNextStartedActivity()) != null);
        assertEquals(ZhishiTopResultActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(7, started[0].getIntExtra("rightCount", 0));
        assertEquals(10, started[0].getIntExtra("dataSize", 0));
        assertTrue(quiz.isFinishing());
        // The message pays one point per right answer, so 7 right ending at 107 means the fresh
        // account held 100 before the quiz.
        assertEquals("7 right pay 7 points", 107, ShowyuServer.points(user.phone));
    }

    @Test
    public void nextOnAnEmptyQuizDoesNothing() throws Exception {
        ZhishiTopQuestionActivity quiz = Robolectric.buildActivity(ZhishiTopQuestionActivity.class).setup().get();
        // Feeds a successful answer with no questions straight into onResponse; tapping next must
        // then leave the screen open.
        quiz.onResponse(new JSONObject("{\"result\":{\"code\":0},\"data\":[]}"), null);
        quiz.findViewById(R.id.tv_next).performClick();
        assertFalse(quiz.isFinishing());
    }

    @Test
    public void resultMarksEachQuestionAndAnalysisShowsTheRightAnswer() throws Exception {
        User user = TestSupport.freshLogin();
        int[] picks = RIGHT.clone();
        // Only question 8 is wrong (pick 3 where RIGHT has 1), so 9 of 10 are right.
        picks[7] = 3;
        String id = submit(user, picks);
        // These extras match a fresh submission: a rightCount of 9 for the points dialog, and
        // showRightBtn for the records action.
        ZhishiTopResultActivity result = Robolectric.buildActivity(ZhishiTopResultActivity.class, new Intent()
                .putExtra("id", id).putExtra("rightCount", 9).putExtra("showRightBtn", true).putExtra("dataSize", 10)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("丽颜恭喜您答对了9道题，共获得9积分！"));
        RecyclerView list = result.findViewById(R.id.recyclerView);
        TestSupport.waitFor("the answers", () -> list.getAdapter().getItemCount() == 10);
        for (int i = 0; i < 10; i++) {
            ImageView tag = row(list, i).findViewById(R.id.img_tag);
            // The tag is compared by the resource id its drawable was created from.
            assertEquals(i == 7 ? R.drawable.zhishi_top_result_wrong : R.drawable.zhishi_top_result_right,
                    shadowOf(tag.getDrawable()).getCreatedFromResId());
        }
        View wrong = row(list, 7);
        assertEquals("哪个时段睡眠对皮肤最重要？", text(wrong, R.id.tv_question));
        wrong.findViewById(R.id.ll_item).performClick();
        Intent detail = shadowOf(result).getNextStartedActivity();
        ZhishiTopAnalysisActivity analysis = Robolectric.buildActivity(ZhishiTopAnalysisActivity.class, detail).setup().get();
        View screen = analysis.getWindow().getDecorView();
        assertEquals("哪个时段睡眠对皮肤最重要？", text(screen, R.id.tv_question));
        assertEquals("正确答案：A", text(screen, R.id.tv_choose));
        assertEquals("答案解析：夜间是皮肤修复的高峰。", text(screen, R.id.tv_analysis));
        // The user's pick, option 3, shows in btn_pink, while the right option, A, does not.
        int pink = analysis.getResources().getColor(R.color.btn_pink);
        assertEquals("the user's pick is marked", pink, ((TextView) screen.findViewById(R.id.tv_3)).getCurrentTextColor());
        assertFalse(pink == ((TextView) screen.findViewById(R.id.tv_1)).getCurrentTextColor());

        result.findViewById(R.id.action_right).performClick();
        assertEquals(ZhishiTopRecordActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordsPageThePastAttemptsIntoTheTableAndReopenTheirResults() throws Exception {
        User user = TestSupport.freshLogin();
        // first is all right and second all wrong, since option 3 matches no entry of RIGHT.
        String first = submit(user, RIGHT);
        int[] wrong = new int[10];
        java.util.Arrays.fill(wrong, 3);
        String second = submit(user, wrong);
        // With one attempt per page, page 1 shows the later, all-wrong attempt and page 2 the
        // earlier one.
        BaseListFragment.pageSize = 1;
        ZhishiTopRecordActivity records = Robolectric.buildActivity(ZhishiTopRecordActivity.class).setup().get();
        RecyclerView list = records.findViewById(R.id.my_list);
        TestSupport.waitFor("page 1", () -> list.getAdapter().getItemCount() == 1);
        assertTrue(text(TestSupport.row(list, 0), R.id.tv_content).endsWith("已答10题，正确：0题 错误：10题"));
        TestSupport.scrollEnd(list);
        TestSupport.waitFor("page 2", () -> list.getAdapter().getItemCount() == 2);
        assertTrue(text(TestSupport.row(list, 1), R.id.tv_content).endsWith("已答10题，正确：10题 错误：0题"));
        // Both attempts shown in the list are also stored in the record table for this user.
        try (Cursor c = records.getContentResolver().query(ZhishiTopRecordTable.TABLE_URI, null, "user_id =? ", new String[]{user.id}, null)) {
            assertEquals(2, c.getCount());
        }

        TestSupport.row(list, 1).performClick();
        Intent old = shadowOf(records).getNextStartedActivity();
        assertEquals(first, old.getStringExtra("id"));
        // An old attempt is reopened with rightCount -1, and the result screen then shows no
        // points dialog.
        assertEquals(-1, old.getIntExtra("rightCount", 0));
        ZhishiTopResultActivity result = Robolectric.buildActivity(ZhishiTopResultActivity.class, old).setup().get();
        assertNull("no points dialog for an old attempt", ShadowAlertDialog.getLatestAlertDialog());
        assertNull("no records action from the records", result.findViewById(R.id.action_right));
        // The two submissions got different ids, so the check on first above cannot pass by
        // matching second.
        assertFalse(first.equals(second));
    }
}
