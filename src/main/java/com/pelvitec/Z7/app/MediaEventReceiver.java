/*
 * Closes the file browser when external storage stops being usable. createIntentFilter subscribes
 * to eject, removal, unmount and share broadcasts. onReceive sets a cancelled result that carries
 * the broadcast intent, then finishes the activity.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class MediaEventReceiver extends BroadcastReceiver {
    
    final FileBrowserActivity activity;
    
    MediaEventReceiver(final FileBrowserActivity activity) {
        this.activity = activity;
    }
    
    public IntentFilter createIntentFilter() {
        final IntentFilter intent = new IntentFilter();
        
        // listen for storage state (mounted, unmounted, etc)
        intent.addAction(Intent.ACTION_MEDIA_EJECT);
        intent.addAction(Intent.ACTION_MEDIA_REMOVED);
        intent.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intent.addAction(Intent.ACTION_MEDIA_SHARED);
        
        // The media broadcasts carry a file URI, so without this data scheme the filter would
        // match none of them.
        intent.addDataScheme("file");
        
        return intent;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "FileBrowserActivity", "Received MEDIA event: " + intent);
        }
        
        // Skipping an activity that is already finishing keeps a second broadcast from setting the
        // result and finishing again.
        if (!activity.isFinishing()) {
            activity.setResult(Activity.RESULT_CANCELED, intent);
            activity.finish();
        }
        
    }
}
