package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.client.account.ClientAccount;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.FoldersContract;
import com.pelvitec.Z7.service.persistence.FolderSyncSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Lists an account's folders as an indented tree. In select mode a click returns the folder; in
 * settings mode a click toggles sync and changes are sent to the service in onStop.
 */
public class FolderList extends Z7AppBaseListActivity {

	/** ID of currently active account. */
	int accountId;

	/**
	 * ID to associate with entry selection.
	 */
	private int associatedMessageId;

	/** 
	 * If this list is used to edit the synchronization settings of folders, the preferred list item
	 * layout differs.
	 * @see #onCreate(Bundle)*/
	boolean settingsMode = false;

	/** Rows shown in the list. */
	ArrayList folderRows;

	/** Represents the currently selected entry. */
	FolderItem selectedFolder;

	/** Track changes in synchronization settings. */
	HashMap syncChanges = new HashMap();
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        appLockEnabled = true;
        
        final Intent intent = getIntent();
		accountId = intent.getIntExtra( "account_id", 0 );

		int settingsModeFlag = intent.getIntExtra( "settings_mode", 0 );
		// Any non-zero "settings_mode" value turns on settings mode.
		if ( settingsModeFlag != 0 ) this.settingsMode = true;

		associatedMessageId = intent.getIntExtra( "associated_message_id", 0 );
		
