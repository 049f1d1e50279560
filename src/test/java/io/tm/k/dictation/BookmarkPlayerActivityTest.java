package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.data.LyricsItem;
import io.tm.k.dictation.ui.BookmarkPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BookmarkPlayerActivityTest extends AppTestBase {

    private BookmarkPlayerActivity activity;

    /** A bookmarked line as the lyrics screens store it: line index of the video, from startMs for 2 s. */
    private void bookmark(String videoId, int index, long startMs, String kr, String en) {
        LyricsItem line = new LyricsItem().setLyricsId(Util.getLyricsId(videoId, index)).setVideoId(videoId).setIndex(index)
                .setStart(startMs).setDuration(2000).setKrLyrics(kr).setEnLyrics(en).setRmLyrics("");
        app.getDBController().insertOrUpdateBookmarkItem(new BookmarkItem(line));
    }

    /** Three bookmarks in list order: two lines of one video, then a line of another. */
    private void threeBookmarks() {
        bookmark("vid00000001", 0, 1000, "봄비가 와요", "Spring rain falls");
        bookmark("vid00000001", 2, 7400, "안녕", "Goodbye");
        bookmark("vid00000002", 1, 12600, "너를 불러", "I call you");
    }

    /** Opens the player as the bookmark list's play option does; the extra travels through a parcel. */
    private YouTubePlayerBridge open(int position) {
        Intent intent = new Intent(app, BookmarkPlayerActivity.class)
                .putExtra("intent_bookmark", app.getDBController().getBookmarkItems().get(position));
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        activity = Robolectric.buildActivity(BookmarkPlayerActivity.class, intent).setup().get();
        idle();
        YouTubePlayerBridge bridge = readyPlayer(activity);
        idleFor(100);
        return bridge;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String lastUrl() {
        return shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadedUrl();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idleFor(300);
    }

    private int bookmarks() {
        return app.getDBController().getBookmarkItems().size();
    }

    @Test
    public void playsEachClipFromItsStartWithItsLyrics() throws Exception {
        threeBookmarks();

        YouTubePlayerBridge bridge = open(1);
        assertEquals("javascript:loadVideo('vid00000001',0.0)", lastUrl());
        assertEquals("안녕", text(R.id.text_lyrics_kr));
        assertEquals("2/3", text(R.id.text_contents));
        assertEquals("너를 불러", text(R.id.text_next_item));
        // Once the video reports its length it jumps to the clip (7.4 s to the whole second) ...
        bridge.sendStateChange("PLAYING");
        bridge.sendVideoDuration("30");
        idle();
        assertEquals("javascript:seekTo(7.0)", lastUrl());
        // ... and pauses 200 ms before the clip ends (9.4 s).
        bridge.sendVideoCurrentTime("9.2");
        idle();
        assertEquals("javascript:pauseVideo()", lastUrl());

        // The up-next card plays the next clip, from the other video.
        tap(R.id.button_next_item_play);
        assertEquals("javascript:loadVideo('vid00000002',0.0)", lastUrl());
        assertEquals("3/3", text(R.id.text_contents));
        assertEquals(View.VISIBLE, shown(R.id.layout_no_next));
        bridge.sendVideoDuration("30");
        idle();
        assertEquals("javascript:seekTo(13.0)", lastUrl());
        tap(R.id.button_prev);
        assertEquals("안녕", text(R.id.text_lyrics_kr));

        // A row of the list jumps to its clip; tapping the clip already playing reloads nothing.
        tap(R.id.layout_up_next);
        RecyclerView lv = activity.findViewById(R.id.lv);
        row(lv, 0).performClick();
        idleFor(100);
        assertEquals("봄비가 와요", text(R.id.text_lyrics_kr));
        assertEquals(View.INVISIBLE, shown(R.id.button_prev));
        bridge.sendVideoDuration("30");
        idle();
        row(lv, 0).performClick();
        idleFor(100);
        assertEquals("javascript:seekTo(1.0)", lastUrl());
    }

    @Test
    public void theBookmarkButtonDeletesAfterTheUndoDelay() throws Exception {
        threeBookmarks();
        open(0);

        // Cancel, or the bookmark button again, keeps it past the delay.
        tap(R.id.button_bookmark);
        assertEquals(View.VISIBLE, shown(R.id.expand_message));
        tap(R.id.button_cancel);
        tap(R.id.button_bookmark);
        tap(R.id.button_bookmark);
        idleFor(4000);
        assertEquals(3, bookmarks());

        // The timeout deletes it and plays the next one.
        tap(R.id.button_bookmark);
        idleFor(3000);
        assertEquals(View.GONE, shown(R.id.expand_message));
        assertFalse(app.getDBController().addedBookmark("vid00000001_0000"));
        assertEquals("안녕", text(R.id.text_lyrics_kr));
        assertEquals("1/2", text(R.id.text_contents));

        // Next while the message shows deletes at once and moves on.
        tap(R.id.button_bookmark);
        tap(R.id.button_next);
        assertEquals(1, bookmarks());
        assertEquals("너를 불러", text(R.id.text_lyrics_kr));

        // Deleting the last one closes the screen.
        tap(R.id.button_bookmark);
        assertFalse(activity.isFinishing());
        idleFor(3000);
        assertEquals(0, bookmarks());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBeforeThePlayerIsReadyClosesTheScreen() throws Exception {
        threeBookmarks();
        Intent intent = new Intent(app, BookmarkPlayerActivity.class)
                .putExtra("intent_bookmark", app.getDBController().getBookmarkItems().get(0));
        activity = Robolectric.buildActivity(BookmarkPlayerActivity.class, intent).setup().get();

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }
}
