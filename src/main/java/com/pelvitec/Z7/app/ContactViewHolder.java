/*
 * View-tag holder caching a row's text views and the entry last bound to it.
 */
package com.pelvitec.Z7.app;

import android.widget.TextView;

class ContactViewHolder {
    public TextView label;
    public TextView data;
    public TextView organizationView;
    ContactEntry entry;
}
