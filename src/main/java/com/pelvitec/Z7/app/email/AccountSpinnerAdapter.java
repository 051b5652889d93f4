/*
 * Adapts an account cursor to a spinner. The closed spinner and its drop-down list are inflated
 * from two different layouts, and both are filled by the same bindView, which shows the account's
 * title and scope icon.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppUtilities;

/**
 * The account selection spinner's adapter
 * 
 *
 */
class AccountSpinnerAdapter extends SimpleCursorAdapter implements
		SpinnerAdapter {
	
	/** @see SimpleCursorAdapter#SimpleCursorAdapter */
	public AccountSpinnerAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		// Each drop-down entry uses the spinner item layout, while the closed spinner uses the
		// editor layout returned by newView.
		return LayoutInflater.from(context).inflate(R.layout.email_account_spinner_item, parent, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.email_editor_account_spinner, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The cursor must hold the scope as an int at column 1 and the title at column 2. These
		// indexes are read directly, not looked up by name.
		int scope = cursor.getInt(1);
		String title = cursor.getString(2);
		TextView label = ((TextView)view.findViewById(R.id.text1));
		ImageView icon = ((ImageView)view.findViewById(R.id.account_icon));
		// Either view may be missing from one of the two layouts, and a missing view is simply
		// skipped.
		if (label != null) {
			label.setText(title);
		}
		if (icon != null) {
			icon.setImageResource(AppUtilities.getCachedScope(context, scope));
		}
	}
}
