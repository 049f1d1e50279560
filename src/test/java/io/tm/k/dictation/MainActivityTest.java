package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.tm.k.dictation.data.TagItem;
import io.tm.k.dictation.ui.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTagsAndTheRecommendList() throws Exception {
        writeTags("Dance", "Recommend");
        writeVideos("Recommend", video("vid00000001", "Spring Rain", "Hana", 4), video("vid00000002", "Blue Hour", "Minu", 0));

        MainActivity activity = start();

        RecyclerView tags = activity.findViewById(R.id.lv_tag);
        assertEquals("Dance", text(row(tags, 0), R.id.text_tag));
        assertEquals("Recommend", text(row(tags, 1), R.id.text_tag));
        RecyclerView cards = activity.findViewById(R.id.lv);
        assertEquals(2, cards.getAdapter().getItemCount());
        assertEquals("Spring Rain", text(row(cards, 0), R.id.text_title));
        assertEquals("Hana", text(row(cards, 0), R.id.text_description));
        List<TagItem> stored = app.getDBController().getTagItems();
        assertEquals(2, stored.size());
        assertEquals(1, stored.get(0).getTagIndex());
    }
}
