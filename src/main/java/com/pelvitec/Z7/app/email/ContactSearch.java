/*
 * Lets the user search contacts and return one email address to the caller. onCreate binds a
 * provider-backed result list sorted by name. startSearch shows the wait dialog, disables input,
 * makes a service call with the query, registers timeoutHandler and posts it a message delayed by
 * one minute; stopSearch stops the service and sends that handler a message. loadContactEmails
 * reads addresses either from the platform contacts data or from a decoded search blob, and offers
 * a picker when there are several. returnEmail ends the activity with RESULT_OK and a list of zero
 * or one address under "emails".
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.app.widget.AbstractFrontActivity;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.SearchContract;
import com.pelvitec.Z7.util.BlobCodec;
import com.pelvitec.contact.ContactRecord;
import com.pelvitec.collection.IntArrayMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/** Activity to search contacts for an email address */
public class ContactSearch extends Z7AppBaseActivity {
	
    EditText searchField;
    ListView resultList;
    ImageButton searchButton;
    TextView  noResultView;
    
    private SimpleCursorAdapter resultAdapter;
    private Cursor resultCursor;
    /**
     * Shared by startSearch and stopSearch: it is registered with accountHelper and receives both
     * the delayed message and the immediate ones.
     */
    Handler timeoutHandler = new ContactSearchHandler(this);
    
    /**
     * source and name are bound to each row's icon and text; loadContactEmails separately decodes
     * the blob column.
     */
    private static final String[] projection = new String[] {
        "_id", "source", "name", "blob", "source_id"
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.contact_search);
        
        this.appLockEnabled = true;

        searchField = (EditText) findViewById(R.id.contact_search);
        
        searchButton = (ImageButton) findViewById(R.id.search_button);
        // The button starts disabled while the field is empty.
        searchButton.setEnabled(!TextUtils.isEmpty(searchField.getText()));
        
        noResultView = (TextView) findViewById(R.id.no_result);
		
		searchField.setOnEditorActionListener(new SearchActionListener(this));
		searchField.addTextChangedListener(new SearchTextWatcher(this));
		searchField.setOnFocusChangeListener(new KeyboardHideFocusListener(this));
		searchButton.setOnClickListener(new SearchClickListener(this));
		
