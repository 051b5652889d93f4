/*
 * Reacts to transport packet events for the account whose slot matches the destination address's
 * type byte, updating account and connection state through ClientCore. onPacketReceived first
 * notifies the connection controller, then acts on the nack code: codes 25, 67 and 71 finish
 * early, while 49, 69 and unlisted codes go on to checks chosen by account status. There, status 3
 * calls setEnabled(false, ...) for certain codes, and status 6 sets status 3 and calls
 * setEnabled(true, false) for most opcodes. The sent, complete and reset callbacks only signal
 * relay readiness, mark the endpoint status, or disconnect.
 */
package com.pelvitec.provisioning;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contacts.ClientCoreProvisioningContentHandler;
import com.pelvitec.contacts.ConnectionManager;

import java.util.logging.Level;

/**
 * Handles Stream/Packet level events and takes actions if a nack needs to be handled.
 */
public class TransportEventListener implements PacketEventListener {

    /**
     * Source of the account store, connection controller, task queue and sync scheduler; every
     * callback looks these up on each call rather than keeping them.
     */
    private final ClientCore manager;

    public TransportEventListener(ClientCore manager) {
        this.manager = manager;
    }

    @Override
    public void onPacketReceived(TransportPacketHeader hdr, short sentPosition, byte nackCode, short committedPosition,
                    short ackedPosition, short blockPosition) {
        // When no account matches, the controller is still notified below, but all nack handling
        // is skipped.
        Account2 account = this.manager.getAccountStore().getAccount(hdr.getDestinationAddress().getTypeByte());

        // Any received packet, even one for an unknown account, leads to onRelayReady; the
        // inactivity check runs only when an account exists.
        if (manager.getConnectionController() != null) {
            ConnectionManager cm = manager.getConnectionController();
            if (account != null) {
                account.getConnection().checkInactivity();
            }
            cm.onRelayReady();
        }

        if (account != null) {
            switch (nackCode) {
                case 25:
                    // Only an account that has an address and is not suspended gets status 4 and
                    // has its current connection address, with the type byte cleared, pushed to
                    // the sync adapter; otherwise only a warning is logged. Either way the method
                    // returns.
                    if ((account.getConnection().getAddress() != null) && !account.isSuspended()) {
                        if (Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, "Z7ClientTransportManager",
                                            "Client account " + account.accountName
                                            + " relogin required, unable to route data");
                        }

                        if (Z7Logger.isLoggable(Level.FINE)) {
                            Z7Logger.log(Level.FINE, "Z7ClientTransportManager", "From:"
                                            + hdr.getSourceAddress() + " current:"
                                            + account.getConnection().getAddress());
                        }

                        account.setAccountStatus((byte) 4);
                        copyAddressFor(account, account.getConnection().getAddress());
                    } else {
                        if (Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(
                                            Level.WARNING,
                                            "Z7ClientTransportManager",
                                            "Error, account "
                                                            + account.accountName
                                                            + " with null address received Z7_TRANSPORT_NACK_RELOGIN_REQUIRED");
                        }
                    }
                    return;

                // After logging, 49 continues to the status checks; with status 3 it is in the
                // first group there, so setEnabled(false, false) is called.
                case 49:
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, "Z7ClientTransportManager",
                                        "TODO - reauthenticate code missing.");
                    }
                    break;

