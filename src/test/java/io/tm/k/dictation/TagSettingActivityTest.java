/*
 * Checks the tag settings screen, opened for a result from the main screen. The test hides one tag
 * with its switch and reorders the tags by dragging the first row below the second with synthetic
 * touch events. It then checks that visibility and order are saved in the database, that a switch
 * tapped while positions are pending is ignored, and that the back button returns RESULT_OK. That
 * result is fed back to the main screen, whose tag chips must reload without the hidden tag.
 */
package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.tm.k.dictation.data.TagItem;
import io.tm.k.dictation.ui.MainActivity;
import io.tm.k.dictation.ui.TagSettingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class TagSettingActivityTest extends AppTestBase {

    private static List<String> texts(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.text_tag)).getText().toString());
        }
        return names;
    }

    private static void touch(RecyclerView list, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x stays at 20 for every event, so only y moves; both event times are the current uptime.
        MotionEvent event = MotionEvent.obtain(now, now, action, 20f, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags row 0 by its handle down past row 1, as a finger would. */
    private static void dragFirstBelowSecond(RecyclerView list) {
        View first = row(list, 0);
        int height = first.getHeight();
        float y = height / 2f;
        touch(list, MotionEvent.ACTION_DOWN, y);
        for (int step = 1; step <= 6; step++) {
            // Six steps of 0.3 row heights move the finger from the middle of row 0 (0.5h) to
            // 2.3h, past the middle of row 1 at 1.5h; with h = 100 that is 50 to 230.
            touch(list, MotionEvent.ACTION_MOVE, y + step * height * 0.3f);
            row(list, 0);
        }
        touch(list, MotionEvent.ACTION_UP, y + 6 * height * 0.3f);
        // Gives the drop a second of looper time to finish before the order is checked.
        idleFor(1000);
    }

    @Test
    public void hidingAndReorderingTagsIsSavedAndReloadsTheMainScreen() throws Exception {
        writeTags("Recommend", "Dance", "Ballad");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.button_tag_setting).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        TagSettingActivity activity = Robolectric.buildActivity(TagSettingActivity.class, opened.intent).setup().get();
        idle();

        RecyclerView list = activity.findViewById(R.id.lv);
        assertEquals(List.of("Recommend", "Dance", "Ballad"), texts(list));
        Switch danceSwitch = row(list, 1).findViewById(R.id.switch_show);
        assertTrue(danceSwitch.isChecked());
        // The switch writes straight to the database, so the check needs no idling.
        danceSwitch.performClick();
        assertFalse(app.getDBController().getTagItemByName("Dance").isTagShow());

        dragFirstBelowSecond(list);
        // A switch tapped while the rows wait for the drop's rebind has no position: it is dropped.
        list.getAdapter().notifyDataSetChanged();
        ((Switch) list.getChildAt(2).findViewById(R.id.switch_show)).performClick();
        // Ballad is still shown because the tap on it was dropped.
        assertTrue(app.getDBController().getTagItemByName("Ballad").isTagShow());
        assertEquals(List.of("Dance", "Recommend", "Ballad"), texts(list));
        List<String> stored = new ArrayList<>();
        for (TagItem item : app.getDBController().getTagItems()) {
            stored.add(item.getTagName() + ":" + item.getTagIndex());
        }
        // Stored indices run 0 to 2 in the new order, so the drop renumbered every tag.
        assertEquals(List.of("Dance:0", "Recommend:1", "Ballad:2"), stored);

        activity.findViewById(R.id.button_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned result is delivered to the main screen by hand through its shadow.
        shadowOf(main).receiveResult(opened.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();

        RecyclerView chips = main.findViewById(R.id.lv_tag);
        // Dance is hidden, so only the two shown tags remain as chips, in their stored order.
        assertEquals(List.of("Recommend", "Ballad"), texts(chips));
    }
}
