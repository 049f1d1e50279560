/*
 * Maps rows of the keyword table to objects and back, and carries them between components as
 * Parcelables. Static helpers create the table, read rows into lists, upsert by keyword text, and
 * delete by row id, keyword, type or all rows. The query, upsert and delete helpers catch their
 * own exceptions, so callers get an empty list, null or false instead of a throw. Reads fill a
 * fresh item through the Cursor-taking setters and writes go through the put methods into
 * ContentValues, both keyed by the column-name constants below.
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

public class KeywordItem extends TableObject {
    /**
     * Rebuilds an item through the Parcel constructor, so fields come back in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<KeywordItem> CREATOR = new Parcelable.Creator<KeywordItem>() {
        @Override
        public KeywordItem createFromParcel(Parcel source) {
            return new KeywordItem(source);
        }

        @Override
        public KeywordItem[] newArray(int size) {
            return new KeywordItem[size];
        }
    };

    public static final String TABLE_NAME = "keyword";
    public static final String ROW_ID = "_id";

    public static final String KEYWORD_KEY = "keyword_key";
    public static final String KEYWORD_COUNT = "keyword_count";
    public static final String KEYWORD_AT = "keyword_at";
    public static final String KEYWORD_TYPE = "keyword_type";

    /**
     * One row per object: id mirrors the autoincrement _id, count starts at 0 until set, type is
     * what the by-type helpers filter on, and at fills the not-null keyword_at column.
     */
    private long id;
    private String key;
    private int count = 0;
    private int type;
    private long at;

    public KeywordItem() {
    }

    /**
     * Reads the superclass state first and then these five fields in the same order writeToParcel
     * writes them; changing one side without the other misaligns every later field.
     */
    public KeywordItem(Parcel in) {
        super(in);
        id = in.readLong();
        key = in.readString();
        count = in.readInt();
        type = in.readInt();
        at = in.readLong();
    }

    /**
     * Only keyword_at is declared not null and keyword_key has no unique constraint, so one row
     * per keyword holds only while writes go through insertOrUpdateKeywordItem. The plain create
     * statement makes execSQL throw if the table already exists.
     */
    public static void createTableKeyword(SQLiteDatabase sqLiteDatabase) {
        String SQL = "";
        SQL += "create table " + TABLE_NAME + " (";
        SQL += "" + ROW_ID + " integer primary key autoincrement, ";
        SQL += "" + KEYWORD_KEY + " text, ";
        SQL += "" + KEYWORD_COUNT + " integer, ";
        SQL += "" + KEYWORD_AT + " integer not null, ";
        SQL += "" + KEYWORD_TYPE + " integer";
        SQL += ") ";
        sqLiteDatabase.execSQL(SQL);
    }

    /**
     * Asks for at most one row whose keyword_key equals the argument; an empty result, including
     * one left by a caught query error, gives null.
     */
    public static KeywordItem getKeywordItem(SQLiteDatabase sqLiteDatabase, String keyword) {
        List<KeywordItem> items = KeywordItem.getKeywordItems(sqLiteDatabase, null, KeywordItem.KEYWORD_KEY + " = ?", new String[]{keyword}, null, null, null, "1");
        return items.size() <= 0 ? null : items.get(0);
    }

    /**
     * The int is sent as text, and SQLite compares it as a number because keyword_type has integer
     * affinity, so type 3 matches rows that store 3.
     */
    public static List<KeywordItem> getKeywordItemsByType(SQLiteDatabase sqLiteDatabase, int type) {
        return getKeywordItems(sqLiteDatabase, null, KeywordItem.KEYWORD_TYPE + " = ?", new String[]{type + ""}, null, null, null, null);
    }

    /**
     * Every argument goes straight to SQLiteDatabase.query; null columns selects them all, which
     * the chained setters need because each reads its own column by name.
     */
    public static List<KeywordItem> getKeywordItems(SQLiteDatabase sqLiteDatabase, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        List<KeywordItem> keywordItems = new ArrayList<>();
        try {
            Cursor cursor = sqLiteDatabase.query(KeywordItem.TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list comes back.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each setter copies one column of the current row into the new item and returns
                // it for the next call.
                KeywordItem keywordItem = new KeywordItem()
                        .setRowId(cursor)
                        .setKeywordKey(cursor)
                        .setKeywordCount(cursor)
                        .setKeywordAt(cursor)
                        .setKeywordType(cursor);
                keywordItems.add(keywordItem);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            // An error while reading ends the loop, and the items built so far are returned
            // instead of a throw.
            e.printStackTrace();
        }
        return keywordItems;
    }

    /**
     * Puts key, count, at and type but never _id, so a new row gets its id from autoincrement and
     * an update leaves existing ids unchanged. If several rows share the key, the update rewrites
     * all of them. Returns false only when an exception escapes the update or insert.
     */
    public static boolean insertOrUpdateKeywordItem(SQLiteDatabase sqLiteDatabase, KeywordItem keywordItem) {
        try {
            ContentValues values = new ContentValues();
            keywordItem.putKeywordKey(values)
                    .putKeywordCount(values)
                    .putKeywordAt(values)
                    .putKeywordType(values);
            // update returns the number of rows changed, so 0 means no row has this key.
            long updatedRows = sqLiteDatabase.update(KeywordItem.TABLE_NAME, values, KeywordItem.KEYWORD_KEY + " =? ", new String[]{keywordItem.getKeywordKey()});
            // Inserting only when nothing matched means an existing keyword row is overwritten
            // with the new count, time and type rather than duplicated.
            if (updatedRows == 0) {
                sqLiteDatabase.insert(KeywordItem.TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            LogUtil.log("DB Insert Error !!!! " + keywordItem.getKeywordKey());
            LogUtil.log(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Matches on the item's _id, so the item should come from a query; a default-constructed item
     * has id 0, which no autoincrement row uses. Returns true even when no row matched.
     */
    public static boolean deleteKeywordItem(SQLiteDatabase sqLiteDatabase, KeywordItem keywordItem) {
        try {
            sqLiteDatabase.delete(KeywordItem.TABLE_NAME, KeywordItem.ROW_ID + " = ? ", new String[]{keywordItem.getRowId() + ""});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appending "" turns a null keyword into the text "null", which only matches a row whose key
     * is literally that text.
     */
    public static boolean deleteKeywordItem(SQLiteDatabase sqLiteDatabase, String keyword) {
        try {
            sqLiteDatabase.delete(KeywordItem.TABLE_NAME, KeywordItem.KEYWORD_KEY + " = ? ", new String[]{keyword + ""});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes every row with the given type; as with the other deletes, true means no exception,
     * not that rows existed.
     */
    public static boolean deleteKeywordItemsByType(SQLiteDatabase sqLiteDatabase, int type) {
        try {
            sqLiteDatabase.delete(KeywordItem.TABLE_NAME, KeywordItem.KEYWORD_TYPE + " = ? ", new String[]{type + ""});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null where clause deletes every row but keeps the table itself.
     */
    public static boolean deleteAllKeywordItems(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.delete(KeywordItem.TABLE_NAME, null, null);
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
        dest.writeString(key);
        dest.writeInt(count);
        dest.writeInt(type);
        dest.writeLong(at);
    }

    public long getRowId() {
        return id;
    }

    /**
     * Cursor setters read the current row by column name through the TableObject helpers, so the
     * cursor must include that column.
     */
    public KeywordItem setRowId(Cursor cursor) {
        this.id = l(cursor, ROW_ID);
        return this;
    }

    public KeywordItem setRowId(long id) {
        this.id = id;
        return this;
    }

    public KeywordItem putRowId(ContentValues contentValues) {
        contentValues.put(ROW_ID, id);
        return this;
    }

    public String getKeywordKey() {
        return key;
    }

    public KeywordItem setKeywordKey(Cursor cursor) {
        this.key = s(cursor, KEYWORD_KEY);
        return this;
    }

    public KeywordItem setKeywordKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * A null key is stored as SQL NULL.
     */
    public KeywordItem putKeywordKey(ContentValues contentValues) {
        contentValues.put(KEYWORD_KEY, key);
        return this;
    }

    public long getKeywordAt() {
        return at;
    }

    public KeywordItem setKeywordAt(Cursor cursor) {
        this.at = l(cursor, KEYWORD_AT);
        return this;
    }

    public KeywordItem setKeywordAt(long at) {
        this.at = at;
        return this;
    }

    public KeywordItem putKeywordAt(ContentValues contentValues) {
        contentValues.put(KEYWORD_AT, at);
        return this;
    }

    public int getKeywordCount() {
        return count;
    }

    public KeywordItem setKeywordCount(Cursor cursor) {
        this.count = i(cursor, KEYWORD_COUNT);
        return this;
    }

    public KeywordItem setKeywordCount(int count) {
        this.count = count;
        return this;
    }

    public KeywordItem putKeywordCount(ContentValues contentValues) {
        contentValues.put(KEYWORD_COUNT, count);
        return this;
    }

    public int getKeywordType() {
        return type;
    }

    public KeywordItem setKeywordType(Cursor cursor) {
        this.type = i(cursor, KEYWORD_TYPE);
        return this;
    }

    public KeywordItem setKeywordType(int type) {
        this.type = type;
        return this;
    }

    public KeywordItem putKeywordType(ContentValues contentValues) {
        contentValues.put(KEYWORD_TYPE, type);
        return this;
    }
}
