/*
 * Carries the values and where clause of one email-log update from EventReceiverService to
 * LogWriteHandler.
 */
package com.pelvitec.Z7.service;

import android.content.ContentValues;

class PendingUpdate {
    ContentValues values;
    String whereClause;

    PendingUpdate(ContentValues values, String whereClause) {
        this.values = values;
        this.whereClause = whereClause;
    }
}
