/*
 * Maps rows of the lyrics table, each a timed subtitle line of a video, to objects and back,
 * builds items from a JSON subtitle entry, and passes them as Parcelables. A JSON-built item gets
 * only its timing and texts, so lyricsId and videoId, which the table requires, and index must be
 * set before insertOrUpdateLyricsItem stores it. Reads fill a fresh item through the Cursor
 * setters, writes go through the put methods into ContentValues, and upserts match on lyrics_id.
 * showHint lives only in memory and in parcels, never in the table.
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

public class LyricsItem extends TableObject {
    /**
     * Rebuilds an item through the Parcel constructor, which reads fields in writeToParcel's
     * order.
     */
    public static final Parcelable.Creator<LyricsItem> CREATOR = new Parcelable.Creator<LyricsItem>() {
        @Override
        public LyricsItem createFromParcel(Parcel source) {
            return new LyricsItem(source);
        }

        @Override
        public LyricsItem[] newArray(int size) {
            return new LyricsItem[size];
        }
    };

    public static final String TABLE_NAME = "lyrics";
    public static final String ROW_ID = "_id";

    public static final String LYRICS_ID = "lyrics_id";
    public static final String VIDEO_ID = "video_id";
    public static final String LYRICS_INDEX = "lyrics_index";
    public static final String LYRICS_START_AT = "lyrics_start_at";
    public static final String LYRICS_DURATION = "lyrics_duration";
    public static final String LYRICS_EN = "lyrics_en";
    public static final String LYRICS_KR = "lyrics_kr";
    /**
     * lyrics_rm is part of the create statement and is also added by updateAddColumnVer1 to a
     * table made without it.
     */
    public static final String LYRICS_RM = "lyrics_rm";

    private long id;
    private String lyricsId;
    private String videoId;
    /**
     * index orders the lines within one video; startAt and duration come from the JSON tStartMs
     * and dDurationMs values.
     */
    private int index;
    private long startAt;
    private long duration;
    private String enLyrics;
    private String krLyrics;
    private String rmLyrics;
    /**
     * Defaults to true and has no column, so every item read from the database starts with the
     * hint shown.
     */
    private boolean showHint = true;

    public LyricsItem() {
    }

    /**
     * Superclass state comes first, then the fields in the order writeToParcel writes them;
     * showHint comes back true only for the int 1.
     */
    public LyricsItem(Parcel in) {
        super(in);
        id = in.readLong();
        lyricsId = in.readString();
        videoId = in.readString();
        index = in.readInt();
        startAt = in.readLong();
        duration = in.readLong();
        enLyrics = in.readString();
        krLyrics = in.readString();
        rmLyrics = in.readString();
        showHint = (in.readInt() == 1);
    }

    /**
     * optLong gives 0 for a missing or non-numeric timing key, so a partial entry still gets a
     * start and duration. getJSONObject throws when subtitle is absent, and the catch leaves all
     * three texts null.
     */
    public LyricsItem(JSONObject obj) {
        this.startAt = obj.optLong("tStartMs");
        this.duration = obj.optLong("dDurationMs");
        try {
            JSONObject subtitle = obj.getJSONObject("subtitle");
            if (subtitle != null) {
                // Checking has before optString keeps an absent language null instead of the empty
                // string optString would return.
                if (subtitle.has("ko")) {
                    this.krLyrics = subtitle.optString("ko");
                }
                if (subtitle.has("en")) {
                    this.enLyrics = subtitle.optString("en");
                }
                if (subtitle.has("rm")) {
                    this.rmLyrics = subtitle.optString("rm");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * lyrics_id and video_id are not null, so a row needs both; lyrics_id has no unique
     * constraint, so one row per id relies on the upsert. The plain create statement throws if the
     * table exists.
     */
    public static void createTableLyricsItems(SQLiteDatabase sqLiteDatabase) {
        String SQL = "";
        SQL += "create table " + TABLE_NAME + " (";
        SQL += "" + ROW_ID + " integer primary key autoincrement, ";
        SQL += "" + LYRICS_ID + " text not null, ";
        SQL += "" + VIDEO_ID + " text not null, ";
        SQL += "" + LYRICS_INDEX + " integer, ";
        SQL += "" + LYRICS_START_AT + " integer, ";
        SQL += "" + LYRICS_DURATION + " integer, ";
        SQL += "" + LYRICS_EN + " text, ";
        SQL += "" + LYRICS_KR + " text, ";
        SQL += "" + LYRICS_RM + " text";
        SQL += ") ";
        sqLiteDatabase.execSQL(SQL);
    }

    /**
     * Adds lyrics_rm to a table created without it; SQLite rejects adding a column that already
     * exists, so execSQL throws on a table made by createTableLyricsItems.
     */
    public static void updateAddColumnVer1(SQLiteDatabase sqLiteDatabase) {
        String SQL = "ALTER TABLE " + TABLE_NAME +
                " ADD " + LYRICS_RM + " text";
        sqLiteDatabase.execSQL(SQL);
    }

    /**
     * Appending "" turns a null id into the text "null". At most one row is asked for, and null is
     * returned when none is found.
     */
    public static LyricsItem getLyricsItem(SQLiteDatabase sqLiteDatabase, String lyricsId) {
        List<LyricsItem> items = LyricsItem.getLyricsItems(sqLiteDatabase, null, LyricsItem.LYRICS_ID + " = ? ", new String[]{lyricsId + ""}, null, null, null, "1");
        return items.size() <= 0 ? null : items.get(0);
    }

    /**
     * Sorted by lyrics_index ascending so the list follows the line order of the video; rows with
     * equal index have no defined order.
     */
    public static List<LyricsItem> getLyricsItemsByVideoId(SQLiteDatabase sqLiteDatabase, String videoId) {
        return getLyricsItems(sqLiteDatabase, null, LyricsItem.VIDEO_ID + " = ? ", new String[]{videoId}, null, null, LyricsItem.LYRICS_INDEX + " ASC", null);
    }

    /**
     * Arguments go straight to SQLiteDatabase.query; null columns selects all, which the chained
     * setters need because each reads its column by name.
     */
    public static List<LyricsItem> getLyricsItems(SQLiteDatabase sqLiteDatabase, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        List<LyricsItem> items = new ArrayList<>();
        try {
            Cursor cursor = sqLiteDatabase.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            // On an empty result the cursor is already after the last row, so the loop is skipped
            // and the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each setter copies one column of the current row into the new item; showHint is
                // not read and keeps its default.
                LyricsItem item = new LyricsItem()
                        .setRowId(cursor)
                        .setLyricsId(cursor)
                        .setVideoId(cursor)
                        .setIndex(cursor)
                        .setStart(cursor)
                        .setDuration(cursor)
                        .setEnLyrics(cursor)
                        .setKrLyrics(cursor)
                        .setRmLyrics(cursor);
                items.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            // A read error ends the loop and returns the lines built so far.
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Writes every column but _id, so inserts get an autoincrement id and updates keep the
     * existing one; the update rewrites every row sharing the lyrics_id. Returns false only when
     * an exception escapes the update or insert, logging the video id.
     */
    public static boolean insertOrUpdateLyricsItem(SQLiteDatabase sqLiteDatabase, LyricsItem item) {
        try {
            ContentValues values = new ContentValues();
            item.putVideoId(values)
                    .putLyricsId(values)
                    .putIndex(values)
                    .putStart(values)
                    .putDuration(values)
                    .putEnLyrics(values)
                    .putKrLyrics(values)
                    .putRmLyrics(values);
            long updatedRows = sqLiteDatabase.update(LyricsItem.TABLE_NAME, values, LyricsItem.LYRICS_ID + " = ? ", new String[]{item.getLyricsId() + ""});
            // Insert only when no row had this lyrics_id, so a stored line is overwritten rather
            // than duplicated.
            if (updatedRows == 0) {
                sqLiteDatabase.insert(LyricsItem.TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            LogUtil.log("DB Insert Error !!!! " + item.getVideoId());
            LogUtil.log(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Deletes every row with the id; true means no exception, not that a row matched.
     */
    public static boolean deleteLyricsItem(SQLiteDatabase sqLiteDatabase, String lyricsId) {
        try {
            sqLiteDatabase.delete(LyricsItem.TABLE_NAME, LyricsItem.LYRICS_ID + " = ? ", new String[]{lyricsId + ""});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes all lines of one video in a single statement.
     */
    public static boolean deleteLyricsItemsByVideoId(SQLiteDatabase sqLiteDatabase, String videoId) {
        try {
            sqLiteDatabase.delete(LyricsItem.TABLE_NAME, LyricsItem.VIDEO_ID + " = ? ", new String[]{videoId + ""});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null where clause empties the table but keeps it.
     */
    public static boolean deleteAllLyricsItems(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.delete(LyricsItem.TABLE_NAME, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the Parcel constructor: superclass state, then the nine fields, then showHint
        // as 1 or 0.
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeString(lyricsId);
        dest.writeString(videoId);
        dest.writeInt(index);
        dest.writeLong(startAt);
        dest.writeLong(duration);
        dest.writeString(enLyrics);
        dest.writeString(krLyrics);
        dest.writeString(rmLyrics);
        dest.writeInt(showHint ? 1 : 0);
    }

    public long getRowId() {
        return id;
    }

    /**
     * Reads _id from the cursor's current row; the Cursor setters below work the same way for
     * their columns.
     */
    public LyricsItem setRowId(Cursor cursor) {
        this.id = l(cursor, ROW_ID);
        return this;
    }

    public LyricsItem setRowId(long id) {
        this.id = id;
        return this;
    }

    public LyricsItem putRowId(ContentValues contentValues) {
        contentValues.put(ROW_ID, id);
        return this;
    }

    public String getLyricsId() {
        return lyricsId;
    }

    public LyricsItem setLyricsId(String lyricsId) {
        this.lyricsId = lyricsId;
        return this;
    }

    public LyricsItem setLyricsId(Cursor cursor) {
        this.lyricsId = s(cursor, LYRICS_ID);
        return this;
    }

    public LyricsItem putLyricsId(ContentValues contentValues) {
        contentValues.put(LYRICS_ID, lyricsId);
        return this;
    }

    public String getVideoId() {
        return videoId;
    }

    public LyricsItem setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }

    public LyricsItem setVideoId(Cursor cursor) {
        this.videoId = s(cursor, VIDEO_ID);
        return this;
    }

    public LyricsItem putVideoId(ContentValues contentValues) {
        contentValues.put(VIDEO_ID, videoId);
        return this;
    }

    public int getIndex() {
        return index;
    }

    public LyricsItem setIndex(int index) {
        this.index = index;
        return this;
    }


    public LyricsItem setIndex(Cursor cursor) {
        this.index = i(cursor, LYRICS_INDEX);
        return this;
    }

    public LyricsItem putIndex(ContentValues contentValues) {
        contentValues.put(LYRICS_INDEX, index);
        return this;
    }

    /**
     * getStart and setStart read and write the startAt field stored in lyrics_start_at.
     */
    public long getStart() {
        return startAt;
    }

    public LyricsItem setStart(long startAt) {
        this.startAt = startAt;
        return this;
    }

    public LyricsItem setStart(Cursor cursor) {
        this.startAt = l(cursor, LYRICS_START_AT);
        return this;
    }

    public LyricsItem putStart(ContentValues contentValues) {
        contentValues.put(LYRICS_START_AT, startAt);
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public LyricsItem setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public LyricsItem setDuration(Cursor cursor) {
        this.duration = l(cursor, LYRICS_DURATION);
        return this;
    }

    public LyricsItem putDuration(ContentValues contentValues) {
        contentValues.put(LYRICS_DURATION, duration);
        return this;
    }

    public String getEnLyrics() {
        return enLyrics;
    }

    public LyricsItem setEnLyrics(String enLyrics) {
        this.enLyrics = enLyrics;
        return this;
    }

    public LyricsItem setEnLyrics(Cursor cursor) {
        this.enLyrics = s(cursor, LYRICS_EN);
        return this;
    }

    public LyricsItem putEnLyrics(ContentValues contentValues) {
        contentValues.put(LYRICS_EN, enLyrics);
        return this;
    }

    public String getKrLyrics() {
        return krLyrics;
    }

    public LyricsItem setKrLyrics(String krLyrics) {
        this.krLyrics = krLyrics;
        return this;
    }

    public LyricsItem setKrLyrics(Cursor cursor) {
        this.krLyrics = s(cursor, LYRICS_KR);
        return this;
    }

    public LyricsItem putKrLyrics(ContentValues contentValues) {
        contentValues.put(LYRICS_KR, krLyrics);
        return this;
    }

    public String getRmLyrics() {
        return rmLyrics;
    }

    public LyricsItem setRmLyrics(String rmLyrics) {
        this.rmLyrics = rmLyrics;
        return this;
    }

    public LyricsItem setRmLyrics(Cursor cursor) {
        this.rmLyrics = s(cursor, LYRICS_RM);
        return this;
    }

    public LyricsItem putRmLyrics(ContentValues contentValues) {
        contentValues.put(LYRICS_RM, rmLyrics);
        return this;
    }

    /**
     * Not persisted, so changes survive parcelling but not a write and re-read through the
     * database.
     */
    public boolean isShowHint() {
        return showHint;
    }

    public LyricsItem setShowHint(boolean showHint) {
        this.showHint = showHint;
        return this;
    }
}
