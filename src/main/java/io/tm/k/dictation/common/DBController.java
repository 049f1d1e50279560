/*
 * Wraps one process-wide SQLite database behind synchronized methods. Each method hands the shared
 * connection to a static method on an item class (keyword, tag, bookmark, lyrics, video history),
 * and that method runs the SQL. The first DBController built opens the database through the nested
 * helper, and later instances reuse the same static helper and connection. The helper creates
 * every table on a fresh file and steps an older file up version by version to DB_VERSION. Counts
 * and clearPlayStatus build on the list getters rather than issuing their own queries.
 */
package io.tm.k.dictation.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.data.KeywordItem;
import io.tm.k.dictation.data.LyricsItem;
import io.tm.k.dictation.data.TagItem;
import io.tm.k.dictation.data.VideoHistoryItem;

import java.util.ArrayList;
import java.util.List;

public class DBController {

    /**
     * SQLite DB 컨트롤 클래스
     *
     * - 개별 Item Class 가 스스로 CRUD를 하며 DBController 가 이를 호출하는 방식
     * */

    private static final String DB_NAME = "k_dictation.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so each
     * new step needs its own case there.
     */
    private static final int DB_VERSION = 3;

    /**
     * Public row-id column name; "_id" is the column Android's CursorAdapter requires.
     */
    public static final String DB_ID = "_id";

    /**
     * Static fields, so one helper and one open connection serve every DBController instance for
     * the life of the process.
     */
    private static DBHelper helper;
    private static SQLiteDatabase db;

    private Context context;

    /**
     * Only the first construction opens the database. The helper gets the application context, not
     * the caller's, because it outlives any one instance.
     */
    public DBController(Context context) {
        this.context = context;
        /* Helper 와 Database 가 싱글톤 임 */
        if (helper == null) {
            helper = new DBHelper(context.getApplicationContext());
            // getWritableDatabase runs onCreate or onUpgrade on first open, so schema work happens
            // here, on the calling thread.
            db = helper.getWritableDatabase();
        }
    }

    /* 테이블의 다음 Rowid (seq + 1) */
    public synchronized long getNextDBId(String tableName) {
        // SQLITE_SEQUENCE only holds rows for AUTOINCREMENT tables that have had an insert, and
        // they are keyed by table name.
        Cursor c = db.rawQuery("select seq from SQLITE_SEQUENCE where name = ?", new String[]{tableName});
        // With no row, the -1 default makes the result 0; with seq 5 the method returns 6.
        long tableDBId = -1;
        if (c.moveToFirst())
            tableDBId = c.getLong(c.getColumnIndex("seq"));
        c.close();
        return tableDBId + 1;
    }

    /* ###################################################################################### */

    /* Keyword Table */

    public synchronized KeywordItem getKeywordItem(String word) {
        // The table wrappers below only forward the shared db to the item class's static method,
        // under this instance's lock.
        return KeywordItem.getKeywordItem(db, word);
    }

    public synchronized List<KeywordItem> getKeywordItemsByType(int type) {
        return KeywordItem.getKeywordItemsByType(db, type);
    }

    public synchronized List<KeywordItem> getKeywordItems() {
        // No ordering argument is passed here, unlike the tag, bookmark and lyrics list getters.
        return KeywordItem.getKeywordItems(db, null, null, null, null, null, null, null);
    }

    public synchronized boolean insertOrUpdateKeywordItem(KeywordItem keywordItem) {
        return KeywordItem.insertOrUpdateKeywordItem(db, keywordItem);
    }

    public synchronized boolean deleteKeywordItem(KeywordItem keywordItem) {
        return KeywordItem.deleteKeywordItem(db, keywordItem);
    }

    public synchronized boolean deleteKeywordItem(String word) {
        return KeywordItem.deleteKeywordItem(db, word);
    }

    public synchronized boolean deleteKeywordItemsByType(int type) {
        return KeywordItem.deleteKeywordItemsByType(db, type);
    }

    public synchronized boolean deleteAllKeywordItems() {
        return KeywordItem.deleteAllKeywordItems(db);
    }

