/*
 * Opens progress dialog 23, starts log sending by sending message 1 to handler4, and posts
 * DismissProgressRunnable on the shared helper to run 30 seconds later. Dialog ids 2 to 5 are
 * error messages with a common title and an OK button. Cancelling any dialog built here sets
 * cancelled and finishes the activity.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class SendLogs extends Z7AppBaseActivity implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

	/**
	 * Set to true only in onCancel, just before the activity finishes.
	 */
	boolean cancelled = false;

	Handler handler4 = new SendLogsHandler( this );
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        showDialog( 23 );
        
        DismissProgressRunnable r = 
        	new DismissProgressRunnable( this );
        // 30000 ms is 30 seconds.
        getSharedHelper().postDelayed( r, 30000L );
        handler4.obtainMessage( 1 ).sendToTarget();
    }
	
    @Override
    protected Dialog onCreateDialog (final int id)
    {
    	Dialog dialog = null;
    	AlertDialog.Builder builder = null;
    	
    	switch ( id )
    	{
    	case 23:
    	    dialog = new SendLogsProgressDialog( this, this );
    	    break;
    		
    	case 2:
    		builder = new AlertDialog.Builder( this ).setMessage( 
		    		getString( R.string.memory_card_not_available ) );
    		break;

    	case 3:
    		builder = new AlertDialog.Builder( this ).setMessage( 
		    		getString( R.string.error_log_gathering_failed ) );
    		break;

    	case 4:
    		builder = new AlertDialog.Builder( this ).setMessage( 
		    		getString( R.string.error_no_logs_found ) );
    		break;

    	case 5:
    		builder = new AlertDialog.Builder( this ).setMessage( 
		    		getString( R.string.error_no_sender_activity ) );
    		break;

    	default:
    	    if ( Z7Logger.isLoggable( Level.FINE ) ) Z7Logger.log( Level.FINE, "SendLogs", "Unhandled dialog ID:" + id );
    		break;
    	}
    	
    	if ( builder != null )
    	{
    		// Ids 2 to 5 share this title, and their OK sits in the negative slot with
    		// SendLogsCancelListener.
    		dialog = builder.setTitle( R.string.settings_send_logs ).setNegativeButton( 
    	    		R.string.button_ok, new SendLogsCancelListener( this ) ).create();
    	}
    	
    	// Only dialogs built here get these listeners; unknown ids are logged and handed to the
    	// superclass.
    	if ( dialog != null )
    	{
	    	dialog.setOnCancelListener( this );
	    	dialog.setOnDismissListener( this );
    	}
    	else
    	{
    		dialog = super.onCreateDialog( id );
    	}
    	
    	return dialog;
    }

	@Override
	public void onDismiss( DialogInterface dialog ) 
	{
	}

	@Override
	public void onCancel( DialogInterface dialog ) 
	{
		this.cancelled = true;
		this.finish();
	}
	
}
