/*
 * Checks the settings screen under Robolectric. One test reads and flips the three switches and
 * confirms each new value reaches SPController. The other drives the confirmation popup shared by
 * "delete all bookmarks" and "reset all progress": cancel changes nothing, and confirm applies
 * only the chosen action. State is seeded through the app's controllers before the activity is
 * built, so the screen must show stored values as soon as it is created.
 */
package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import io.tm.k.dictation.base.ExpandLayout;
import io.tm.k.dictation.common.DBController;
import io.tm.k.dictation.common.SPController;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.data.VideoHistoryItem;
import io.tm.k.dictation.ui.MainActivity;
import io.tm.k.dictation.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestBase {

    private SettingsActivity openFromMain() throws Exception {
        // The main screen gets one tag to load before its settings button is used.
        writeTags("Recommend");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.button_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The recorded intent is used as-is, with no Parcel round trip.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    private static boolean checked(SettingsActivity activity, int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    private static boolean deletePopupOpen(SettingsActivity activity) {
        return ((ExpandLayout) activity.findViewById(R.id.expand_popup_delete)).isExpanded();
    }

    @Test
    public void switchesShowAndSaveSettingsAndVersionIsShown() throws Exception {
        SPController sp = app.getSPController();
        // Romanization starts on and the other two start off, so each click below flips a known
        // value.
        sp.setSettingsKoreanRomanization(true);
        sp.setSettingsCardAnimation(false);
        sp.setTestMode(false);
        SettingsActivity activity = openFromMain();

        assertTrue(checked(activity, R.id.switch_korean_romanization));
        assertFalse(checked(activity, R.id.switch_card_animation));
        assertFalse(checked(activity, R.id.switch_test_mode));
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.text_version)).getText().toString());

        // performClick toggles a Switch and runs its listener at once, so the stored values are
        // checked with no idling in between.
        activity.findViewById(R.id.switch_korean_romanization).performClick();
        activity.findViewById(R.id.switch_card_animation).performClick();
        activity.findViewById(R.id.switch_test_mode).performClick();
        assertFalse(sp.isSettingsKoreanRomanization());
        assertTrue(sp.isSettingsCardAnimation());
        assertTrue(sp.isTestMode());
    }

    @Test
    public void deletePopupDeletesBookmarksOrResetsProgressOnlyWhenConfirmed() throws Exception {
        DBController db = app.getDBController();
        // The status, study status and test status are all non-zero, so a reset must zero all
        // three while the title survives.
        db.insertOrUpdateVideoHistoryItem(new VideoHistoryItem().setVideoId("vid00000001").setTitle("Spring Rain")
                .setStatus(3).setStudyStatus(4).setTestStatus(65000L).setHistoryAt(1L));
        db.insertOrUpdateBookmarkItem(new BookmarkItem().setBookmarkId("vid00000001_0").setVideoId("vid00000001"));
        // Built directly, without the main screen, since this test needs nothing from it.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();

        // Cancel closes the popup and deletes nothing
        activity.findViewById(R.id.button_delete_all_bookmarks).performClick();
        assertTrue(deletePopupOpen(activity));
        assertEquals("Delete all bookmarks?", ((TextView) activity.findViewById(R.id.text_delete_message)).getText().toString());
        activity.findViewById(R.id.button_delete_cancel).performClick();
        // Gives the looper 500 ms before the popup is checked as closed.
        idleFor(500);
        assertFalse(deletePopupOpen(activity));
        assertEquals(1, db.getBookmarkItems().size());

        activity.findViewById(R.id.button_delete_all_bookmarks).performClick();
        activity.findViewById(R.id.button_delete).performClick();
        idleFor(500);
        assertFalse(deletePopupOpen(activity));
        assertEquals(0, db.getBookmarkItems().size());
        // Deleting bookmarks leaves the history's status of 3 untouched; only the reset clears it.
        assertEquals(3, db.getVideoHistoryItem("vid00000001").getStatus());

        activity.findViewById(R.id.button_reset_all_progress).performClick();
        assertEquals("Reset all progress?", ((TextView) activity.findViewById(R.id.text_delete_message)).getText().toString());
        // The reset is read back with no idling, so the database change must happen inside the
        // click.
        activity.findViewById(R.id.button_delete).performClick();
        VideoHistoryItem reset = db.getVideoHistoryItem("vid00000001");
        assertEquals("Spring Rain", reset.getTitle());
        assertEquals(0, reset.getStatus());
        assertEquals(0, reset.getStudyStatus());
        assertEquals(0L, reset.getTestStatus());
    }
}
