/*
 * Maps one row of the video_history SQLite table to a parcelable object and back. Static methods
 * create and upgrade the table and read rows through a query. Each cursor row feeds a chain of
 * per-column setters. An item is saved by filling ContentValues through matching put calls, then
 * updating by video id and inserting when no row matched. Instances can also be built from a JSON
 * object, which fills only the video and lyrics fields, and they travel through a Parcel whose
 * read order mirrors its write order. clearPlayHistory resets study and test progress in memory
 * before a save.
 */
package io.tm.k.dictation.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import io.tm.k.dictation.common.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Each stored column has a setter taking a Cursor and a put method taking ContentValues, and both
 * return this, so a whole row can be read or written in one chained expression. durationText has
 * neither and lives only in memory and in parcels.
 */
public class VideoHistoryItem extends TableObject {
    public static final String TABLE_NAME = "video_history";

    public static final String ROW_ID = "_id";
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_TITLE = "video_title";
    public static final String VIDEO_DESCRIPTION = "video_description";
    public static final String VIDEO_DURATION = "video_duration";
    public static final String VIDEO_CHANNEL_ID = "video_channel_id";
    public static final String VIDEO_CHANNEL_LOGO = "video_channel_logo";
    public static final String VIDEO_CHANNEL_TITLE = "video_channel_title";
    public static final String VIDEO_THUMBNAIL = "video_thumbnail";
    public static final String VIDEO_LYRICS_URL = "video_lyrics_url";
    public static final String VIDEO_LYRICS_COUNT = "video_lyrics_count";
    public static final String VIDEO_LYRICS_VERSION = "video_lyrics_version";
    /**
     * Stored as integer 1 or 0, since SQLite has no boolean column type.
     */
    public static final String VIDEO_LYRICS_NEED_UPDATE = "video_lyrics_need_update";
    public static final String VIDEO_TAG = "video_tag";
    public static final String VIDEO_STATUS = "video_status";
    public static final String VIDEO_STUDY_COMBO = "video_study_combo";
    public static final String VIDEO_STUDY_STATUS = "video_study_status";
    public static final String VIDEO_TEST_COMBO = "video_test_combo";
    public static final String VIDEO_TEST_STATUS = "video_test_status";
    public static final String VIDEO_START_AT = "video_start_at";
    public static final String VIDEO_HISTORY_AT = "video_history_at";


