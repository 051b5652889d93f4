package com.pelvitec.Z7.app.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor queried with an EnumIndex's labels, read by column constant; a missing row or a null
 * value gives the default.
 */
public class EnumCursor extends CursorWrapper {
    private final EnumIndex index;

    public EnumCursor(Cursor cursor, EnumIndex index) {
        super(cursor);
        this.index = index;
    }

    private boolean hasValue(Enum column) {
        return !isBeforeFirst() && !isAfterLast() && !isNull(index.indexOf(column));
    }

    public int getIntOrDefault(Enum column, int defaultValue) {
        return hasValue(column) ? getInt(index.indexOf(column)) : defaultValue;
    }

    public String getStringOrDefault(Enum column, String defaultValue) {
        return hasValue(column) ? getString(index.indexOf(column)) : defaultValue;
    }
}
