package com.pelvitec.Z7.app.im;

import android.database.Cursor;

/**
 * Receives the cursor of a background query; it then owns the cursor.
 */
interface CursorCallback {
    void onCursorLoaded(Cursor cursor);
}
