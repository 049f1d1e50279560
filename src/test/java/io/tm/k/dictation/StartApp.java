/*
 * Launches the main activity under Robolectric, runs the main looper several times, then prints
 * the tag chips, the filter label and the video titles the screen shows. It asserts nothing.
 */
package io.tm.k.dictation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.tm.k.dictation.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start under Robolectric: launches the launcher activity with the Firebase stand-ins
 * reading the sample data in stubs/data, lets it load, and prints what the main screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Background work of paused-looper AsyncTasks runs inline on the calling thread, so
        // loading can complete within the idles below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Repeated idles give chained posted work, such as a read answered and then a list filled,
        // further chances to run.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Tags:   " + texts(activity.findViewById(R.id.lv_tag), R.id.text_tag));
        System.out.println("Filter: " + ((TextView) activity.findViewById(R.id.text_filter_type)).getText());
        System.out.println("Videos: " + texts(activity.findViewById(R.id.lv), R.id.text_title));
    }

    private static String texts(RecyclerView list, int textId) {
        // Rows exist only after measure and layout, and a fixed 1080x4000 area creates rows only
        // for items that fit, so only those are printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // Every item except the first is preceded by " | ".
            out.append(i == 0 ? "" : " | ").append(((TextView) row.findViewById(textId)).getText());
        }
        return out.toString();
    }
}
