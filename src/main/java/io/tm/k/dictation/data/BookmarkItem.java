package io.tm.k.dictation.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import io.tm.k.dictation.common.LogUtil;
import io.tm.k.dictation.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of the bookmark table: one bookmarked lyrics line. bookmarked, header and videoTitle have no
 * column; they are set by the screens and travel only through parcels.
 */
public class BookmarkItem extends TableObject {
    public static final Parcelable.Creator<BookmarkItem> CREATOR = new Parcelable.Creator<BookmarkItem>() {
        @Override
        public BookmarkItem createFromParcel(Parcel source) {
            return new BookmarkItem(source);
        }

        @Override
        public BookmarkItem[] newArray(int size) {
            return new BookmarkItem[size];
        }
    };

    public static final String TABLE_NAME = "bookmark";
    public static final String ROW_ID = "_id";

    public static final String BOOKMARK_ID = "bookmark_id";
    public static final String VIDEO_ID = "video_id";
    public static final String BOOKMARK_INDEX = "bookmark_index";
    public static final String BOOKMARK_START_AT = "bookmark_start_at";
    public static final String BOOKMARK_DURATION = "bookmark_duration";
    public static final String LYRICS_EN = "lyrics_en";
    public static final String LYRICS_KR = "lyrics_kr";
    public static final String LYRICS_RM = "lyrics_rm";
    public static final String SHOW_HINT = "show_hint";
    public static final String BOOKMARK_AT = "bookmark_at";

    private long id;
    private String bookmarkId;
    private String videoId;
    private int index;
    private long startAt;
    private long duration;
    private String enLyrics;
    private String krLyrics;
    private String rmLyrics;
    private boolean showHint = true;
    private long bookmarkAt;
    private boolean bookmarked;
    private boolean header;
    private String videoTitle;

    public BookmarkItem() {
    }

