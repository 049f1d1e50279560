/*
 * Tests DBController's database: upgrading version 1 and 2 files, insert-or-update on each table,
 * id ordering and time text, and Parcel round trips of the rows that screens pass to each other.
 * The upgrade test copies the current CREATE statements from the live database and replays them
 * into a new file with the tag table left out; for version 1 it also strips the columns that the
 * step to version 2 adds. It then seeds rows, stamps the old version, and clears DBController's
 * static helper and db fields by reflection. A new DBController then opens that file, and its
 * schema and rows are checked against a fresh database.
 */
package io.tm.k.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import io.tm.k.dictation.common.DBController;
import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.data.KeywordItem;
import io.tm.k.dictation.data.LyricsItem;
import io.tm.k.dictation.data.TagItem;
import io.tm.k.dictation.data.VideoHistoryItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

public class DatabaseTest extends AppTestBase {
    /**
     * The file the upgrade test deletes and rebuilds; the test only works if this is the file
     * DBController opens.
     */
    private static final String DB_NAME = "k_dictation.db";
    /** The columns that the 1 -> 2 step (each class's updateAddColumnVer1) adds; version 2 lacks only the tag table. */
    private static final String[][] ADDED_IN_2 = {
            {LyricsItem.TABLE_NAME, LyricsItem.LYRICS_RM},
            {BookmarkItem.TABLE_NAME, BookmarkItem.LYRICS_RM},
            {VideoHistoryItem.TABLE_NAME, VideoHistoryItem.VIDEO_LYRICS_VERSION, VideoHistoryItem.VIDEO_LYRICS_NEED_UPDATE}};

    @Test
    public void version1And2DatabasesOpenWithTheirRowsAndTheFreshSchema() throws Exception {
        // Taken before anything is replaced, so it is the schema as the current code creates it.
        Map<String, Set<String>> freshSchema = schema(openDb());
        Map<String, String> oldCreates = new LinkedHashMap<>();
        // The tag table is left out because version 2 lacks it; sqlite_sequence and
        // android_metadata are made by SQLite and Android themselves, not by a CREATE the test
        // should replay.
        Cursor c = openDb().rawQuery("select name, sql from sqlite_master where type = 'table' and name not in ('tag', 'sqlite_sequence', 'android_metadata')", null);
        while (c.moveToNext()) {
            oldCreates.put(c.getString(0), c.getString(1));
        }
        c.close();
        // The four remaining tables, keyword, lyrics, bookmark and video_history, are the ones the
        // seeding inserts below fill.
        assertEquals(4, oldCreates.size());
        // Used as both the lyrics and the bookmark id, since the two ids are built alike for the
        // same video and index.
        String lineId = Util.getLyricsId("vid1", 1);

        for (int version = 1; version <= 2; version++) {
            ((SQLiteOpenHelper) staticField("helper").get(null)).close();
            app.deleteDatabase(DB_NAME);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DB_NAME), null);
            for (Map.Entry<String, String> table : oldCreates.entrySet()) {
                String sql = table.getValue();
                for (String[] added : ADDED_IN_2) {
                    // The loop condition folds in both the version check and the table match, so
                    // for version 2 or an unrelated table the body never runs; i starts at 1
                    // because added[0] is the table name.
                    for (int i = 1; version == 1 && i < added.length && added[0].equals(table.getKey()); i++) {
                        // Removes a comma, any whitespace, the column name, one space and one word
                        // of type, so a CREATE reads as it did before that column existed.
                        sql = sql.replaceAll(",\\s*" + added[i] + " \\w+", "");
                    }
                }
                old.execSQL(sql);
            }
            // Each insert names only columns that both old versions have, so the same statements
            // work for version 1 and version 2.
            old.execSQL("insert into keyword (keyword_key, keyword_count, keyword_at, keyword_type) values ('rain', 3, 5, 0)");
            old.execSQL("insert into lyrics (lyrics_id, video_id, lyrics_index, lyrics_kr) values (?, 'vid1', 1, '봄비')", new Object[]{lineId});
            old.execSQL("insert into bookmark (bookmark_id, video_id, bookmark_index, lyrics_kr, show_hint, bookmark_at) values (?, 'vid1', 1, '봄비', 0, 9)", new Object[]{lineId});
            old.execSQL("insert into video_history (video_id, video_title, video_status, video_history_at) values ('vid1', 'Spring Rain', 2, 7)");
            // Sets the file's user_version, which SQLiteOpenHelper compares with its own version
            // to run the upgrade from that step.
            old.setVersion(version);
            old.close();