    /* ###################################################################################### */

    /* Tag Table */
    public synchronized TagItem getTagItem(String tagName) {
        return TagItem.getTagItem(db, tagName);
    }

    public synchronized TagItem getTagItemByName(String tagName) {
        return TagItem.getTagItemByName(db, tagName);
    }

    /**
     * The next tag index is the tag count plus one: three tags give 4, and a null list gives 1.
     * getTagItems runs twice, once for the null check and once for the size.
     */
    public synchronized int getTagLastIndex() {
        if (getTagItems() == null) {
            return 1;
        } else {
            return getTagItems().size() + 1;
        }
    }

    public synchronized List<TagItem> getTagItems() {
        // Rows come back sorted by tag_index ascending.
        return TagItem.getTagItems(db, null, null, null, null, null, "tag_index ASC", null);
    }

    public synchronized boolean insertOrUpdateTagItem(TagItem tagItem) {
        return TagItem.insertOrUpdateTagItem(db, tagItem);
    }

    public synchronized boolean deleteTagItem(String tagName) {
        return TagItem.deleteTagItem(db, tagName);
    }

    public synchronized boolean deleteTagItemByName(String tagName) {
        return TagItem.deleteTagItemByName(db, tagName);
    }

    public synchronized boolean deleteAllTagItems() {
        return TagItem.deleteAllTagItems(db);
    }

    /* ###################################################################################### */

    /* Bookmark Table */

    public synchronized boolean addedBookmark(String bookmarkId) {
        // True when any bookmark row exists for bookmarkId.
        return BookmarkItem.getBookmarkItem(db, bookmarkId) != null;
    }

    public synchronized BookmarkItem getBookmarkItem(String bookmarkId) {
        return BookmarkItem.getBookmarkItem(db, bookmarkId);
    }

    public synchronized List<BookmarkItem> getBookmarkItemsByVideoId(String videoId) {
        return BookmarkItem.getBookmarkItemsByVideoId(db, videoId);
    }

    public synchronized List<BookmarkItem> getBookmarkItems() {
        // Rows come back sorted by bookmark_id ascending.
        return BookmarkItem.getBookmarkItems(db, null, null, null, null, null, "bookmark_id ASC", null);
    }

    public synchronized boolean insertOrUpdateBookmarkItem(BookmarkItem bookmarkItem) {
        return BookmarkItem.insertOrUpdateBookmarkItem(db, bookmarkItem);
    }

    public synchronized boolean deleteBookmarkItem(String bookmarkId) {
        return BookmarkItem.deleteBookmarkItem(db, bookmarkId);
    }

    public synchronized boolean deleteBookmarkItemsByVideoId(String videoId) {
        return BookmarkItem.deleteBookmarkItemsByVideoId(db, videoId);
    }

    public synchronized boolean deleteAllBookmarkItems() {
        return BookmarkItem.deleteAllBookmarkItems(db);
    }

    /* ###################################################################################### */

    /* Lyrics Table */

    public synchronized LyricsItem getLyricsItem(String lyricsId) {
        return LyricsItem.getLyricsItem(db, lyricsId);
    }

    public synchronized List<LyricsItem> getLyricsItemsByVideoId(String videoId) {
        return LyricsItem.getLyricsItemsByVideoId(db, videoId);
    }

