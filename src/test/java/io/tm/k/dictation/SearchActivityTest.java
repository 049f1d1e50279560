/*
 * Drives the search screen under Robolectric, opened the way the main screen opens it. Each test
 * seeds tags, videos and sometimes lyrics, then types keywords and submits them with the
 * keyboard's search action. The helpers read back two things: what the screen shows (result titles
 * in adapter order, and which layout is visible) and which keyword keys the database holds. The
 * tests cover the empty-result links, literal case-insensitive matching on titles and artists,
 * re-searching and deleting history rows, and the lyrics download and mode popup that follow a
 * tapped result.
 */
package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.tm.k.dictation.base.ExpandLayout;
import io.tm.k.dictation.data.KeywordItem;
import io.tm.k.dictation.ui.MainActivity;
import io.tm.k.dictation.ui.SearchActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchActivityTest extends AppTestBase {

    /** Opens search from the main screen's button; the intent goes through a Parcel as between processes. */
    private SearchActivity openFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.button_search).performClick();
        // The click only records the intent, so it is taken from the shadow and used to build
        // SearchActivity separately.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        // Marshalling through a Parcel means only parcelable extras survive, as they would between
        // processes; setDataPosition(0) rewinds first, or createFromParcel would start reading at
        // the end of the data.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent handed = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, handed).setup().get();
        idle();
        return search;
    }

    /**
     * Two of these videos have artists that start with "Minu" and differ only at the fifth
     * character, '.' versus 'X'. A search that treated the dot as a wildcard would match both of
     * them.
     */
    private void writeList() throws Exception {
        writeTags("Recommend");
        writeVideos("Recommend", video("vid00000001", "Spring Rain (Live)", "Hana", 2),
                video("vid00000002", "Blue Hour", "Minu.K", 3), video("vid00000003", "Night", "MinuXK", 3));
    }

    private static void search(SearchActivity activity, String keyword) {
        EditText edit = activity.findViewById(R.id.edit_search);
        edit.setText(keyword);
        // The keyboard's search action, not a button, starts the search, so this goes through the
        // activity's editor action listener.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** Titles of the shown results. */
    private static List<String> results(SearchActivity activity) {
        RecyclerView list = activity.findViewById(R.id.lv_result);
        List<String> titles = new ArrayList<>();
        // Iterates the adapter's item count and fetches each row with row(list, i), so the titles
        // come back in list order and assertions also check ordering.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.text_title)).getText().toString());
        }
        return titles;
    }

    private static boolean shown(SearchActivity activity, int id) {
        // Only VISIBLE counts; both INVISIBLE and GONE read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> storedKeywords() {
        List<String> keys = new ArrayList<>();
        for (KeywordItem item : app.getDBController().getKeywordItems()) {
            keys.add(item.getKeywordKey());
        }
        return keys;
    }

    @Test
    public void searchFromMainFindsSongAndOpensModePopup() throws Exception {
        writeList();
        // Two lyric lines for the first video, so after the download the database must hold
        // exactly two rows for it.
        writeLyrics("vid00000001", "1000,2000,봄비가,spring rain,bombiga", "3000,2000,내려요,falls,naeryeoyo");
        SearchActivity activity = openFromMain();
        // With no stored keywords yet, the empty-keyword layout is the one visible on opening.
        assertTrue(shown(activity, R.id.layout_empty_keyword));

        // no match: the empty result and its request/vote links
        search(activity, "jazz");
        assertTrue(shown(activity, R.id.layout_empty_result));
        activity.findViewById(R.id.button_request_song).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The request button must fire a VIEW intent on a fixed address; the vote button is
        // checked the same way below.
        assertEquals(Intent.ACTION_VIEW, request.getAction());
        assertEquals("https://twitter.com/SampleRequestDesk", request.getDataString());
        activity.findViewById(R.id.button_vote_song).performClick();
        assertEquals("https://www.youtube.com/@SampleChannel/community",
                shadowOf(activity).getNextStartedActivity().getDataString());

        search(activity, "rain");
        assertTrue(shown(activity, R.id.layout_result));
        assertEquals(List.of("Spring Rain (Live)"), results(activity));
        // A keyword is stored whether or not it matched: "jazz" found nothing and is still kept,
        // ahead of "rain".
        assertEquals(List.of("jazz", "rain"), storedKeywords());

        // the result opens J5: lyrics downloaded and stored, then the mode popup
        row(activity.findViewById(R.id.lv_result), 0).performClick();
        idle();
        // Two rows, matching the two lines written at the start of the test.
        assertEquals(2, app.getDBController().getLyricsItemsByVideoId("vid00000001").size());
        assertTrue(((ExpandLayout) activity.findViewById(R.id.expand_popup_mode)).isExpanded());
        assertEquals("Start studying this song line by line.",
                ((TextView) activity.findViewById(R.id.text_mode_title)).getText().toString());
    }

    @Test
    public void titlesAndArtistsMatchCaseInsensitivelyAndLiterally() throws Exception {
        writeList();
        SearchActivity activity = openFromMain();

        // "SPRING" matches the title "Spring Rain (Live)" and "hana" matches the artist "Hana", so
        // case is ignored on both fields.
        search(activity, "SPRING");
        assertEquals(List.of("Spring Rain (Live)"), results(activity));
        search(activity, "hana");
        assertEquals(List.of("Spring Rain (Live)"), results(activity));
        // regex metacharacters are plain text: "(" is no syntax error, "." is no wildcard
        search(activity, "(live");
        assertEquals(List.of("Spring Rain (Live)"), results(activity));
        // "u.k" matches only "Minu.K"; read as a pattern, the dot would also accept the X in
        // "MinuXK".
        search(activity, "u.k");
        assertEquals(List.of("Blue Hour"), results(activity));
        // "minu" matches both artists, and the results keep the written order.
        search(activity, "minu");
        assertEquals(List.of("Blue Hour", "Night"), results(activity));
    }

    @Test
    public void historyRowsSearchAgainAndDeleteOne() throws Exception {
        writeList();
        for (String key : new String[]{"blue", "night"}) {
            // Both keywords get keywordAt 1, so a later search of one of them must raise its
            // timestamp above 1.
            app.getDBController().insertOrUpdateKeywordItem(new KeywordItem().setKeywordKey(key).setKeywordAt(1L).setKeywordCount(1));
        }
        SearchActivity activity = openFromMain();

        // a blank search stores nothing and keeps the history shown
        search(activity, "   ");
        assertTrue(shown(activity, R.id.layout_keyword));
        assertEquals(List.of("blue", "night"), storedKeywords());

        RecyclerView history = activity.findViewById(R.id.lv_keyword);
        // Row 0 is "blue", so deleting it leaves "night" both in storage and as the adapter's only
        // item.
        row(history, 0).findViewById(R.id.button_delete).performClick();
        idle();
        assertEquals(List.of("night"), storedKeywords());
        assertEquals(1, history.getAdapter().getItemCount());

        // Tapping a history row fills the edit box and searches again. It updates the existing
        // "night" entry instead of adding a duplicate, and the keywordAt check shows its timestamp
        // was refreshed.
        row(history, 0).performClick();
        idle();
        assertEquals("night", ((EditText) activity.findViewById(R.id.edit_search)).getText().toString());
        assertEquals(List.of("Night"), results(activity));
        assertEquals(List.of("night"), storedKeywords());
        assertTrue(app.getDBController().getKeywordItem("night").getKeywordAt() > 1L);
    }

    @Test
    public void reimportFromAResultKeepsEachBookmarkOnTheLineThatHoldsIt() throws Exception {
        writeList();
        // The bookmarked revision is stored before the search, and the tap on the result triggers
        // the lyrics import that the final assertion checks against it.
        storeBookmarkedRevision("vid00000001");
        SearchActivity activity = openFromMain();
        search(activity, "rain");

        row(activity.findViewById(R.id.lv_result), 0).performClick();
        idle();

        assertBookmarksFollowedTheirLines("vid00000001");
    }
}