                // Also continues to the status checks, where 69 matches no case, so with status 3
                // it only reaches the final opcode check.
                case 69:
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "Z7ClientTransportManager",
                                        "Received nack " + nackCode
                                                        + ", key renewal required.");
                    }
                    break;

                case 67:
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, "Z7ClientTransportManager", "Client account "
                                        + account.accountName + " unable to route data. Requesting reason...");
                    }

                    // Hands the account and code to the task queue and returns without any
                    // status-based handling.
                    manager.getTaskQueue().submitNackDetails(account, nackCode);
                    return;

                case 71:
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "Z7ClientTransportManager",
                                        "Got silent relogin required nack");
                    }
                    // The sender's address, with its type cleared, becomes both the sync adapter's
                    // address and the server address given to onRelogin, which is told
                    // eventuallyLost true and given no data.
                    TransportAddress endpointAddress = copyAddressFor(account, hdr.getSourceAddress());
                    ClientCoreProvisioningContentHandler handler = manager.getSyncScheduler();
                    if (handler != null) {
                        handler.onRelogin(endpointAddress, hdr.getDestinationAddress(), true, null);
                    } else {
                        if (Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, "Z7ClientTransportManager",
                                            "Cannot process silent relogin required nack, provisioning content handler not available");
                        }
                    }
                    return;

                default:
                    break;
            }

            // Reached for 49, 69 and any code not listed above. With status 3, the two groups
            // below differ only in setEnabled's second argument, false for the first and true for
            // the second; other codes continue past this block.
            if (account.accountStatus == (byte) 3) {
                switch (nackCode) {
                    case 16:
                    case 48:
                    case 49:
                    case 50:
                        if (Z7Logger.isLoggable(Level.INFO)) {
                            Z7Logger.log(
                                            Level.INFO,
                                            "Z7ClientTransportManager",
                                            "Received nack: "
                                                            + nackCode
                                                            + " for packet, flagging account "
                                                            + account.accountName
                                                            + " connection as down, leaving pending data as is");
                        }
                        account.setEnabled(false, false);
                        return;

                    case 18:
                    case 19:
                    case 23:
                    case 26:
                    case 66:
                    case 68:
                        if (Z7Logger.isLoggable(Level.INFO)) {
                            Z7Logger.log(
                                            Level.INFO,
                                            "Z7ClientTransportManager",
                                            "Received nack: "
                                                            + nackCode
                                                            + " for packet, flagging account "
                                                            + account.accountName
                                                            + " connection as down and timing out all pending data");
                        }
                        account.setEnabled(false, true);
                        return;

                    default:
                        break;
                }
            } else if (account.accountStatus == (byte) 6) {
                switch (hdr.getOpcode()) {
                    case 2:
                    case 3:
                    case 7:
                        break;

                    default:
                        account.setAccountStatus((byte) 3);
                        account.setEnabled(true, false);
                        return;
                }
            }

            // Anything still unhandled is at most logged, and only for opcode 2.
            if (hdr.getOpcode() == 2) {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "Z7ClientTransportManager",
                                    "Received nack: " + nackCode
                                                    + " for packet for account " + account.accountName
                                                    + ", ignoring for now");
                }
            }
        }
    }

    /**
     * Copies the given address with a cleared type byte and hands it to the account's sync adapter.
     */
    private TransportAddress copyAddressFor(Account2 account, TransportAddress source) {
        TransportAddress accountAddress = new TransportAddress(source);
        accountAddress.setTypeByte((byte) 0);

        // An account without a sync adapter still gets the address returned, which the silent
        // relogin path passes on to onRelogin.
        if (account.getSyncAdapter() != null) {
            account.getSyncAdapter().setParams(accountAddress);
        }

        return accountAddress;
    }

    @Override
    public void onPacketSent(TransportPacketHeader hdr, short sentPosition, short committedPosition,
                    short ackedPosition, short blockPosition) {
        // Every sent packet signals relay readiness; no account lookup happens here.
        if (manager.getConnectionController() != null) {
            manager.getConnectionController().onRelayReady();
        }
    }

    @Override
    public void onPacketComplete(TransportPacketHeader hdr, boolean discrete, boolean acked) {
        // The account is looked up by the destination type byte; when one exists, its endpoint
        // status becomes 1 whatever the discrete and acked flags are.
        Account2 accounts = manager.getAccountStore().getAccount(hdr.getDestinationAddress().getTypeByte());

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientTransportManager", "Status message received from "
                            + hdr.getSourceAddress() + " for account #" + hdr.getDestinationAddress().getTypeByte()
                            + " (" + accounts + ")");
        }

        if (accounts != null) {
            accounts.setEndpointStatus((byte) 1);
        }
    }

    /**
     * getConnectionController is null-checked here, as in the other callbacks.
     */
    @Override
    public void onReset() {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "Z7ClientTransportManager",
                            "Keepalive timed out, forcing disconnection");
        }

        if (manager.getConnectionController() != null) {
            // disconnect is passed false, and no account state is changed here.
            manager.getConnectionController().disconnect(false);
        }
    }

}