    /**
     * Values of the status field and the video_status column; a new item and clearPlayHistory both
     * use STATUS_NONE.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_STUDYING = 1;
    public static final int STATUS_STUDYING_FINISHED = 2;
    public static final int STATUS_TESTING = 3;

    /**
     * Builds the full current schema, including the two lyrics columns that updateAddColumnVer1
     * adds to older tables. Only video_id and video_history_at are not null, and every other
     * column accepts null. The autoincrement id is never put by insertOrUpdateVideoHistoryItem, so
     * SQLite assigns it on insert.
     */
    public static void createTableVideoHistoryItems(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " ("+
                ROW_ID + " integer primary key autoincrement, "+
                VIDEO_ID + " text not null, " +
                VIDEO_TITLE + " text, " +
                VIDEO_DESCRIPTION + " text, " +
                VIDEO_DURATION + " integer, " +
                VIDEO_CHANNEL_ID + " text, " +
                VIDEO_CHANNEL_LOGO + " text, " +
                VIDEO_CHANNEL_TITLE + " text, " +
                VIDEO_THUMBNAIL + " text, " +
                VIDEO_LYRICS_URL + " text, " +
                VIDEO_LYRICS_COUNT + " integer, " +
                VIDEO_LYRICS_VERSION + " integer," +
                VIDEO_LYRICS_NEED_UPDATE + " integer," +
                VIDEO_TAG + " text, " +
                VIDEO_STATUS + " integer, " +
                VIDEO_STUDY_COMBO + " integer, " +
                VIDEO_STUDY_STATUS + " integer, " +
                VIDEO_TEST_COMBO + " integer, " +
                VIDEO_TEST_STATUS + " integer, " +
                VIDEO_START_AT + " integer, " +
                VIDEO_HISTORY_AT + " integer not null)" +
                " ");
    }

    /**
     * Upgrades a table that lacks the lyrics version and need-update columns. SQLite rejects ADD
     * for a column that already exists, so this must not run on a table made by
     * createTableVideoHistoryItems. The two ALTERs come before the read because the read asks for
     * every column, the new ones included.
     */
    public static void updateAddColumnVer1(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_NAME +
                " ADD " + VIDEO_LYRICS_VERSION + " integer");
        db.execSQL("ALTER TABLE " + TABLE_NAME +
                " ADD " + VIDEO_LYRICS_NEED_UPDATE + " integer");
        //XXX FORCE UPDATE ALL VIDEO_HISTORIES
        List<VideoHistoryItem> videoHistoryItems = getVideoHistoryItems(db, null, null, null, null, null, null, null);
        // Rows that existed before the ALTER hold null in the new columns, and each is rewritten
        // with explicit values, so a row for video x ends with 0 in both new columns. The save
        // matches on video id, so it updates the existing row rather than adding one.
        for (VideoHistoryItem videoHistoryItem : videoHistoryItems) {
            videoHistoryItem.setLyricsVersion(0);
            videoHistoryItem.setLyricsNeedUpdate(false);
            insertOrUpdateVideoHistoryItem(db, videoHistoryItem);
        }
    }

    /**
     * Looks up an exact video id with a limit of 1 and no ordering, so if several rows share the
     * id, SQLite decides which one comes back. It returns null when nothing matches and also when
     * the query throws, since the list is then empty.
     */
    public static VideoHistoryItem getVideoHistoryItem(SQLiteDatabase db, String videoId) {
        List<VideoHistoryItem> videoHistoryItems = getVideoHistoryItems(db, null, VIDEO_ID + " = ? ", new String[] {videoId}, null, null, null, "1");
        if (videoHistoryItems.size() <= 0) {
            return null;
        } else {
            return videoHistoryItems.get(0);
        }
    }

    /**
     * Thin wrapper over SQLiteDatabase.query on this table that takes the same arguments in the
     * same order. Null columns selects all columns, and a null where selects every row. Each row
     * becomes one item through the chained cursor setters.
     */
    public static List<VideoHistoryItem> getVideoHistoryItems(SQLiteDatabase db, String[] columns, String where, String args[], String groupBy, String having, String orderBy, String limit) {
        List<VideoHistoryItem> videoHistoryItems = new ArrayList<>();
        Cursor cursor;
        try {
            cursor = db.query(TABLE_NAME, columns, where, args, groupBy, having, orderBy, limit);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each setter overwrites one field from the current row. durationText is not among
                // them, so items read from the database carry a null durationText.
                videoHistoryItems.add(new VideoHistoryItem()
                        .setRowId(cursor)
                        .setVideoId(cursor)
                        .setTitle(cursor)
                        .setDescription(cursor)
                        .setDuration(cursor)
                        .setChannelId(cursor)
                        .setChannelLogo(cursor)
                        .setChannelTitle(cursor)
                        .setThumbnail(cursor)
                        .setLyricsUrl(cursor)
                        .setLyricsCount(cursor)
                        .setLyricsVersion(cursor)
                        .setLyricsNeedUpdate(cursor)
                        .setTag(cursor)
                        .setStatus(cursor)
                        .setStudyCombo(cursor)
                        .setStudyStatus(cursor)
                        .setTestCombo(cursor)
                        .setTestStatus(cursor)
                        .setStartAt(cursor)
                        .setHistoryAt(cursor));

                cursor.moveToNext();
            }
            // Releases the cursor once every row has been copied into the list.
            cursor.close();
        } catch (Exception e) {
            // On any exception the items already collected are returned, so the list may hold
            // fewer rows than the query matched.
            e.printStackTrace();
        }
        return videoHistoryItems;
    }

    /**
     * Saves by video id: the update runs first, and when it changes no row the same values are
     * inserted. For example, saving video abc the first time updates 0 rows and inserts one, and
     * saving it again updates that row and inserts nothing. The row id is never put, so an insert
     * gets a fresh autoincrement id and an update keeps the old one.
     */
    public static boolean insertOrUpdateVideoHistoryItem(SQLiteDatabase db, VideoHistoryItem videoHistoryItem) {
        try {
            ContentValues values = new ContentValues();
            // Every column except the row id is written, so an update replaces all stored fields
            // of the matched rows with this item's values, nulls included.
            videoHistoryItem
                    .putVideoId(values)
                    .putTitle(values)
                    .putDescription(values)
                    .putDuration(values)
                    .putChannelId(values)
                    .putChannelLogo(values)
                    .putChannelTitle(values)
                    .putThumbnail(values)
                    .putLyricsUrl(values)
                    .putLyricsCount(values)
                    .putLyricsVersion(values)
                    .putLyricsNeedUpdate(values)
                    .putTag(values)
                    .putStatus(values)
                    .putStudyCombo(values)
                    .putStudyStatus(values)
                    .putTestCombo(values)
                    .putTestStatus(values)
                    .putStartAt(values)
                    .putHistoryAt(values);

            // The schema does not make video_id unique, so this update applies to every row
            // carrying the id.
            if (db.update(TABLE_NAME, values, VIDEO_ID + " =? ", new String[] { videoHistoryItem.getVideoId() }) == 0) {
                db.insert(TABLE_NAME, null, values);
            }

            // A false result comes only from an exception, which is logged along with the video id
            // and the exception message.
            return true;
        }
        catch (Exception e) {
            LogUtil.log("DB Insert Error !!!! " + videoHistoryItem.getVideoId());
            LogUtil.log(e.getMessage());
        }
        return false;
    }

    /**
     * Removes every row whose video id matches; true means the delete did not throw, even when no
     * row matched.
     */
    public static boolean deleteVideoHistoryItem(SQLiteDatabase db, String videoId) {
        try {
            // The concatenation makes the bind argument a String even when videoId is null, in
            // which case it becomes the text null.
            db.delete(TABLE_NAME, VIDEO_ID + " =? ", new String[] { "" + videoId });
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Empties the table without dropping it, so the schema stays and SQLite's autoincrement
     * counter keeps counting from its last value.
     */
    public static boolean deleteAllVideoHistoryItems(SQLiteDatabase db) {
        try {
            db.delete(TABLE_NAME, null, null);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lets Android rebuild items from a Parcel through the Parcel constructor and create typed
     * arrays of them.
     */
    public static final Parcelable.Creator<VideoHistoryItem> CREATOR = new Parcelable.Creator<VideoHistoryItem>() {
        @Override
        public VideoHistoryItem createFromParcel(Parcel parcel) {
            return new VideoHistoryItem(parcel);
        }

        @Override
        public VideoHistoryItem[] newArray(int size) {
            return new VideoHistoryItem[size];
        }
    };

    /**
     * Row id from the _id column; it stays 0 until read from a cursor or set directly.
     */
    private long id;
    private String videoId;
    private String title;
    private String description;
    private String channelId;
    private String channelLogo;
    private String channelTitle;
    private String thumbnail;
    private long duration;
    /**
     * Duration as text from the JSON duration key, separate from the numeric duration; nothing in
     * this class converts one to the other.
     */
    private String durationText;
    private String lyricsUrl;
    private int lyricsCount;
    private int lyricsVersion;
    /**
     * Starts true, so an item from JSON or the no-argument constructor reports that its lyrics
     * need updating until it is set otherwise.
     */
    private boolean lyricsNeedUpdate = true;
    private String tag;
    private int status = STATUS_NONE;
    private int studyCombo;
    private int studyStatus;
    private int testCombo;
    private long testStatus;
    private long startAt;
    private long historyAt;

    /**
     * Leaves defaults such as STATUS_NONE and lyricsNeedUpdate true; getVideoHistoryItems then
     * overwrites the stored fields from the cursor.
     */
    public VideoHistoryItem() {}

    /**
     * Fills identity, thumbnail and lyrics fields from JSON keys that differ from the column
     * names, such as timedtext_url for lyricsUrl, and leaves every other field at its default.
     * optString never returns null, so the first four fields are non-null even when their keys are
     * missing. The has checks leave the other four at null or 0. Example:
     * {"video_id":"x","rows":12} gives videoId x, lyricsCount 12, description null and
     * lyricsVersion 0.
     */
    public VideoHistoryItem(JSONObject json) {
        videoId = json.optString("video_id");
        title = json.optString("title");
        thumbnail = json.optString("thumbnail");
        lyricsUrl = json.optString("timedtext_url");
        if (json.has("artist"))
            description = json.optString("artist");
        if (json.has("rows"))
            lyricsCount = json.optInt("rows");
        if (json.has("duration"))
            durationText = json.optString("duration");
        // The 0 fallback also applies when revision is present but cannot be read as a number.
        if (json.has("revision"))
            lyricsVersion = json.optInt("revision", 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the superclass reads its
     * own part. A change to either order must be mirrored in the other, or every later field is
     * misread.
     */
    public VideoHistoryItem(Parcel in) {
        super(in);
        id = in.readLong();
        videoId = in.readString();
        title = in.readString();
        description = in.readString();
        duration = in.readLong();
        durationText = in.readString();
        channelId = in.readString();
        channelLogo = in.readString();
        channelTitle = in.readString();
        thumbnail = in.readString();
        lyricsUrl = in.readString();
        lyricsCount = in.readInt();
        lyricsVersion = in.readInt();
        // Booleans cross the parcel as int 1 or 0, the same encoding the table uses.
        lyricsNeedUpdate = in.readInt() == 1;
        tag = in.readString();
        status = in.readInt();
        studyCombo = in.readInt();
        studyStatus = in.readInt();
        testCombo = in.readInt();
        testStatus = in.readLong();
        startAt = in.readLong();
        historyAt = in.readLong();
    }

    /**
     * Superclass data goes first, matching the Parcel constructor, which calls super(in) before
     * its own reads. durationText is written even though the table has no column for it, so it
     * survives a parcel round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeLong(duration);
        dest.writeString(durationText);
        dest.writeString(channelId);
        dest.writeString(channelLogo);
        dest.writeString(channelTitle);
        dest.writeString(thumbnail);
        dest.writeString(lyricsUrl);
        dest.writeInt(lyricsCount);
        dest.writeInt(lyricsVersion);
        dest.writeInt(lyricsNeedUpdate ? 1 : 0);
        dest.writeString(tag);
        dest.writeInt(status);
        dest.writeInt(studyCombo);
        dest.writeInt(studyStatus);
        dest.writeInt(testCombo);
        dest.writeLong(testStatus);
        dest.writeLong(startAt);
        dest.writeLong(historyAt);
    }

    public long getRowId() {
        return id;
    }

    /**
     * Reads the _id column from the row the cursor is positioned on, so the cursor must already be
     * on a row.
     */
    public VideoHistoryItem setRowId(Cursor cursor) {
        id = l(cursor, ROW_ID);
        return this;
    }

    public VideoHistoryItem setRowId(long elementId) {
        this.id = elementId;
        return this;
    }

    public VideoHistoryItem putRowId(ContentValues values) {
        values.put(ROW_ID, id);
        return this;
    }

    public String getVideoId() {
        return videoId;
    }

    public VideoHistoryItem setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }

    public VideoHistoryItem setVideoId(Cursor cursor) {
        videoId = s(cursor, VIDEO_ID);
        return this;
    }

    /**
     * video_id is not null in the schema, and insertOrUpdateVideoHistoryItem uses this value as
     * its match key.
     */
    public VideoHistoryItem putVideoId(ContentValues values) {
        values.put(VIDEO_ID, videoId);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public VideoHistoryItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public VideoHistoryItem setTitle(Cursor cursor) {
        title = s(cursor, VIDEO_TITLE);
        return this;
    }

    public VideoHistoryItem putTitle(ContentValues values) {
        values.put(VIDEO_TITLE, title);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public VideoHistoryItem setDescription(String description) {
        this.description = description;
        return this;
    }

    public VideoHistoryItem setDescription(Cursor cursor) {
        description = s(cursor, VIDEO_DESCRIPTION);
        return this;
    }

    public VideoHistoryItem putDescription(ContentValues values) {
        values.put(VIDEO_DESCRIPTION, description);
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public VideoHistoryItem setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public VideoHistoryItem setDuration(Cursor cursor) {
        duration = l(cursor, VIDEO_DURATION);
        return this;
    }

    public VideoHistoryItem putDuration(ContentValues values) {
        values.put(VIDEO_DURATION, duration);
        return this;
    }

    /**
     * Has no cursor or put counterpart, so this value is lost when an item is saved and read back.
     */
    public String getDurationText() {
        return durationText;
    }

    public VideoHistoryItem setDurationText(String durationText) {
        this.durationText = durationText;
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public VideoHistoryItem setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public VideoHistoryItem setChannelId(Cursor cursor) {
        channelId = s(cursor, VIDEO_CHANNEL_ID);
        return this;
    }

    public VideoHistoryItem putChannelId(ContentValues values) {
        values.put(VIDEO_CHANNEL_ID, channelId);
        return this;
    }

    public String getChannelLogo() {
        return channelLogo;
    }

    public VideoHistoryItem setChannelLogo(String channelLogo) {
        this.channelLogo = channelLogo;
        return this;
    }

    public VideoHistoryItem setChannelLogo(Cursor cursor) {
        channelLogo = s(cursor, VIDEO_CHANNEL_LOGO);
        return this;
    }

    public VideoHistoryItem putChannelLogo(ContentValues values) {
        values.put(VIDEO_CHANNEL_LOGO, channelLogo);
        return this;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public VideoHistoryItem setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
        return this;
    }

    public VideoHistoryItem setChannelTitle(Cursor cursor) {
        channelTitle = s(cursor, VIDEO_CHANNEL_TITLE);
        return this;
    }

    public VideoHistoryItem putChannelTitle(ContentValues values) {
        values.put(VIDEO_CHANNEL_TITLE, channelTitle);
        return this;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public VideoHistoryItem setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    public VideoHistoryItem setThumbnail(Cursor cursor) {
        thumbnail = s(cursor, VIDEO_THUMBNAIL);
        return this;
    }

    public VideoHistoryItem putThumbnail(ContentValues values) {
        values.put(VIDEO_THUMBNAIL, thumbnail);
        return this;
    }

    public String getLyricsUrl() {
        return lyricsUrl;
    }

    public VideoHistoryItem setLyricsUrl(String lyricsUrl) {
        this.lyricsUrl = lyricsUrl;
        return this;
    }

    public VideoHistoryItem setLyricsUrl(Cursor cursor) {
        lyricsUrl = s(cursor, VIDEO_LYRICS_URL);
        return this;
    }

    public VideoHistoryItem putLyricsUrl(ContentValues values) {
        values.put(VIDEO_LYRICS_URL, lyricsUrl);
        return this;
    }

    public int getLyricsCount() {
        return lyricsCount;
    }

    public VideoHistoryItem setLyricsCount(int lyricsCount) {
        this.lyricsCount = lyricsCount;
        return this;
    }

    public VideoHistoryItem setLyricsCount(Cursor cursor) {
        lyricsCount = i(cursor, VIDEO_LYRICS_COUNT);
        return this;
    }

    public VideoHistoryItem putLyricsCount(ContentValues values) {
        values.put(VIDEO_LYRICS_COUNT, lyricsCount);
        return this;
    }

    /**
     * Comes from the revision key in JSON or from the video_lyrics_version column;
     * updateAddColumnVer1 sets it to 0 for rows that predate the column.
     */
    public int getLyricsVersion() {
        return lyricsVersion;
    }

    public VideoHistoryItem setLyricsVersion(int lyricsVersion) {
        this.lyricsVersion = lyricsVersion;
        return this;
    }

    public VideoHistoryItem setLyricsVersion(Cursor cursor) {
        lyricsVersion = i(cursor, VIDEO_LYRICS_VERSION);
        return this;
    }

    public VideoHistoryItem putLyricsVersion(ContentValues values) {
        values.put(VIDEO_LYRICS_VERSION, lyricsVersion);
        return this;
    }

    public boolean isLyricsNeedUpdate() {
        return lyricsNeedUpdate;
    }

    public VideoHistoryItem setLyricsNeedUpdate(boolean lyricsNeedUpdate) {
        this.lyricsNeedUpdate = lyricsNeedUpdate;
        return this;
    }

    /**
     * Only a stored 1 reads as true; 0 or any other value gives false.
     */
    public VideoHistoryItem setLyricsNeedUpdate(Cursor cursor) {
        lyricsNeedUpdate = i(cursor, VIDEO_LYRICS_NEED_UPDATE) == 1;
        return this;
    }

    /**
     * Writes 1 for true and 0 for false, the form setLyricsNeedUpdate(Cursor) expects back.
     */
    public VideoHistoryItem putLyricsNeedUpdate(ContentValues values) {
        values.put(VIDEO_LYRICS_NEED_UPDATE, lyricsNeedUpdate ? 1 : 0);
        return this;
    }

    public String getTag() {
        return tag;
    }

    public VideoHistoryItem setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public VideoHistoryItem setTag(Cursor cursor) {
        tag = s(cursor, VIDEO_TAG);
        return this;
    }

    public VideoHistoryItem putTag(ContentValues values) {
        values.put(VIDEO_TAG, tag);
        return this;
    }

    public int getStatus() {
        return status;
    }

    public VideoHistoryItem setStatus(int status) {
        this.status = status;
        return this;
    }

    public VideoHistoryItem setStatus(Cursor cursor) {
        status = i(cursor, VIDEO_STATUS);
        return this;
    }

    public VideoHistoryItem putStatus(ContentValues values) {
        values.put(VIDEO_STATUS, status);
        return this;
    }

    public int getStudyCombo() {
        return studyCombo;
    }

    public VideoHistoryItem setStudyCombo(int studyCombo) {
        this.studyCombo = studyCombo;
        return this;
    }

    public VideoHistoryItem setStudyCombo(Cursor cursor) {
        studyCombo = i(cursor, VIDEO_STUDY_COMBO);
        return this;
    }

    public VideoHistoryItem putStudyCombo(ContentValues values) {
        values.put(VIDEO_STUDY_COMBO, studyCombo);
        return this;
    }

    public int getStudyStatus() {
        return studyStatus;
    }

    public VideoHistoryItem setStudyStatus(int studyStatus) {
        this.studyStatus = studyStatus;
        return this;
    }

    public VideoHistoryItem setStudyStatus(Cursor cursor) {
        studyStatus = i(cursor, VIDEO_STUDY_STATUS);
        return this;
    }

    public VideoHistoryItem putStudyStatus(ContentValues values) {
        values.put(VIDEO_STUDY_STATUS, studyStatus);
        return this;
    }

    public int getTestCombo() {
        return testCombo;
    }

    public VideoHistoryItem setTestCombo(int testCombo) {
        this.testCombo = testCombo;
        return this;
    }

    public VideoHistoryItem setTestCombo(Cursor cursor) {
        testCombo = i(cursor, VIDEO_TEST_COMBO);
        return this;
    }

    public VideoHistoryItem putTestCombo(ContentValues values) {
        values.put(VIDEO_TEST_COMBO, testCombo);
        return this;
    }

    /**
     * Unlike the int study status, testStatus is a long, and it is read and written as a long from
     * the cursor, to ContentValues and through the parcel.
     */
    public long getTestStatus() {
        return testStatus;
    }

    public VideoHistoryItem setTestStatus(long testStatus) {
        this.testStatus = testStatus;
        return this;
    }

    public VideoHistoryItem setTestStatus(Cursor cursor) {
        testStatus = l(cursor, VIDEO_TEST_STATUS);
        return this;
    }

    public VideoHistoryItem putTestStatus(ContentValues values) {
        values.put(VIDEO_TEST_STATUS, testStatus);
        return this;
    }

    public long getStartAt() {
        return startAt;
    }

    public VideoHistoryItem setStartAt(long startAt) {
        this.startAt = startAt;
        return this;
    }

    public VideoHistoryItem setStartAt(Cursor cursor) {
        startAt = l(cursor, VIDEO_START_AT);
        return this;
    }

    public VideoHistoryItem putStartAt(ContentValues values) {
        values.put(VIDEO_START_AT, startAt);
        return this;
    }

    /**
     * historyAt goes into the not-null video_history_at column; as a primitive long it always has
     * a value, 0 if never set.
     */
    public long getHistoryAt() {
        return historyAt;
    }

    public VideoHistoryItem setHistoryAt(long historyAt) {
        this.historyAt = historyAt;
        return this;
    }

    public VideoHistoryItem setHistoryAt(Cursor cursor) {
        historyAt = l(cursor, VIDEO_HISTORY_AT);
        return this;
    }

    public VideoHistoryItem putHistoryAt(ContentValues values) {
        values.put(VIDEO_HISTORY_AT, historyAt);
        return this;
    }

    /**
     * Resets status to STATUS_NONE and zeroes both combo counters, both progress statuses and both
     * timestamps, while video, channel and lyrics fields stay. It changes only this object, so a
     * caller must pass it to insertOrUpdateVideoHistoryItem for the row to change. A saved row
     * then holds 0 in video_history_at, which still meets that column's not-null rule.
     */
    public VideoHistoryItem clearPlayHistory() {
        status = STATUS_NONE;
        studyCombo = 0;
        studyStatus = 0;
        testCombo = 0;
        testStatus = 0;
        startAt = 0;
        historyAt = 0;
        return this;
    }
}
