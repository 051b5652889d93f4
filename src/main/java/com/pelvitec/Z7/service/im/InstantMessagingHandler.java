/*
 * Receives instant-messaging packets for an account from the transport layer and turns them into
 * calls on that account's ClientInstantMessagingService. onDataStream handles gateway recovery and
 * gateway status pushes, and acknowledges them with a simple reply to the packet source.
 * onAckStream handles incoming events, roster updates and presence updates, and replies with a
 * serialized result message to the IM store's connection address. onControlStream handles replies
 * to requests this client sent and matches them to pending tasks by the callback cookie. Roster
 * and presence writes are queued in a PendingImOperations batch and applied once; a roster-updated
 * notification task is queued only when that apply succeeds.
 */
package com.pelvitec.Z7.service.im;

import android.content.Context;
import android.os.RemoteException;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.scheduler.TaskState;
import com.pelvitec.Z7.service.scheduler.Z7ClientTask;
import com.pelvitec.Z7.util.LogFormatter;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.presence.AwayPresence;
import com.pelvitec.presence.BusyPresence;
import com.pelvitec.presence.Chat;
import com.pelvitec.presence.Contact;
import com.pelvitec.presence.Event;
import com.pelvitec.presence.IdlePresence;
import com.pelvitec.presence.OnlinePresence;
import com.pelvitec.presence.Options;
import com.pelvitec.presence.Retries;
import com.pelvitec.provisioning.AbstractZ7TransportMultiplexer;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportPacketHeader;
import com.pelvitec.provisioning.TransportStreamFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class InstantMessagingHandler implements StreamHandler,
        ResponseListener {
    /**
     * Source of per-account state: onDataStream reads the account store from it, and the other
     * stream callbacks get the IM service from it.
     */
    private final ClientCore serviceManager;

    /**
     * Every reply produced here goes through this: sendSimple acknowledgements in onDataStream and
     * serialized result messages in onAckStream.
     */
    private TransportStreamFactory responder;

    /**
     * Passed to each PendingImOperations batch created for roster and presence writes.
     */
    public  Context context;

    public InstantMessagingHandler(ClientCore serviceManager, Context context, TransportStreamFactory responder) {
        this.serviceManager = serviceManager;
        this.responder = responder;
        this.context = context;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ResultCode onDataStream(Object callbackCookie, TransportPacketHeader ch, short service, short command,
            InputStream inputStream) {

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE,
                    "Z7ClientInstantMessagingHandler",
                    "dataReceived received " + TransportStreamFactory.describeService(service)
                            + ", commandId: " + command + " from " + ch.getSource());
        }

        ResultCode result = ResultCode.OK;
        // The account id in the packet routing selects both the account and its IM service, and
        // every reply is addressed with the same id.
        byte accountId = ch.getRouting().getAccountId();

        Account2 account = serviceManager.getAccountStore().getAccount(accountId);

        // With no account or no data store, only a command 10 packet is still acknowledged to its
        // source before FAIL is returned; other commands get no reply.
        if ((account == null) ||
            account.getDataStore() == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(
                        Level.SEVERE,
                        "Z7ClientInstantMessagingHandler",
                        "The account doesn't exist for this ID! "
                        + accountId + " - returning Z7_E_FAIL");
            }
            if (command == 10) {

                responder.sendSimple(accountId, ch
                        .getSource(), callbackCookie);
            }
            return ResultCode.FAIL;
        }

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ClientInstantMessagingHandler", "Account " + account.accountName + " got " + AbstractZ7TransportMultiplexer.describeService(service));
        }

        // The data store entry keyed by the service id is cast to ClientInstantMessagingService. A
        // null lookup returns FAIL without any reply, even for command 10.
        ClientInstantMessagingService imService = (ClientInstantMessagingService)account.getDataStore().getStore(service);
        if (imService == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(
                        Level.SEVERE,
                        "Z7ClientInstantMessagingHandler",
                        "The im service is not initialized. "	+ accountId + " - returning Z7_E_FAIL");
            }
            return ResultCode.FAIL;
        }

        // Command 1 triggers a gateway recovery attempt and is then acknowledged. Commands other
        // than 1 and 10 fall through and return OK with no reply.
        if (command == 1) {
            imService.attemptGatewayRecovery();
            responder.sendSimple(accountId, ch.getSource(),
                    callbackCookie);
        } else if (command == 10) {
            // The timer is cancelled before the payload is parsed. It therefore stays cancelled
            // even when deserialization fails and ERROR is returned without an acknowledgement.
            imService.cancelOperationModeTimer();
            Retries status;
            try {
                Object m = MatrixReader.deserialize(inputStream);

                // The payload must deserialize to an IntArrayMap; any other type throws
                // ClassCastException, which the catch turns into ERROR.
                status = new Retries((IntArrayMap)m);
            }
            catch (Exception ex) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ClientInstantMessagingHandler", "failed requestReceived", ex);
                }

                return ResultCode.ERROR;
            }

            if (status != null) {
                // operation mode 0 means offline
                if (imService.getOperationMode() == 0) {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, "Z7ClientInstantMessagingHandler", "Skipping gateway status notification as operation mode is offline.");
                    }
                }
                else {
                    // The retries value carried in the payload is mapped to a GatewayStatus before
                    // it is handed to the service.
                    imService.processGatewayStatus(GatewayStatus.fromImConstantsValue2(status.getRetries()));
                }
            } else if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7ClientInstantMessagingHandler", "Failed to deserialize gateway status notification: " + result);
            }

            // The acknowledgement is sent whether or not the status was forwarded, so a packet
            // received in operation mode 0 is still acknowledged.
            responder.sendSimple(accountId, ch.getSource(), callbackCookie);
        }

        return result;
    }


    @Override
    public ResultCode onAckStream(Object callbackCookie, TransportPacketHeader ch, short service, short command,
            InputStream inputStream) {

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE,
                    "Z7ClientInstantMessagingHandler",
                    "requestReceived received " + TransportStreamFactory.describeService(service)
                            + ", commandId: " + command + " from " + ch.getSource());
        }

        // Unlike onDataStream, this looks the service up through serviceManager.getImServiceFor. A
        // RemoteException there returns REMOTE_ERROR before anything is read.
        byte accountId = ch.getRouting().getAccountId();

        ClientInstantMessagingService imService = null;
        try {
        	imService = serviceManager.getImServiceFor(accountId);
        } catch (RemoteException e) {
        	return ResultCode.REMOTE_ERROR;
        }

        // Replies in this method go to the IM store's connection address, not to the packet source
        // that onDataStream replies to.
        TransportAddress destCaip = imService.getStore().getConnection().getAddress();

        // Nothing below reassigns result, so OK is returned unless an ERROR or REMOTE_ERROR return
        // is taken first.
        ResultCode result = ResultCode.OK;

        // Event
        if (command == 13) {
            Event incomingMessage = null;
            // The reply starts with no error set; it is marked FAILURE only when no event was
            // produced.
            AwayPresence imMessageResponse = new AwayPresence();

            try {
                // If deserialization or the cast fails, the method returns ERROR and sends no
                // reply at all.
                Object m = MatrixReader.deserialize(inputStream);
                incomingMessage = new Event((IntArrayMap)m);
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7ClientInstantMessagingHandler", "received." + LogFormatter.dumpProperties(incomingMessage));
                }

            }
            catch (Exception ex) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ClientInstantMessagingHandler", "failed requestReceived", ex);
                }
                return ResultCode.ERROR;
            }

            if (incomingMessage != null) {
                // The parsed event is handed to the service, and this handler does nothing further
                // with it.
                imService.receiveInstantMessage(incomingMessage);
            } else {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ClientInstantMessagingHandler", "Failed to deserialize instant message request: " + result);
                }

                imMessageResponse
                        .setError(new Address(ErrorCodes.FAILURE));
            }

            try {
                // The serialized reply is sent as command 14, under the same service id and
                // callback cookie as the request.
                byte[] data = MatrixReader.serialize(imMessageResponse);

                responder.sendMessage(accountId, destCaip, service,
                        (short) 14, data,
                        callbackCookie);
            }
            catch (Exception ex) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.logThrown(Level.SEVERE, "Z7ClientInstantMessagingHandler", "failed requestReceived", ex);
                    }

                    return ResultCode.ERROR;
            }
        }

        // Options
        else if (command == 15) {
            // Reply to the roster update; its error field is how a failed batch is reported to the
            // sender.
            IdlePresence rosterUpdateResponse = new IdlePresence();
            Options request = null;

            try {

                Object m = MatrixReader.deserialize(inputStream);

                request = new Options((IntArrayMap)m);

                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7ClientInstantMessagingHandler", "Z7RosterUpdateRequest:" + request);
                }
            }
            catch (Exception ex) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ClientInstantMessagingHandler", "failed requestReceived", ex);
                }

                return ResultCode.ERROR;
            }

            if (request != null) {
                // All contact writes for this update are queued in one batch, then applied
                // together after processRosterUpdate returns.
                PendingImOperations pendingOps = new PendingImOperations(this.context);
                ArrayList changes = processRosterUpdate(pendingOps, imService, request);

                // If the batch fails, the reply carries FAILURE and no notification is queued.
                // Otherwise the aliases collected by processRosterUpdate go into a roster-updated
                // task.
                if(pendingOps.apply() == false){
                    rosterUpdateResponse.setError(new Address(ErrorCodes.FAILURE));
                } else {
                    imService.addTask(ImTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changes);
                }
            } else {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ClientInstantMessagingHandler", "Failed to deserialize roster update request: " + result);
                }

                rosterUpdateResponse
                        .setError(new Address(
                                ErrorCodes.INVALID_DATA, result));
            }

            try {
                byte[] data = MatrixReader
                        .serialize(rosterUpdateResponse);
                // The reply goes out as command 16 on both the success and the failure paths.
                responder
                        .sendMessage(
                                accountId,
                                destCaip,
                                service,
                                (short) 16,
                                data, callbackCookie);
            }
            catch (Exception ex) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ClientInstantMessagingHandler", "failed requestReceived", ex);
                }

                return ResultCode.ERROR;
            }
        }
        // Chat
        else if (command == 11) {
            // Reply to the presence update; it is sent as command 12.
            BusyPresence presenceUpdate = new BusyPresence();
            Chat request = null;

            try {

                Object m = MatrixReader.deserialize(inputStream);

                request = new Chat((IntArrayMap)m);
            }
            catch (Exception ex) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ClientInstantMessagingHandler", "failed requestReceived", ex);
                }

                return ResultCode.ERROR;
            }

            if (request != null) {

                // A null entry is tolerated: only a warning is logged, and the reply below is
                // still sent with no error set.
                RosterEntry rosterEntry = imService.getContactOrCreate(
                        request.getAlias(), false);

                if (rosterEntry != null) {
                    if (Z7Logger.isLoggable(Level.FINEST)) {
                        Z7Logger.log(Level.FINEST, "Z7ClientInstantMessagingHandler", "CMD_IM_PRESENCE_UPDATE_REQUEST with " + request);
                    }

                    PendingImOperations pendingOps = new PendingImOperations(this.context);

                    // A score of 3 is reset to 1 before the presence is added; any other score is
                    // left unchanged.
                    if (rosterEntry.getScore() == 3) {
                        rosterEntry.setScore(1);
                    }

                    rosterEntry.addPresence(request);

                    // The presence row update is only queued here; nothing is written until apply
                    // runs.
                    imService.updatePresenceRow(pendingOps, rosterEntry);

                    // A failed batch sets FAILURE on the reply and queues no notification. On
                    // success, the notification lists only this one alias.
                    if(pendingOps.apply() == false){
                        presenceUpdate.setError(new Address(ErrorCodes.FAILURE));
                    } else {
                        ArrayList changes = new ArrayList();
                        changes.add(request.getAlias());
                        imService.addTask(ImTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changes);
                    }

                    // An attached footer is passed to the contact image store as a hash for the
                    // alias, whether or not the batch applied.
                    if (request.hasFooter()) {
                        imService.getContactImageStore().onHashReceived(request.getAlias(), request.getFooter());
                    }
                } else if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Z7ClientInstantMessagingHandler", "CMD_IM_PRESENCE_UPDATE_REQUEST: entry is null");
                }
            } else {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "Z7ClientInstantMessagingHandler", "Failed to deserialize presence update request: " + result);
                }

                presenceUpdate
                        .setError(new Address(
                                ErrorCodes.INVALID_DATA, result));
            }

            try {
                byte[] data = MatrixReader
                        .serialize(presenceUpdate);
                responder.sendMessage(accountId, destCaip, service,
                        (short) 12, data,
                        callbackCookie);
            }
            catch (Exception ex) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ClientInstantMessagingHandler", "failed requestReceived", ex);
                }

                return ResultCode.ERROR;
            }
        }

        // Commands other than 13, 15 and 11 reach this point without any reply being sent.
        return result;
    }

    /**
     * Merges the roster items of an Options request into the service's contacts through
     * pendingOps, and returns the names of the entries written, in order. When isEnabled is true
     * the list counts as complete: matched contacts are removed from the contact map as they are
     * found, and the leftovers are deleted afterwards. Otherwise only the listed items are touched
     * and nothing is deleted. Example, enabled, items [A, B, A] with contacts {A, C}: A is merged
     * and recorded, and B is new and recorded. The second A finds nothing in the map and is
     * skipped as a duplicate, and C is left over for deletion. The result is [A, B].
     */
    private ArrayList processRosterUpdate(PendingImOperations pendingOps, ClientInstantMessagingService imService, Options request) {
        ArrayList changes = new ArrayList();
        // The remove calls below take matched names out of this map, so in enabled mode it ends up
        // holding only the contacts the request did not name.
        HashMap currentContacts = imService.getContacts();
        List newData = request
                .getItems();
        // Names already written in this call; used to drop a name that arrives again with no
        // existing entry.
        ArrayList seenNewEntries = new ArrayList();
        if (request.isEnabled()) {
            for (Object m : newData) {
                // Each item must be an IntArrayMap; the entry is built from it before the lookup
                // by name.
                RosterEntry rosterEntry = new RosterEntry((IntArrayMap)m);

                RosterEntry oldEntry = (RosterEntry) currentContacts.remove(rosterEntry
                        .getName());
                if (oldEntry == null) {
                    if (Z7Logger.isLoggable(Level.FINEST)) {
                        Z7Logger.log(Level.FINEST, "Z7ClientInstantMessagingHandler", "entry not found." + rosterEntry.getName());
                    }
                } else {

                    // copy every attribute except the id onto the existing entry
                    for (int i = 0; i < rosterEntry
                            .size(); i++) {
                        int c = rosterEntry
                                .keyAt(i);
                        if (c != ResultCodes.ID_ATTRIBUTE) {
                            Object value = rosterEntry.get2(c);

                            // A null value in the incoming entry deletes that attribute from the
                            // existing entry instead of storing null.
                            if (value == null) {
                                oldEntry
                                        .remove(c);
                            } else {
                                oldEntry.put(c, value);
                            }
                        }
                    }
                    // After the merge, both the incoming entry and the flagged existing entry are
                    // passed to insertOrUpdateContact.
                    oldEntry.markUpdated();
                }
                // An incoming entry without an age gets 7 when there is no existing entry or the
                // existing age is 0. A non-zero existing age leaves the incoming age unset.
                if (!rosterEntry.hasAge()) {
                    if ((oldEntry == null)
                            || (oldEntry.getAge() == 0)) {
                        rosterEntry
                                .setAge(7);
                    }
                }

                if (rosterEntry.hasName()) {
                    String rosterEntryAlias = rosterEntry.getName();
                    // Only a name with no existing entry is checked for duplicates. In enabled
                    // mode, a repeated matched name also lands here, because its first occurrence
                    // already removed it from the map.
                    if (oldEntry == null
                            && seenNewEntries.contains(rosterEntryAlias)) {
                        if (Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, "Z7ClientInstantMessagingHandler", "Ignore adding duplicated buddy " + rosterEntryAlias);
                        }
                        continue;
                    }

                    // An entry without a name skips this block and is neither written nor reported
                    // in changes.
                    imService.insertOrUpdateContact(pendingOps, rosterEntry,
                            oldEntry);

                    changes.add(rosterEntryAlias);
                    seenNewEntries.add(rosterEntryAlias);
                }
            }

            // At this point the map holds only the contacts the request did not mention.
            for (RosterEntry rosterEntry : (Collection<RosterEntry>) currentContacts.values()) {
                // leftover entries are deleted, except those with rank 3 and user type 0
                if (rosterEntry.getRank2()!= 3 || rosterEntry.getFlags() != 0) {
                    imService.deleteContact(rosterEntry);
                }
            }
        } else {
            for (Object m : newData) {

                RosterEntry rosterEntry = new RosterEntry((IntArrayMap)m);

                // Incremental mode uses get rather than remove. Repeated names therefore keep
                // finding the existing contact and are not skipped, and no attribute merge happens
                // before insertOrUpdateContact.
                RosterEntry oldEntry = (RosterEntry) currentContacts.get(rosterEntry
                        .getName());

                if (!rosterEntry.hasAge()) {
                    if ((oldEntry == null)
                            || (oldEntry.getAge() == 0)) {
                        rosterEntry.setAge(7);
                    }
                }

                if (rosterEntry.hasName()) {
                    String rosterEntryAlias = rosterEntry.getName();
                    if (oldEntry == null
                            && seenNewEntries.contains(rosterEntryAlias)) {
                        if (Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, "Z7ClientInstantMessagingHandler", "Ignore adding duplicated buddy " + rosterEntryAlias);
                        }
                        continue;
                    }

                    imService.insertOrUpdateContact(pendingOps, rosterEntry,
                            oldEntry);
                    changes.add(rosterEntryAlias);
                    seenNewEntries.add(rosterEntryAlias);
                }
            }
        }

        seenNewEntries.clear();
        return changes;
    }

    /**
     * Parses an avatar reply. If the reply carries no error and names a known contact, the avatar
     * and status message are stored in the contact image store and a roster-updated task is queued
     * for that contact. ERROR is returned only when deserialization fails; error replies and
     * unknown names are logged or ignored and still return OK.
     */
    public ResultCode handleAvatarData(ClientInstantMessagingService imService, InputStream inputStream) {
        Contact avatarData = null;

        try {
            Object m = MatrixReader.deserialize(inputStream);
            avatarData = new Contact((IntArrayMap)m);
        }
        catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7ClientInstantMessagingHandler", "failed requestReceived", ex);
            }
            return ResultCode.ERROR;
        }

        if (avatarData == null) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7ClientInstantMessagingHandler", "Received a null avatar data response");
            }
        } else {
            if (avatarData.hasError()) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Z7ClientInstantMessagingHandler", "Received avatar data response with error: " + avatarData.getError().toString());
                }
            } else {
                // The reply's display name is the lookup key, while the notification uses the
                // stored entry's name.
                RosterEntry oldEntry = imService.getContact(avatarData
                        .getDisplayName());
                
                if (oldEntry != null) {
                    if (Z7Logger.isLoggable(Level.FINEST)) {
                        Z7Logger.log(Level.FINEST, "Z7ClientInstantMessagingHandler", "Received successful avatar data response for userId: " + avatarData.getDisplayName());
                    }
                    
                    imService.getContactImageStore().onAvatarReceived(avatarData.getDisplayName(), avatarData.getAvatar(),
                    		avatarData.getStatusMessage());

                    ArrayList changes = new ArrayList();
                    changes.add(oldEntry.getName());
                    imService.addTask(ImTaskType.Z7_TASK_IM_NOTIFY_ROSTER_UPDATED, changes);
                }
            }            
        }
        return ResultCode.OK;
    }
    
    @Override
    public ResultCode onControlStream(Object callbackCookie, TransportPacketHeader ch, short service, short command,
            InputStream inputStream) {

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ClientInstantMessagingHandler", "Received response to IM request");
        }

        ResultCode result = ResultCode.OK;
        byte accountId = ch.getRouting().getAccountId();

        ClientInstantMessagingService imService = null;
        try {
        	imService = serviceManager.getImServiceFor(accountId);
        } catch (RemoteException e) {
        	return ResultCode.REMOTE_ERROR;
        }

        // Command 18 carries avatar data, and its result code is returned unchanged. Every other
        // command is read as an OnlinePresence reply.
        if (command == 18) {
        	result = handleAvatarData(imService, inputStream);
        } else {
	        OnlinePresence imMessageResponse = null;
	
	        try {
	            Object m = MatrixReader.deserialize(inputStream);
	            imMessageResponse = new OnlinePresence((IntArrayMap)m);
	        }
	        catch (Exception ex) {
	            if (Z7Logger.isLoggable(Level.SEVERE)) {
	                Z7Logger.logThrown(Level.SEVERE, "Z7ClientInstantMessagingHandler", "failed requestReceived", ex);
	            }
	
	            return ResultCode.ERROR;
	        }
	
	        // An error reply is first offered to the pending task named by the cookie. The cookie
	        // is cast to Integer without a check, so it must be a task id here.
	        if (imMessageResponse != null && imMessageResponse.hasError() == true && imMessageResponse.getError() != null) {
	            // it might be a specific response to a task
	            boolean processed = false;
	            if (callbackCookie != null) {
	                Z7ClientTask task = imService.findTask(((Integer)callbackCookie).intValue());
	                if (task != null) {
	                    switch ((ImTaskType)task.getType()) {
	                        case Z7_TASK_IM_MODIFY_ROSTER_ENTRY: { // somebody modified a buddy
	                            // For these two task types, the error becomes the task data and
	                            // the task is handed back to its connection through submitRequest.
	                            task.setData(imMessageResponse.getError());
	                            task.getConnection().submitRequest(task);
	                            processed = true;
	                            break;
	                        }
	
	                        case Z7_TASK_IM_SEND_MESSAGE:
	                            task.setData(imMessageResponse.getError());
	                            task.getConnection().submitRequest(task);
	                            processed = true;
	                            break;
	                    }
	                }
                }
	
	            if (!processed) { // error not tied to a known task
	                if (Z7Logger.isLoggable(Level.FINEST)) {
	                    Z7Logger.log(Level.FINEST, "Z7ClientInstantMessagingHandler", "Received an error response to IM request " + imMessageResponse.getError().toString());
	                }
	
	                if (imService.getOperationMode() != 0) { // if we're offline - don't notify
	                    // GATEWAY_OVER_TAKEN maps to the overtaken status; any other error code
	                    // maps to the generic gateway error.
	                    if (imMessageResponse.getError().getCode() == ErrorCodes.GATEWAY_OVER_TAKEN) {
	                        imService.processGatewayStatus(GatewayStatus.Z7_GATEWAY_OVER_TAKEN);
	                    } else {
	                        imService.processGatewayStatus(GatewayStatus.Z7_GATEWAY_ERROR);
	                    } 
	                }
	            }
	        } else if (callbackCookie != null) {
	            // A reply without an error completes the matching task. Other task types, a null
	            // cookie and an unknown id are ignored.
	            Z7ClientTask task = imService.findTask(((Integer)callbackCookie).intValue());
	            if (task != null) {
	                switch ((ImTaskType)task.getType()) {
	
	                    case Z7_TASK_IM_MODIFY_ROSTER_ENTRY: // somebody modified a buddy
	                        // ok response: mark the task as done and report it
	                        task.setState(TaskState.Z7_TASK_STATE_OK);
	                        task.getConnection().submitRequest(task);
	                        break;
	
	                    case Z7_TASK_IM_SEND_MESSAGE:
	                        // ok response: mark the task as done and report it
	                        task.setState(TaskState.Z7_TASK_STATE_OK);
	                        task.getConnection().submitRequest(task);
	                        break;
	                }
	            }
	        }
        }

        return result;
    }

    /**
     * These transport outcome callbacks only log at SEVERE, success included; they change no task
     * or service state.
     */
    @Override
    public void onTimeout(TransportAddress remoteAddress, Object callbackCookie) {
        if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, "Z7ClientInstantMessagingHandler", "sendTimedOut");
        }
    }

    @Override
    public void onNack(TransportAddress remoteAddress, Object callbackCookie, byte errorCode) {
        if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, "Z7ClientInstantMessagingHandler", "sendFailed");
        }
    }

    @Override
    public void onSuccess(TransportAddress remoteAddress, Object callbackCookie) {
        if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, "Z7ClientInstantMessagingHandler", "sendSucceeded");
        }
    }
}
