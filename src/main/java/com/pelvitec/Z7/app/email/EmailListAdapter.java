package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.preferences.common.Z7EmailId;

import java.util.Calendar;

/**
 * The rows of the email list: sender, subject, date, attachment and priority icons, and a check
 * box that adds the email to the selection. The list's fast scroller gets its sections (today,
 * yesterday, older) from the indexer.
 */
class EmailListAdapter extends CursorAdapter implements SectionIndexer {

    static final String[] PROJECTION = { "_id", "account_id", "folder_id", "_from", "subject",
            "delivery_time", "is_unread", "has_attachments", "importance" };

    private final LayoutInflater inflater;
    final SelectionState selection;
    final EmailReceivedIndexer indexer;

    EmailListAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);
        inflater = LayoutInflater.from(context);
        selection = new SelectionState(context);
        indexer = new EmailReceivedIndexer(context);
    }

    /**
     * The id of the email on the cursor's row; the cursor needs account_id, folder_id and _id.
     */
    static Z7EmailId idFromCursor(Cursor cursor) {
        return new Z7EmailId(cursor.getInt(cursor.getColumnIndexOrThrow("account_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("folder_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
    }

    Z7EmailId[] getSelectedIds() {
        return selection.getSelectedIds();
    }

    boolean hasSelection() {
        return selection.hasSelection();
    }

    void clearSelection() {
        selection.clearSelection();
        notifyDataSetChanged();
    }

    void deselect(Z7EmailId id) {
        selection.deselect(id);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        indexer.reset();
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        indexer.reset();
        // Emails deleted elsewhere leave the selection.
        selection.scheduleSelectionCheck();
    }

    public Object[] getSections() {
        return indexer.getSections();
    }

    public int getPositionForSection(int section) {
        return indexer.getPositionForSection(section);
    }

    public int getSectionForPosition(int position) {
        return indexer.getSectionForPosition(position);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.email_list_item, parent, false);
        EmailRowHolder holder = new EmailRowHolder(this);
        holder.rootView = view;
        holder.senderView = (TextView) view.findViewById(R.id.sender);
        holder.subjectView = (TextView) view.findViewById(R.id.subject);
        holder.dateView = (TextView) view.findViewById(R.id.date);
        holder.attachmentIcon = (ImageView) view.findViewById(R.id.attachment_icon);
        holder.priorityIcon = (ImageView) view.findViewById(R.id.priority_icon);
        holder.checkBox = (CheckBox) view.findViewById(R.id.email_select);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        EmailRowHolder holder = (EmailRowHolder) view.getTag();
        boolean unread = cursor.getInt(6) != 0;
        holder.senderView.setText(cursor.getString(3));
        holder.subjectView.setText(cursor.getString(4));
        holder.senderView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.subjectView.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.dateView.setText(DateUtils.formatSameDayTime(cursor.getLong(5), System.currentTimeMillis(),
                java.text.DateFormat.SHORT, java.text.DateFormat.SHORT));
        holder.attachmentIcon.setVisibility(cursor.getInt(7) != 0 ? View.VISIBLE : View.GONE);
        // importance 7 is high, 3 low, 5 normal shows no icon (the editor's priorities)
        int importance = cursor.getInt(8);
        holder.priorityIcon.setVisibility(importance == 7 || importance == 3 ? View.VISIBLE : View.GONE);
        holder.priorityIcon.setImageResource(importance == 7 ? R.drawable.importance_high : R.drawable.importance_low);

        Z7EmailId id = idFromCursor(cursor);
        // The listener goes before the state so that binding does not change the selection.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setTag(id);
        holder.checked = selection.isSelected(id);
        holder.checkBox.setChecked(holder.checked);
        holder.checkBox.setOnCheckedChangeListener(selection);
    }

    /**
     * Sections of the list by received time: today, yesterday, earlier; the rows are newest
     * first.
     */
    class EmailReceivedIndexer implements SectionIndexer {
        private final ReceivedRange[] ranges;

        EmailReceivedIndexer(Context context) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long today = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, -1);
            long yesterday = c.getTimeInMillis();
            ranges = new ReceivedRange[] {
                    new ReceivedRange(this, context.getString(R.string.email_group_today), today, -1),
                    new ReceivedRange(this, context.getString(R.string.email_group_yesterday), yesterday, today),
                    new ReceivedRange(this, context.getString(R.string.email_group_previous), -1, yesterday) };
        }

        void reset() {
            for (ReceivedRange r : ranges) {
                r.position = -1;
            }
        }

        /**
         * Gives each range the first row that falls in it.
         */
        private void index() {
            Cursor cursor = getCursor();
            if (cursor == null || ranges[0].hasPosition() || ranges[1].hasPosition() || ranges[2].hasPosition()) {
                return;
            }
            int saved = cursor.getPosition();
            for (int pos = 0; cursor.moveToPosition(pos); pos++) {
                long time = cursor.getLong(5);
                for (ReceivedRange r : ranges) {
                    if (!r.hasPosition() && r.isInRange(time)) {
                        r.position = pos;
                    }
                }
            }
            cursor.moveToPosition(saved);
        }

        public Object[] getSections() {
            return ranges;
        }

        public int getPositionForSection(int section) {
            index();
            // An empty range points at the next one that has rows.
            for (int i = section; i < ranges.length; i++) {
                if (ranges[i].hasPosition()) {
                    return ranges[i].position;
                }
            }
            return getCount();
        }

        public int getSectionForPosition(int position) {
            index();
            int section = 0;
            for (int i = 0; i < ranges.length; i++) {
                if (ranges[i].isAtOrAfterPosition(position)) {
                    section = i;
                }
            }
            return section;
        }
    }
}