            for (String name : new String[]{"helper", "db"}) {
                // With both statics null, the DBController built next starts without the old
                // handles and, as the assertions check, opens the rebuilt file.
                staticField(name).set(null, null);
            }
            DBController db = new DBController(app);
            assertEquals(3, openDb().getVersion());
            // The message names the starting version, so a failure shows which of the two upgrades
            // differs from the fresh schema.
            assertEquals("from version " + version, freshSchema, schema(openDb()));
            assertEquals(3, db.getKeywordItem("rain").getKeywordCount());
            assertEquals("봄비", db.getLyricsItem(lineId).getKrLyrics());
            assertFalse(db.getBookmarkItem(lineId).isShowHint());
            assertEquals(1, db.getVideoHistoryItems().size());
            assertEquals("Spring Rain", db.getVideoHistoryItem("vid1").getTitle());
            // The stored video_status of 2 must read back as this constant.
            assertEquals(VideoHistoryItem.STATUS_STUDYING_FINISHED, db.getVideoHistoryItem("vid1").getStatus());
        }
    }

    @Test
    public void insertOrUpdateKeepsOneRowPerKeyWithTheNewValues() {
        DBController db = app.getDBController();
        // Each key is written twice with different values; a second row, or the first values kept,
        // would fail the counts and values asserted below.
        for (int n = 1; n <= 2; n++) {
            db.insertOrUpdateKeywordItem(new KeywordItem().setKeywordKey("rain").setKeywordCount(n));
            db.insertOrUpdateTagItem(new TagItem().setTagId("t1").setTagName("Dance").setTagIndex(n));
            LyricsItem line = new LyricsItem().setLyricsId(Util.getLyricsId("vid1", 1)).setVideoId("vid1").setIndex(1).setKrLyrics("줄" + n);
            db.insertOrUpdateLyricsItem(line);
            // showHint goes from false to true, so the check also covers a boolean being
            // overwritten on update.
            db.insertOrUpdateBookmarkItem(new BookmarkItem(line).setShowHint(n == 2));
            db.insertOrUpdateVideoHistoryItem(new VideoHistoryItem().setVideoId("vid1").setStatus(n));
        }
        assertEquals(1, db.getKeywordItems().size());
        assertEquals(2, db.getKeywordItems().get(0).getKeywordCount());
        assertEquals(1, db.getTagItems().size());
        assertEquals(2, db.getTagItems().get(0).getTagIndex());
        assertEquals(1, db.getLyricsItems().size());
        assertEquals("줄2", db.getLyricsItems().get(0).getKrLyrics());
        assertEquals(1, db.getBookmarkItems().size());
        assertEquals("줄2", db.getBookmarkItems().get(0).getKrLyrics());
        assertTrue(db.getBookmarkItems().get(0).isShowHint());
        assertEquals(1, db.getVideoHistoryItems().size());
        assertEquals(2, db.getVideoHistoryItems().get(0).getStatus());
    }

    @Test
    public void idsSortInLineOrderAndTimesReadMinutesAndSeconds() {
        assertEquals(Util.getLyricsId("vid1", 10), Util.getBookmarkId("vid1", 10));
        DBController db = app.getDBController();
        // Index 10 is stored before index 2, so the order read back cannot come from insertion;
        // nor can it be plain text order, where "10" would sort before "2".
        for (int index : new int[]{10, 2}) {
            LyricsItem line = new LyricsItem().setLyricsId(Util.getLyricsId("vid1", index)).setVideoId("vid1").setIndex(index);
            db.insertOrUpdateLyricsItem(line);
            db.insertOrUpdateBookmarkItem(new BookmarkItem(line));
        }
        assertEquals(Arrays.asList(2, 10), Arrays.asList(db.getLyricsItems().get(0).getIndex(), db.getLyricsItems().get(1).getIndex()));
        assertEquals(Arrays.asList(2, 10), Arrays.asList(db.getBookmarkItems().get(0).getIndex(), db.getBookmarkItems().get(1).getIndex()));

        // getTimeString turns milliseconds into m:ss, dropping the part below a second: 65,999 ms
        // is 65 s, so "1:05"; 754,000 ms is 754 s, 12 × 60 + 34, so "12:34". Minutes are not
        // padded.
        assertEquals("0:00", Util.getTimeString(0));
        assertEquals("1:05", Util.getTimeString(65_999));
        assertEquals("12:34", Util.getTimeString(754_000));
    }

    @Test
    public void rowsPassedBetweenScreensSurviveTheParcel() {
        List<VideoHistoryItem> videos = new ArrayList<>();
        // Each field differs between the two items, so a value written or read in the wrong order
        // would show up as a mismatch.
        for (int n = 1; n <= 2; n++) {
            VideoHistoryItem video = new VideoHistoryItem().setVideoId("vid" + n).setTitle("Title " + n).setDescription("Artist " + n)
                    .setThumbnail("thumb" + n).setLyricsUrl("gs://b/vid" + n + ".lyrics.json").setDurationText(n + ":12")
                    .setDuration(192_000L * n).setLyricsCount(4 + n).setStatus(n).setStudyStatus(3 + n).setTestStatus(65_000L * n);
            video.setSelected(n == 2);
            videos.add(video);
        }
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(videos);
        parcel.setDataPosition(0);
        List<VideoHistoryItem> read = parcel.createTypedArrayList(VideoHistoryItem.CREATOR);
        // Nothing left unread means the reader consumed exactly the bytes the writer produced.
        assertEquals(0, parcel.dataAvail());
        parcel.recycle();
        for (int n = 1; n <= 2; n++) {
            VideoHistoryItem v = read.get(n - 1);
            // Fields are compared as one list, so a single failure reports every value at once.
            assertEquals(Arrays.asList("vid" + n, "Title " + n, "Artist " + n, "thumb" + n, "gs://b/vid" + n + ".lyrics.json", n + ":12",
                            192_000L * n, 4 + n, n, 3 + n, 65_000L * n, n == 2),
                    Arrays.asList(v.getVideoId(), v.getTitle(), v.getDescription(), v.getThumbnail(), v.getLyricsUrl(), v.getDurationText(),
                            v.getDuration(), v.getLyricsCount(), v.getStatus(), v.getStudyStatus(), v.getTestStatus(), v.isSelected()));
        }

        LyricsItem line = new LyricsItem().setVideoId("vid1").setIndex(3).setStart(1500).setDuration(2500)
                .setKrLyrics("봄비").setEnLyrics("Spring rain").setRmLyrics("bombi").setShowHint(false);
        // The line has no lyrics id set; the expected bookmark id below shows that BookmarkItem
        // derives it from the video id and index.
        BookmarkItem bookmark = new BookmarkItem(line).setVideoTitle("Title 1").setHeader(true);
        bookmark.setSelected(true);
        BookmarkItem b = roundTrip(bookmark, BookmarkItem.CREATOR);
        assertEquals(Arrays.asList(Util.getBookmarkId("vid1", 3), "vid1", 3, 1500L, 2500L, "봄비", "Spring rain", "bombi", false, true, true, "Title 1", true),
                Arrays.asList(b.getBookmarkId(), b.getVideoId(), b.getIndex(), b.getStart(), b.getDuration(), b.getKrLyrics(), b.getEnLyrics(),
                        b.getRmLyrics(), b.isShowHint(), b.isBookmarked(), b.isHeader(), b.getVideoTitle(), b.isSelected()));
    }

    /**
     * Writes one item, rewinds and reads it back with its CREATOR, failing if any written bytes
     * are left unread.
     */
    private static <T extends Parcelable> T roundTrip(T item, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        assertEquals(0, parcel.dataAvail());
        parcel.recycle();
        return copy;
    }

    /**
     * Opens DBController's private static field by name so the tests can read or replace it.
     */
    private static Field staticField(String name) throws Exception {
        Field field = DBController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static SQLiteDatabase openDb() throws Exception {
        // The connection DBController currently holds, read from its static field.
        return (SQLiteDatabase) staticField("db").get(null);
    }

    /** Each table's columns as PRAGMA table_info gives them (name, type, not null, default, key), in no order. */
    private static Map<String, Set<String>> schema(SQLiteDatabase db) {
        // A TreeMap and a TreeSet make the comparison ignore table and column order; ALTER TABLE
        // ADD COLUMN appends columns at the end, while a fresh CREATE may place them elsewhere.
        Map<String, Set<String>> tables = new TreeMap<>();
        Cursor names = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (names.moveToNext()) {
            Set<String> columns = new TreeSet<>();
            // table_info gives, in columns 1 to 5, the name, type, not-null flag, default value
            // and primary key position of each column.
            Cursor info = db.rawQuery("pragma table_info(" + names.getString(0) + ")", null);
            while (info.moveToNext()) {
                columns.add(info.getString(1) + " " + info.getString(2) + " " + info.getInt(3) + " " + info.getString(4) + " " + info.getInt(5));
            }
            info.close();
            tables.put(names.getString(0), columns);
        }
        names.close();
        return tables;
    }
}
