/*
 * Tests LyricsActivity as reached from the lyrics badge on the main screen's first card. Each test
 * writes the tag, video and lyrics fixtures, starts MainActivity, taps the badge and builds
 * LyricsActivity from the intent that tap started. The checks cover the lines read from the file,
 * the bracketed romanization and when it is made or hidden, the hint and bookmark toggles on each
 * row, reopening after the file is deleted with the romanization setting off, an empty file beside
 * another video's bookmark, and the shared reimport check.
 */
package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.ui.LyricsActivity;
import io.tm.k.dictation.ui.MainActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LyricsActivityTest extends AppTestBase {

    private static final String ID = "vid00000001";

    /** Starts the main screen and taps the lyrics badge of the first card. */
    private LyricsActivity openFromBadge() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        row(main.findViewById(R.id.lv), 0).findViewById(R.id.layout_lyrics).performClick();
        // The intent comes from the badge tap, so the activity receives exactly the extras the
        // main screen sets.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LyricsActivity.class.getName(), intent.getComponent().getClassName());
        LyricsActivity activity = Robolectric.buildActivity(LyricsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void badgeShowsDownloadedLinesWithHintAndBookmarkToggles() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video(ID, "Spring Rain", "Hana", 2));
        writeLyrics(ID, "1000,2000,봄비가 와요,Spring rain falls,bombiga wayo", "3000,1500,너를 불러,I call you,neoreul bulleo");

        LyricsActivity activity = openFromBadge();

        assertEquals("Spring Rain", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        // Opening the screen has stored both lines, which the reopen test relies on.
        assertEquals(2, app.getDBController().getLyricsItemsByVideoId(ID).size());
        RecyclerView lv = activity.findViewById(R.id.lv);
        assertEquals(2, lv.getAdapter().getItemCount());
        View line = row(lv, 0);
        assertEquals("봄비가 와요", text(line, R.id.text_lyrics_kr).getText().toString());
        assertEquals("[bombiga wayo]", text(line, R.id.text_lyrics_kr_romanize).getText().toString());
        assertEquals(View.VISIBLE, text(line, R.id.text_lyrics_kr_romanize).getVisibility());
        assertEquals(View.VISIBLE, text(line, R.id.text_lyrics_en).getVisibility());

        // Tapping a line hides its hint; tapping again brings it back.
        line.performClick();
        idle();
        assertEquals(View.GONE, text(row(lv, 0), R.id.text_lyrics_en).getVisibility());
        assertEquals(View.VISIBLE, text(row(lv, 1), R.id.text_lyrics_en).getVisibility());
        row(lv, 0).performClick();
        idle();
        assertEquals(View.VISIBLE, text(row(lv, 0), R.id.text_lyrics_en).getVisibility());

        // The bookmark toggle stores the line, and a second tap removes it.
        row(lv, 1).findViewById(R.id.button_bookmark).performClick();
        idle();
        assertTrue(app.getDBController().addedBookmark(ID + "_0001"));
        assertEquals("너를 불러", app.getDBController().getBookmarkItem(ID + "_0001").getKrLyrics());
        assertFalse(app.getDBController().addedBookmark(ID + "_0000"));
        row(lv, 1).findViewById(R.id.button_bookmark).performClick();
        idle();
        assertEquals(0, app.getDBController().getBookmarkItems().size());
    }

    @Test
    public void reopenedScreenUsesStoredLinesBookmarksAndTheSetting() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video(ID, "Spring Rain", "Hana", 2));
        // No stored romanization: it is made from the Korean, and only for lines with Hangul.
        write("storage/b/" + ID + ".lyrics.json", "{\"events\":["
                + "{\"tStartMs\":0,\"dDurationMs\":900,\"subtitle\":{\"ko\":\"봄\",\"en\":\"spring\"}},"
                + "{\"tStartMs\":900,\"dDurationMs\":900,\"subtitle\":{\"ko\":\"OK baby\",\"en\":\"OK baby\"}}]}");
        LyricsActivity first = openFromBadge();
        RecyclerView lv = first.findViewById(R.id.lv);
        // Made from the Korean: "봄" gives "[bom]". The second line, "OK baby", has no Hangul, so
        // its romanization row is hidden.
        assertEquals("[bom]", text(row(lv, 0), R.id.text_lyrics_kr_romanize).getText().toString());
        assertEquals(View.GONE, text(row(lv, 1), R.id.text_lyrics_kr_romanize).getVisibility());
        row(lv, 0).findViewById(R.id.button_bookmark).performClick();
        idle();

        // Reopened with the setting off and the download gone: the stored lines show, with the
        // bookmarked one marked and no romanization.
        app.getSPController().setSettingsKoreanRomanization(false);
        // With the file deleted, the rows can only come from what the first opening stored.
        assertTrue(new File(folder.getRoot(), "storage/b/" + ID + ".lyrics.json").delete());
        // Reusing the first screen's intent reopens the same video just as the badge would.
        LyricsActivity again = Robolectric.buildActivity(LyricsActivity.class, first.getIntent()).setup().get();
        idle();
        lv = again.findViewById(R.id.lv);
        assertEquals(2, lv.getAdapter().getItemCount());
        assertEquals(View.GONE, text(row(lv, 0), R.id.text_lyrics_kr_romanize).getVisibility());
        // The first row is the one bookmarked on the first screen, so it shows the "on" icon.
        assertEquals(R.drawable.ic_bookmark_on_blue_24, icon(row(lv, 0)));
        assertEquals(R.drawable.ic_bookmark_off_gray_24, icon(row(lv, 1)));
    }

    private static int icon(View row) {
        // The shadow reports which drawable resource the bookmark image was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.image_bookmark)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void nothingReadShowsNoBookmarksOfOtherVideos() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video(ID, "Spring Rain", "Hana", 2));
        // An empty lyrics file, plus a bookmark for a different video, so an empty list shows that
        // other videos' bookmarks are not listed.
        write("storage/b/" + ID + ".lyrics.json", "");
        app.getDBController().insertOrUpdateBookmarkItem(new BookmarkItem().setBookmarkId("vid00000009_0000")
                .setVideoId("vid00000009").setKrLyrics("다른").setEnLyrics("other"));

        LyricsActivity activity = openFromBadge();

        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.lv)).getAdapter().getItemCount());
    }

    @Test
    public void reimportKeepsEachBookmarkOnTheLineThatHoldsIt() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video(ID, "Spring Rain", "Hana", 3));
        // Opening from the badge must reimport the older stored revision and keep each bookmark on
        // its line.
        storeBookmarkedRevision(ID);

        openFromBadge();

        assertBookmarksFollowedTheirLines(ID);
    }
}
