/*
 * Runs ListeningPlayerActivity under Robolectric and drives its player through the bridge, sending
 * readiness, a duration and current times as the player would. Each test first writes the tag,
 * video and lyrics fixtures, then starts MainActivity so the rows are stored, then opens the
 * player with the video id. The checks cover which line shows as time passes, the previous/next
 * and list jumps, the first-time bookmark guide, the result panel at the end and its launch of
 * study mode, reimport on a higher revision, and closing when there is nothing to play.
 */
package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import io.tm.k.dictation.common.DBController;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.ui.ListeningPlayerActivity;
import io.tm.k.dictation.ui.MainActivity;
import io.tm.k.dictation.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListeningPlayerActivityTest extends AppTestBase {

    private static final String ID = "vid00000001";

    private ListeningPlayerActivity activity;

    /** The main screen stores the video rows (and flags new lyrics); the mode popup passes the id only. */
    private void open(String videoId) {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Intent intent = new Intent(app, ListeningPlayerActivity.class).putExtra("intent_play_id", videoId);
        activity = Robolectric.buildActivity(ListeningPlayerActivity.class, intent).setup().get();
        idle();
    }

    /**
     * A 12 s duration leaves room after the last line, which ends at 9 s (7000 + 2000 ms); the end
     * test then sends 12.
     */
    private YouTubePlayerBridge play() {
        YouTubePlayerBridge bridge = readyPlayer(activity);
        bridge.sendVideoDuration("12");
        idle();
        return bridge;
    }

    /**
     * Each time is followed by idle so the activity handles that tick before the next one arrives.
     */
    private static void at(YouTubePlayerBridge bridge, String... seconds) {
        for (String second : seconds) {
            bridge.sendVideoCurrentTime(second);
            idle();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // 300 ms lets delayed UI work from the click settle before the test reads the screen.
        idleFor(300);
    }

    private void threeLines() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video(ID, "Spring Rain", "Hana", 3));
        // Each line is start ms, duration ms, Korean, English and romanization; the romanized text
        // shows in brackets below.
        writeLyrics(ID, "1000,2000,봄비가 와요,Spring rain falls,bombiga wayo", "4000,2000,너를 불러,I call you,neoreul bulleo",
                "7000,2000,안녕,Goodbye,annyeong");
    }

    @Test
    public void linesFollowPlaybackAndTheEndOffersStudy() throws Exception {
        threeLines();
        open(ID);
        // Opening the player has already stored the three lines from the file.
        assertEquals(3, app.getDBController().getLyricsItemsByVideoId(ID).size());
        YouTubePlayerBridge bridge = play();

        // At 0.9 s the first line shows even though it starts at 1.0 s.
        at(bridge, "0.9");
        assertEquals("봄비가 와요", text(R.id.text_lyrics_kr));
        assertEquals("[bombiga wayo]", text(R.id.text_lyrics_kr_romanize));
        assertEquals("너를 불러", text(R.id.text_next_item));
        // The line ends 300 ms early (2.7 s); the tick after that moves on.
        at(bridge, "2.6", "2.8", "2.9");
        assertEquals("너를 불러", text(R.id.text_lyrics_kr));
        assertEquals("2/3", text(R.id.text_contents));

        tap(R.id.button_next);
        assertEquals("안녕", text(R.id.text_lyrics_kr));
        // On the last line the next button hides and the no-next card shows instead.
        assertEquals(View.INVISIBLE, shown(R.id.button_next));
        assertEquals(View.VISIBLE, shown(R.id.layout_no_next));
        tap(R.id.button_hint);
        assertEquals(View.GONE, shown(R.id.text_lyrics_en));

        // The first bookmark tap shows the guide; "later" stores nothing and keeps the guide.
        tap(R.id.button_bookmark);
        assertEquals(View.VISIBLE, shown(R.id.expand_popup_guide));
        tap(R.id.button_bookmark_later);
        assertEquals(0, app.getDBController().getBookmarkItems().size());
        tap(R.id.button_bookmark);
        tap(R.id.button_bookmark_start);
        assertEquals(View.GONE, shown(R.id.expand_popup_guide));
        // The bookmark is stored under the video id plus "_0002", the index of the third line.
        assertEquals("안녕", app.getDBController().getBookmarkItem(ID + "_0002").getKrLyrics());
        assertFalse(app.getSPController().isShowGuideBookmark());

        at(bridge, "12");
        // The result panel is checked only after a further second of idling.
        idleFor(1000);
        assertEquals(View.VISIBLE, shown(R.id.layout_result));
        assertEquals(app.getString(R.string.button_challenge_study_mode), text(R.id.button_challenge));
        // Back keeps the screen while the result is up; the result's buttons decide.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        tap(R.id.button_challenge);
        // Study mode is the PlayerActivity started with the same video id and mode 0.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ID, next.getStringExtra("intent_play_id"));
        assertEquals(0, next.getIntExtra("intent_play_mode", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jumpsStayWithinTheLinesAndTheBookmarkToggles() throws Exception {
        threeLines();
        open(ID);
        YouTubePlayerBridge bridge = play();
        at(bridge, "0.9");
        // The first line has no previous one, so its button is hidden.
        assertEquals(View.INVISIBLE, shown(R.id.button_prev));

        // The list opens in place of the up-next card; a row jumps to its line.
        tap(R.id.layout_up_next);
        assertEquals(View.GONE, shown(R.id.layout_next_item));
        RecyclerView lv = activity.findViewById(R.id.lv);
        assertEquals("너를 불러", ((TextView) row(lv, 1).findViewById(R.id.text_lyrics_kr)).getText().toString());
        // A list row jumps straight to its line, the third here, so the counter reads 3/3.
        row(lv, 2).performClick();
        idle();
        assertEquals("3/3", text(R.id.text_contents));
        tap(R.id.button_prev);
        assertEquals("너를 불러", text(R.id.text_lyrics_kr));
        tap(R.id.layout_up_next);
        assertEquals(View.VISIBLE, shown(R.id.layout_next_item));
        assertEquals("안녕", text(R.id.text_next_item));

        // Once the guide is off, the button adds and removes the line's bookmark directly.
        app.getSPController().setShowGuideBookmark(false);
        tap(R.id.button_bookmark);
        assertTrue(app.getDBController().addedBookmark(ID + "_0001"));
        tap(R.id.button_bookmark);
        assertFalse(app.getDBController().addedBookmark(ID + "_0001"));
    }

    @Test
    public void storedLinesServeUntilARevisionReimportsThem() throws Exception {
        threeLines();
        open(ID);
        DBController db = app.getDBController();
        // A bookmark on the third line, index 2, is what the reimport below has to move.
        db.insertOrUpdateBookmarkItem(new BookmarkItem(db.getLyricsItem(ID + "_0002")));
        activity.finish();

        // A changed file alone is not read again: the stored lines serve.
        writeLyrics(ID, "1000,2000,봄비가 와요,Spring rain falls,bombiga wayo", "7500,2000,새 안녕,New goodbye,sae annyeong");
        open(ID);
        // Still three lines, though the file now holds two: no revision change means the file was
        // not read again.
        assertEquals("1 / 3", text(R.id.text_contents));
        activity.finish();

        // A higher revision reimports: the vanished line goes, the bookmark is saved onto the line over it.
        writeVideos("Recommend", video(ID, "Spring Rain", "Hana", 2).replace("\"revision\":1", "\"revision\":2"));
        open(ID);
        assertEquals("1 / 2", text(R.id.text_contents));
        assertEquals(2, db.getLyricsItemsByVideoId(ID).size());
        // The bookmark that was on index 2 is now stored on index 1, whose new line starts at 7.5
        // s.
        assertEquals("새 안녕", db.getBookmarkItem(ID + "_0001").getKrLyrics());
        assertFalse(db.getVideoHistoryItem(ID).isLyricsNeedUpdate());
    }

    @Test
    public void nothingToPlayClosesTheScreen() throws Exception {
        // Built with no video id at all, the activity closes during setup.
        activity = Robolectric.buildActivity(ListeningPlayerActivity.class).setup().get();
        assertTrue(activity.isFinishing());

        writeTags("Recommend");
        // The same video with an empty lyrics URL also closes the screen.
        writeVideos("Recommend", video(ID, "Spring Rain", "Hana", 3).replace("gs://b/" + ID + ".lyrics.json", ""));
        open(ID);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fewOrNoLinesNeverStepOutsideTheList() throws Exception {
        // The lyrics can't be read: back closes before the player is ready, and playback ticks pass.
        writeTags("Recommend");
        // No lyrics file is written for this video, so the lyrics cannot be read.
        writeVideos("Recommend", video(ID, "Spring Rain", "Hana", 1));
        open(ID);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        open(ID);
        // Playback ticks with no lines must not close the screen.
        at(play(), "0.9", "3");
        assertFalse(activity.isFinishing());

        // A single line has neither a previous nor a next one.
        writeLyrics(ID, "1000,2000,봄비가 와요,Spring rain falls,bombiga wayo");
        open(ID);
        at(play(), "0.9");
        assertEquals("봄비가 와요", text(R.id.text_lyrics_kr));
        assertEquals(View.INVISIBLE, shown(R.id.button_prev));
        assertEquals(View.INVISIBLE, shown(R.id.button_next));
    }

    @Test
    public void reimportKeepsEachBookmarkOnTheLineThatHoldsIt() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video(ID, "Spring Rain", "Hana", 3));
        // The stored lines and bookmarks come from an older revision, so opening the player
        // triggers a reimport.
        storeBookmarkedRevision(ID);

        open(ID);

        assertBookmarksFollowedTheirLines(ID);
    }
}