    public synchronized int getLyricsItemsCount(String videoId) {
        /* 해당 비디오의 카드 개수 반환 */
        List<LyricsItem> items = getLyricsItemsByVideoId(videoId);
        // A null list from the lyrics query counts as zero cards.
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    public synchronized List<LyricsItem> getLyricsItems() {
        return LyricsItem.getLyricsItems(db, null, null, null, null, null, "lyrics_id ASC", null);
    }

    public synchronized boolean insertOrUpdateLyricsItem(LyricsItem lyricsItem) {
        return LyricsItem.insertOrUpdateLyricsItem(db, lyricsItem);
    }

    public synchronized boolean deleteLyricsItem(String lyricsId) {
        return LyricsItem.deleteLyricsItem(db, lyricsId);
    }

    public synchronized boolean deleteLyricsItemsByVideoId(String videoId) {
        return LyricsItem.deleteLyricsItemsByVideoId(db, videoId);
    }

    public synchronized boolean deleteAllLyricsItems() {
        return LyricsItem.deleteAllLyricsItems(db);
    }

    /* ###################################################################################### */

    /* Video History */

    public synchronized boolean clearPlayStatus() {
        /* 비디오별 재생 기록 초기화
        * - History Item 은 삭제하지 않고 clearPlayHistory 후 다시 저장
        * */
        ArrayList<VideoHistoryItem> replaceItems = new ArrayList<>();
        // Copies the history rows into a new list, then writes each one back to the same table.
        replaceItems.addAll(getVideoHistoryItems());
        for (int i = 0; i < replaceItems.size(); i++) {
            VideoHistoryItem replaceItem = replaceItems.get(i);
            // Rows are reset and rewritten through insert-or-update rather than removed.
            // Individual write results are not checked, and true is returned once the loop ends.
            replaceItem.clearPlayHistory();
            VideoHistoryItem.insertOrUpdateVideoHistoryItem(db, replaceItem);
        }
        return true;
    }

    public synchronized VideoHistoryItem getVideoHistoryItem(String videoId) {
        return VideoHistoryItem.getVideoHistoryItem(db, videoId);
    }

    public synchronized List<VideoHistoryItem> getVideoHistoryItems() {
        return VideoHistoryItem.getVideoHistoryItems(db, null, null, null, null, null, null, null);
    }

    public synchronized boolean insertOrUpdateVideoHistoryItem(VideoHistoryItem historyItem) {
        return VideoHistoryItem.insertOrUpdateVideoHistoryItem(db, historyItem);
    }

    public synchronized boolean deleteVideoHistoryItem(String videoId) {
        return VideoHistoryItem.deleteVideoHistoryItem(db, videoId);
    }

    public synchronized boolean deleteAllVideoHistoryItems() {
        return VideoHistoryItem.deleteAllVideoHistoryItems(db);
    }

    /* ###################################################################################### */

    /* SQLiteOpenHelper 클래스를 상속한 Helper 클래스가 생성자, onCreate 를 구현 */
    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            // The null factory means default cursors. DB_NAME and DB_VERSION decide which file
            // opens and whether onCreate or onUpgrade runs.
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            /* 새로운 버전의 DB 생성, Sub class 에서 각자의 Table 생성 */
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // 이전 버전부터 순서대로 업데이트 (fall-through)
            switch (oldVersion) {
                case 1 :
                    update1to2(db);
                case 2 :
                    update2to3(db);
            }
        }

        /** 버전 1 -> 2 : 각 Sub class 에서 추가 컬럼 반영
         * @param  db SQLiteDatabase
        */
        private void update1to2(SQLiteDatabase db) {
            // Adds columns to the video history, bookmark and lyrics tables; the keyword table is
            // left as it is.
            VideoHistoryItem.updateAddColumnVer1(db);
            BookmarkItem.updateAddColumnVer1(db);
            LyricsItem.updateAddColumnVer1(db);
        }

        /** 버전 2 -> 3 : Tag 테이블 생성 */
        private void update2to3(SQLiteDatabase db) {
            // The tag table is new in version 3, so an upgrading file only needs it created, not
            // altered.
            TagItem.createTableTagItems(db);
        }

        /**
         * A fresh install gets the version-3 schema directly, tag table included, so onUpgrade
         * never runs for it.
         */
        private void createAllTables(SQLiteDatabase db) {
            /* 현재 버전 기준으로 모든 테이블 생성 */
            KeywordItem.createTableKeyword(db);
            BookmarkItem.createTableBookmarkItems(db);
            LyricsItem.createTableLyricsItems(db);
            VideoHistoryItem.createTableVideoHistoryItems(db);
            TagItem.createTableTagItems(db);
        }

        private void dropAllTables(SQLiteDatabase db) {
        }
    }
}
