/*
 * Tracks checked emails as a set of Z7EmailId and calls a single ActionCallback after each change.
 * Check boxes feed it through onCheckedChanged. scheduleSelectionCheck posts message 1 to its own
 * Handler, with one pending at most and spaced about a second from the last check. handleMessage
 * then runs verifySelection, which queries the emails provider and drops selected ids that no
 * longer have a row.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.widget.CompoundButton;

import com.pelvitec.preferences.common.Z7EmailId;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.EmailsContract;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

class SelectionState implements Handler.Callback, CompoundButton.OnCheckedChangeListener {
  private static final String[] PROJECTION = new String[] {"account_id", "folder_id", "_id"};

  private boolean selectAll = false;
  private Set selectedIds = new HashSet();

  private Context context;
  private ActionCallback listener = null;
  private Handler handler;
  private long lastCheckTime;

  public SelectionState(Context _context) {
    context = _context;
    // Handler(Callback) uses the looper of the constructing thread, so this object must be built
    // on a looper thread, and checks run there.
    this.handler = new Handler(this);
  }

  public boolean getSelectAll() {
    return selectAll;
  }

  /**
   * Only stores the flag; selectedIds is not changed.
   */
  public void setSelectAll(boolean selectAll) {
    this.selectAll = selectAll;
  }

  public void setListener(ActionCallback listener) {
    this.listener = listener;
  }

  private void notifyListener() {
    if (listener != null) {
      listener.execute();
    }
  }

  public void deselect(Z7EmailId id) {
    // The listener is told even when the id was not selected.
    selectedIds.remove(id);
    notifyListener();
  }

  public void deselectAll(Collection ids) {
    if (ids.size() != 0) {
      selectedIds.removeAll(ids);
      notifyListener();
    }
  }

  public void clearSelection() {
    selectedIds.clear();
    notifyListener();
  }

  public boolean isSelected(Z7EmailId id) {
    return selectedIds.contains(id);
  }

  public boolean hasSelection() {
    return !selectedIds.isEmpty();
  }

  public Z7EmailId[] getSelectedIds() {
    // Elements come in HashSet iteration order, so the array has no defined order.
    Z7EmailId[] array = new Z7EmailId[selectedIds.size()];
    int index = 0;
    for (Iterator it = selectedIds.iterator(); it.hasNext();) {
      array[index] = (Z7EmailId) it.next();
      index++;
    }

    return array;
  }

  public void scheduleSelectionCheck() {
    if (selectedIds.size() != 0 && !handler.hasMessages(1)) {
      // schedule a check only if there is no pending one
      long now = System.currentTimeMillis();
      // Delay is what remains of one second since the last check. A check at 10,000 ms with now at
      // 10,300 gives 700 ms; with now at 11,500 it gives -500, clamped to 0.
      long delay = 1000 - (now - lastCheckTime);
      if (delay < 0) {
        delay = 0;
      }
      if (Z7Logger.isLoggable(Level.FINEST)) {
        Z7Logger.log(Level.FINEST, "SelectionState", "selection check requested, time until next check: " + delay);
      }

      handler.sendEmptyMessageDelayed(1, delay);
    }
  }

  /**
   * Returns true only for code 1; false leaves other codes to the Handler's own handleMessage.
   */
  public boolean handleMessage(Message msg) {
    boolean handled = false;

    switch (msg.what) {
      case 1: {
        verifySelection();
        handled = true;
        break;
      }
    }

    return handled;
  }

  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The button's tag must be a Z7EmailId, or the cast throws.
    Z7EmailId id = (Z7EmailId) buttonView.getTag();
    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "SelectionState", "onChecked " + isChecked + " for email " + id);
    }

    if (isChecked) {
      selectedIds.add(id);
    } else {
      selectedIds.remove(id);
    }

    // Notified on every toggle, even if the set did not change.
    notifyListener();
  }

  private void verifySelection() {
    lastCheckTime = System.currentTimeMillis();
    if (selectedIds.size() != 0) {
      // work on a copy of the selection; ids still found in the DB are removed from it
      Set ids = new HashSet(selectedIds);
      Cursor cursor = null;
      try {
        // build the SQL query that will find the selected emails
        StringBuilder where = new StringBuilder();
        int index = 0;
        int size = ids.size();
        String[] sqlIds = new String[size];
        // Builds one placeholder per id joined by OR, so three ids give _id=? OR _id=? OR _id=?;
        // only getId() is matched.
        for (Iterator it = ids.iterator(); it.hasNext();) {
          Z7EmailId id = (Z7EmailId) it.next();
          if (where.length() > 0) {
            where.append(" OR ");
          }
          where.append("_id").append("=?");
          sqlIds[index] = String.valueOf(id.getId());
          index++;
        }

        cursor = context.getContentResolver().query(EmailsContract.EMAILS_URI, PROJECTION, where.toString(), sqlIds, null);
        if (cursor != null) {
          int foundCount = cursor.getCount();
          if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "SelectionState", "cursor size: " + foundCount);
          }

          // Zero rows clears everything; fewer rows than ids walks the cursor; when every id is
          // found, nothing changes.
          if (foundCount == 0) {
            // selected emails do not exist anymore, reset the selection
            clearSelection();
          } else if (foundCount < ids.size() && cursor.moveToFirst()) {
            do {
              // this email still exists, remove it from the list of ids to deselect
              Z7EmailId id = EmailListAdapter.idFromCursor(cursor);
              // Removal works only if the id built from the cursor equals the one stored in the
              // selection.
              ids.remove(id);
            } while (cursor.moveToNext());

            if (Z7Logger.isLoggable(Level.INFO)) {
              Z7Logger.log(Level.INFO, "SelectionState", ids.size() + " of the selected items have been removed, clear these selections");
            }

            // What is left in the copy are the vanished emails.
            deselectAll(ids);
          }
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }

      long now = System.currentTimeMillis();
      // Since lastCheckTime was set at entry, this measures the query and the updates.
      long timing = (now - lastCheckTime);

      if (Z7Logger.isLoggable(Level.FINE)) {
        // log how long this operation took.
        Z7Logger.log(Level.FINE, "SelectionState", "Checking selected items took " + timing + "ms");
      }
    }
  }
}
