/*
 * Drives MainActivity under Robolectric against tag lists, per-tag video lists and lyric files
 * written through the inherited helpers, then checks the chips, cards and popups, and what lands
 * in the app's database and preferences. Each test seeds storage first, through writeTags,
 * writeVideos and writeLyrics or rows put straight into the DB controller. It then calls start,
 * which builds the activity and idles so the loading it starts has finished before any view is
 * read. Taps go through tap, which also waits out the popup animations. Several tests call start a
 * second time on the same app object to show that a choice outlives the activity.
 */
package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.tm.k.dictation.base.ExpandLayout;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.data.LyricsItem;
import io.tm.k.dictation.data.TagItem;
import io.tm.k.dictation.data.VideoHistoryItem;
import io.tm.k.dictation.ui.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * setup carries the activity to the resumed, visible state; the idle after it lets the tag and
     * list loading finish before the caller reads any view.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The id must name a TextView inside the row, or the cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a view and lets the storage stand-in, the tasks and the popup animations finish. */
    private static void tap(View view) {
        view.performClick();
        idleFor(500);
    }

    /** A row the app already knows, with its local progress. */
    private void stored(String id, int status, int studyStatus, long testStatus) {
        // The title is set to the id. That is why a stored card shows its id as its title even
        // when the list gives another title, as in startShowsTagsAndTheRecommendList. Lyrics
        // version 1 and a cleared update flag are written with the progress values that the badge,
        // the filters and the mode popup read back.
        app.getDBController().insertOrUpdateVideoHistoryItem(new VideoHistoryItem().setVideoId(id).setTitle(id)
                .setStatus(status).setStudyStatus(studyStatus).setTestStatus(testStatus).setLyricsVersion(1).setLyricsNeedUpdate(false));
    }

    /** Whether the chip is highlighted; a highlighted chip, and only that one, is bold. */
    private static boolean selected(MainActivity activity, int chip) {
        // Chip positions count only the chips the tag adapter holds, so a hidden tag takes no
        // position.
        TextView text = row(activity.findViewById(R.id.lv_tag), chip).findViewById(R.id.text_tag);
        // Highlight is judged by the white text colour. The next line then requires bold to agree,
        // so a chip that is white but not bold, or bold but not white, fails here.
        boolean white = text.getCurrentTextColor() == ContextCompat.getColor(activity, R.color.white_a_100);
        assertEquals(white, text.getTypeface().getStyle() == Typeface.BOLD);
        return white;
    }

    /**
     * Joins every card title in adapter order with commas and no spaces, e.g. cards s0 and s1 give
     * "s0,s1". An empty adapter gives an empty string.
     */
    private static String cards(MainActivity activity) {
        RecyclerView cards = activity.findViewById(R.id.lv);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            titles.append(i == 0 ? "" : ",").append(text(row(cards, i), R.id.text_title));
        }
        return titles.toString();
    }

    /**
     * Uses the expanded state of the mode popup as the sign that opening a card reached the study
     * or test choice.
     */
    private static boolean modePopupShown(MainActivity activity) {
        return ((ExpandLayout) activity.findViewById(R.id.expand_popup_mode)).isExpanded();
    }

    @Test
    public void startShowsTagsAndTheRecommendList() throws Exception {
        writeTags("Dance", "Recommend");
        writeVideos("Recommend", video("vid00000001", "Spring Rain", "Hana", 4), video("vid00000002", "Blue Hour", "Minu", 0));
        // Only the first video gets a stored row; its two studied lines feed the status badge. The
        // second video has no row until start creates one.
        stored("vid00000001", 1, 2, 0);

        MainActivity activity = start();

        RecyclerView tags = activity.findViewById(R.id.lv_tag);
        assertEquals("Dance", text(row(tags, 0), R.id.text_tag));
        assertEquals("Recommend", text(row(tags, 1), R.id.text_tag));
        assertTrue(selected(activity, 1));
        RecyclerView cards = activity.findViewById(R.id.lv);
        assertEquals(2, cards.getAdapter().getItemCount());
        View first = row(cards, 0);
        assertEquals("vid00000001", text(first, R.id.text_title));
        assertEquals("Hana", text(first, R.id.text_description));
        // 3:12 is the duration string inside each entry the video helper writes, so blanking it,
        // as in the next test, hides the field.
        assertEquals("3:12", text(first, R.id.text_duration));
        assertEquals("4", text(first, R.id.text_lyrics));
        // The status label is the stored studyStatus over the video's line count: 2 of the 4
        // passed to video.
        assertEquals("Studying 2/4", text(first, R.id.text_status));
        View thumbnail = first.findViewById(R.id.image_thumbnail_round);
        // Height follows width at 16:9 with integer division, e.g. a width of 320 gives 320 / 16 *
        // 9 = 180.
        assertEquals(thumbnail.getMeasuredWidth() / 16 * 9, thumbnail.getMeasuredHeight());
        View second = row(cards, 1);
        assertEquals("Blue Hour", text(second, R.id.text_title));
        // With zero lines the lyric count leaves the layout entirely, while the status is only
        // made invisible and keeps its space.
        assertEquals(View.GONE, second.findViewById(R.id.layout_lyrics).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.layout_status).getVisibility());
        // Start created a row for the video it had not seen and flagged its lyrics for download.
        assertTrue(app.getDBController().getVideoHistoryItem("vid00000002").isLyricsNeedUpdate());
        List<TagItem> stored = app.getDBController().getTagItems();
        assertEquals(2, stored.size());
        // The first row read back carries tag index 1, so the numbering here does not start at 0.
        assertEquals(1, stored.get(0).getTagIndex());
    }

    @Test
    public void knownTagsKeepTheirIdIndexAndShowButTakeTheNewUrl() throws Exception {
        // Two rows exist before start: OLD, which the new tag file does not list, and DANCE, which
        // is hidden, has index 7 and a stale URL, and has a lowercase name where the file says
        // Dance.
        app.getDBController().insertOrUpdateTagItem(new TagItem().setTagId("OLD").setTagName("Old")
                .setTagUrl("gs://b/Old.json").setTagIndex(1).setTagShow(true));
        app.getDBController().insertOrUpdateTagItem(new TagItem().setTagId("DANCE").setTagName("dance")
                .setTagUrl("gs://b/before.json").setTagIndex(7).setTagShow(false));
        writeTags("Dance", "Recommend");
        writeVideos("Recommend", video("vid00000001", "Spring Rain", "Hana", 4));

        MainActivity activity = start();

        List<TagItem> tags = app.getDBController().getTagItems();
        // No row is deleted. The two stored tags plus the new Recommend make 3, read back in index
        // order 1, 3, 7.
        assertEquals(3, tags.size());
        assertEquals("Old", tags.get(0).getTagName());
        TagItem recommend = tags.get(1);
        assertEquals("Recommend", recommend.getTagName());
        // A tag without a stored row gets a fresh 32-character id, index 3, and is shown.
        assertEquals(32, recommend.getTagId().length());
        assertEquals(3, recommend.getTagIndex());
        assertTrue(recommend.isTagShow());
        TagItem dance = tags.get(2);
        assertEquals("DANCE", dance.getTagId());
        assertEquals(7, dance.getTagIndex());
        assertFalse(dance.isTagShow());
        // The URL now comes from the file, while the stored id, index and hidden flag are left as
        // they were.
        assertEquals("gs://b/Dance.json", dance.getTagUrl());
        // The hidden tag gets no chip; Recommend is selected and its list shown.
        RecyclerView chips = activity.findViewById(R.id.lv_tag);
        // Old keeps chip 0 and Recommend takes chip 1, so the hidden Dance leaves two chips.
        assertEquals(2, chips.getAdapter().getItemCount());
        assertTrue(selected(activity, 1));
        assertEquals("Spring Rain", cards(activity));
    }

    @Test
    public void tappingAnotherTagHighlightsItAndLoadsItsList() throws Exception {
        writeTags("Dance", "Recommend");
        // The Recommend entry has its duration string blanked, so its card starts with the
        // duration view gone.
        writeVideos("Recommend", video("vid00000001", "Spring Rain", "Hana", 4).replace("3:12", ""));
        writeVideos("Dance", video("vid00000003", "Step", "Ryu", 2), video("vid00000004", "Jump", "Ryu", 2));
        MainActivity activity = start();
        RecyclerView cards = activity.findViewById(R.id.lv);
        assertEquals(View.GONE, row(cards, 0).findViewById(R.id.text_duration).getVisibility());

        // Chip 0 is Dance, because Dance is written first.
        tap(row(activity.findViewById(R.id.lv_tag), 0));

        assertTrue(selected(activity, 0));
        assertFalse(selected(activity, 1));
        assertEquals("Step,Jump", cards(activity));
        // Each Dance card shows 3:12 and is visible, so the blank duration on the earlier list
        // leaves no row with its duration hidden.
        for (int i = 0; i < 2; i++) {
            assertEquals("3:12", text(row(cards, i), R.id.text_duration));
            assertEquals(View.VISIBLE, row(cards, i).findViewById(R.id.text_duration).getVisibility());
        }
    }

    @Test
    public void aTagListThatCannotBeReadEndsInTheEmptyList() throws Exception {
        // Recommend has no video list written, so loading it fails. The loading view must still go
        // away and the empty view show.
        writeTags("Recommend");
        MainActivity activity = start();

        assertEquals(View.GONE, activity.findViewById(R.id.layout_loading).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty_video).getVisibility());
    }

    @Test
    public void filterChoiceFiltersTheCardsAndSurvivesARestart() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video("s0", "A", "x", 2), video("s1", "B", "x", 2));
        // s1 is the only video with a stored row: status 1 with one studied line.
        stored("s1", 1, 1, 0);
        MainActivity activity = start();

        tap(activity.findViewById(R.id.layout_sel_filter));
        ExpandLayout popup = activity.findViewById(R.id.expand_popup_filter);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The badge view is taken from the first card of the unfiltered list, before the radio
        // click changes the data.
        View badge = ((RecyclerView) activity.findViewById(R.id.lv)).getChildAt(0).findViewById(R.id.layout_lyrics);
        activity.findViewById(R.id.radio_filter_study).performClick();
        // A badge tapped before the filtered list is laid out has no position yet: nothing opens.
        badge.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once the popup animation ends, the filtered list is laid out and only s1, whose status
        // is 1, remains under Studying.
        idleFor(500);

        assertEquals(View.GONE, popup.getVisibility());
        assertEquals("s1", cards(activity));
        assertEquals("Studying", ((TextView) activity.findViewById(R.id.text_filter_type)).getText().toString());

        // A fresh activity on the same app object restores both the filter and its label, so the
        // choice is stored outside the activity.
        MainActivity again = start();
        assertEquals("s1", cards(again));
        assertEquals("Studying", ((TextView) again.findViewById(R.id.text_filter_type)).getText().toString());
    }

    @Test
    public void eachFilterKeepsItsStatus() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video("s0", "A", "x", 2), video("s1", "B", "x", 2),
                video("s2", "C", "x", 2), video("s3", "D", "x", 2));
        // s0, s1 and s2 get a status and studyStatus equal to their number.
        for (int s = 0; s < 3; s++) {
            stored("s" + s, s, s, 0);
        }
        // s3 gets status 3, two studied lines and a 5000 ms test time.
        stored("s3", 3, 2, 5000);
        MainActivity activity = start();
        // Before any filter is chosen, every card is listed in file order.
        assertEquals("s0,s1,s2,s3", cards(activity));

        // Radios, expected cards and labels are parallel arrays, e.g. the third radio keeps only
        // s3, the card with status 3, and shows Tested.
        int[] radios = {R.id.radio_filter_study, R.id.radio_filter_study_complete, R.id.radio_filter_test,
                R.id.radio_filter_none, R.id.radio_filter_all};
        String[] shown = {"s1", "s2", "s3", "s0", "s0,s1,s2,s3"};
        String[] labels = {"Studying", "Study complete", "Tested", "Not started", "All"};
        for (int i = 0; i < radios.length; i++) {
            // The popup is reopened before each radio because choosing a radio closes it.
            tap(activity.findViewById(R.id.layout_sel_filter));
            tap(activity.findViewById(radios[i]));
            // The label is also the assertion message, so a failing case names its filter.
            assertEquals(labels[i], shown[i], cards(activity));
            assertEquals(labels[i], ((TextView) activity.findViewById(R.id.text_filter_type)).getText().toString());
        }
    }

    @Test
    public void listTypeButtonSwapsTheListsAndIsKept() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video("vid00000001", "Spring Rain", "Hana", 1));
        writeLyrics("vid00000001", "0,1000,하나,one,hana");
        MainActivity activity = start();
        RecyclerView compact = activity.findViewById(R.id.lv_list);
        // The compact list starts hidden; cards are the starting list type.
        assertEquals(View.GONE, compact.getVisibility());

        tap(activity.findViewById(R.id.button_list_type));

        assertEquals(View.GONE, activity.findViewById(R.id.lv).getVisibility());
        assertEquals(View.VISIBLE, compact.getVisibility());
        assertEquals("Spring Rain", text(row(compact, 0), R.id.text_title));
        // Rows of the compact list open the same mode popup that cards do.
        tap(row(compact, 0));
        assertTrue(modePopupShown(activity));

        // A fresh activity starts with the compact list, so the list type is stored; one more tap
        // brings the cards back.
        MainActivity again = start();
        assertEquals(View.GONE, again.findViewById(R.id.lv).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.lv_list).getVisibility());
        tap(again.findViewById(R.id.button_list_type));
        assertEquals(View.VISIBLE, again.findViewById(R.id.lv).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.lv_list).getVisibility());
    }

    @Test
    public void openingAVideoStoresItsLyricsAndOpensTheModePopup() throws Exception {
        writeTags("Recommend");
        // Blue Hour has zero lines; Spring Rain has the two lines written below.
        writeVideos("Recommend", video("vid00000001", "Spring Rain", "Hana", 2), video("vid00000002", "Blue Hour", "Minu", 0));
        // Each lyric line gives start ms, duration ms, Korean, English and romanization; the
        // assertions read back start, Korean and English.
        writeLyrics("vid00000001", "0,1000,하나,one,hana", "2000,1000,둘,two,dul");
        MainActivity activity = start();
        RecyclerView cards = activity.findViewById(R.id.lv);

        // A card with no lines only shows a toast and leaves the mode popup closed.
        tap(row(cards, 1));
        assertEquals("Coming soon.", ShadowToast.getTextOfLatestToast());
        assertFalse(modePopupShown(activity));

        tap(row(cards, 0));

        List<LyricsItem> lines = app.getDBController().getLyricsItemsByVideoId("vid00000001");
        assertEquals(2, lines.size());
        assertEquals("vid00000001_0001", lines.get(1).getLyricsId());
        assertEquals("둘", lines.get(1).getKrLyrics());
        // Storing the lines cleared the update flag that start had set.
        assertFalse(app.getDBController().getVideoHistoryItem("vid00000001").isLyricsNeedUpdate());
        assertTrue(modePopupShown(activity));
        assertEquals("Start studying this song line by line.",
                ((TextView) activity.findViewById(R.id.text_mode_title)).getText().toString());
        // Status 0 offers no test option in the popup.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_mode_test).getVisibility());
    }

    @Test
    public void modePopupFollowsTheVideoStatus() throws Exception {
        writeTags("Recommend");
        // Titles are indexed by status 0 to 3. With two lines and one studied, status 1 reads 1 of
        // 2, and the 65000 ms test time shows as 1:05 for status 3.
        String[] titles = {"Start studying this song line by line.", "You have studied 1 of 2 lines.",
                "Study complete! Try the timed test.", "Your best test record is 1:05."};
        // Play mode sent for each status: statuses 0 and 1 send themselves, while 2 and 3 both
        // send 2.
        int[] studyModes = {0, 1, 2, 2};
        String[] videos = new String[4];
        for (int s = 0; s < 4; s++) {
            videos[s] = video("s" + s, "T" + s, "x", 2);
            writeLyrics("s" + s, "0,1000,하나,one,hana", "2000,1000,둘,two,dul");
            // Every video gets status s, one studied line and a 65000 ms test time, so status is
            // the one progress value that differs between cards.
            stored("s" + s, s, 1, 65000);
        }
        writeVideos("Recommend", videos);
        MainActivity activity = start();

        for (int s = 0; s < 4; s++) {
            // The first tap downloads the lyrics, the second finds them stored: both open the same popup.
            for (int pass = 0; pass < 2; pass++) {
                tap(row(activity.findViewById(R.id.lv), s));
                assertTrue(modePopupShown(activity));
                assertEquals(titles[s], ((TextView) activity.findViewById(R.id.text_mode_title)).getText().toString());
                View test = activity.findViewById(R.id.layout_mode_test);
                // Status 0 hides the test option, status 1 shows it disabled, and statuses 2 and 3
                // enable it.
                assertEquals("status " + s, s == 0 ? View.GONE : View.VISIBLE, test.getVisibility());
                assertEquals("status " + s, s >= 2, test.isEnabled());
                tap(activity.findViewById(R.id.layout_mode_study));
                // getNextStartedActivity also takes the intent off Robolectric's queue, so each
                // pass reads only its own launch.
                assertEquals(studyModes[s], shadowOf(activity).getNextStartedActivity().getIntExtra("intent_play_mode", -1));
                assertFalse(modePopupShown(activity));
            }
        }
    }

    @Test
    public void aNewRevisionReimportsTheLyricsAndMovesBookmarks() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video("v", "Spring Rain", "Hana", 4));
        writeLyrics("v", "0,1000,하나,one,hana", "2000,1000,둘,two,dul", "5000,1000,셋,three,set", "8000,1000,넷,four,net");
        MainActivity activity = start();
        // The first open imports revision 1's four lines, so ids v_0000 to v_0003 exist before the
        // bookmarks are made.
        tap(row(activity.findViewById(R.id.lv), 0));
        for (LyricsItem line : app.getDBController().getLyricsItemsByVideoId("v").subList(1, 3)) {
            app.getDBController().insertOrUpdateBookmarkItem(new BookmarkItem().setBookmarkId(line.getLyricsId())
                    .setVideoId("v").setIndex(line.getIndex()).setStart(line.getStart()).setDuration(line.getDuration())
                    .setEnLyrics(line.getEnLyrics()).setKrLyrics(line.getKrLyrics()));
        }

        // Revision 2: line 0 changes its words, a new line comes in at 1, "two" moves to 2500 as line 2,
        // and "four" is gone. The bookmark on "two" overlaps the new line 2; the one on "three" overlaps nothing.
        writeVideos("Recommend", video("v", "Spring Rain", "Hana", 3).replace("\"revision\":1", "\"revision\":2"));
        writeLyrics("v", "0,1000,하나요,one!,hanayo", "1100,500,새,new,sae", "2500,1000,둘,two,dul");
        // Tapping the only chip reloads the Recommend list, where the revision going from 1 to 2
        // flags the stored row for a new download.
        tap(row(activity.findViewById(R.id.lv_tag), 0));
        assertTrue(app.getDBController().getVideoHistoryItem("v").isLyricsNeedUpdate());
        // Opening the card now reimports, because of that flag.
        tap(row(activity.findViewById(R.id.lv), 0));

        List<LyricsItem> lines = app.getDBController().getLyricsItemsByVideoId("v");
        assertEquals(3, lines.size());
        assertEquals("v_0000", lines.get(0).getLyricsId());
        assertEquals("one!", lines.get(0).getEnLyrics());
        assertEquals(2500, lines.get(2).getStart());
        assertNull(app.getDBController().getLyricsItem("v_0003"));
        List<BookmarkItem> marks = app.getDBController().getBookmarkItemsByVideoId("v");
        assertEquals(1, marks.size());
        assertEquals("v_0002", marks.get(0).getBookmarkId());
        assertEquals(2500, marks.get(0).getStart());
        assertEquals("two", marks.get(0).getEnLyrics());
        // The stored line count is now 3, as both the new listing and the new file give.
        assertEquals(3, app.getDBController().getVideoHistoryItem("v").getLyricsCount());
        assertTrue(modePopupShown(activity));
    }

    @Test
    public void reimportKeepsEachBookmarkOnTheLineThatHoldsIt() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video("v", "Spring Rain", "Hana", 3));
        storeBookmarkedRevision("v");
        MainActivity activity = start();

        // This single tap has to both reimport and open the popup, so the bookmarks are checked
        // after it.
        tap(row(activity.findViewById(R.id.lv), 0));

        assertBookmarksFollowedTheirLines("v");
        assertTrue(modePopupShown(activity));
    }

    @Test
    public void testModeShowsItsTagFirstAndAlwaysReloadsLyrics() throws Exception {
        // Test mode is set in the preferences before start, so the first load already sees it.
        app.getSPController().setTestMode(true);
        writeTags("Recommend");
        writeVideos("Recommend", video("v", "Spring Rain", "Hana", 1));
        writeLyrics("v", "0,1000,하나,one,hana");

        MainActivity activity = start();

        RecyclerView chips = activity.findViewById(R.id.lv_tag);
        // TEST_MODE comes before the written tags and is selected, which moves Recommend to chip
        // 1.
        assertEquals("TEST_MODE", text(row(chips, 0), R.id.text_tag));
        assertTrue(selected(activity, 0));
        assertFalse(selected(activity, 1));
        // Its list host can't be reached: the empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty_video).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lv).getVisibility());

        tap(row(chips, 1));
        tap(row(activity.findViewById(R.id.lv), 0));
        // The first open stored the English "one" from the file as written then.
        assertEquals("one", app.getDBController().getLyricsItem("v_0000").getEnLyrics());
        writeLyrics("v", "0,1000,하나,uno,hana");
        tap(activity.findViewById(R.id.button_mode_cancel));
        // Reloading the tag list clears the card's update flag; test mode still downloads again.
        tap(row(chips, 1));
        tap(row(activity.findViewById(R.id.lv), 0));
        // The stored line was replaced by "uno" even though the reloaded list left the card with
        // no update flag.
        assertEquals("uno", app.getDBController().getLyricsItem("v_0000").getEnLyrics());
    }
}
