/*
 * Collects content provider operations for the com.pelvitec.provider.im authority and runs them in
 * apply() as one batch. After the batch it runs any queued presence operations against the
 * contacts provider, then the account callbacks registered per operation index, and then the
 * queued Handler messages. A callback is keyed by the index addOperation returns, which is also
 * that operation's position in the result array. Callbacks and messages run only after the IM
 * batch succeeds; if the batch throws they are skipped and the messages stay queued. Calling apply
 * again on an instance that has already been applied logs a SEVERE error but runs the whole batch
 * again.
 */
package com.pelvitec.Z7.service.im;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.pelvitec.Z7.logging.CallbackType;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class PendingImOperations
{
    /**
     * Operations in insertion order; a position here is both the index addOperation returns and
     * the index of the matching result.
     */
    ArrayList operations = new ArrayList();
    /**
     * Maps an operation index, boxed as Integer, to its AccountCallback; only indexes added with a
     * non-null callback have entries.
     */
    private HashMap callbacks = new HashMap();

    /**
     * Set only after the IM batch succeeds; apply returns it and warns when it is already true.
     */
    boolean applied = false; 
    
    /**
     * Results of the last successful IM batch, one per operation and in the same order.
     */
    ContentProviderResult[] results;
    private Context context;
    /**
     * Created on the first queueMessage call and drained only after a successful batch.
     */
    ArrayList messages;

    private ArrayList presenceOperations;

    public PendingImOperations(Context context) {
        this.context = context;        
    }

    public boolean apply() {
        if ( applied && Z7Logger.isLoggable(Level.SEVERE) )
            Z7Logger.logThrown(Level.SEVERE, "Z7PendingImOperations", "to resue PendingImTransaction, must call clear()", new RuntimeException());
        
        ContentResolver resolver = context.getContentResolver();
        // A null client means the provider could not be reached; nothing is applied, and apply
        // returns false unless an earlier call succeeded.
        ContentProviderClient client = resolver.acquireContentProviderClient("com.pelvitec.provider.im");
        if ( client != null ) {
            try {
                // If this throws, the presence updates, callbacks and messages below are all
                // skipped, but the client is still released.
                results = client.applyBatch(operations);
                applied = true;
               
                // Runs after the IM batch and before the callbacks; a failure here is only logged
                // and does not change the return value.
                applyPresenceUpdates();
                
                for (int i = 0; results != null && i < results.length; i++) {
                    // Autoboxing i to Integer matches the keys stored by addOperation; e.g. a
                    // callback registered at index 2 receives the row id parsed from results[2].
                    AccountCallback callback = (AccountCallback) callbacks.get(i);
                    if ( callback != null ) 
                        callback.onAccountChanged(toSyncId(results[i]));
                }
    
                if ( messages != null ) {
                    for (Iterator iter = messages.iterator(); iter.hasNext();) {
                        Message msg = (Message) iter.next();
                        msg.sendToTarget();
                    }
                    // Cleared after sending, so a later apply does not send the same Message
                    // objects again.
                    messages.clear();
                }
            } catch (RemoteException e) {
                if ( Z7Logger.isLoggable(Level.SEVERE) )
                    Z7Logger.logThrown(Level.SEVERE, "Z7PendingImOperations", e.getMessage(), e);
            } catch (OperationApplicationException e) {
                if ( Z7Logger.isLoggable(Level.SEVERE))
                    Z7Logger.logThrown(Level.SEVERE, "Z7PendingImOperations", e.getMessage(), e);
            }
            // Reached both after success and after either caught exception.
            client.release();
        } 
        else {
            if ( Z7Logger.isLoggable(Level.SEVERE) ) 
                Z7Logger.log(Level.SEVERE, "Z7PendingImOperations", "failed acquiring ContentProviderClient for com.pelvitec.provider.im");
        }
        return applied;
    }

    public int addOperation(ContentProviderOperation op) {
        return addOperation(op, null);
    }
    
    public int addOperation(ContentProviderOperation op, AccountCallback cb) {
        operations.add(op);
        // Index of the operation just added; callers keep it to match a callback or result later.
        int idx = operations.size()-1;
        
        if (cb != null) 
            callbacks.put(idx, cb);
        
        return idx;
    }

    private int toSyncId(ContentProviderResult res) {
        // Returned when the result is null, has no URI, or its id cannot be parsed.
        int res_id = -1;
        try {
            if (null == res) return res_id;
            if ( res.uri == null ) return res_id;

            long id = ContentUris.parseId(res.uri);
            // parseId reads the last path segment, so a URI ending in /42 gives 42; the long is
            // then narrowed to int.
            return (int)id;
        } 
        catch (Exception e) {
            if ( Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.logThrown(Level.SEVERE, "Z7PendingImOperations", e.getMessage(), e);
        }
        return res_id;
    }

    private void applyPresenceUpdates() {
        if ( presenceOperations == null || presenceOperations.isEmpty() )
            return;

        // update contacts directly after handling Im batch operation
        ContentResolver cr = context.getContentResolver();
        // Presence rows go to the contacts provider as a batch separate from the IM provider's.
        ContentProviderClient client = cr.acquireContentProviderClient(ContactsContract.AUTHORITY);
        if ( client != null ) {
            try {
                client.applyBatch(presenceOperations);
                if ( Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "Z7PendingImOperations", "external presence updates applied.");
                }
            } catch (RemoteException e) {
                if ( Z7Logger.isLoggable(Level.SEVERE) )
                    Z7Logger.logThrown(Level.SEVERE, "Z7PendingImOperations", e.getMessage(), e);
            } catch (OperationApplicationException e) {
                if ( Z7Logger.isLoggable(Level.SEVERE))
                    Z7Logger.logThrown(Level.SEVERE, "Z7PendingImOperations", e.getMessage(), e);
            }
            // Cleared whether or not the batch succeeded, so failed presence updates are not
            // retried; they stay queued only when no client was acquired.
            presenceOperations.clear();
            client.release();
        }
    }

    public void queueMessage(Message msg) {
        if ( messages == null ) 
            messages = new ArrayList();
        messages.add(msg);
    }

    public void postEvent(CallbackType type, Object data) {
        CallbackDispatcher cbDispatcher = CallbackDispatcher.getInstance();
        // Targets the dispatcher's handler with what set to the callback type's code and obj set
        // to data; it is delivered only by a later apply whose IM batch succeeds.
        Message msg = Message.obtain(cbDispatcher.getHandler(), type.getCode(), data);
        queueMessage(msg);
    }
    
}
