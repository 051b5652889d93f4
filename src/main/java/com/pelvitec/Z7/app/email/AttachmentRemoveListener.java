/*
 * On click, shows a yes/no dialog naming the attachment, with the file name replacing "{0}" in the
 * message. Yes hands this listener, with its adapter, index and file name, to an
 * AttachmentDeleteListener. No has no listener.
 */
package com.pelvitec.Z7.app.email;

import android.app.AlertDialog;
import android.view.View;

import com.pelvitec.Z7.R;

/**
 * Remove confirmation for removing an attachment
 * 
 *
 */
public class AttachmentRemoveListener implements android.view.View.OnClickListener {
	
	final AttachmentAdapter adapter;
	int index;
	String fileName;
	
	public AttachmentRemoveListener(AttachmentAdapter adapter, int index, String fileName) {
		this.adapter = adapter;
		this.index = index;
		this.fileName = fileName;		
	}
	
	public void onClick(View v) {
		new AlertDialog.Builder(adapter.context)
			.setTitle(R.string.email_remove_attachment_title)
			.setMessage(adapter.context.getString(R.string.email_remove_attachment_message).replace("{0}", fileName))
			.setPositiveButton(R.string.button_yes, new AttachmentDeleteListener(this))
			.setNegativeButton(R.string.button_no, null)
			.show();
	}

	
}
