/*
 * Adds handler creation to the dispatcher. getOrCreateHandler returns the
 * ConfiguredTransferHandler registered for a content id, creating and registering one on first use
 * so that later incoming streams for that id reach it. One overload uses the dispatcher's own
 * transfer type and address; the other takes them per call. setParams updates the shared address.
 */
package com.pelvitec.transfer;

import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.TransportAddress;

import java.util.Iterator;

public class TransferDispatcher extends DataTransferDispatcher
{
    /**
     * Stays null with the first two constructors, and handlers made by the one-argument
     * getOrCreateHandler then get a null address.
     */
    protected TransportAddress params = null;

    public TransferDispatcher(final PacketSender packetSender) {
        super(packetSender, (byte)0);
    }

    public TransferDispatcher(final PacketSender packetSender, final byte b) {
        super(packetSender, b);
    }

    public TransferDispatcher(final PacketSender packetSender, final byte b, final TransportAddress params) {
        super(packetSender, b);
        this.transferType = b;
        this.params = params;
    }

    public TransferService getOrCreateHandler(final short s) {
        TransferStarter transferStarter = (TransferStarter)this.handlers.get(new Short(s));
        if (transferStarter == null) {
            final ConfiguredTransferHandler created = new ConfiguredTransferHandler(s, this.session, this.transferType, this.params);
            this.handlers.put(new Short(s), created);
            transferStarter = created;
        }
        return (ConfiguredTransferHandler)transferStarter;
    }

    /**
     * The byte and address are used only on creation. An existing handler for the id is returned
     * as is, even if it was built with other values.
     */
    public TransferService getOrCreateHandler(final short s, final byte b, final TransportAddress transportAddress) {
        TransferStarter transferStarter = (TransferStarter)this.handlers.get(new Short(s));
        if (transferStarter == null) {
            final ConfiguredTransferHandler created = new ConfiguredTransferHandler(s, this.session, b, transportAddress);
            this.handlers.put(new Short(s), created);
            transferStarter = created;
        }
        return (ConfiguredTransferHandler)transferStarter;
    }

    public void setParams(final TransportAddress transportAddress) {
        // Requires a non-null params, which only the three-argument constructor sets. The address
        // is copied into the existing object rather than replacing the field, so handlers created
        // from it keep sharing that object.
        this.params.copyFrom(transportAddress);
        final Iterator iterator = this.handlers.values().iterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                final Object next = iterator.next();
                if (next instanceof TransferDispatcher) {
                    ((TransferDispatcher)next).setParams(transportAddress);
                }
            }
        }
    }
}
