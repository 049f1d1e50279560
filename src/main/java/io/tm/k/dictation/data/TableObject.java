/*
 * Base for the table-backed items: it hands Parcel construction to Selectable and offers static
 * readers that fetch one column of a cursor's current row by name.
 */
package io.tm.k.dictation.data;

import android.database.Cursor;
import android.os.Parcel;

public class TableObject extends Selectable {

    public TableObject() {
    }

    public TableObject(Parcel in) {
        super(in);
    }

    /**
     * Stored ints become booleans: 0 gives false and any other value gives true.
     */
    protected static boolean b(Cursor cursor, String key) {
        int value = cursor.getInt(cursor.getColumnIndex(key));
        return value != 0;
    }

    protected static float f(Cursor cursor, String key) {
        return cursor.getFloat(cursor.getColumnIndex(key));
    }

    /**
     * Each reader looks up the column index by name on every call.
     */
    protected static int i(Cursor cursor, String key) {
        return cursor.getInt(cursor.getColumnIndex(key));
    }

    protected static long l(Cursor cursor, String key) {
        return cursor.getLong(cursor.getColumnIndex(key));
    }

    protected static String s(Cursor cursor, String key) {
        return cursor.getString(cursor.getColumnIndex(key));
    }

    protected static byte[] blob(Cursor cursor, String key) {
        return cursor.getBlob(cursor.getColumnIndex(key));
    }
}
