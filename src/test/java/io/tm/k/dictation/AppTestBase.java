/*
 * Robolectric base for the app tests, run before and after each test. Set-up points StubFiles at a
 * fresh temporary folder and makes AsyncTasks run in place. It also clears DBController's static
 * connection and builds a new one on the test application. The write helpers then put JSON files
 * under that folder: writeTags names the tag lists, writeVideos fills one list, and writeLyrics
 * holds the lines of the lyrics URLs that video() builds. The looper, layout and player helpers
 * move the main thread and the YouTube WebView far enough for assertions to see the screen.
 */
package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.StubFiles;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import io.tm.k.dictation.common.DBController;
import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.data.LyricsItem;
import io.tm.k.dictation.data.VideoHistoryItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared set-up: the Firebase stand-ins read files each test writes, AsyncTasks run in place, and
 * every test starts with an empty database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected BaseApplication app;

    @Before
    public void setUpApp() throws Exception {
        // The folder root is the base that write() resolves its relative paths against, so every
        // file a test writes lands under the path given to StubFiles.
        System.setProperty(StubFiles.PROPERTY, folder.getRoot().getPath());
        // With an inline executor, a task's background part runs at once on the thread that starts
        // it, so tests never wait on a worker thread; what it posts to the main looper runs in
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // DBController keeps its connection in static fields, which outlive one test.
        for (String name : new String[]{"helper", "db"}) {
            // Each field is static, so set(null, null) needs no instance; nulling both before the
            // constructor below keeps the previous test's connection from being reused.
            Field field = DBController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        // The instance itself is dropped; the helpers below reach the database through
        // app.getDBController().
        new DBController(app);
    }

    @After
    public void tearDownApp() {
        // Cleared so no later test sees this test's folder if its own set-up fails before setting
        // the property.
        System.clearProperty(StubFiles.PROPERTY);
    }

    /** Writes a stand-in file: "database/HOST.json" or "storage/BUCKET/PATH". */
    protected void write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Paths such as "storage/b/Recommend.json" have folders that do not exist yet in a new
        // temporary folder.
        file.getParentFile().mkdirs();
        // Written as UTF-8 so the Korean lyric text reads back unchanged.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The tag list that MainActivity reads, each tag's list at gs://b/NAME.json. */
    protected void writeTags(String... names) throws Exception {
        StringBuilder json = new StringBuilder("{\"kpop\":[");
        for (int i = 0; i < names.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"tag_name\":\"").append(names[i])
                    .append("\",\"tag_url\":\"gs://b/").append(names[i]).append(".json\"}");
        }
        write("database/YOUR_DATABASE_NAME.firebaseio.com.json", json + "]}");
    }

    /** A video row of a tag list; lyrics at gs://b/ID.lyrics.json. */
    protected static String video(String id, String title, String artist, int rows) {
        return "{\"video_id\":\"" + id + "\",\"title\":\"" + title + "\",\"thumbnail\":\"\",\"timedtext_url\":\"gs://b/"
                + id + ".lyrics.json\",\"artist\":\"" + artist + "\",\"rows\":" + rows + ",\"duration\":\"3:12\",\"revision\":1}";
    }

    protected void writeVideos(String tag, String... videos) throws Exception {
        write("storage/b/" + tag + ".json", "{\"videos\":[" + String.join(",", videos) + "]}");
    }

    /** Lyrics lines: each entry "startMs,durationMs,ko,en,rm". */
    protected void writeLyrics(String videoId, String... lines) throws Exception {
        StringBuilder json = new StringBuilder("{\"events\":[");
        for (int i = 0; i < lines.length; i++) {
            // Split on commas, so no field may hold a comma, and an entry with fewer than five
            // parts throws. Example: "4000,3000,셋,three,set" starts at 4000 ms and lasts 3000 ms.
            String[] p = lines[i].split(",");
            json.append(i == 0 ? "" : ",").append("{\"tStartMs\":").append(p[0]).append(",\"dDurationMs\":").append(p[1])
                    .append(",\"subtitle\":{\"ko\":\"").append(p[2]).append("\",\"en\":\"").append(p[3])
                    .append("\",\"rm\":\"").append(p[4]).append("\"}}");
        }
        write("storage/b/" + videoId + ".lyrics.json", json + "]}");
    }

    /**
     * Stores a video's revision 1 (lines 0..2000, 2000..4000, 5000..6000) with bookmarks on lines 0
     * and 2, flagged for an update, and writes revision 2: lines 0 and 1 stay, line 2 grows to
     * 4000..7000 around its bookmark.
     */
    protected void storeBookmarkedRevision(String videoId) throws Exception {
        DBController db = app.getDBController();
        // Revision 1 of the video, with the update flag set, so the next load has revision 2 to
        // import.
        db.insertOrUpdateVideoHistoryItem(new VideoHistoryItem(new JSONObject(video(videoId, "Spring Rain", "Hana", 3)))
                .setLyricsNeedUpdate(true));
        // Start and duration pairs: 0 to 2000, 2000 to 4000 and 5000 to 6000 ms.
        String[] spans = {"0,2000", "2000,2000", "5000,1000"};
        for (int i = 0; i < spans.length; i++) {
            String[] span = spans[i].split(",");
            LyricsItem line = new LyricsItem(new JSONObject("{\"tStartMs\":" + span[0] + ",\"dDurationMs\":" + span[1]
                    + ",\"subtitle\":{\"ko\":\"줄\",\"en\":\"line\",\"rm\":\"jul\"}}"));
            // The ids come from Util.getLyricsId with the same index i, so a bookmark built from
            // the line carries that line's id and index.
            db.insertOrUpdateLyricsItem(line.setLyricsId(Util.getLyricsId(videoId, i)).setVideoId(videoId).setIndex(i));
            if (i != 1) {
                db.insertOrUpdateBookmarkItem(new BookmarkItem(line));
            }
        }
        // The file is written after the rows are stored, and only the re-import reads it. Its
        // third line, 4000 to 7000 ms, takes in the old 5000 to 6000 ms line.
        writeLyrics(videoId, "0,2000,하나,one,hana", "2000,2000,둘,two,dul", "4000,3000,셋,three,set");
    }

    /** After the re-import: line 0's bookmark stays on it alone (not on line 1 that touches it), line 2's moves with it. */
    protected void assertBookmarksFollowedTheirLines(String videoId) {
        List<String> ids = new ArrayList<>();
        for (BookmarkItem item : app.getDBController().getBookmarkItemsByVideoId(videoId)) {
            ids.add(item.getBookmarkId() + " " + item.getEnLyrics());
        }
        // The English text comes from revision 2 ("three"), so this shows that the bookmarks took
        // on the new lines' text, not only that they kept their ids.
        assertEquals(List.of(videoId + "_0000 one", videoId + "_0002 three"), ids);
    }

    protected static void idle() {
        // Five rounds, because work run in one round can post more work; anything posted deeper
        // than that stays queued.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void idleFor(long millis) {
        // The clock moves forward first so delayed posts within millis run, and then the extra
        // idle rounds run what they post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Lays the list out on a tall screen and returns its row at position. */
    protected static View row(RecyclerView list, int position) {
        // Exact 1080 by 8000 px, tall enough for every row these tests use to be laid out and
        // bound; a position that is not laid out gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Plays the YouTube iframe's part: network up, API ready, player ready. */
    protected static YouTubePlayerBridge readyPlayer(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A copy is iterated, since a callback may register or unregister callbacks while it runs;
        // each one gets network 1.
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cb.onAvailable(ShadowNetwork.newInstance(1));
        }
        idle();
        // The bridge is the object the player registered on its WebView under that interface name;
        // the search starts from the activity's decor view.
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(webView(activity.getWindow().getDecorView()))
                .getJavascriptInterface("YouTubePlayerBridge");
        // The API-ready call comes before the ready call, the same order the iframe would send
        // them in.
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendReady();
        idle();
        return bridge;
    }

    /**
     * Depth-first and in child order, it returns the first WebView found, or null if the tree has
     * none.
     */
    protected static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
