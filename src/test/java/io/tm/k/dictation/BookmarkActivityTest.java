/*
 * Robolectric tests of the bookmark list, opened the way a user reaches it: through the main
 * screen's bookmark button. open() loads two videos through MainActivity, stores three bookmarks
 * and starts the list with the intent that button fires. Synthetic touches at the centres of row
 * views drive taps, swipes and the more menu. The tests then check grouping by video, the hint
 * toggle, the delayed delete and its undo, how a pending delete is committed, and the play and
 * shuffle buttons, whose player screen play() inspects.
 */
package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.tm.k.dictation.common.DBController;
import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.ui.BookmarkActivity;
import io.tm.k.dictation.ui.BookmarkPlayerActivity;
import io.tm.k.dictation.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BookmarkActivityTest extends AppTestBase {

    /**
     * Each id is used both in the tag list's video rows and in the bookmark ids, so the list can
     * match bookmarks to video titles.
     */
    private static final String A = "vid00000001", B = "vid00000002";

    /**
     * Set in open() only after MainActivity has run, because the tests read the connection that
     * the set-up built.
     */
    private DBController db;

    /**
     * The main screen stores the two videos; three lines are bookmarked (two of A, one of B);
     * then the main screen's bookmark button opens the list.
     */
    private BookmarkActivity open() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video(A, "Spring Rain", "Hana", 2), video(B, "Blue Hour", "Minu", 1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        db = app.getDBController();
        bookmark(B, 0, "파란 시간", "Blue hour");
        bookmark(A, 1, "너를 불러", "I call you");
        bookmark(A, 0, "봄비가 와요", "Spring rain falls");
        main.findViewById(R.id.button_bookmark).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The list is built from the intent the button started, so the tests see whatever extras
        // the main screen passes.
        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private void bookmark(String videoId, int index, String kr, String en) {
        // Start is index times 2000 ms, so index 1 starts at 2000 ms; every bookmark lasts 2000 ms
        // and has the same bookmarkAt.
        db.insertOrUpdateBookmarkItem(new BookmarkItem().setBookmarkId(Util.getBookmarkId(videoId, index)).setVideoId(videoId)
                .setIndex(index).setStart(index * 2000L).setDuration(2000).setKrLyrics(kr).setEnLyrics(en).setRmLyrics("")
                .setBookmarkAt(1));
    }

    private static void touch(RecyclerView lv, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0; the event goes to the list,
        // so its item touch handling sees it as a real finger would.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        lv.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The view's bounds in the list's coordinates, after laying the list out. */
    private static Rect bounds(RecyclerView lv, int position, int id) {
        View view = row(lv, position).findViewById(id);
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        // The touch coordinates must be in the list's own space, so the view's drawing rect is
        // shifted by the offsets of its parents up to the list.
        lv.offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    private static void tap(RecyclerView lv, int position, int id) {
        Rect rect = bounds(lv, position, id);
        touch(lv, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        // Down and up at the same point with no move, so it counts as a tap and not a drag.
        touch(lv, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY());
        idle();
    }

    /** Drags the row's front 300 px to the left and lets it settle. */
    private static void swipe(RecyclerView lv, int position) {
        Rect rect = bounds(lv, position, R.id.layout_front);
        touch(lv, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        // Six 50 px moves out to 300 px, so the gesture passes the touch slop step by step before
        // the finger lifts.
        for (int dx = 50; dx <= 300; dx += 50) {
            touch(lv, MotionEvent.ACTION_MOVE, rect.centerX() - dx, rect.centerY());
        }
        touch(lv, MotionEvent.ACTION_UP, rect.centerX() - 300, rect.centerY());
        // 300 ms lets the row's settle animation finish before the next assertion.
        idleFor(300);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void bookmarksGroupByVideoToggleHintAndDeleteAfterUndoDelay() throws Exception {
        BookmarkActivity activity = open();
        RecyclerView lv = activity.findViewById(R.id.lv);
        View undo = activity.findViewById(R.id.expand_message);

        // Three rows: only the first row of each video shows a header. Row 0 puts the title in
        // text_section_first, row 1 is the same video so its header is gone, and row 2 starts Blue
        // Hour.
        assertEquals(3, lv.getAdapter().getItemCount());
        assertEquals("Spring Rain", text(row(lv, 0), R.id.text_section_first));
        assertEquals("봄비가 와요", text(row(lv, 0), R.id.text_lyrics_kr));
        assertEquals(View.GONE, row(lv, 1).findViewById(R.id.layout_section).getVisibility());
        assertEquals(View.VISIBLE, row(lv, 2).findViewById(R.id.layout_section).getVisibility());
        assertEquals("Blue Hour", text(row(lv, 2), R.id.text_section));
        assertEquals(View.GONE, undo.getVisibility());

        // A tap on a row hides its hint and stores that.
        tap(lv, 1, R.id.text_lyrics_kr);
        assertEquals(View.GONE, row(lv, 1).findViewById(R.id.text_lyrics_en).getVisibility());
        assertFalse(db.getBookmarkItem(A + "_0001").isShowHint());

        // Delete by swipe: the row goes at once, the undo message shows, Cancel brings it back.
        swipe(lv, 1);
        tap(lv, 1, R.id.button_bookmark);
        idleFor(300);
        assertEquals(2, lv.getAdapter().getItemCount());
        assertEquals("파란 시간", text(row(lv, 1), R.id.text_lyrics_kr));
        assertEquals(View.VISIBLE, undo.getVisibility());
        activity.findViewById(R.id.button_cancel).performClick();
        // Waiting past the undo delay shows that Cancel dropped the delete: all three bookmarks
        // are still stored.
        idleFor(4000);
        assertEquals(3, lv.getAdapter().getItemCount());
        assertEquals(View.GONE, undo.getVisibility());
        assertEquals(3, db.getBookmarkItems().size());

        // Without Cancel the delete is stored once the undo delay has passed.
        swipe(lv, 1);
        tap(lv, 1, R.id.button_bookmark);
        idleFor(2800);
        // At 2800 ms the bookmark is still stored, and it is gone 700 ms later, so the stored
        // delete happens between 2800 and 3500 ms after the tap.
        assertTrue(db.addedBookmark(A + "_0001"));
        idleFor(700);
        assertFalse(db.addedBookmark(A + "_0001"));
        assertEquals(2, lv.getAdapter().getItemCount());
        assertEquals(View.GONE, undo.getVisibility());
    }

    @Test
    public void pendingDeleteIsStoredByTheNextOptionAndByTheBackKey() throws Exception {
        BookmarkActivity activity = open();
        RecyclerView lv = activity.findViewById(R.id.lv);

        swipe(lv, 0);
        tap(lv, 0, R.id.button_bookmark);
        // Right after the first delete nothing has been written, because it waits behind the undo
        // message.
        assertEquals(3, db.getBookmarkItems().size());
        // A second delete while the message is open stores the first one.
        swipe(lv, 0);
        tap(lv, 0, R.id.button_bookmark);
        // After the first delete, row 0 is A_0001, so the second delete targets it; this commits
        // A_0000, and A_0001 stays pending.
        assertFalse(db.addedBookmark(A + "_0000"));
        assertTrue(db.addedBookmark(A + "_0001"));
        assertEquals(1, lv.getAdapter().getItemCount());

        // A full down and up pair, so the activity's back handling runs as it would for a real key
        // press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(db.addedBookmark(A + "_0001"));
        // The back key committed the pending A_0001 delete, which leaves only B's bookmark.
        assertEquals(1, db.getBookmarkItems().size());
    }

    @Test
    public void moreButtonOpensOptionsAndPlayStartsTheBookmarkPlayer() throws Exception {
        BookmarkActivity activity = open();
        RecyclerView lv = activity.findViewById(R.id.lv);

        tap(lv, 2, R.id.button_more);
        idleFor(300);
        // The more button opens the row the same way a swipe does: the back is shown and the front
        // slides left.
        assertEquals(View.VISIBLE, row(lv, 2).findViewById(R.id.layout_background).getVisibility());
        assertTrue(row(lv, 2).findViewById(R.id.layout_front).getTranslationX() < 0);
        // While a row is open, a tap elsewhere only closes it.
        tap(lv, 0, R.id.text_lyrics_kr);
        idleFor(300);
        assertEquals(0f, row(lv, 2).findViewById(R.id.layout_front).getTranslationX(), 0f);
        assertTrue(db.getBookmarkItem(A + "_0000").isShowHint());

        tap(lv, 2, R.id.button_more);
        idleFor(300);
        tap(lv, 2, R.id.button_play);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookmarkPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Row 2 is Blue Hour's only bookmark, so B_0000 travels in the "intent_bookmark" extra;
        // playing deletes nothing, so three bookmarks remain.
        BookmarkItem played = intent.getParcelableExtra("intent_bookmark");
        assertEquals(B + "_0000", played.getBookmarkId());
        assertEquals(3, db.getBookmarkItems().size());
    }

    /** Opens the player the button started and returns its list's lines, in its order. */
    private static List<String> play(Intent intent) {
        BookmarkPlayerActivity player = Robolectric.buildActivity(BookmarkPlayerActivity.class, intent).setup().get();
        idle();
        // The player's list and counter are checked only after the YouTube bridge reports ready,
        // plus 100 ms.
        readyPlayer(player);
        idleFor(100);
        RecyclerView lv = player.findViewById(R.id.lv);
        List<String> order = new ArrayList<>();
        for (int p = 0; p < lv.getAdapter().getItemCount(); p++) {
            order.add(text(row(lv, p), R.id.text_lyrics_kr));
        }
        // Whatever the order, the counter starts at "1/3" and the lyrics shown are those of the
        // list's first row.
        assertEquals("1/3", ((TextView) player.findViewById(R.id.text_contents)).getText().toString());
        assertEquals(order.get(0), ((TextView) player.findViewById(R.id.text_lyrics_kr)).getText().toString());
        return order;
    }

    @Test
    public void playAllPlaysInListOrderAndShufflePlaysAllInNewOrders() throws Exception {
        BookmarkActivity activity = open();
        List<String> listOrder = Arrays.asList("봄비가 와요", "너를 불러", "파란 시간");

        activity.findViewById(R.id.button_play).performClick();
        assertEquals(listOrder, play(shadowOf(activity).getNextStartedActivity()));

        // Every shuffle plays the same three from the first of its order; the orders differ.
        Set<List<String>> orders = new HashSet<>();
        // Up to 20 shuffles, stopping as soon as a second distinct order appears; each order must
        // hold the same three lines as the list.
        for (int i = 0; i < 20 && orders.size() < 2; i++) {
            activity.findViewById(R.id.button_shuffle).performClick();
            List<String> order = play(shadowOf(activity).getNextStartedActivity());
            assertEquals(new HashSet<>(listOrder), new HashSet<>(order));
            orders.add(order);
        }
        assertEquals(2, orders.size());
    }
}