		setContentView( R.layout.folder_list );

    }

    @Override
    protected void onPause() 
    {
    	super.onPause();
    	// Pairs with the registration in onResume, so folder changes are only observed while the
    	// activity is in the foreground.
    	getContentResolver().unregisterContentObserver( folderObserver );
    }
    
    @Override
	protected void onResume() 
    {
    	super.onResume();
    	getContentResolver().registerContentObserver( FoldersContract.CONTENT_URI, false, folderObserver );
        loadFolders();
        // Dialog 22 is the generic wait dialog built by the default branch of onCreateDialog,
        // shown while no folders exist yet.
        if ( folderRows.size() == 0 ) showDialog( 22 );
    }
    
    
    /** The content observer observing changes of folder entries in the database.
     * @see #onResume() */
    private ContentObserver folderObserver = new FolderListObserver( FolderList.this, new Handler() );
    
    
    /**
     * Read the list of folders for the current account and show them in the list.
     */
    final void loadFolders() 
    {
    	// The filter is built by concatenating the integer account id into SQL, so only numeric
    	// values ever enter it.
    	String selection = "account_id" + "=" + accountId;
    	
    	// collect folder information for all synchronized folders 
    	if (settingsMode )
    	{
    		// append folders which may be synchronized
    		StringBuilder b = new StringBuilder();
    		
    		b.append( "account_id" ).append( "=" ).append( accountId ).append( " AND(" );

    		// traverse all synchronization configurations and add their settings
    		final Map syncSettings = AppUtilities.getFolderSettingsMap( accountId );
    		// With no sync settings, only special_id 0 or 1 is offered.
    		if ( syncSettings == null || syncSettings.isEmpty() )
    		{
    			b.append( "special_id" ).append( "=" ).append( 0 ).append( " OR " );
    			b.append( "special_id" ).append( "=" ).append( 1 );
    		}
    		else
    		{
    		
    			boolean first = true;
    			for ( Iterator i = syncSettings.entrySet().iterator(); i.hasNext(); )
    			{
    				final Map.Entry e = (Map.Entry)i.next();
    				final Integer key = (Integer)e.getKey();
    				final FolderSyncSettings settings = (FolderSyncSettings)e.getValue();

    				// If no entry qualifies, the clause ends up as "AND(0)", which matches no folder.
    				if ( settings.first() ||
    						settings.second() )
    				{
    					if ( first == false ) b.append( " OR " );
    					// Map keys are special ids (folder types), not folder ids.
    					b.append( "special_id" ).append( "=" ).append( key );
    					if ( first ) first = false;
    				}
    			}
    			if ( first ) b.append( "0" );
    		}
    		b.append( ")" );
    		selection = b.toString();
    	}
    	else
    	{
    		StringBuilder b = new StringBuilder();
    		b.append( "account_id" ).append( "=" ).append( accountId );
    		b.append( " AND(" ); 
    		b.append( "kept_in_sync" ).append( "=1" );
    		b.append( " OR(" );
    		// Select mode shows synced folders plus special folders with ids 1..100, e.g.
    		// account_id=5 AND(kept_in_sync=1 OR(special_id>0 AND special_id<=100)).
    		b.append( "special_id" ).append( ">" ).append( 0 );
    		b.append( " AND " );
    		b.append( "special_id" ).append( "<=" ).append( 100 );
    		b.append( ")" );
    		b.append( ")" );
    		selection = b.toString();
    	}
    	
    	ArrayList childFolders = new ArrayList();
    	ArrayList rootFolders = new ArrayList();
    	HashMap allFolders = new HashMap();
    	
    	final String[] PROJECTION = 
    	{
    		"_id", 
    		"folder_id", 
    		"name", 
    		"special_id", 
    		"kept_in_sync" 
    	};


    	Cursor c = null;
    	try
    	{
    		c = getContentResolver().query( FoldersContract.CONTENT_URI, PROJECTION, selection, null, null );
    		if ( c != null && c.moveToFirst() )
    		{
    			for ( ; !c.isAfterLast(); c.moveToNext() )
    			{
    				
        			String folderName = c.getString( 2 );
        			
        			FolderItem folderItem = new FolderItem( this,
        					(int)c.getLong( 0 ),
        					folderName,
        					c.getInt( 1 ),
        					c.getInt( 3 ),
        					c.getShort( 4 ) != 0 );

    				// Types 1-5 get localized display names in place of the server names.
    				switch ( folderItem.type )
    				{
    				case 1:
    					folderItem.name = getString( R.string.email_folder_name_inbox );
    					break;

    				case 2:
    					folderItem.name = getString( R.string.email_folder_name_outbox );
    					break;

    				case 3:
    					folderItem.name = getString( R.string.email_folder_name_trash );
    					break;

    				case 4:
    					folderItem.name = getString( R.string.email_folder_name_drafts );
    					break;

    				case 5:
    					folderItem.name = getString( R.string.email_folder_name_sent );
    					break;
    				}
    				
    				// put folder item into index
    				allFolders.put( new Integer( folderItem.folderId ), folderItem );

    				// classify folder entry
        			if ( folderItem.depth == -1 )
        			{
        				rootFolders.add( folderItem );
        			}
        			else        			
        			{
        				childFolders.add( folderItem );
        			}
        		
    			}
    		}
    	}
    	finally
    	{
    		if ( c != null ) 
    		{
    			c.close();
    		}
    	}
    	
    	// fix children
    	for ( Iterator i = childFolders.iterator(); i.hasNext(); )
    	{
    		final FolderItem childFolder = (FolderItem)i.next();

    		// Linking happens only after every row is indexed, so the order in which the cursor
    		// returns parents and children does not matter.
    		final FolderItem parentFolder = (FolderItem)allFolders.get( new Integer( childFolder.depth ) );

    		if ( parentFolder == null )
    		{
    			// Orphans whose parent is outside the selection are dropped from the tree, not
    			// shown as roots.
    			if ( Z7Logger.isLoggable( Level.SEVERE ) ) Z7Logger.log( Level.SEVERE, "FolderList", "Failed to obtain parent entry with id " + childFolder.depth );
    			continue;
    		}

    		// add entry as child
    		parentFolder.children.add( childFolder );
    	}

    	sortFolderTree( rootFolders );

    	folderRows = new ArrayList();
    	addFolderRows( rootFolders, "" );

    	String from[];
    	int to[];
    	if (settingsMode) 
    	{
    		// for settings mode, the adapter needs to support a checkbox
    		from = new String[] { "folderEntry", "folderEntry", "folderEntry", "folderEntry", "folderEntry",
    				"folderEntry", "folderEntry", "folderEntry", "folderEntry", "folderEntry", };
    		to = new int[] {R.id.folder_list_indent, R.id.folder_list_basic, R.id.folder_list_draft, 
    				R.id.folder_list_inbox, R.id.folder_list_outbox, R.id.folder_list_sent, R.id.folder_list_trash,
    				R.id.folder_list_name, R.id.folder_sync_checkbox, R.id.folder_list_item_container };
    	} 
    	else 
    	{
    		from = new String[] { "folderEntry", "folderEntry", "folderEntry", "folderEntry", "folderEntry",
    				"folderEntry", "folderEntry", "folderEntry",  };
    		to = new int[] {R.id.folder_list_indent, R.id.folder_list_basic, R.id.folder_list_draft, 
    				R.id.folder_list_inbox, R.id.folder_list_outbox, R.id.folder_list_sent, R.id.folder_list_trash,
    				R.id.folder_list_name };
    	}

    	final int layout = (settingsMode ? R.layout.folder_list_item_edit : R.layout.folder_list_item_select);
    	SimpleAdapter listAdapter =	new SimpleAdapter( this, folderRows, layout, from, to);
    	listAdapter.setViewBinder( new FolderListViewBinder( this ) );

    	setListAdapter( listAdapter );
    }
    
    
    @Override
    protected Dialog onCreateDialog( final int id )
    {
    	Dialog dialog = null;
    	switch( id ) 
    	{
    	default:
    		dialog = new Dialog( this, R.style.Z7_Theme_TransParentDialog );
    		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
    		dialog.setContentView( R.layout.dialog_wait );
    		Button button = (Button)dialog.findViewById( R.id.cancel_button );
    		button.setOnClickListener( new CancelFolderListDialogListener( this, dialog ) );
    		
    		TextView message = (TextView)dialog.findViewById( R.id.message );
    		message.setText( R.string.prov_one_moment );
    		break;
    	}
    	return dialog;
    }
    
    
    @Override
    protected void onListItemClick( ListView l, View v, int position, long id ) 
    {
    	// Positions match folderRows because the adapter was built directly on that list.
    	final HashMap data = (HashMap)folderRows.get( position );
    	selectedFolder = (FolderItem)data.get( "folderEntry" );

    	if ( settingsMode == false )
    	{
    		final Intent intent = new Intent();
    		intent.putExtra( "account_id", accountId );
    		intent.putExtra( "folder", selectedFolder.folderId );
    		intent.putExtra( "folder_special_id", selectedFolder.type );
    		intent.putExtra( "folder_name", selectedFolder.name );
    		intent.putExtra( "associated_message_id", associatedMessageId );
    		intent.putExtra( "folder_is_synced", selectedFolder.checked );
    		setResult( RESULT_OK, intent );
    		finish();
    	}
    	else
    	{
    		// mark folder to be saved into settings
    		final CheckBox checkBox =
    			(CheckBox)v.findViewById( R.id.folder_sync_checkbox );

    		/*
    		 *  Check if user is permitted to change the folder synchronization
    		 */
    		
    		boolean allowed = false;
    	
    		// check if the folder's sync setting may be changed
        	final FolderSyncSettings settings = AppUtilities.getFolderSyncSettings( accountId, selectedFolder.type );
        	if ( settings != null )
        	{
        		allowed = settings.second();
        	}
        	else
        	{
        		// Without settings, only plain folders (type 0) may be toggled.
        		allowed = ( selectedFolder.type == 0 );
        	}
        	
        	if ( allowed )
    		{
    			// toggle new sync state
    			selectedFolder.checked = !selectedFolder.checked;

    			// Only call setChecked() if this folder item is actually able to be checked
    			if (checkBox.isEnabled())
    			{
    				checkBox.setChecked( selectedFolder.checked );
    			}

    			final SaveFolderPreferenceListener pl = new SaveFolderPreferenceListener( this );
    			
    			// warn if on roaming
    			final ClientAccount account = 
    				Z7App.getInstance().getAccountManager().getAccount( accountId );
    			if ( account != null &&
    					account.isRoaming() )
    			{
    				new AlertDialog.Builder( this )
    				.setMessage( R.string.settings_roaming_warning )
    				.setPositiveButton( R.string.button_yes, pl )
    				.setNegativeButton( R.string.button_no, pl ).create().show();
    			}
    			else
    			{
    				// Without roaming, the change is recorded at once; when roaming,
    				// SaveFolderPreferenceListener is left to handle the user's answer.
    				syncChanges.put( selectedFolder.folderId, selectedFolder.checked );
    			}
    		}
    		else
    		{
    			// user is not allowed to change this setting
    			new AlertDialog.Builder( this ).setIcon( android.R.drawable.ic_dialog_alert ).setMessage( 
    					R.string.prefs_folder_settings_cannot_be_changed ).setNeutralButton( 
    							R.string.button_ok, new NoOpDialogListener( this ) ).create().show();
    		}
    	}
    }
    
    
    @Override
    protected void onStop()
    {
    	// in settings mode, changed sync states are transmitted to the service
    	if ( settingsMode )
    	{
    		// collect and store information on folder synchronization changes
    		HashMap changedSyncSettings = new HashMap();

    		// Changes are found by comparing checked with initialChecked, not from syncChanges, so
    		// toggling a folder twice sends nothing.
    		for ( int i = 0; i < folderRows.size(); i++ )
    		{
    			final HashMap data = (HashMap)folderRows.get( i );
    			final FolderItem fe = (FolderItem)data.get( "folderEntry" );

    			if ( fe.checked != fe.initialChecked )
    			{
    				changedSyncSettings.put( fe.folderId, fe.checked );
    			}
    		}

    		if ( changedSyncSettings.size() > 0 )
    		{
    			if ( Z7Logger.isLoggable( Level.INFO ) ) Z7Logger.log( Level.INFO, "FolderList", "Sync mode of " + changedSyncSettings.size() + " folders changed" );
    			try
    			{
    				// If the service is not connected, the changes are silently dropped.
    				if ( Z7App.getInstance().isServiceConnected() )
    				{
    					Z7App.getInstance().getServiceInterface().setAccountValues( accountId, changedSyncSettings );
    				}
    			}
    			catch ( RemoteException re )
    			{
    				if ( Z7Logger.isLoggable( Level.SEVERE ) ) Z7Logger.logThrown( Level.SEVERE, "FolderList", "Failed to update folder sync modes", re );
    			}
    		}
    	}
    	
    	super.onStop();
    }


    /**
     * Recursively sort all lists of folders found under a given list of folders.
     * @param folders The list of folders to sort.
     */
    private void sortFolderTree( ArrayList folders )    
    {
    	// FolderItem's natural ordering is used, so FolderItem must be Comparable.
    	Collections.sort( folders );
    	for ( Iterator i = folders.iterator(); i.hasNext(); )
    	{
    		sortFolderTree( ( (FolderItem)i.next() ).children );
    	}
    }


    /**
     * Recursively proceed through an (already sorted) folder tree, and generate list
     * items to feed a {@link SimpleAdapter}.
     * @param folderItems The current list of folders to fill into the adapter list.
     * @param depth The current indentation.
     */
    private void addFolderRows( ArrayList folderItems, String depth ) 
    {
    	for ( Iterator i = folderItems.iterator(); i.hasNext(); ) 
    	{
    		final FolderItem folderItem = (FolderItem)i.next();

    		// update indentation before the entry is added to the folders collection 
    		folderItem.indent = depth;

    		// if this folderEntry is contained in the list of pending changes to the sync mode, apply
    		if ( syncChanges.size() > 0 &&
    				syncChanges.containsKey( folderItem.folderId ) )
    		{
    			final Boolean newValue = (Boolean)syncChanges.get( folderItem.folderId );
    			if ( folderItem.checked != newValue.booleanValue() )
    				folderItem.checked = newValue.booleanValue();
    			syncChanges.remove( folderItem.folderId );
    		}

    		// add this item to the rows
    		HashMap row = new HashMap();
    		row.put( "folderEntry", folderItem );
    		folderRows.add( row );

    		// Each tree level adds four spaces of indent, e.g. a grandchild gets eight.
    		addFolderRows( folderItem.children, depth + "    " );
    	}
    }
}
