/*
 * Binds search result columns to row views: column 1 holds a drawable resource id for an image
 * view, and every other column is set as text.
 */
package com.pelvitec.Z7.app.email;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class ContactViewBinder implements SimpleCursorAdapter.ViewBinder {
  final ContactSearch search;

  ContactViewBinder(ContactSearch search) {
    this.search = search;
  }

  public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    switch (columnIndex) {
      case 1:
        int resourceId = cursor.getInt(1);
        ((ImageView) view).setImageResource(resourceId);
        break;
      default:
        ((TextView) view).setText(cursor.getString(columnIndex));
        break;
    }

    // Returning true tells SimpleCursorAdapter the view is already bound, so it skips its own
    // binding.
    return true;
  }
}
