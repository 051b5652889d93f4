/*
 * Mutable data row for one line of the contact list, read by ContactListAdapter. Icon resource
 * fields use -1 to mean no icon, and the max-line fields choose between a single ellipsized line
 * and wrapped text.
 */
package com.pelvitec.Z7.app;

import android.content.Intent;

final class ContactEntry {
    public int kind;
    public String label;
    public String data;
    public int dataMaxLines = 10;
    public int leftIconRes = -1;
    public Intent intent;
    public Intent auxIntent = null;
    public int fallbackIconRes = -1;
    public int rightIconRes = -1;
    public String secondaryText = null;
    public boolean labelOnly = false;
    public int labelMaxLines = 1;

    @Override
	public String toString() {
        return "[" + label + " Data:" + data + " I:" + intent + " Aux:" + auxIntent + "]";
    }
}
