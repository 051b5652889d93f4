/*
 * Adds no behavior to TransferDispatcher; its three constructors forward a packet sender, and
 * optionally an account id and a transport address, unchanged to the matching superclass
 * constructors.
 */
package com.pelvitec.contacts;

import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.transfer.TransferDispatcher;

public class SyncRecord extends TransferDispatcher {
    
    public SyncRecord(PacketSender iPacketSender) {
        super(iPacketSender); 
    }
    
    public SyncRecord(PacketSender iPacketSender, byte iAccountID) {
        super(iPacketSender, iAccountID); 
    }
    
    public SyncRecord(PacketSender iPacketSender, byte iAccountID, TransportAddress iTransportAddress) {
        super(iPacketSender, iAccountID, iTransportAddress); 
    }
}
