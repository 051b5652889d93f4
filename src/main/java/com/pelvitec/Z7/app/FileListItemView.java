/*
 * Builds one row of the file browser. It inflates the item layout and shows the given label and a
 * folder or file icon. For regular files it also shows a formatted size.
 */
package com.pelvitec.Z7.app;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitec.Z7.R;

import java.io.File;

class FileListItemView extends LinearLayout {
	
	final FileBrowserActivity activity;
	File file;

	
	public FileListItemView( final FileBrowserActivity activity, final Context context, final File file, final String label ) {
		super( context );
		this.activity = activity;
		this.file = file;
		// The layout is inflated with no root and then added as this row's only child.
		addView( inflate( activity, R.layout.file_browser_item, null ) );

		((TextView) findViewById( R.id.file_name ))
				.setText( label );
		((ImageView) findViewById( R.id.file_icon ))
				.setImageResource( this.file
						.isDirectory() ? R.drawable.folder_basic
						: R.drawable.file_icon );

		// Directories, and paths that are neither a file nor a directory, get an invisible size
		// field, which still takes up its space in the row.
		if ( this.file.isFile() ) {
			((TextView) findViewById( R.id.file_size ))
					.setText( Formatter.formatFileSize( activity, this.file
							.length() ) );
		} else {
			findViewById( R.id.file_size ).setVisibility(
					View.INVISIBLE );
		}
	}
	
}