    /**
     * A bookmark of the line. Its id is the line's id (Util.getBookmarkId equals
     * Util.getLyricsId for the same video and index), bookmarkAt is now and bookmarked is true.
     */
    public BookmarkItem(LyricsItem lyricsItem) {
        this.bookmarkId = Util.getBookmarkId(lyricsItem.getVideoId(), lyricsItem.getIndex());
        this.videoId = lyricsItem.getVideoId();
        this.index = lyricsItem.getIndex();
        this.startAt = lyricsItem.getStart();
        this.duration = lyricsItem.getDuration();
        this.enLyrics = lyricsItem.getEnLyrics();
        this.krLyrics = lyricsItem.getKrLyrics();
        this.rmLyrics = lyricsItem.getRmLyrics();
        this.showHint = lyricsItem.isShowHint();
        this.bookmarkAt = System.currentTimeMillis();
        this.bookmarked = true;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Booleans travel as 1 or 0.
     */
    public BookmarkItem(Parcel in) {
        super(in);
        id = in.readLong();
        bookmarkId = in.readString();
        videoId = in.readString();
        index = in.readInt();
        startAt = in.readLong();
        duration = in.readLong();
        enLyrics = in.readString();
        krLyrics = in.readString();
        rmLyrics = in.readString();
        showHint = (in.readInt() == 1);
        bookmarkAt = in.readLong();
        bookmarked = (in.readInt() == 1);
        header = (in.readInt() == 1);
        videoTitle = in.readString();
    }

    public static void createTableBookmarkItems(SQLiteDatabase sqLiteDatabase) {
        String SQL = "";
        SQL += "create table " + TABLE_NAME + " (";
        SQL += "" + ROW_ID + " integer primary key autoincrement, ";
        SQL += "" + BOOKMARK_ID + " text not null, ";
        SQL += "" + VIDEO_ID + " text not null, ";
        SQL += "" + BOOKMARK_INDEX + " integer, ";
        SQL += "" + BOOKMARK_START_AT + " integer, ";
        SQL += "" + BOOKMARK_DURATION + " integer, ";
        SQL += "" + LYRICS_EN + " text, ";
        SQL += "" + LYRICS_KR + " text, ";
        SQL += "" + LYRICS_RM + " text, ";
        SQL += "" + SHOW_HINT + " integer, ";
        SQL += "" + BOOKMARK_AT + " integer";
        SQL += ") ";
        sqLiteDatabase.execSQL(SQL);
    }

    /**
     * Adds lyrics_rm to a table created without it (version 1). createTableBookmarkItems already
     * declares that column, so running this on a fresh table fails with a duplicate column error.
     */
    public static void updateAddColumnVer1(SQLiteDatabase sqLiteDatabase) {
        String SQL = "ALTER TABLE " + TABLE_NAME +
                " ADD " + LYRICS_RM + " text";
        sqLiteDatabase.execSQL(SQL);
    }

    public static BookmarkItem getBookmarkItem(SQLiteDatabase sqLiteDatabase, String bookmarkId) {
        List<BookmarkItem> items = BookmarkItem.getBookmarkItems(sqLiteDatabase, null, BookmarkItem.BOOKMARK_ID + " = ? ", new String[]{bookmarkId + ""}, null, null, null, "1");
        return items.size() <= 0 ? null : items.get(0);
    }

    public static List<BookmarkItem> getBookmarkItemsByVideoId(SQLiteDatabase sqLiteDatabase, String videoId) {
        // Sorted by bookmark_index ascending so bookmarks come back in line order.
        return getBookmarkItems(sqLiteDatabase, null, BookmarkItem.VIDEO_ID + " = ? ", new String[]{videoId + ""}, null, null, BookmarkItem.BOOKMARK_INDEX + " ASC", null);
    }

    /**
     * The loop reads all eleven mapped columns, so columns must be null or name every one. An
     * absent column throws, and the partial list built so far is returned. An empty list can also
     * mean the query failed.
     */
    public static List<BookmarkItem> getBookmarkItems(SQLiteDatabase sqLiteDatabase, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        List<BookmarkItem> items = new ArrayList<>();
        try {
            Cursor cursor = sqLiteDatabase.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BookmarkItem item = new BookmarkItem()
                        .setRowId(cursor)
                        .setBookmarkId(cursor)
                        .setVideoId(cursor)
                        .setIndex(cursor)
                        .setStart(cursor)
                        .setDuration(cursor)
                        .setEnLyrics(cursor)
                        .setKrLyrics(cursor)
                        .setRmLyrics(cursor)
                        .setShowHint(cursor)
                        .setBookmarkAt(cursor);
                // Every stored row is a bookmark.
                item.setBookmarked(true);
                items.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Upsert keyed on bookmark_id. The update changes every row with that id, and the insert runs
     * only when none matched. The row id is never written. true means only that no exception
     * escaped.
     */
    public static boolean insertOrUpdateBookmarkItem(SQLiteDatabase sqLiteDatabase, BookmarkItem item) {
        try {
            ContentValues values = new ContentValues();
            item.putBookmarkId(values)
                    .putVideoId(values)
                    .putIndex(values)
                    .putStart(values)
                    .putDuration(values)
                    .putEnLyrics(values)
                    .putKrLyrics(values)
                    .putRmLyrics(values)
                    .putShowHint(values)
                    .putBookmarkAt(values);
            long updatedRows = sqLiteDatabase.update(BookmarkItem.TABLE_NAME, values, BookmarkItem.BOOKMARK_ID + " = ? ", new String[]{item.getBookmarkId() + ""});
            if (updatedRows == 0) {
                sqLiteDatabase.insert(BookmarkItem.TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            LogUtil.log("DB Insert Error !!!! " + item.getBookmarkId());
            LogUtil.log(e.getMessage());
            return false;
        }
        return true;
    }

    public static boolean deleteBookmarkItem(SQLiteDatabase sqLiteDatabase, String bookmarkId) {
        try {
            sqLiteDatabase.delete(BookmarkItem.TABLE_NAME, BookmarkItem.BOOKMARK_ID + " = ? ", new String[]{bookmarkId + ""});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean deleteBookmarkItemsByVideoId(SQLiteDatabase sqLiteDatabase, String videoId) {
        try {
            // Returns true even when no row matched.
            sqLiteDatabase.delete(BookmarkItem.TABLE_NAME, BookmarkItem.VIDEO_ID + " = ? ", new String[]{videoId + ""});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean deleteAllBookmarkItems(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.delete(BookmarkItem.TABLE_NAME, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeString(bookmarkId);
        dest.writeString(videoId);
        dest.writeInt(index);
        dest.writeLong(startAt);
        dest.writeLong(duration);
        dest.writeString(enLyrics);
        dest.writeString(krLyrics);
        dest.writeString(rmLyrics);
        dest.writeInt(showHint ? 1 : 0);
        dest.writeLong(bookmarkAt);
        dest.writeInt(bookmarked ? 1 : 0);
        dest.writeInt(header ? 1 : 0);
        dest.writeString(videoTitle);
    }

    public long getRowId() {
        return id;
    }

    public BookmarkItem setRowId(Cursor cursor) {
        this.id = l(cursor, ROW_ID);
        return this;
    }

    public BookmarkItem setRowId(long id) {
        this.id = id;
        return this;
    }

    public BookmarkItem putRowId(ContentValues contentValues) {
        contentValues.put(ROW_ID, id);
        return this;
    }

    public String getBookmarkId() {
        return bookmarkId;
    }

    public BookmarkItem setBookmarkId(String bookmarkId) {
        this.bookmarkId = bookmarkId;
        return this;
    }

    public BookmarkItem setBookmarkId(Cursor cursor) {
        this.bookmarkId = s(cursor, BOOKMARK_ID);
        return this;
    }

    public BookmarkItem putBookmarkId(ContentValues contentValues) {
        contentValues.put(BOOKMARK_ID, bookmarkId);
        return this;
    }

    public String getVideoId() {
        return videoId;
    }

    public BookmarkItem setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }

    public BookmarkItem setVideoId(Cursor cursor) {
        this.videoId = s(cursor, VIDEO_ID);
        return this;
    }

    public BookmarkItem putVideoId(ContentValues contentValues) {
        contentValues.put(VIDEO_ID, videoId);
        return this;
    }

    public int getIndex() {
        return index;
    }

    public BookmarkItem setIndex(int index) {
        this.index = index;
        return this;
    }

    public BookmarkItem setIndex(Cursor cursor) {
        this.index = i(cursor, BOOKMARK_INDEX);
        return this;
    }

    public BookmarkItem putIndex(ContentValues contentValues) {
        contentValues.put(BOOKMARK_INDEX, index);
        return this;
    }

    public long getStart() {
        return startAt;
    }

    public BookmarkItem setStart(long startAt) {
        this.startAt = startAt;
        return this;
    }

    public BookmarkItem setStart(Cursor cursor) {
        this.startAt = l(cursor, BOOKMARK_START_AT);
        return this;
    }

    public BookmarkItem putStart(ContentValues contentValues) {
        contentValues.put(BOOKMARK_START_AT, startAt);
        return this;
    }

    public long getDuration() {
        return duration;
    }

    public BookmarkItem setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public BookmarkItem setDuration(Cursor cursor) {
        this.duration = l(cursor, BOOKMARK_DURATION);
        return this;
    }

    public BookmarkItem putDuration(ContentValues contentValues) {
        contentValues.put(BOOKMARK_DURATION, duration);
        return this;
    }

    public String getEnLyrics() {
        return enLyrics;
    }

    public BookmarkItem setEnLyrics(String enLyrics) {
        this.enLyrics = enLyrics;
        return this;
    }

    public BookmarkItem setEnLyrics(Cursor cursor) {
        this.enLyrics = s(cursor, LYRICS_EN);
        return this;
    }

    public BookmarkItem putEnLyrics(ContentValues contentValues) {
        contentValues.put(LYRICS_EN, enLyrics);
        return this;
    }

    public String getKrLyrics() {
        return krLyrics;
    }

    public BookmarkItem setKrLyrics(String krLyrics) {
        this.krLyrics = krLyrics;
        return this;
    }

    public BookmarkItem setKrLyrics(Cursor cursor) {
        this.krLyrics = s(cursor, LYRICS_KR);
        return this;
    }

    public BookmarkItem putKrLyrics(ContentValues contentValues) {
        contentValues.put(LYRICS_KR, krLyrics);
        return this;
    }

    public String getRmLyrics() {
        return rmLyrics;
    }

    public BookmarkItem setRmLyrics(String rmLyrics) {
        this.rmLyrics = rmLyrics;
        return this;
    }

    public BookmarkItem setRmLyrics(Cursor cursor) {
        this.rmLyrics = s(cursor, LYRICS_RM);
        return this;
    }

    public BookmarkItem putRmLyrics(ContentValues contentValues) {
        contentValues.put(LYRICS_RM, rmLyrics);
        return this;
    }

    public boolean isShowHint() {
        return showHint;
    }

    public BookmarkItem setShowHint(boolean showHint) {
        this.showHint = showHint;
        return this;
    }

    public BookmarkItem setShowHint(Cursor cursor) {
        // Stored as 1 or 0; only 1 reads back as true.
        this.showHint = i(cursor, SHOW_HINT) == 1;
        return this;
    }

    public BookmarkItem putShowHint(ContentValues contentValues) {
        contentValues.put(SHOW_HINT, showHint ? 1 : 0);
        return this;
    }

    public long getBookmarkAt() {
        return bookmarkAt;
    }

    public BookmarkItem setBookmarkAt(long bookmarkAt) {
        this.bookmarkAt = bookmarkAt;
        return this;
    }

    public BookmarkItem setBookmarkAt(Cursor cursor) {
        this.bookmarkAt = l(cursor, BOOKMARK_AT);
        return this;
    }

    public BookmarkItem putBookmarkAt(ContentValues contentValues) {
        contentValues.put(BOOKMARK_AT, bookmarkAt);
        return this;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public BookmarkItem setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
        return this;
    }

    public boolean isHeader() {
        return header;
    }

    public BookmarkItem setHeader(boolean header) {
        this.header = header;
        return this;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public BookmarkItem setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
        return this;
    }
}
