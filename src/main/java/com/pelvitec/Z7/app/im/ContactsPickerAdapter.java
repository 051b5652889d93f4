package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;

import com.pelvitec.Z7.R;

/**
 * helper class used for picking contacts.
 */
class ContactsPickerAdapter extends ResourceCursorAdapter {

	final ContactsPickerActivity activity;
	private String filterText;
	
	public ContactsPickerAdapter(
			final ContactsPickerActivity activity,
			final Context context,
			final Cursor cursor) {
		super(context, R.layout.im_contact_view, cursor);
		this.activity = activity;
	}
	
	/**
	 * Actually sets UI elements. 
	 * For more info on bindView see documentation on ResourceCursorAdapter.
	 * Params:
	 * View view: the view to be bound
	 * Context context: the context
	 * Cursor cursor: the cursor used to bind the view
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((ContactView) view).bindCursor(cursor, filterText, false);
	}
	
	/** {@inheritDoc} */
	@Override
	public void changeCursor(Cursor cursor) {
		// The old cursor is deactivated, not closed, before the base class replaces it.
		if (getCursor() != null && getCursor() != cursor) {
			getCursor().deactivate();
		}
		
		super.changeCursor(cursor);
	}
	
	/** {@inheritDoc} */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A null constraint throws here; the text is kept for highlighting in bindView.
		filterText = constraint.toString();
		return activity.queryContacts(constraint);
	}

}