		//Setup the result list view
        resultList = (ListView) findViewById(android.R.id.list);
        // managedQuery ties the cursor to the activity lifecycle, so nothing here closes it.
        if (resultCursor == null || resultCursor.isClosed()) {
            resultCursor = managedQuery(SearchContract.CONTENT_URI, projection, null, null, "name ASC");
        }
        resultAdapter = new SimpleCursorAdapter(this, R.layout.contact_search_item, resultCursor, 
                new String[] { "source", "name" }, 
                new int[] { R.id.icon, R.id.text });
        resultAdapter.setViewBinder(new ContactViewBinder(this));
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new ContactItemClickListener(this));
        
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
    	// Id 11 is the timeout help dialog and 24 is the cancellable wait dialog that startSearch
    	// shows; any other id goes to the base class.
    	switch (id) {
    		case 11:
	    		String title = getString(R.string.contact_search_timeout_help_title);
	    		String message = getString(R.string.contact_search_timeout);
	    		
	    		dialog = new AlertDialog.Builder(this)
	    			.setTitle(title)
	    			.setMessage(message)
	    			.setNeutralButton(R.string.button_ok, new DialogCancelListener(this)).create();
	    		break;
	    		
    		case 24:
    			dialog = new Dialog(this, R.style.Z7_Theme_TransParentDialog);
        		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
        		dialog.setContentView(R.layout.dialog_wait);
        		
        		// Both the back key and the cancel button are routed to listeners that receive
        		// this activity.
        		dialog.setOnCancelListener(new SearchCancelListener(this));
        		
        		Button b = (Button) dialog.findViewById(R.id.cancel_button);

        		b.setOnClickListener(new DialogDismissClickListener(this, dialog));
        		
        		TextView messageView = (TextView) dialog.findViewById(R.id.message);
        		messageView.setText(R.string.contact_search_wait_dialog);

        		break;
        		
    		default:
    			dialog = super.onCreateDialog(id);
    			break;
    	}
    	
    	return dialog;
    }
    
    void startSearch(String query) {
    	
    	// The wait dialog is shown before the service call, so it stays up even if that call
    	// fails.
    	showDialog(24);

		
		if (app.isServiceConnected() == true) {			
			try {
				// The intent action picks the call: ACTION_PICK uses removeKey and any other
				// action uses unregisterKey; a RemoteException is only logged, and the setup below
				// still runs.
				if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
		            app.getServiceInterface().removeKey(query);
		        } else {
		        	app.getServiceInterface().unregisterKey(query);
		        }
				
			} catch(RemoteException e) {
				if (Z7Logger.isLoggable(Level.WARNING))
					Z7Logger.logThrown(Level.WARNING, "ContactSearch", "startSearch", e);
			}
		}
		
		// While a search is pending, input is disabled; the message posted after 60000 ms reaches
		// the handler one minute later unless something removes it first.
		searchField.setEnabled(false);
		searchButton.setEnabled(false);
		accountHelper.registerCallback(51, timeoutHandler);	
		timeoutHandler.sendEmptyMessageDelayed(0x32, 60000);
    }
    
    /**
     * With b true, the message sent has what 51 and carries 0x32 as its obj; otherwise it is an
     * empty message with what 51. Both are queued on the handler, not handled inline.
     */
    void stopSearch(boolean b) {
    	if (app.isServiceConnected() == true) {    		
	    	try {
				app.getServiceInterface().stopService();
	    	} catch (RemoteException e) {
			    if (Z7Logger.isLoggable(Level.WARNING))
			    	Z7Logger.logThrown(Level.WARNING, "ContactSearch", "stopSearch", e);
	    	}
    	}
    	
    	if (b) {
    		Message msg =  timeoutHandler.obtainMessage(51, 0x32);
			timeoutHandler.sendMessage(msg);
    	} else {
    		timeoutHandler.sendEmptyMessage(51);
    	}
    }
    
    final void hideNoResult() {
		noResultView.setVisibility(View.GONE);
		
		SearchResultCallback callback = new SearchResultCallback(this);
		ensureAccountReady(timeoutHandler, callback, 0);
	}
    
    final void loadContactEmails(long contactId, int ldapId) {
    	
    	ArrayList<String> emails = new ArrayList<String>();
    	
    	// A non-zero ldapId is used as a raw contact id in the platform contacts provider; only
    	// email-type rows are read, and data1 holds the address.
    	if (ldapId != 0) {
    		String whereStr = "raw_contact_id=" + ldapId + " AND mimetype='vnd.android.cursor.item/email_v2'";

    		Cursor dataCursor = getContentResolver().query(
    				ContactsContract.Data.CONTENT_URI, 
    				new String[] {"data1"}, 
    				whereStr, 
    				null, 
    				null);

    		if (dataCursor != null) {
    			try {
    				if (dataCursor.moveToFirst()) {
    					String data;
    					do {
    						data = dataCursor.getString(0);
    						if (!TextUtils.isEmpty(data)) {
    							emails.add(data);
    						}		
    					} while (dataCursor.moveToNext());		     
    				}
    			} finally {
    				dataCursor.close();
    			}
    		}
    		
    	} else {
    		// Otherwise the search provider row for contactId is fetched, and its blob is decoded
    		// into an IntArrayMap.
    		Uri uri = Uri.withAppendedPath(SearchContract.CONTENT_URI, String.valueOf(contactId));
    		
			Cursor dataCursor = getContentResolver().query(
					uri,
					new String[] { "_id", "blob" }, 
					null,
					null,
					null);
			
			if (dataCursor != null) {
				try {
					if (dataCursor.moveToFirst()) {
						IntArrayMap map = (IntArrayMap) BlobCodec.deserialize(dataCursor.getBlob(1));
						ContactRecord accessor = new ContactRecord(map);
						List set = null;
						if (accessor != null) {
							set = accessor.getList(5);
						}
						if (set != null && !set.isEmpty()) {
							// The list is read in pairs, so [x, a, y, b] yields a and b, and empty
							// strings are skipped.
							Iterator iterator = set.iterator();
							while (iterator.hasNext()) {
								// take every second entry
								iterator.next();
								String email = (String) iterator.next();
								if (!TextUtils.isEmpty(email)) {
			    					emails.add(email);
			    				}
							}		
						}
					}
					
				} catch (Exception e) {
					// A decode, cast or iteration failure is only logged; any addresses already
					// collected are still used below.
					if (Z7Logger.isLoggable(Level.SEVERE)) {
						Z7Logger.logThrown(Level.SEVERE, "ContactSearch", "onItemClick", e);
					}
					
				} finally {
					dataCursor.close();
				}		
			}
    	}
	    
	    final int EMAIL_SIZE = emails.size();
	    
	    // Two or more addresses open a picker handled by ContactPickListener; one address is
	    // returned directly, and none returns null, which returnEmail turns into an empty list.
	    if(EMAIL_SIZE > 1) {
			ContactPickListener l = new ContactPickListener(this); 
			
			AlertDialog pickDlg = new AlertDialog.Builder(this)
			.setItems(emails.toArray(new String[EMAIL_SIZE]), l)
			.create();

			pickDlg.show();
			
		} else {
			returnEmail(emails.isEmpty() ? null : emails.get(0));
		}

    }
    
    /**
     * The result is RESULT_OK even when there is no address, so the caller has to check whether
     * the emails list is empty.
     */
    void returnEmail(String selected) {
    	ArrayList<String> emailList = new ArrayList<String>(1);
    	if (selected != null) {
    		emailList.add(selected);
    	}
		Intent intent = new Intent();
		intent.putStringArrayListExtra("emails", emailList);
		
		setResult(Activity.RESULT_OK, intent);
		finish();
    }
        
    @Override
    protected void onResume() {
    	if (Z7Logger.isLoggable(Level.FINEST)) {
    		Z7Logger.log(Level.FINEST, "ContactSearch", "onResume");
    	}
    	super.onResume();
    	AppUtilities.hideKeyboardAfterDelay(searchField, this);
    	// getParent is null when this activity is not embedded in another, and then the tab
    	// refresh is skipped.
    	AbstractFrontActivity a = (AbstractFrontActivity)getParent();
    	if(a != null) {
    		a.refreshTabIndex();
    	}
    }

}
