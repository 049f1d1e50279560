/*
 * Drives PlayerActivity under Robolectric on one stored video whose three lyric lines are seeded
 * straight into the database. Playback time is fed through the YouTube player bridge, and word
 * cards are tapped as a user would tap them. Each test seeds the history row with a status, a
 * studied-line count and a best test time, opens the screen in a play mode, then alternates play,
 * which moves the player clock, and tap, which clicks the card for one word. Assertions read the
 * line counter, the popups and the result panel, plus the stored row where study progress and test
 * times land.
 */
package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieTask;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.LyricsItem;
import io.tm.k.dictation.data.VideoHistoryItem;
import io.tm.k.dictation.ui.PlayerActivity;

import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class PlayerActivityTest extends AppTestBase {
    private static final String ID = "vid00000001";
    /** Line i starts at 1 + 3i s and lasts 2 s. */
    private static final String[][] LINES = {
            {"나는 너를 좋아해", "I like you", "naneun neoreul joahae"}, {"정말 좋아", "really", "jeongmal joa"}, {"고마워", "thanks", "gomawo"}};

    /**
     * Holds the default Lottie executor only so restoreLottie can put it back.
     */
    private Executor lottieExecutor;
    /**
     * Set by open and read by every view helper; each call to open replaces it.
     */
    private PlayerActivity activity;
    /**
     * Bridge returned by readyPlayer; play and open send player events through it.
     */
    private YouTubePlayerBridge bridge;

    @Before
    public void loadLottieInPlace() {
        // Lottie reads its raw animations on a pool thread; in place keeps the main looper's order.
        lottieExecutor = LottieTask.EXECUTOR;
        LottieTask.EXECUTOR = Runnable::run;
    }

    @After
    public void restoreLottie() {
        // LottieTask.EXECUTOR is static, so it is put back for whatever runs after this test.
        LottieTask.EXECUTOR = lottieExecutor;
    }

    @Test
    public void studyTapsCardsLineByLineToTheResult() throws Exception {
        // Not started, nothing studied, no test time, opened in mode 0, the mode the main screen
        // sends for status 0.
        seed(0, 0, 0);
        open(0);
        play(0.5f);
        assertEquals(0, cards().getAdapter().getItemCount());
        play(1.5f);
        assertEquals("1 / 3", text(R.id.text_contents));
        assertEquals("I like you", text(R.id.text_lyrics));
        assertEquals(3, cards().getAdapter().getItemCount());

        tap("나는");
        assertEquals("1 combo", text(R.id.text_badge));
        // 좋아해 out of order after 나는 is wrong: the incorrect popup opens and the combo badge hides.
        tap("좋아해");
        assertEquals(View.VISIBLE, view(R.id.expand_popup_incorrect).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_badge).getVisibility());
        idle();
        view(R.id.expand_popup_incorrect).findViewById(R.id.button_try).performClick();
        idle();
        assertEquals(View.GONE, view(R.id.view_dim_result).getVisibility());
        // The combo restarts at 1, while 나는 stays placed, so 너를 then 좋아해 complete the line.
        tap("너를");
        assertEquals("1 combo", text(R.id.text_badge));
        tap("좋아해");
        assertEquals("2 combo", text(R.id.text_badge));
        assertEquals(View.VISIBLE, view(R.id.expand_popup_correct).getVisibility());
        assertEquals(1, stored().getStudyStatus());
        assertEquals(VideoHistoryItem.STATUS_STUDYING, stored().getStatus());

        idleFor(1000); // the correct animation ends and presses check
        assertEquals(View.GONE, view(R.id.expand_popup_correct).getVisibility());
        assertEquals("2 / 3", text(R.id.text_contents));
        answerLastTwoLines();

        assertEquals(VideoHistoryItem.STATUS_STUDYING_FINISHED, stored().getStatus());
        assertEquals(3, stored().getStudyStatus());
        View result = view(R.id.layout_result);
        assertEquals(View.VISIBLE, result.getVisibility());
        // The score is lines done over lines in the song.
        assertEquals("3/3", ((TextView) result.findViewById(R.id.text_result_score)).getText().toString());
        TextView challenge = result.findViewById(R.id.button_challenge);
        assertEquals(View.VISIBLE, challenge.getVisibility());
        // A finished study offers the test next.
        assertEquals(app.getString(R.string.button_challenge_test), challenge.getText().toString());
    }

    @Test
    public void nextAndPrevStayWithinStudiedLinesAndQuitCountsTheRest() throws Exception {
        // Status studying with one studied line, opened in mode 1.
        seed(1, 1, 0);
        open(1);
        view(R.id.button_finish).performClick();
        assertTrue(activity.isFinishing()); // no line done this time: closes without asking

        open(1);
        play(4.5f);
        assertEquals("2 / 3", text(R.id.text_contents));
        assertEquals(View.INVISIBLE, view(R.id.button_next).getVisibility());
        view(R.id.button_prev).performClick();
        idleFor(100);
        assertEquals("1 / 3", text(R.id.text_contents));
        assertEquals(View.VISIBLE, view(R.id.button_next).getVisibility());
        view(R.id.button_next).performClick();
        idleFor(100);
        assertEquals("2 / 3", text(R.id.text_contents));

        tap("정말");
        tap("좋아");
        idleFor(1000);
        view(R.id.button_finish).performClick();
        idleFor(500);
        assertEquals(View.VISIBLE, view(R.id.expand_popup_quit).getVisibility());
        assertEquals(String.format(app.getString(R.string.message_quit_study_sub), 1), text(R.id.text_quit_message_sub));
        view(R.id.button_quit).performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.layout_result).getVisibility());
        assertEquals("2/3", text(R.id.text_result_score));
        // Quitting after some progress shows the result, 2/3, instead of closing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bookmarkAsksTheGuideOnceThenToggles() throws Exception {
        seed(0, 0, 0);
        open(0);
        play(1.5f);
        String bookmarkId = Util.getBookmarkId(ID, 0);

        view(R.id.button_bookmark).performClick();
        idleFor(500);
        assertEquals(View.VISIBLE, view(R.id.expand_popup_guide).getVisibility());
        // Later closes the guide without saving, and the guide comes back on the next press.
        view(R.id.button_bookmark_later).performClick();
        idleFor(500);
        assertNull(app.getDBController().getBookmarkItem(bookmarkId));

        view(R.id.button_bookmark).performClick();
        idleFor(500);
        assertEquals(View.VISIBLE, view(R.id.expand_popup_guide).getVisibility());
        // Start saves a bookmark for the current line and turns the guide off in the preferences.
        view(R.id.button_bookmark_start).performClick();
        idleFor(1000);
        assertEquals(View.GONE, view(R.id.expand_popup_guide).getVisibility());
        assertEquals("I like you", app.getDBController().getBookmarkItem(bookmarkId).getEnLyrics());
        assertFalse(app.getSPController().isShowGuideBookmark());

        // With the guide off, the button toggles the stored bookmark at once, so this second save
        // press removes it.
        view(R.id.button_bookmark).performClick();
        idleFor(1000);
        assertEquals(View.GONE, view(R.id.expand_popup_guide).getVisibility());
        assertNull(app.getDBController().getBookmarkItem(bookmarkId));
    }

    @Test
    public void testRunsTheClockAndStoresTheFirstTime() throws Exception {
        // Status 2 with all three lines studied, opened in mode 3.
        seed(2, 3, 0);
        open(3);
        assertEquals(View.VISIBLE, view(R.id.layout_record).getVisibility());
        play(1.5f);
        idleFor(5000);
        assertEquals("00:05", text(R.id.chronometer));

        // In test mode a wrong tap brings neither the dim nor the incorrect popup.
        tap("좋아해");
        assertEquals(View.GONE, view(R.id.view_dim_result).getVisibility());
        assertEquals(View.GONE, view(R.id.expand_popup_incorrect).getVisibility());
        tap("나는");
        tap("너를");
        tap("좋아해");
        // A correct line moves on at once, with no correct popup.
        assertEquals("2 / 3", text(R.id.text_contents));
        assertEquals(View.GONE, view(R.id.expand_popup_correct).getVisibility());
        idleFor(1000);
        answerLastTwoLines();

        long time = stored().getTestStatus();
        // About 5 s waited plus the one-second waits here and in answerLastTwoLines comes to about
        // 7 s; the bound leaves room up to 10 s.
        assertTrue(String.valueOf(time), time >= 7000 && time < 10000);
        assertEquals(VideoHistoryItem.STATUS_TESTING, stored().getStatus());
        assertEquals(View.VISIBLE, view(R.id.layout_result).getVisibility());
        // With no earlier test time, the first-test message shows.
        assertEquals(app.getString(R.string.message_result_first_test_mode), text(R.id.text_result_message));
        assertEquals(Util.getTimeString(time), text(R.id.text_result_score));
    }

    @Test
    public void retestKeepsTheBetterTime() throws Exception {
        // A stored best of 60000 ms, shown as 1:00 on the record label.
        seed(2, 3, 60000);
        open(4);
        assertEquals(String.format(app.getString(R.string.format_best_record), "1:00"), text(R.id.text_test_record));
        runTest(10000);
        long better = stored().getTestStatus();
        // 10 s waited plus the 5 s in the quit popup would pass 15 s, so a time under 15 s shows
        // the popup time is not counted. It also beats the stored 1:00.
        assertTrue(String.valueOf(better), better >= 10000 && better < 15000);
        assertEquals(Util.getTimeString(better), text(R.id.text_result_score));
        assertEquals(String.format(app.getString(R.string.message_result_good_test_mode), "1:00"), text(R.id.text_result_message));

        view(R.id.layout_result).findViewById(R.id.button_try).performClick();
        idle();
        runTest(15000);
        // This run waited 15 s, so it is no better than the stored time and the best stays.
        assertEquals(better, stored().getTestStatus());
        assertEquals("0:1", text(R.id.text_result_score).substring(0, 3)); // this run's time, not the best
        assertNotEquals(Util.getTimeString(better), text(R.id.text_result_score));
        assertEquals(String.format(app.getString(R.string.message_result_fail_test_mode), Util.getTimeString(better)),
                text(R.id.text_result_message));
    }

    /** Waits on the first line, pauses in the quit popup and keeps testing, then answers every line. */
    private void runTest(long wait) {
        play(1.5f);
        idleFor(wait);
        // Finish during the test opens the quit popup, and the 5 s spent there is kept out of the
        // time.
        view(R.id.button_finish).performClick();
        idleFor(5000);
        assertEquals(View.VISIBLE, view(R.id.expand_popup_quit).getVisibility());
        view(R.id.button_quit_cancel).performClick();
        idle();
        for (int i = 0; i < LINES.length; i++) {
            play(1.5f + 3 * i);
            // Tapping the words in their Korean order answers the line correctly.
            for (String word : LINES[i][0].split(" ")) {
                tap(word);
            }
            idle();
        }
        assertEquals(View.VISIBLE, view(R.id.layout_result).getVisibility());
    }

    /** Plays to the second and third lines and taps their cards in order. */
    private void answerLastTwoLines() {
        play(4.5f);
        tap("정말");
        tap("좋아");
        idleFor(1000);
        play(7.5f);
        tap("고마워");
        idle();
    }

    /** The video and its lines stored as MainActivity stores them. */
    private void seed(int status, int studyStatus, long testStatus) throws Exception {
        // The history row is built from the same video JSON the list helper writes, then given the
        // status, studied-line count and best test time.
        app.getDBController().insertOrUpdateVideoHistoryItem(new VideoHistoryItem(new JSONObject(video(ID, "Spring Rain", "Hana", 3)))
                .setStatus(status).setStudyStatus(studyStatus).setTestStatus(testStatus));
        for (int i = 0; i < LINES.length; i++) {
            LyricsItem item = new LyricsItem(new JSONObject("{\"tStartMs\":" + (1000 + 3000 * i) + ",\"dDurationMs\":2000,\"subtitle\":{\"ko\":\""
                    + LINES[i][0] + "\",\"en\":\"" + LINES[i][1] + "\",\"rm\":\"" + LINES[i][2] + "\"}}"));
            // Id, video and index are set here, with the id taken from Util.getLyricsId.
            app.getDBController().insertOrUpdateLyricsItem(item.setLyricsId(Util.getLyricsId(ID, i)).setVideoId(ID).setIndex(i));
        }
    }

    private void open(int mode) {
        // The screen reads the video id and the play mode from these extras.
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("intent_play_id", ID).putExtra("intent_play_mode", mode);
        activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Robolectric adds the window as not shown: Lottie would wait to play and the chronometer to tick.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle();
        // A 30 s duration is sent before any play, longer than the last line's end at 9 s.
        bridge = readyPlayer(activity);
        bridge.sendVideoDuration("30");
        idle();
    }

    private void play(float seconds) {
        // The bridge takes time as a seconds string; idle runs the updates it starts.
        bridge.sendVideoCurrentTime(String.valueOf(seconds));
        idle();
    }

    /** Taps the word card showing this word (romanized after it), as a user would. */
    private void tap(String word) {
        RecyclerView lv = cards();
        for (int i = 0; i < lv.getAdapter().getItemCount(); i++) {
            View card = row(lv, i);
            // Cards read the word, a space and a bracket, so the prefix "좋아 [" cannot match a card
            // for 좋아해.
            if (((TextView) card.findViewById(R.id.text_lyrics)).getText().toString().startsWith(word + " [")) {
                // performClick fires even on a disabled view, so enabled is asserted first.
                assertTrue(card.isEnabled());
                card.performClick();
                return;
            }
        }
        // No card in the current line shows this word.
        throw new AssertionError("no card " + word);
    }

    private RecyclerView cards() {
        return activity.findViewById(R.id.lv);
    }

    private VideoHistoryItem stored() {
        return app.getDBController().getVideoHistoryItem(ID);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void withoutAVideoOrAReadyPlayerTheScreenCloses() throws Exception {
        // Without intent extras the screen closes during setup.
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertTrue(activity.isFinishing());

        seed(0, 0, 0);
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("intent_play_id", ID).putExtra("intent_play_mode", 0);
        // A seeded video but no readyPlayer: a back press closes the screen.
        activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noLineOrOneLineNeverStepsPastTheList() throws Exception {
        // No stored line: playback builds no cards, and finish closes the screen.
        app.getDBController().insertOrUpdateVideoHistoryItem(new VideoHistoryItem(new JSONObject(video(ID, "Spring Rain", "Hana", 3))));
        open(0);
        play(1.5f);
        assertEquals(0, cards().getAdapter().getItemCount());
        view(R.id.button_finish).performClick();
        assertTrue(activity.isFinishing());

        // One line under the test-mode setting: next shows, and has no line to move to.
        seed(0, 0, 0);
        app.getDBController().deleteLyricsItem(Util.getLyricsId(ID, 1));
        app.getDBController().deleteLyricsItem(Util.getLyricsId(ID, 2));
        // Under the test-mode preference, next shows even though no line is studied.
        app.getSPController().setTestMode(true);
        open(0);
        play(1.5f);
        assertEquals(View.VISIBLE, view(R.id.button_next).getVisibility());
        view(R.id.button_next).performClick();
        idleFor(100);
        // Next on the only line stays at 1 / 1.
        assertEquals("1 / 1", text(R.id.text_contents));
    }
}
