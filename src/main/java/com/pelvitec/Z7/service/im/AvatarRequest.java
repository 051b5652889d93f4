/*
 * Per-user fetch state: outstandingHash is the hash already requested, pendingHash the newest one
 * not yet acted on.
 */
package com.pelvitec.Z7.service.im;

class AvatarRequest {
   final String username;
   
   final AvatarManager owner;
   
   String outstandingHash;
   String pendingHash;
   
   AvatarRequest(AvatarManager owner, String username) {
      this.owner = owner;
      this.username = username;
   }
}
