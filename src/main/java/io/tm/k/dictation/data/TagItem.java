/*
 * Maps rows of the "tag" SQLite table to TagItem objects, which can also be passed through a
 * Parcel. Static methods create the table, read rows through a query cursor, save an item by
 * updating on tag_id or inserting when no row matches, and delete rows by id, by name or all at
 * once. Per-column setters that take a Cursor fill an item, and put methods copy it into
 * ContentValues; both return this so calls can be chained. The Parcel constructor must read fields
 * in exactly the order writeToParcel writes them, after the superclass part.
 */
package io.tm.k.dictation.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import io.tm.k.dictation.common.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagItem extends TableObject {

    /**
     * Table and column names are shared by the CREATE statement, every query and every
     * ContentValues key, so renaming one here changes all of them together.
     */
    public static final String TABLE_NAME = "tag";

    public static final String ROW_ID = "_id"; // INT PK autoincrement
    public static final String TAG_ID = "tag_id"; // TEXT
    public static final String TAG_INDEX = "tag_index"; // INT
    public static final String TAG_NAME = "tag_name"; // TEXT
    public static final String TAG_URL = "tag_url"; // TEXT
    public static final String TAG_SHOW = "tag_show"; // INT
    public static final String TAG_AT = "tag_at"; // INT

    /**
     * Holds the autoincrement _id; insertOrUpdateTagItem never writes it, so SQLite assigns it on
     * insert.
     */
    private long        id;
    private String      tagId;
    private int         index;
    private String      name;
    private String      url;
    /**
     * Stored as integer 1 or 0 in both the database and the Parcel.
     */
    private boolean     show;
    private long        at;

    public TagItem() {
        super();
    }

    /**
     * Construct from a map holding tag name and tag url.
     * @param map
     */
    public TagItem(HashMap<String, Object> map) {
        // Each key must be present, since a missing key gives null and toString throws
        // NullPointerException; all other fields keep their defaults (id 0, tagId null, index 0,
        // show false, at 0).
        super();

        name = map.get(TAG_NAME).toString();
        url = map.get(TAG_URL).toString();
    }

    /**
     * for construct from parcel
     * @param parcel
     */
    public TagItem(Parcel parcel) {
        // The superclass part is read first because writeToParcel writes it first; any reordering
        // shifts every later read.
        super(parcel);
        id = parcel.readLong();
        tagId = parcel.readString();
        index = parcel.readInt();
        name = parcel.readString();
        url = parcel.readString();
        // Only 1 reads as true, matching the 1 or 0 written by writeToParcel.
        show = parcel.readInt() == 1;
        at = parcel.readLong();
    }

    /**
     * parcelable overwrote implementation
     * @param parcel
     * @param i
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must stay in step with TagItem(Parcel): same fields, same types, same order.
        super.writeToParcel(parcel, i);
        parcel.writeLong(id);
        parcel.writeString(tagId);
        parcel.writeInt(index);
        parcel.writeString(name);
        parcel.writeString(url);
        parcel.writeInt(show ? 1 : 0);
        parcel.writeLong(at);
    }

    /**
     * parcelable creator
     */
    public static final Parcelable.Creator<TagItem> CREATOR = new Parcelable.Creator<TagItem>() {
        @Override
        public TagItem createFromParcel(Parcel parcel) {
            return new TagItem(parcel);
        }

        @Override
        public TagItem[] newArray(int size) {
            return new TagItem[size];
        }
    };

    /**
     * Create "tag" table.
     * @param db
     */
    public static void createTableTagItems(SQLiteDatabase db) {
        // tag_id is not null but not unique, so the schema allows duplicate tag_ids; tag_at is
        // also not null.
        String sql = ""
                + "create table " + TABLE_NAME + " ("
                + ROW_ID + " integer primary key autoincrement, "
                + TAG_ID + " text not null, "
                + TAG_NAME + " text, "
                + TAG_URL + " text, "
                + TAG_INDEX + " integer, "
                + TAG_SHOW + " integer, "
                + TAG_AT + " integer not null) ";
        db.execSQL(sql);
    }

    /**
     * Read TagItem by TagId
     * @param db
     * @param tagId
     * @return
     */
    public static TagItem getTagItem(SQLiteDatabase db, String tagId) {
        // Limit "1" returns at most one row and no order is given, so with duplicate tag_ids the
        // row chosen is up to SQLite; no match gives null.
        List<TagItem> list =
                getTagItems(db, null, "" + TAG_ID + " = ? ", new String[]{tagId}, null, null, null, "1");
        return list.size() <= 0 ? null :list.get(0);
    }

    /**
     * Read TagItem By TagName
     * @param db
     * @param tagName
     * @return
     */
    public static TagItem getTagItemByName(SQLiteDatabase db, String tagName) {
        // Same as getTagItem but matches on tag_name; several tags may share a name, and one
        // unordered match is returned.
        List<TagItem> list =
                getTagItems(db, null, "" + TAG_NAME + " = ? ", new String[]{tagName}, null, null, null, "1");
        return list.size() <= 0 ? null :list.get(0);
    }

    /**
     * Read TagItems condition
     * @param db
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param groupBy
     * @param having
     * @param orderBy
     * @param limit
     * @return list of TagItem
     */
    public static List<TagItem> getTagItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // Any exception is caught and an empty or partial list returned, so callers cannot tell a
        // failed query from no rows.
        List<TagItem>    list  = new ArrayList<>();
        try {
            Cursor          cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            // On an empty result isAfterLast is already true, so the loop body never runs and the
            // list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each setter reads its own column, so a columns array that omits a column must
                // still suit l, s and i.
                TagItem item = new TagItem()
                        .setRowId(cursor)
                        .setTagId(cursor)
                        .setTagName(cursor)
                        .setTagUrl(cursor)
                        .setTagIndex(cursor)
                        .setTagShow(cursor)
                        .setTagAt(cursor);
                list.add(item);
                cursor.moveToNext();
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Insert TagItem, or Update if it's already exists
     * @param db
     * @param item
     * @return
     */
    public static boolean insertOrUpdateTagItem(SQLiteDatabase db, TagItem item) {
        try {
            // create ContentValues
            ContentValues values = new ContentValues();
            // Every column except _id is copied, so the row id is never overwritten by an update.
            item.putTagId(values)
                    .putTagName(values)
                    .putTagUrl(values)
                    .putTagIndex(values)
                    .putTagShow(values)
                    .putTagAt(values);
            // try update
            if(db.update(
                    TABLE_NAME,
                    values,
                    "" + TAG_ID + " =? ",
                    new String[] { item.getTagId() }) == 0) {

                // it must be new data
                db.insert(
                        TABLE_NAME,
                        null,
                        values);
            }

        } catch (Exception e) {
            // Any exception from update or insert is logged with the tag name and reported as
            // false.
            LogUtil.log("DB Insert Error !!!! " + item.getTagName());
            LogUtil.log(e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Delete TagItem by TagId
     * @param db
     * @param tagId
     * @return
     */
    public static boolean deleteTagItem(SQLiteDatabase db, String tagId) {
        try {
            // Prefixing "" turns a null tagId into the text "null"; the result is true even when
            // no row matched.
            db.delete(TABLE_NAME, "" + TAG_ID + " =? ", new String[] { "" + tagId });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Delete TagItem By TagName
     * @param db
     * @param tagName
     * @return
     */
    public static boolean deleteTagItemByName(SQLiteDatabase db, String tagName) {
        try {
            // Removes every row with this name, not just one.
            db.delete(TABLE_NAME, "" + TAG_NAME + " = ? ", new String[] { "" + tagName });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Delete all
     * @param db
     * @return
     */
    public static boolean deleteAllTagItems(SQLiteDatabase db) {
        try {
            // A null where clause deletes every row in the table.
            db.delete(TABLE_NAME, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // ==========================================

    public long getRowId() {
        return this.id;
    }

    /**
     * Reads the _id column from the cursor's current row.
     */
    public TagItem setRowId(Cursor c) {
        id = l(c, ROW_ID);
        return this;
    }

    public TagItem setRowId(long aId) {
        id = aId;
        return this;
    }

    /**
     * Not used by insertOrUpdateTagItem, which leaves _id to SQLite.
     */
    public TagItem putRowId(ContentValues v) {
        v.put(ROW_ID, id);
        return this;
    }
    /**
     * TagId
     */
    public String getTagId() {
        return tagId;
    }

    public TagItem setTagId(Cursor c) {
        tagId = s(c, TAG_ID);
        return this;
    }

    public TagItem setTagId(String aTagId) {
        tagId = aTagId;
        return this;
    }

    public TagItem putTagId(ContentValues v) {
        v.put(TAG_ID, tagId);
        return this;
    }

    /**
     * Position Index.
     */
    public int getTagIndex() {
        return index;
    }

    public TagItem setTagIndex(int aIndex) {
        index = aIndex;
        return this;
    }

    /**
     * Filled from tag_index; the index is stored as an integer column with no uniqueness or range
     * rule in the schema.
     */
    public TagItem setTagIndex(Cursor c) {
        index = i(c, TAG_INDEX);
        return this;
    }

    public TagItem putTagIndex(ContentValues v) {
        v.put(TAG_INDEX, index);
        return this;
    }

    /**
     * TagName
     */
    public String getTagName() {
        return name;
    }

    public TagItem setTagName(Cursor c) {
        name = s(c, TAG_NAME);
        return this;
    }

    public TagItem setTagName(String aTagName) {
        name = aTagName;
        return this;
    }

    public TagItem putTagName(ContentValues v) {
        v.put(TAG_NAME, name);
        return this;
    }

    /**
     * TagUrl
     */
    public String getTagUrl() {
        return url;
    }

    public TagItem setTagUrl(String aTagUrl) {
        url = aTagUrl;
        return this;
    }

    public TagItem setTagUrl(Cursor c) {
        url = s(c, TAG_URL);
        return this;
    }

    public TagItem putTagUrl(ContentValues v) {
        v.put(TAG_URL, url);
        return this;
    }

    /**
     * Show flag
     */
    public boolean isTagShow() {
        return show;
    }

    public TagItem setTagShow(boolean aTagShow) {
        show = aTagShow;
        return this;
    }

    public TagItem setTagShow(Cursor c) {
        // Any stored value other than 1, including 0, gives false.
        show = i(c, TAG_SHOW) == 1;
        return this;
    }

    public TagItem putTagShow(ContentValues v) {
        // Written as 1 or 0 so setTagShow(Cursor) reads it back unchanged.
        v.put(TAG_SHOW, show ? 1 : 0);
        return this;
    }

    /**
     * At
     */
    public long getTagAt() {
        return at;
    }

    public TagItem setTagAt(long aAt) {
        at = aAt;
        return this;
    }

    public TagItem setTagAt(Cursor c) {
        // tag_at is read as a long, matching the not-null integer column.
        at = l(c, TAG_AT);
        return this;
    }

    public TagItem putTagAt(ContentValues v) {
        v.put(TAG_AT, at);
        return this;
    }
}
