/*
 * Reacts to service callbacks about an attachment download, but acts only when the callback's
 * message id and position match the ones the activity shows. A progress event moves the horizontal
 * progress bar. A failure event closes the activity. A finish event requeries the cursor,
 * refreshes the view and fills the bar to its maximum.
 */
package com.pelvitec.Z7.app;

import android.os.Handler;
import android.widget.ProgressBar;

import com.pelvitec.Z7.R;
import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class AttachmentDownloadListener extends AppCallback {
	
	final AttachmentDetailsActivity activity;

	public AttachmentDownloadListener(final AttachmentDetailsActivity activity, final Handler handler) {
		super( handler );
		this.activity = activity;
	}
	
	@Override
	public void onServiceCallback( final Z7ServiceCallback callback ) {

		if ( Z7Logger.isLoggable( Level.FINEST ) ) {
			Z7Logger.log( Level.FINEST, "AttachmentDetailsActivity", "Attachment download listener. " + callback );
		}

		final CallbackType2 event = CallbackType2.fromCode( callback
				.getWhat() );

		// Callbacks whose message id or position differ from the activity's are ignored entirely,
		// even when their event is known.
		final int messageId = callback.getIntValue( "messageId" );
		final int position = callback.getIntValue( "position" );
		if ( messageId == activity.messageId && position == activity.attachmentPos ) {
			// An unknown code makes fromCode return null. That case returns here, before the
			// switch, because switching on a null enum throws NullPointerException.
			if ( event == null ) {
				return;
			}
			
			if ( Z7Logger.isLoggable( Level.FINEST ) ) {
				Z7Logger.log( Level.FINEST, "AttachmentDetailsActivity", "handling " + event );
			}
			
			switch ( event ) {
				case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_PROGRESS: {
					final int downloadProgress = callback.getIntValue( "downloadProgress" );
					((ProgressBar) activity.findViewById( R.id.progress_horizontal )).setProgress(downloadProgress);
					break;
				}
					
					
				case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED:
					if ( Z7Logger.isLoggable( Level.SEVERE ) ) {
						Z7Logger.log( Level.SEVERE, "AttachmentDetailsActivity", "Download failed" );
					}
					activity.finish();
					break;
					
					
				// The requery comes before refreshView so that the view is rebuilt from the
				// updated row rather than the stale one.
				case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED: {
					activity.cursor.requery();
					activity.refreshView();
					final ProgressBar p = (ProgressBar) activity.findViewById( R.id.progress_horizontal );
					p.setProgress(p.getMax());
					break;
				}
					
			}
			
		}
		
	}
	
	

}
