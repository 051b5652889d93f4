/*
 * Shows or hides the editor's priority icon to follow the priority spinner. Positions 0 and 2 show
 * their importance drawable and hide nothing.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.pelvitec.Z7.R;

/**
 * Updates priority icon visibility
 * 
 *
 */
class PrioritySpinnerListener implements AdapterView.OnItemSelectedListener {

	final EmailEditor editor;
	ImageView priorityIcon;

	PrioritySpinnerListener(EmailEditor editor) {
		this.editor = editor;
		// The icon is looked up once here, so the editor's layout must already be set. Otherwise
		// this is null and later selections throw.
		priorityIcon = (ImageView)editor.findViewById(R.id.priority_icon);
	}

	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		switch (position) {
		default:
			// no icon for other priorities
			priorityIcon.setVisibility(View.GONE);
			break;
		case 0:
			// high importance
			priorityIcon.setVisibility(View.VISIBLE);
			priorityIcon.setImageDrawable(editor.getResources().getDrawable(R.drawable.importance_high));
			break;
		case 2:
			// low importance
			priorityIcon.setVisibility(View.VISIBLE);
			priorityIcon.setImageDrawable(editor.getResources().getDrawable(R.drawable.importance_low));
			break;
		}
	}
	public void onNothingSelected(AdapterView parent) {
	}
}
