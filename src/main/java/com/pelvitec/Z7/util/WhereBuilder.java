package com.pelvitec.Z7.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for building SQLite <code>WHERE</code> clauses.
 */
public class WhereBuilder {

	private List selections = new ArrayList();
	private List selectionArgs = new ArrayList();

	/**
	 * Adds a selection criterion without a corresponding selection argument
	 */
	public void addSelection(String selection) {
		// Empty or null selections are skipped when the clause is built.
		selections.add(selection);
	}

	/**
	 * Adds a single selection criterion and the corresponding single selection
	 * argument
	 */
	public void addSelectionWithArg(String selection, String selectionArg) {
		selections.add(selection);
		// Arguments stay in insertion order to match the ? placeholders in the order selections
		// were added.
		selectionArgs.add(selectionArg);
	}

	/**
	 * Returns the cumulative selection enclosing each criterion in parentheses
	 * and combining them using AND operators, or <code>null</code> if no
	 * selection criteria exist
	 */
	public String buildSelection() {
		StringBuilder sql = new StringBuilder();
		for (String selection : (List<String>) selections) {
			if (!TextUtils.isEmpty(selection)) {
				if (sql.length() > 0) {
					sql.append(" AND ");
				}
				sql.append('(').append(selection).append(')');
			}
		}
		return sql.length() > 0 ? sql.toString() : null;
	}

	/**
	 * Returns an array containing the selectionArgs for this query, or
	 * <code>null</code> if there are none
	 */
	public String[] getSelectionArgs() {
		String args[] = new String[selectionArgs.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = (String) selectionArgs.get(i);
		}
		// Returns null instead of an empty array when no arguments were added.
		return args.length > 0 ? args : null;
	}

}
