/*
 * Fetches and stores contact avatars for one account. Hash notices from the IM service become
 * per-user requests that wait in a bounded queue, and up to three are worked on at once. An avatar
 * is requested from the server only when the advertised hash differs from the one stored in the
 * avatars content provider. The onHashReceived, onAvatarReceived and onContactDeleted callbacks
 * only post messages or tasks to the handler built on the given looper, so the queue, the active
 * map and each request's hash fields are changed on that looper's thread. A request leaves the
 * active map once no newer hash waits for it, and that starts the next queued one.
 */
package com.pelvitec.Z7.service.im;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AvatarContract;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.presence.Alias;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

public class AvatarManager implements Handler.Callback {
   private static final String[] projection = {"hash" };
   /**
    * Waiting requests in arrival order, bounded at 100; when it is full, add throws and the new
    * request is dropped with a warning.
    */
   private ArrayBlockingQueue pendingRequests = new ArrayBlockingQueue<AvatarRequest>(100);
   
   /**
    * Requests being worked on, keyed by username; AvatarReceiveTask reads it to match an incoming
    * avatar to its request.
    */
   Map activeRequests = new Hashtable();
   
   private Context context;
   private ClientInstantMessagingService requestSender;
   private Account2 account;
   
   private boolean avatarsEnabled;
   
   Handler handler;
   
   public AvatarManager(Context context, Looper looper, Account2 accountObj, ClientInstantMessagingService imService) {
      this.context = context;
      this.requestSender = imService;
      this.account = accountObj;
      handler = new Handler(looper, this);
      // Avatar handling is on only when the resource integer is exactly 1; when it is off, the
      // callbacks ignore their input and loadStoredHash returns null.
      avatarsEnabled = context.getResources().getInteger(R.integer.im_load_avatars) == 1;
      if(Z7Logger.isLoggable(Level.INFO))
         Z7Logger.log(Level.INFO, "AvatarManager", "Avatar loading enabled: " + avatarsEnabled);
   }

   /**
    * Runs on the looper thread for every message sent to this handler; returning false for an
    * unknown code lets the Handler's own handleMessage run.
    */
   @Override
   public boolean handleMessage(Message message) {
      AvatarRequest request;
      String username, hash;
      if(Z7Logger.isLoggable(Level.FINE))
         Z7Logger.log(Level.FINE, "AvatarManager", "handling message, what=" + message.what);
      switch(message.what) {
      case AVATAR_WHAT_HASH_RECEIVED:
         username = message.getData().getString("username");
         hash = message.getData().getString("hash");
         
         // A hash notice for a user whose request is already active or queued updates that request;
         // otherwise a new request object is made.
         request = (AvatarRequest) activeRequests.get(username);
         if(request == null)
            request = findQueuedRequest(username);
         if(request != null) {
            request.pendingHash = hash;
            break;
         }
         // A user seen for the first time goes to the back of the queue and starts right away if
         // fewer than three requests are active.
         request = new AvatarRequest(this, username);
         if(request.pendingHash == null || !request.pendingHash.equals(hash))
            request.pendingHash = hash;
         
         try {
            pendingRequests.add(request);
         } catch (IllegalStateException e) {
            if(Z7Logger.isLoggable(Level.WARNING))
               Z7Logger.log(Level.WARNING, "AvatarManager", "PendingRequests exceeds, fail to add " + username);
         }
         
         processNextRequest();
         break;
      case AVATAR_WHAT_TIMEOUT:
         request = (AvatarRequest) message.obj;
         if(Z7Logger.isLoggable(Level.WARNING))
            Z7Logger.log(Level.WARNING, "AvatarManager", "Avatar request timed out for " + request.username);
         // Clearing the outstanding hash lets processPending retry with any hash that arrived
         // while waiting, or retire the request if none did.
         request.outstandingHash = null;
         processPending(request);
         break;
      case AVATAR_WHAT_CONTACT_DELETED:
         username = (String) message.obj;
         
         request = (AvatarRequest) activeRequests.remove(username);
         if(request != null) {
            request.outstandingHash = null;
            // Cancel the timeout so it does not fire for a request that is no longer active.
            handler.removeMessages(AVATAR_WHAT_TIMEOUT, request);
         }
         
         removeAvatar(username);
         
         break;
      default:
         if(Z7Logger.isLoggable(Level.WARNING))
            Z7Logger.log(Level.WARNING, "AvatarManager", "Unknown message type: " + message.what);
         return false;
      }
      return true;
   }
   
