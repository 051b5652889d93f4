package com.pelvitec.Z7.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvitec.Z7.logging.Z7Logger;

import java.io.File;
import java.util.logging.Level;

/**
 * Lists a directory's entries, with its parent first as ".." when it is not the root.
 */
class FileBrowserAdapter extends BaseAdapter {

	private File directory;
	private File[] entries;
	final FileBrowserActivity activity;

	public FileBrowserAdapter(final FileBrowserActivity activity,
			final File directory) {
		super();
		this.activity = activity;
		if ( Z7Logger.isLoggable( Level.FINEST ) ) {
			Z7Logger.log( Level.FINEST, "FileBrowserActivity", "showDirectory( " + directory + " )" );
		}


		this.directory = directory;
		// A missing path or a plain file leaves entries null, so the list shows as empty.
		if ( !this.directory.exists() ) {

			if ( Z7Logger.isLoggable( Level.WARNING ) ) {
				Z7Logger.log( Level.WARNING, "FileBrowserActivity", "Attepted traversing to non-existing path: "
						+ directory );
			}

		} else if ( !this.directory.isDirectory() ) {

			if ( Z7Logger.isLoggable( Level.WARNING ) ) {
				Z7Logger.log( Level.WARNING, "FileBrowserActivity",
						"Attempted traversing to non-directory path: "
								+ directory );
			}

		} else {
			// listFiles gives null on an I/O error; that is treated like an empty directory.
			File[] entries = FileBrowserActivity.sortFiles(this.directory.listFiles());

			// if we are not in root...
			final boolean addBackFolder = !activity.rootFolder.equals(directory)
					&& this.directory.getParentFile() != null;

			// Even an empty folder keeps its ".." entry, so there is always a way back up.
			if ( entries == null || entries.length == 0 ) {

				// display only the parent dir if not in root; otherwise display
				// nothing
				if ( addBackFolder ) {
					// want the access to the parent accessible even if it is
					// empty
					this.entries = new File[1];
					// addBackFolder is only set when getParentFile is non-null, so no null is
					// stored here.
					this.entries[0] = this.directory.getParentFile();
				}

			} else if ( addBackFolder ) {

				// place the parent dir into the array

				this.entries = new File[1 + entries.length];
				this.entries[0] = this.directory.getParentFile();

				// copy contents
				System.arraycopy( entries, 0, this.entries, 1, entries.length );

			} else {
			    this.entries = entries;
			}

		}
	}

	public int getCount() {
		return entries == null ? 0 : entries.length;
	}

	public Object getItem(final int pos) {
		// pos is not range-checked; out of range throws.
		return entries == null ? null : entries[pos];
	}

	public long getItemId(final int pos) {
		return pos;
	}

	public View getView( final int pos, final View convertView,
			final ViewGroup parent ) {
		// An entry equal to the parent is shown as "..", whatever its real name.
		final String label = entries[pos].equals( directory.getParentFile() ) ? ".."
				: entries[pos].getName();
		// A new row is built every time; convertView is never reused.
		final FileListItemView row = new FileListItemView( activity,
				activity, entries[pos], label );

		return row;
	}
}
