/*
 * Lets the user browse folders, starting at external storage or at a readable "startpath" from the
 * launching intent, and returns a chosen file as the activity result. In selection mode, clicking
 * a file finishes at once with a file URI. A non-empty "filename" extra switches to insertion mode
 * instead: the save and new-folder menu items appear, and saving finishes with that name in the
 * current folder, first asking through dialog 21 if the file already exists. navigateTo keeps
 * currentFolder, the list adapter and the title in step, and BACK climbs parent folders until
 * rootFolder. The current folder and dialog fields survive recreation through the saved state.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

public class FileBrowserActivity extends Z7AppBaseListActivity {

	/** The mode this activity has been started in. 
	 *
	 * @see #onCreate(Bundle) */
	private FileBrowserMode mode = FileBrowserMode.FILE_SELECTION;

	/** The name of the pending file to save. 
	 * 
	 * @see #saveFile(String, String, boolean).*/
	private String pendingFileName;

	// the current state of the file browser 
	File rootFolder;
	/**
	 * Folder being listed; changed by navigateTo and by the "current_folder" saved state, and read
	 * by the menu, save and BACK handling.
	 */
	File currentFolder;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so both calls stay paired over the
	 * activity's life.
	 */
	private MediaEventReceiver browserReceiver;

	// storage for information on how warning dialogs have been launched
	String dialogPath;
	/**
	 * Name shown in the overwrite message as "{0}" and set before the rename dialog; both fields
	 * are kept in the saved state so they outlive recreation.
	 */
	String dialogName;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// always start in SD card root
		currentFolder = Environment.getExternalStorageDirectory();

		// parse any input data from intent
		final Intent data = getIntent();
		appLockEnabled = true;

		if ( data.hasExtra( "startpath" ) )
		{
			final String path = data.getStringExtra( "startpath" );
			final File f = new File( path );
			// The start path is used only if it is an existing, readable directory; otherwise the
			// external storage root stays.
			if ( f.isDirectory() && f.exists() && f.canRead() )
			{
				currentFolder = f;
			}
		}

		// By default BACK stops at the start folder; "browserroot" can set another root, and that
		// path is not checked.
		this.rootFolder = currentFolder;

		if ( data.hasExtra( "browserroot" ) )
		{
			this.rootFolder = new File( data.getStringExtra( "browserroot" ) );
		}

		// Saved state wins over "startpath", so a recreated activity reopens the folder it showed,
		// while rootFolder is still taken from the intent.
		if ( savedInstanceState != null && savedInstanceState.containsKey( "current_folder" ) )
		{
			currentFolder = new File( savedInstanceState.getString( "current_folder" ) );
		}

		final String pendingFileName = data.getStringExtra( "filename" );
		// A name such as "report.txt" turns on insertion mode; in that mode, clicking a file does
		// nothing besides the super call.
		if ( pendingFileName != null && pendingFileName.length() > 0 )
		{
			this.mode = FileBrowserMode.FILE_INSERTION;
			this.pendingFileName = pendingFileName;
		} 

		browserReceiver = new MediaEventReceiver( this );
		registerReceiver( browserReceiver, browserReceiver.createIntentFilter() );

		super.onCreate( savedInstanceState );
	}


	@Override
	protected void onResume()
	{
		// The list is rebuilt on every resume, so folder contents are read again after returning
		// to this screen.
		navigateTo( currentFolder );
		super.onResume();
	}

	@Override 
	protected void onDestroy()
	{
		unregisterReceiver( browserReceiver );
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		if ( savedInstanceState != null && savedInstanceState.containsKey( "current_folder" ) )
		{
			currentFolder = new File( savedInstanceState.getString( "current_folder" ) );
			dialogPath = savedInstanceState.getString( "dialog_path" );
			dialogName = savedInstanceState.getString( "dialog_name" );
		}
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		if ( outState != null )
		{
			outState.putString( "current_folder", currentFolder.getAbsolutePath() );
			if ( dialogPath != null ) outState.putString( "dialog_path", dialogPath );
			if ( dialogName != null ) outState.putString( "dialog_name", dialogName );
		}
		super.onSaveInstanceState( outState );
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if ( Z7Logger.isLoggable( Level.FINEST ) ) Z7Logger.log( Level.FINEST, "FileBrowserActivity", "onKeyDown: " + keyCode + "/" + event + " | " + currentFolder );
		boolean consumed = false;
		// Reads as: BACK pressed, not yet at the root and not at the top of the filesystem. Only then
		// does BACK move to the parent; otherwise it falls through and finishes normally.
		if ( ( keyCode != KeyEvent.KEYCODE_BACK || rootFolder.equals( currentFolder )
				|| currentFolder.getParentFile() == null ) == false )
		{
			navigateTo( currentFolder.getParentFile() );
			consumed = true;
		}
		else
		{
			consumed = super.onKeyDown( keyCode, event );
		}
		return consumed;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate( R.menu.file_browser, menu );

		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Both items are disabled in an unwritable folder and hidden outside insertion mode; this
		// runs each time the menu is prepared, so it follows navigation.
		boolean canWrite = currentFolder.canWrite();
		boolean isFileInsertion = mode.equals( FileBrowserMode.FILE_INSERTION );

		MenuItem menuItem = menu.findItem( R.id.save );
		if ( menuItem != null )
		{
			menuItem.setEnabled( canWrite );
			menuItem.setVisible( isFileInsertion );
		}
		menuItem = menu.findItem( R.id.new_folder );
		if ( menuItem != null )
		{
			menuItem.setEnabled( canWrite );
			menuItem.setVisible( isFileInsertion );
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onMenuItemSelected( int featureId, MenuItem item )
	{
		boolean consumed = true;
		switch ( item.getItemId() )
		{
		case R.id.save:
			// Overwrite is not allowed here, so an existing file leads to dialog 21 instead of
			// finishing.
			saveFile( currentFolder.getAbsolutePath(), pendingFileName, false );
			break;
		case R.id.cancel:
			finishWithCode( RESULT_CANCELED );
			break;
		case R.id.new_folder:
			showNewFolderDialog();
			break;
		default:
			consumed = super.onMenuItemSelected( featureId, item );
		}
		return consumed;
	}


	private void showNewFolderDialog()
	{
		showDialog( 20 );
	}


	void showRenameDialog( String name )
	{
		dialogName = name;
		showDialog( 19 );
	}


	private void showOverwriteDialog( String path, String name )
	{
		dialogName = name;
		dialogPath = path;
		showDialog( 21 );
	}


	/**
	 * Finish with the file of the given name in the given folder, or ask 
	 * first if that file already exists and may not be overwritten.
	 */
	final void saveFile( String folderPath, String fileName, boolean allowOverwrite )
	{
		// An unwritable folder is only logged; the save still goes on and returns the URI.
		if ( new File( folderPath ).canWrite() == false )
		{
			if ( Z7Logger.isLoggable( Level.WARNING ) )
				Z7Logger.log( Level.WARNING, "FileBrowserActivity", "Can't write to selected folder " + folderPath );
		}

		// Example: "/sdcard/docs" and "a.txt" give "/sdcard/docs/a.txt".
		File file = new File( folderPath + File.separator + fileName );
		if ( file.exists() && allowOverwrite == false )
		{
			showOverwriteDialog( folderPath, fileName );
		}
		else
		{
			finishWithUri( Uri.fromFile( file ), folderPath, fileName, RESULT_OK );
		}
	}


	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		// safety - check list item type
		if ( v instanceof FileListItemView )
		{
			final File selected = ( (FileListItemView)v ).file;

			if ( !selected.exists() && Z7Logger.isLoggable( Level.WARNING ) )
				Z7Logger.log( Level.WARNING, "FileBrowserActivity", "Click on non-existing file " + selected );

			if ( selected.isDirectory() )
			{
				if ( Z7Logger.isLoggable( Level.FINEST ) ) Z7Logger.log( Level.FINEST, "FileBrowserActivity", "Proceeding to " + selected );
				navigateTo( selected );
			}
			else if ( mode == FileBrowserMode.FILE_SELECTION )
			{
				finishWithPath( "file://" + selected, selected.getParentFile().getPath(), selected.getName(), RESULT_OK );
			}
		}
		else if ( Z7Logger.isLoggable( Level.FINEST ) )
		{
			Z7Logger.log( Level.FINEST, "FileBrowserActivity", "clicked non-FileView: " + v.getClass().getName()
					+ " pos:" + position + " id:" + id );
		}

		// The super call runs for every click, whatever branch was taken.
		super.onListItemClick( l, v, position, id );
	}


	/**
	 * Navigate to a new folder.
	 * @param destination
	 */
	void navigateTo( File destination )
	{
		currentFolder = destination;
		setListAdapter( new FileBrowserAdapter( this, currentFolder ) );
		// The title is the folder's last name part plus a separator, e.g. "/sdcard/Music" shows
		// "Music/".
		setTitle( currentFolder.getName() + File.separator );
	}
	
	
	/**
	 * Sort an array of {@link File} elements such that all directories appear 
	 * first, and all files appear last. Within the two lists directories and 
	 * files, sort all elements with a {@link FileNameComparator}.
	 * @param unsorted The array to sort
	 * @return The sorted array, or <tt>null</tt> if unsorted was <tt>null</tt>. 
	 */
	public static File[] sortFiles( File[] unsorted ) 
	{
		File[] sorted = null;
		if ( unsorted != null )
		{
			List<File> files = new Vector<File>();
			List<File> directories = new Vector<File>();
			for ( File f : unsorted )
			{
				// Anything that is not a regular file, including an entry that no longer exists,
				// goes with the directories.
				if ( f.isFile() ) files.add( f ); else directories.add( f );
			}

			final FileNameComparator comparator = new FileNameComparator();
			Collections.sort( files, comparator );
			Collections.sort( directories, comparator );

			// Each input element lands in exactly one of the two lists, so the result has the
			// input's length; e.g. [b.txt, Music] becomes [Music, b.txt].
			sorted = new File[ unsorted.length ];

			int i = 0;
			for ( File f : directories ) sorted[ i++ ] = f;
			for ( File f : files ) sorted[ i++ ] = f;
		}
		return sorted;
	}


	private void finishWithUri( Uri uri, String path, String fileName, int result )
	{
		// The launching intent is reused as result data, so its own extras go back too; on success
		// "filename" is replaced, and on cancel only the data URI is cleared.
		Intent data = getIntent();
		if ( uri != null )
		{
			data.setData( uri );
			data.putExtra( "path", path );
			data.putExtra( "filename", fileName );
		}
		else
		{
			data.setData( null );
		}
		setResult( result, data );
		if ( Z7Logger.isLoggable( Level.FINE ) ) Z7Logger.log( Level.FINE, "FileBrowserActivity", "FileBrowser finishing with result " + result + "/" + uri );
		finish();
	}


	private void finishWithPath( String path, String folderPath, String fileName, int result )
	{
		finishWithUri( path != null ? Uri.parse( path ) : null, folderPath, fileName, result );
	}


	private void finishWithCode( int result )
	{
		finishWithUri( null, null, null, result );
	}	


	@Override
	protected Dialog onCreateDialog( final int id )
	{
		Dialog dialog = null;
		switch ( id )
		{
		case 20:
			// Dialogs 20 and 19 each wire a prompt to a listener holding a reference back to it,
			// and are shown here as well as returned.
			NewFolderDialogListener fdl = new NewFolderDialogListener( this );
			TextPromptDialog fd = new TextPromptDialog( this, this, "folder", fdl );
			fd.requestWindowFeature( Window.FEATURE_NO_TITLE );
			fdl.dialog = fd;
			fd.show();
			dialog = fd;
			break;

		case 19:
			NewFileDialogListener rdl = new NewFileDialogListener( this );
			TextPromptDialog rd = new TextPromptDialog( this, this, "file", rdl );
			rd.requestWindowFeature( Window.FEATURE_NO_TITLE );
			rdl.dialog = rd;
			rd.show();
			dialog = rd;
			break;

		case 21:
			// Yes goes to ConfirmSelectionListener, the rename button to ConfirmDeleteListener,
			// and No only closes the dialog.
			dialog = new AlertDialog.Builder( this ).setTitle( R.string.file_exists_overwrite_title ).setMessage( 
					this.getString( R.string.file_exists_overwrite_message ).replace( "{0}", dialogName ) ).setPositiveButton( 
							R.string.button_yes, new ConfirmSelectionListener( this ) ).setNeutralButton( 
									R.string.menu_item_rename, new ConfirmDeleteListener( this ) ).setNegativeButton( 
											R.string.button_no, null ).create();
			break;
		default:
			dialog = super.onCreateDialog( id );
			break;
		}

		return dialog;
	}


	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
	}
}