   // Requests the avatar unless the stored hash already matches the pending one.
   void processPending(AvatarRequest request) {
      if(Z7Logger.isLoggable(Level.FINE))
         Z7Logger.log(Level.FINE, "AvatarManager", "processPending, user=" + request.username
                   + ", outstanding=" + request.outstandingHash + ", pending=" + request.pendingHash);
      
      // A response or timeout for the earlier request must come first; a newer pendingHash waits
      // until then.
      if(request.outstandingHash != null)
         return;
      
      if(request.pendingHash != null) {
         String storedHash = loadStoredHash(request.username);
         
         if(Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, "AvatarManager", "processPending, stored hash=" + storedHash);
         
         // Example: stored "a", pending "b" sends a request, sets outstanding to "b", clears
         // pending and arms a 90 second timeout; stored "b", pending "b" falls through and retires
         // the request.
         if(storedHash == null || !storedHash.equals(request.pendingHash)) {
            sendAvatarRequest(request.username);
            request.outstandingHash = request.pendingHash;
            request.pendingHash = null;
            handler.sendMessageDelayed(handler.obtainMessage(AVATAR_WHAT_TIMEOUT, request), AVATAR_REQUEST_TIMEOUT_MILLIS);
            return;
         }
      }
      
      // Nothing to fetch, so the request is retired and the next queued user can start.
      request.pendingHash = null;
      
      activeRequests.remove(request.username);
      processNextRequest();
   }
   
   /**
    * Linear scan of the waiting queue, so a second hash for a queued user updates that entry
    * instead of adding a duplicate.
    */
   private AvatarRequest findQueuedRequest(String username) {
      for(Object queued : pendingRequests) {
         if(username.equals(((AvatarRequest) queued).username))
            return (AvatarRequest) queued;
      }
      return null;
   }
   
   private void processNextRequest() {
      AvatarRequest request;
      
      // Starts at most one request per call; with three active, the queue waits until
      // processPending retires one.
      if(activeRequests.size() < MAX_ACTIVE_REQUESTS) {
         request = (AvatarRequest) pendingRequests.poll();
         if(request != null) {
            activeRequests.put(request.username, request);
            if(Z7Logger.isLoggable(Level.INFO))
               Z7Logger.log(Level.INFO, "AvatarManager", "processNextPending " + request.username +
                         " active=" + activeRequests.size() + " pending=" + pendingRequests.size());
            processPending(request);
         }
      }
   }
   
   /**
    * Null or empty hashes are ignored; others go to the looper thread as a message whose Bundle
    * holds the username and the hash.
    */
   protected void onHashReceived(String sender, String hash) {
      if(avatarsEnabled) {
         if(Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, "AvatarManager", "Received hash for user " + sender + ", hash=" + hash);
         
         if(hash != null && hash.length() != 0) {
            Message message = handler.obtainMessage(AVATAR_WHAT_HASH_RECEIVED);
            Bundle extras = new Bundle();
            extras.putString("username", sender);
            extras.putString("hash", hash);
            message.setData(extras);
            message.sendToTarget();
         }
      }
   }

   /**
    * The data is handled by AvatarReceiveTask on the looper thread, where it is matched against
    * the active request.
    */
   protected void onAvatarReceived(String sender, byte[] data, String hash) {
      if(avatarsEnabled) {
         if(Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, "AvatarManager", "Avatar received for user " + sender);
         
         handler.post(new AvatarReceiveTask(this, sender, data, hash));
      }
   }

