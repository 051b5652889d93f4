/*
 * Callback that, once an internal id arrives, stores it as the presence code of one roster entry.
 * If that entry holds a non-empty legacy presence message, it then inserts a chat thread for that
 * message under the new code, in a single batch that it applies at once. An empty legacy message
 * only logs a warning, and an entry without one just gets the new code.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class InternalIdListener implements AccountCallback {
    final ClientInstantMessagingService service;
    final RosterEntry entry;
    
    InternalIdListener(ClientInstantMessagingService service, RosterEntry entry) {
        this.service = service;
        this.entry = entry;
    }
    
    @Override
    public void onAccountChanged(int internalId) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientInstantMessagingService", "New internalId is:" + internalId);
        }
        
        entry.setPresenceCode(internalId);
        
        if (entry.hasLegacyPresence()) {
            ImSettings lastMessage = entry.getLegacyPresence();
            
            if (lastMessage.size() == 0) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Z7ClientInstantMessagingService", "fixthis. lastMessage is empty for " + entry);
                }
            } else {
                PendingImOperations pendingOps = new PendingImOperations(service.context);
                service.insertChatThread(pendingOps, lastMessage, entry.getPresenceCode());
                pendingOps.apply();
            }
        }
    }
}
