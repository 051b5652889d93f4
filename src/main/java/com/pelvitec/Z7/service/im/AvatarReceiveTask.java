/*
 * Applies one received avatar on the manager's looper thread: it finds the user's active request,
 * cancels its timeout, stores the image with the requested hash, then clears the outstanding hash
 * so processPending can fetch a newer hash or retire the request.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class AvatarReceiveTask implements Runnable {
   final String username;
   final byte[] data;
   final String hash;
   final AvatarManager owner;
   
   AvatarReceiveTask(AvatarManager owner, String username, byte[] data, String hash) {
      this.owner = owner;
      this.username = username;
      this.data = data;
      this.hash = hash;
   }

   @Override
   public void run() {
      AvatarRequest request = (AvatarRequest) owner.activeRequests.get(username);
      
      // An avatar with no awaiting request, as after a timeout or a contact deletion, is dropped.
      if(request == null || request.outstandingHash == null) {
         if(Z7Logger.isLoggable(Level.WARNING))
            Z7Logger.log(Level.WARNING, "AvatarManager", "No matching request found for received avatar response for " + username);
         return;
      }
      
      owner.handler.removeMessages(AvatarManager.AVATAR_WHAT_TIMEOUT, request);
      owner.saveAvatar(username, data, hash, request.outstandingHash);
      
      request.outstandingHash = null;
      owner.processPending(request);
   }
}
