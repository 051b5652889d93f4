/*
 * Auto-complete adapter that suggests entries from the contacts email table. Each typed constraint
 * runs a LIKE query on a background thread. The constraint is also stored so that bindView can
 * bold and colour black every matching substring in the drop-down rows.
 */
package com.pelvitec.Z7.app.im;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.TextView.BufferType;

public class EmailSuggestAdapter extends ResourceCursorAdapter {
    /**
     * data1 sits at index 1, which bindView reads directly with getString(1).
     */
    private static final String[] PROJECTION = new String[]{"_id", "data1"};
    private CharSequence constraint;
    private Context context;
    private ContentResolver resolver;

    public EmailSuggestAdapter(Context ctx) {
        super(ctx, android.R.layout.simple_dropdown_item_1line, null);
        this.context = ctx;
        this.resolver = ctx.getContentResolver();
    }

    @Override
    public final String convertToString(Cursor cursor) {
        // Returns the row's data1 text, which the auto-complete field uses as the text of a chosen
        // suggestion.
        return cursor.getString(cursor.getColumnIndex("data1"));
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        TextView tw = (TextView) view;
        tw.setText(cursor.getString(cursor.getColumnIndex("data1")), BufferType.SPANNABLE);
        Spannable span = (Spannable) tw.getText();
        String str = cursor.getString(1);
        int end = 0;
        int index = (this.constraint == null || this.constraint.length() == 0) ? -1 : 0;
        // highlight every occurrence of the typed text
        while (index != -1) {
            // Skipped when the constraint is null or empty; an empty constraint would match at
            // index 0 every time and never advance.
            index = str.indexOf(this.constraint.toString(), end);
            // Each search resumes at the end of the last match, so matches never overlap. For
            // constraint "ab" in "abab", the spans are 0–2 and 2–4; then indexOf returns -1 and
            // the loop ends. Matching is case-sensitive.
            end = index + this.constraint.length();
            if (index >= 0) {
                span.setSpan(new StyleSpan(1), index, end, 33);
                span.setSpan(new ForegroundColorSpan(this.context.getResources().getColor(android.R.color.black)), index, end, 33);
            }
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence str) {
        StringBuilder nameSelection;
        this.constraint = str;
        // A non-null constraint becomes a substring filter: "ann" gives data1 LIKE '%ann%', with
        // the value quoted by sqlEscapeString. A null constraint returns every row. Both branches
        // sort by data1 ascending.
        if (str != null) {
            nameSelection = new StringBuilder();
            nameSelection.append("data1");
            nameSelection.append(" LIKE ");
            nameSelection.append(DatabaseUtils.sqlEscapeString("%" + str.toString() + "%"));
        } else {
            nameSelection = null;
        }
        return nameSelection != null ? this.resolver.query(Email.CONTENT_URI, PROJECTION, nameSelection.toString(), null, "data1 ASC") : this.resolver.query(Email.CONTENT_URI, PROJECTION, null, null, "data1 ASC");
    }
}
