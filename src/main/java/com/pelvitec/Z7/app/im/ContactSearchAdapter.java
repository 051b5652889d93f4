package com.pelvitec.Z7.app.im;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.provider.ContactContract;

/**
 * Used in ContactListView as part of search functionality
 */
final class ContactSearchAdapter extends ResourceCursorAdapter implements Filterable {
	
	final ContactListView view;
	
	private ContentResolver resolver;
	private CharSequence filterText;
	/**
	 * The activity's managed cursor, given at construction: the activity requeries and closes it.
	 */
	private final Cursor managedCursor;
    
    public ContactSearchAdapter(
    		final ContactListView view,
    		final Context context, final int layout, final Cursor cursor) {
        super(context, layout, cursor);
        this.view = view;
        this.resolver = context.getContentResolver();
        this.managedCursor = cursor;
    }
    
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(
        		R.layout.im_contact_search_dropdown, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String username, nickname, statusMessage;
		int presenceMode;
		
		username = cursor.getString(0);
		nickname = cursor.getString(1);
		// A null nickname becomes empty so the highlight loop below can call indexOf on it.
		if (nickname == null) {
			nickname = "";
		}
		statusMessage =	cursor.getString(3);
		// Columns 0 to 3 are username, nickname, presence mode and status message; they must match
		// SEARCH_PROJECTION.
		presenceMode = cursor.getInt(2);
		
		String contactName = TextUtils.isEmpty(nickname)
			? username : nickname;

		// Without a status message the label of the presence mode is shown.
		CharSequence statusToDisplay = TextUtils.isEmpty(statusMessage)
			? this.view.getResources().getText(PresenceUtils.getPresenceLabelRes(presenceMode))
			: statusMessage;
		
		// Set the contact
		TextView nameTextView = (TextView) view.findViewById(
				R.id.searchresulttext); 
		nameTextView.setText(contactName, TextView.BufferType.SPANNABLE);
		
		// Set the presence and the status message
		TextView statusTextView = (TextView) view.findViewById(
				R.id.presence_text); 
		statusTextView.setText(statusToDisplay);
		
		// Bold every match of the filter in the nickname
		Spannable s = (Spannable) nameTextView.getText();

		// Matches are looked for in the nickname only, so a name shown from the username gets no
		// highlight.
		if (!TextUtils.isEmpty(filterText)) {
			int lastIndex = 0;
			int currIndex = 0;
			// Each search starts after the previous match; with "an" in "banana" spans cover 1-3
			// and 3-5.
			while (currIndex != -1) {
				// The search is case sensitive while the LIKE query is not, so some rows show no
				// highlight.
				currIndex = nickname.indexOf(filterText.toString(), lastIndex);
				lastIndex = currIndex + filterText.length();
				if (currIndex >= 0) {
					s.setSpan(new StyleSpan(Typeface.BOLD), currIndex, lastIndex,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					s.setSpan(
							new ForegroundColorSpan(
									this.view.activity.getResources().getColor( 
											android.R.color.black)),
											currIndex,
											lastIndex,
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}

	/**
	 * A filter's cursor takes the place of the previous one, which is closed unless it is the
	 * activity's managed cursor (a closed one fails its requery when the activity restarts).
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);
		if (old != null && old != managedCursor) {
			old.close();
		}
	}

	/** {@inheritDoc} */
	@Override
	public String convertToString(Cursor cursor) {
		// The nickname column is put into the field when a suggestion is picked.
		return cursor.getString(1);
	}
		
	/** {@inheritDoc} */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// This checks whether there is already a query filter that implements the
		// FilterQueryProvider interface
		if (getFilterQueryProvider() != null) {
			return getFilterQueryProvider().runQuery(constraint);
		}
		
		// Stored for the highlighting in bindView; a provider set above bypasses it.
		filterText = constraint;
		
		StringBuilder buffer = null;
		if (constraint != null) {
			String filter = constraint.toString();
			// Escaping quotes the pattern, so quotes in the text cannot end the literal; % and _
			// typed by the user still act as wildcards.
			filter = DatabaseUtils.sqlEscapeString('%' +
					filter + '%');
			buffer = new StringBuilder();
			buffer.append(" ( ");
			buffer.append("nickname");
			buffer.append(" LIKE ");
			buffer.append(filter);
			buffer.append(" OR ");
			buffer.append("username");
			buffer.append(" LIKE ");
			buffer.append(filter);
			buffer.append(" ) ");
			
			// We also filter by account 
			buffer.append(" AND "
					+ "account"
					+ "="
					+ view.accountId);
		}
		
		Cursor cursor;
		if (buffer != null) {
			cursor = resolver.query(
					ContactContract.contactsUri,
					ContactListView.SEARCH_PROJECTION,
					buffer.toString(),
					null,
					null);
		} else {
			// No filter: query all contacts
			cursor = resolver.query(
					ContactContract.contactsUri,
					ContactListView.SEARCH_PROJECTION,
					null, null, null);
		}
		
		return cursor;
	}
}