   protected void onContactDeleted(String sender) {
      if(avatarsEnabled && sender != null) {         
         if(Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, "AvatarManager", "Contact deleted, removing avatar of user=" + sender);
         handler.obtainMessage(AVATAR_WHAT_CONTACT_DELETED, sender).sendToTarget();
      }
   }

   /**
    * Asks the server for one user's avatar through the IM service, naming the user by an Alias.
    */
   private void sendAvatarRequest(String username) {
      if(Z7Logger.isLoggable(Level.INFO))
         Z7Logger.log(Level.INFO, "AvatarManager", "Sending avatar request for user " + username);
      Alias alias = new Alias();
      alias.setAlias(username);
      requestSender.sendRequest((short) 17, alias, null);
   }
   
   /**
    * The hash column is set from outstandingHash, so later checks in processPending compare
    * against the hash that was asked for; an update that touches no rows falls back to an insert.
    */
   final void saveAvatar(String username, byte[] data, String receivedHash, String outstandingHash) {
      ContentValues values = new ContentValues();
      
      values.put("account_id", account.accountId);
      values.put("contact", username);
      values.put("data", data);
      values.put("hash", outstandingHash);
      
      String sql = "contact=? AND account_id=?";
      String[] args = new String[] { username, Integer.toString(account.accountId) };
      int changed = context.getContentResolver().update(AvatarContract.avatarsUri, values, sql, args);
      if(Z7Logger.isLoggable(Level.FINE))
         Z7Logger.log(Level.FINE, "AvatarManager", "Updating avatar in db, changed " + changed + " rows");
      
      if(changed < 1) {
         if(Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, "AvatarManager", "Nothing to update, inserting new avatar in db");
         context.getContentResolver().insert(AvatarContract.avatarsUri, values);
      }
   }
   
   private void removeAvatar(String username) {      
      if(Z7Logger.isLoggable(Level.FINE))
         Z7Logger.log(Level.FINE, "AvatarManager", "Removing avatar for user " + username);
      
      ContentResolver resolver = context.getContentResolver();
      String sql = "contact=? AND account_id=?";
      String[] args = new String[]{username, Integer.toString(account.accountId) };
      
      int changed = resolver.delete(AvatarContract.avatarsUri, sql, args);
      
      if(Z7Logger.isLoggable(Level.FINE))
         Z7Logger.log(Level.FINE, "AvatarManager", "removed " + changed + " avatars");
   }
   
   /**
    * Returns the hash of the first matching row, or null when avatars are off, the query gives no
    * cursor, or no row matches; null makes processPending send a request.
    */
   private String loadStoredHash(String username) {
      String hash = null;
      Cursor cursor = null;
      
      if(!avatarsEnabled)
         return null;
      try {
         ContentResolver resolver = context.getContentResolver();
         String sql = "contact=? AND account_id=?";
         String[] args = new String[]{username, Integer.toString(account.accountId) };
         
         cursor = resolver.query(AvatarContract.avatarsUri, projection, sql, args, null);
         
         if(cursor != null && cursor.moveToFirst()) {
            hash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
         }
      } finally {
         if(cursor != null) {
            cursor.close();
         }
      }
      return hash;
   }
   
   private static final int AVATAR_WHAT_HASH_RECEIVED = 1;
   static final int AVATAR_WHAT_TIMEOUT = 3;
   private static final int AVATAR_WHAT_CONTACT_DELETED = 4;
   /**
    * At most three users have a request in flight at once.
    */
   private static final int MAX_ACTIVE_REQUESTS = 3;
   /**
    * 90 seconds to wait for an avatar before the request is treated as timed out.
    */
   private static final int AVATAR_REQUEST_TIMEOUT_MILLIS = 90000;
}
