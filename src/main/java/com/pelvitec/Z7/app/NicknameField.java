/*
 * Wraps a TextView that holds an account nickname. setDisplayText splits off a trailing
 * parenthesised suffix and keeps it aside, and getFullNickname appends it again. validateNickname
 * rejects an empty entry, or a full nickname already used by another account in the accounts
 * provider. In either case it shows an alert and returns false.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.provider.AccountContract;

/**
 * Простечкий компонент для работы с Nickname'ом.
 * Работает только с TextView.
 */
public class NicknameField {
	private Activity activity;
	private TextView textView;
	/**
	 * Text from the last '(' onward, or null when the last displayed text had no suffix or
	 * hasSuffix was false.
	 */
	private String suffix;
	private int accountId;
	
	public NicknameField(Activity activity, TextView textView, int accountId) {
		this.activity = activity;
		this.textView = textView;
		this.accountId = accountId;
	}
	
	public void setDisplayText(String text, boolean hasSuffix) {
		String nickname = text;
		String suffix = null;

		// Суффикс в скобках хранится отдельно и в поле не показывается
		if (hasSuffix) {
			// Example: 'Work mail (IMAP)' shows 'Work mail' and stores '(IMAP)'. Text without '('
			// is shown whole, and the suffix becomes null.
			final int pos = text.lastIndexOf('(');
			if (pos != -1) {
				nickname = text.substring(0, pos).trim();
				suffix = text.substring(pos);
			}
		}
		
		textView.setText(nickname);
		// Assigned even when null, so a suffix from an earlier call is dropped.
		this.suffix = suffix;
	}

	private String getInputText() {
		final CharSequence cs = textView.getText();
		return cs != null ? cs.toString().trim() : "";
	}
	
	private boolean isInputEmpty() {
		return getInputText().length() == 0;
	}
	
	/**
	 * Joins the trimmed input and the stored suffix with one space, so 'Work mail' and '(IMAP)'
	 * give 'Work mail (IMAP)'.
	 */
	public String getFullNickname() {
		StringBuilder sb = new StringBuilder();
		sb.append(getInputText());
		if (suffix != null) {
			sb.append(" ");
			sb.append(suffix);
		}
		return sb.toString();
	}
    
	public boolean validateNickname() {
		int message = 0;

		if (isInputEmpty()) {
			message = R.string.error_empty_nickname;
		} else {
			final String nickname = getFullNickname();
			final ContentResolver cr = activity.getContentResolver();
			// Looks for rows with the same escaped name but a different account id. Rows with
			// status 5 are skipped, and only scopes 0, 1, 2, 3 and 8 count.
			final Cursor cursor = cr.query(
					AccountContract.accountsUri,
					new String[] { "account_id", "name" },
					"account_id!='" + accountId + "' AND " +
					"name=" + DatabaseUtils.sqlEscapeString(nickname) + " AND " + 
					"status!=5 AND " +
					"scope IN (0, 1, 2, 3, 8)", 
					null, null);

			// A null cursor leaves message at 0, so the nickname passes validation.
			if (cursor != null) {
				try {
					message = cursor.getCount() == 0 ? 0 : R.string.error_duplicate_nickname;
				}
				finally {
					cursor.close();
				}
			}
		}

		if (message != 0) {
			final AlertDialog dialog = new AlertDialog.Builder(activity)
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle(R.string.msg_storage_lb_account_nickname)
			    .setPositiveButton(R.string.button_ok, null)			    
			    .setMessage(message)
			    .create();
			dialog.show();
			return false;
		}
		return true;
	}
}
