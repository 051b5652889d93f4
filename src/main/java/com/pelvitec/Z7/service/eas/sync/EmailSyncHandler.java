/*
 * Converts mail between the server-side EmailMessage model and the local MailMessage model, in
 * both directions. Incoming sync content is split into new, flag-updated and deleted items. Each
 * becomes a SyncItem that is handed to the transport's openSession, and the inherited helper maps
 * server ids to local ids. Outgoing, buildEmail and buildEmailAt start an EmailMessage from ids,
 * read state and importance, and fillEmail adds the rest. A meeting request travels as a
 * CalendarEntry stored under the calendar property of the mail, and comes back out as formatted
 * calendar data.
 */
package com.pelvitec.Z7.service.eas.sync;

import android.text.util.Rfc822Token;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.eas.keys.KeyMapper;
import com.pelvitec.Z7.service.eas.convert.AttendeeConverter;
import com.pelvitec.Z7.service.eas.convert.EventConverter;
import com.pelvitec.Z7.service.persistence.CalendarSyncDataStore;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.eas.model.EmailAddress;
import com.pelvitec.eas.model.EmailFlags;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.ServerItem;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.calendar.Attendee;
import com.pelvitec.calendar.CalendarEvent;
import com.pelvitec.calendar.MeetingRequest;
import com.pelvitec.calendar.Relationship;
import com.pelvitec.e.task.SyncFolderType;
import com.pelvitec.util.text.CalendarFormat;
import com.pelvitec.sync2.CalendarEntry;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.MailAddress;
import com.pelvitec.sync2.MailMessage;
import com.pelvitec.sync2.PartialSyncDataInfo;
import com.pelvitec.sync2.SyncAttachment;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.sync2.SyncRangeInfo;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Uses the helper, service, getSettings, getPersistence and getTransport members inherited from
 * SyncHandler, bound to the email folder type.
 */
public class EmailSyncHandler extends SyncHandler {

    public EmailSyncHandler(EasAccount account) {
        super(account, SyncFolderType.Email);
    }

    /**
     * Produces only two values, chosen by the message's HTML flag; toMailMessage and fillEmail
     * compare against the same text/html literal.
     */
    public static String contentTypeOf(EmailMessage message) {
        return (message.isHtml() ? "text/html" : "text/plain");
    }

    /**
     * Runs the three lists in a fixed order: new, then updated, then deleted. An item that appears
     * both as new and as deleted in one response ends up deleted.
     */
    public void processSyncContent(SyncContent response){
        for ( EmailMessage changedItem : (List<EmailMessage>) response.getNewItems() ) {
            handleNewEmail(changedItem);
        }

        for ( EmailMessage changedItem : (List<EmailMessage>) response.getUpdatedItems() ) {
            EmailFlags flags = (EmailFlags)changedItem;
            handleUpdatedFlags(flags);
        }

        for (ServerItem serverItem : (List<ServerItem>) response.getDeletedItems()) {
            handleDeleted(serverItem);
        }
    }

    // Importance 0 / 2 maps to priority 3 / 7, anything else to 5.
    private short toRemoteImportance(int importance) {
        // Example: importance 2 gives 7, while 1 or any unexpected value keeps this default of 5.
        int retval = 5;

        switch (importance) {
            case 0:
                retval = 3;
                break;
            case 2:
                retval = 7;
                break;
        }

        return (short)retval;
    }

    // Priority 3 / 7 maps to importance 0 / 2, anything else to 1.
    private int fromRemoteImportance(short importance) {
        // Undoes toRemoteImportance, so 0, 1 and 2 survive a round trip; a priority such as 5 or 9
        // gives 1.
        int retval = 1;

        switch (importance) {
            case 3:
                retval = 0;
                break;
            case 7:
                retval = 2;
                break;
        }

        return retval;
    }

    /**
     * Carries only the read state, inverted to unread. Flag-only updates send it alone, and
     * toMailMessage builds the full mail on top of it.
     */
    private MailMessage createMailFromFlags(EmailFlags flags) {
        MailMessage mail = new MailMessage();

        mail.setUnread(!flags.isRead());

        return mail;
    }

    public MailMessage toMailMessage(EmailMessage message) {
        MailMessage mail = createMailFromFlags(message);

        mail.setImportance(toRemoteImportance(message.getImportance()));

        mail.setSubject(message.getSubject());
        mail.setSender(toMailAddress(message.getFrom())); // sender
        mail.put(ResultCodes.KEY_MAIL_UID, message.getServerId().getBytes()); // the server's id of the mail

        // When the server gave no timestamp, the delivery time is left unset.
        Long lDateReceived = message.getTimeStamp();
        if (null != lDateReceived) {
            mail.setDeliveryTime(new Date(lDateReceived));
        }

        String contentType = contentTypeOf(message);
        mail.setBody(message.getText());
        // Applies only to a plain-text body. If the service's truncation settings do not allow
        // HTML, text/html is marked unsupported, while the content type itself stays text/plain.
        if (!"text/html".equals(contentType)) {
            if ( !service.sendPendingTransmissions().getTruncation().isHtmlContent() ) {
                // Force HTML content type to unsupported.
                mail.setUnsupportedContentType("text/html");
            }
        }
        mail.setContentType(contentType);

        // For a partial message, estimate the total size from the received body and the remaining size.
        if (message.hasMissingBody()) {
            PartialSyncDataInfo info = new PartialSyncDataInfo();
            int length = mail.getBody().length();
            info.setRequestedSize(length);

            // Example: 400 received characters and 600 missing give a full size of (400 + 600) * 2
            // = 2000; the requested size stays 400.
            info.setFullSize((length + message.getMissingBodySize()) * 2);
            mail.setBodyInfo(info);
        }

        // toMailAction passes 1, 2 and 3 through unchanged and turns anything else into 0.
        mail.setOriginalMsgAction(toMailAction(message.getActionType()));//original action

        ServerItem reply = message.getOriginalEmail();
        if (null != reply) {
            // The local key of the replied-to mail becomes the original message id, which
            // fillEmail and findExistingMail read back.
            mail.setOriginalMsgId(helper.getLocalKeyForServerKey(reply.getServerId()).intValue()); // reply
        }

        //default the rest of the fields to be 0
        mail.setMsgFlags(0);
        mail.setDraft(false);
        mail.setDeleted(false);

        // recipient types: 0 = to, 1 = cc, 2 = bcc
        addRecipients(mail, message.getTo(), 0);
        addRecipients(mail, message.getCc(), 1);
        addRecipients(mail, message.getBcc(), 2);

        // Reply-to addresses go through addRecipientTo, a list kept apart from the typed
        // recipients; fillEmail reads them back with getRecipientCount and getRecipient.
        EmailAddress[] replyTo = message.getReplyTo();
        if (null != replyTo) {
            for (EmailAddress address : replyTo) {
                mail.addRecipientTo(toMailAddress(address)); // reply to
            }
        }

        // Each attachment's data lives in the model SyncItem's subject, size, date and sender
        // fields, as toAttachment reads them.
        List<com.pelvitec.eas.model.SyncItem> attachments = message.getAttachments();
        if ( null != attachments ) {
            for (com.pelvitec.eas.model.SyncItem attachment : attachments) {
                mail.addAttachment(toAttachment(attachment));
            }
        }

        // handleNewEmail may have cleared the request before calling this method, in which case no
        // calendar property is stored.
        MeetingRequest request = message.getMeetingRequest();
        if (null != request ) {
        	mail.put(ResultCodes.CALENDAR_PROPERTY, buildMeetingEntry(request, message));
        }

        return mail;
    }

    /**
     * Copies the request's base fields, then adds the time zone, the subject as payload, a status
     * taken from the mail's flags, the organizer, and every To and Cc recipient as an attendee.
     */
    private CalendarEntry buildMeetingEntry(MeetingRequest request, EmailMessage message) {
        CalendarEntry retval = new CalendarEntry();
        EventConverter.copyBaseFields(request, retval);

        TimeZone tz = request.getTimeZone();
        if (null != tz) {
            retval.setAccess(CalendarSyncDataStore.toRecurrenceTimezone(tz));
        }
        retval.setPayload(request.getSubject().getBytes());

        // Flag 1 gives status 1; otherwise flag 2 gives status 6. With neither flag the status
        // stays unset, and fillEmail then falls back to mail flag 4.
        if (message.hasFlag(1)) {
            retval.setStatus(Integer.valueOf(1));
        }
        else if (message.hasFlag(2)) {
            retval.setStatus(Integer.valueOf(6));
        }

        String organizer = request.getOrganizer();
        if (organizer != null) {
            // Only the first address parsed from the organizer string is used. An organizer that
            // parses to no addresses is left out.
            EmailAddress[] addrs = EmailAddress.parse(organizer);
            if (addrs.length > 0) {
                Attendee attendee = new Attendee();
                attendee.setRelationship(Relationship.RELATIONSHIP_ORGANIZER);
                attendee.setName(addrs[0].getName());
                attendee.setEmail(addrs[0].getAddress());

                SyncRangeInfo status = new SyncRangeInfo();
                AttendeeConverter.convertAttendeeToContact(attendee, status);

                retval.setOrganizer(status);
            }
        }

        EmailAddress[] toRecipients = message.getTo();
        if (toRecipients != null) {
            addAttendees(retval, toRecipients);
        }

        EmailAddress[] ccRecipients = message.getCc();
        if (ccRecipients != null) {
            addAttendees(retval, ccRecipients);
        }

        return retval;
    }

    /**
     * Each address becomes an attendee converted into a SyncRangeInfo. Lists are appended as
     * given, with no check for duplicates across To and Cc.
     */
    private void addAttendees(CalendarEntry retval, EmailAddress[] addresses) {
        for (EmailAddress address : addresses) {
            Attendee attendee = new Attendee();
            attendee.setRelationship(Relationship.RELATIONSHIP_ATTENDEE);
            attendee.setName(address.getName());
            attendee.setEmail(address.getAddress());

            SyncRangeInfo status = new SyncRangeInfo();
            AttendeeConverter.convertAttendeeToContact(attendee, status);

            retval.addAttendee(status);
        }
    }

    /**
     * Builds the event for the account's own address, service.email. fillEmail formats it into
     * calendar data.
     */
    private CalendarEvent toCalendarEvent(CalendarEntry entry) {
        CalendarEvent event = new CalendarEvent();
        EventConverter.convertIncoming(entry, event, service.email);

        return event;
    }

    /**
     * Example: type 5 gives 0.
     */
    private int toMailAction(int type) {
        int retval = 0;

        switch (type) {
            case 1:
                retval = 1;
                break;
            case 2:
                retval = 2;
                break;
            case 3:
                retval = 3;
                break;
        }

        return retval;
    }

    /**
     * Same mapping as toMailAction, used in the other direction by fillEmail.
     */
    private int toActionType(int action) {
        int retval = 0;

        switch (action) {
            case 1:
                retval = 1;
                break;
            case 2:
                retval = 2;
                break;
            case 3:
                retval = 3;
                break;
        }

        return retval;
    }

    private SyncAttachment toAttachment(com.pelvitec.eas.model.SyncItem attachment) {
        // The size is narrowed to int, -1 is passed as the third constructor argument, and the
        // model item's sender field becomes the etag.
        SyncAttachment retval = new SyncAttachment(attachment.subject, (int)attachment.size, -1, attachment.date);
        retval.setEtag(attachment.sender);
        return retval;
    }

    /**
     * Ids are set only when an identifier is given: the server id from the item's own mapping and
     * the parent id from its folder's mapping. Read state and importance are always copied.
     */
    public EmailMessage newEmail(MailMessage mail, SyncItemIdentifier identifier) {
        EmailMessage retval = new EmailMessage();

        if (null != identifier) {
            retval.setServerId(resolveServerKey((SyncMessage)identifier));
            retval.setParentId(getServerKeyForItem(identifier));
        }
        retval.setRead(Boolean.valueOf(!mail.isUnread()));
        retval.setImportance(fromRemoteImportance(mail.getImportance()));

        return retval;
    }

    public EmailMessage newEmailAt(MailMessage mail, int remoteId, int localId) {
        EmailMessage retval = new EmailMessage();

        // remoteId and localId both go through the same helper.getServerKey lookup before being
        // stored.
        retval.setServerId(helper.getServerKey(Integer.valueOf(remoteId)));
        retval.setLocalId(helper.getServerKey(Integer.valueOf(localId)));
        retval.setRead(Boolean.valueOf(!mail.isUnread()));
        retval.setImportance(fromRemoteImportance(mail.getImportance()));

        return retval;
    }

    public EmailMessage newEmailFor(SyncItemIdentifier identifier) {
        // Loads the stored mail by the identifier's second int id, then converts it with its
        // server and parent ids.
        return buildEmail(getMailByItem(identifier), identifier);
    }

    public EmailMessage newEmailFrom(MailMessage mail) {
        // With no identifier, no server or parent id is set.
        return buildEmail(mail, null);
    }

    public EmailMessage buildEmailAt(MailMessage mail, int remoteId, int localId) {
        EmailMessage retval = newEmailAt(mail, remoteId, localId);

        return fillEmail(retval, mail);
    }


    public EmailMessage buildEmail(MailMessage mail, SyncItemIdentifier identifier) {
        EmailMessage retval = newEmail(mail, identifier);

        return fillEmail(retval, mail);
    }

    /**
     * Completes an EmailMessage started by newEmail or newEmailAt, copying subject, time, body,
     * attachments, missing size, action, reply link, addresses and calendar data.
     */
    private EmailMessage fillEmail(EmailMessage retval, MailMessage mail) {
        retval.setSubject(mail.getSubject());
        // The mail must have a delivery time, because getTime is called on it directly.
        retval.setTimeStamp(mail.getDeliveryTime().getTime());


        // Any content type other than text/html leaves the HTML flag at its default.
        if ("text/html".equals(mail.getContentType())) {
            retval.setHtml(true);
        }

        String body = mail.getBody();
        retval.setText(body);

        List<SyncAttachment>attachments = mail.getAttachments();
        if ( null != attachments ) {
            for ( SyncAttachment attachment : attachments ) {
                retval.addAttachment(toAttachmentItem(attachment));
            }
        }

        PartialSyncDataInfo info = mail.getBodyInfo();
        if ( null != info ) {
            // Example: a full size of 2000 with 400 requested gives a missing body size of 1600.
            retval.setMissingBodySize(info.getFullSize() - info.getRequestedSize());
        }

        int action = mail.getOriginalMsgAction();
        retval.setActionType(toActionType(action));

        int reply = mail.getOriginalMsgId();
        // 0 means there is no reply link. Any other value is a local id; it yields the original
        // mail's server key and its folder's server key, each null when unmapped.
        if ( reply != 0 ) {
            ServerItem item = new ServerItem(getServerKeyById(reply));
            retval.setOriginalEmail(item);
            item.setParentId(getClientKeyById(reply));
        }

        retval.setFrom(toEmailAddress(mail.getSender())); // sender

        retval.setTo(getAddresses(mail, 0)); // to
        retval.setCc(getAddresses(mail, 1)); // cc
        retval.setBcc(getAddresses(mail, 2)); // bcc

        // Every entry counted here becomes a reply-to address, matching where toMailMessage stores
        // reply-to via addRecipientTo.
        int fromCount = mail.getRecipientCount();
        if ( fromCount > 0 ) {
            EmailAddress[] replyTo = new EmailAddress[fromCount];
            for ( int i = 0; i < replyTo.length; i++ ) {
                replyTo[i] = toEmailAddress(mail.getRecipient(i)); // reply to
            }

            retval.setReplyTo(replyTo);
        }

        final int propertyId = ResultCodes.CALENDAR_PROPERTY;
        retval.generateLocalId();

        // When this property is present, it is rebuilt into a CalendarEntry. The entry's status
        // picks the flag added to the email, and the flag is 4 when the status is unset.
        IntArrayMap status = mail.getIntMap(propertyId);
        if (null != status) {
	        CalendarEntry entry = new CalendarEntry(status);
	        int mailStatus = 4;
	        Integer calendarStatus = entry.getStatus();
	        if (calendarStatus != null) {
	        	mailStatus = toCalendarFlags(calendarStatus.intValue());
	        }
	        retval.addFlags(mailStatus);
	        // Stores the event, formatted for the account's address with the same flag value, as
	        // the emailCalendarData property.
	        retval.setProperty("emailCalendarData", CalendarFormat.format(
	        	toCalendarEvent(entry), service.email, mailStatus));
        }

        return retval;
    }

    /**
     * Maps statuses 3, 4, 5 and 6 to 16, 32, 64 and 8, and any other status, such as 1, to 4. So
     * status 6 from buildMeetingEntry comes back as flag 8.
     */
    private int toCalendarFlags(int calendarStatus) {
        int flags = 4;

        switch (calendarStatus) {
        case 3:
        	flags = 16;
        	break;
        case 4:
        	flags = 32;
        	break;
        case 5:
        	flags = 64;
        	break;
        case 6:
        	flags = 8;
        	break;
        }

        return flags;
    }

    /**
     * Reverse of toAttachment: file name, etag, content type and full size go into subject,
     * sender, date and size. getDataInfo must not return null here.
     */
    private com.pelvitec.eas.model.SyncItem toAttachmentItem(SyncAttachment action) {
        com.pelvitec.eas.model.SyncItem retval = new com.pelvitec.eas.model.SyncItem();

        retval.subject = action.getFileName();
        retval.sender = action.getEtag();
        retval.date = action.getContentType();
        retval.size = action.getDataInfo().getFullSize();

        return retval;
    }

    /**
     * Always returns an array, which is empty when the type has no recipients, so the To, Cc and
     * Bcc setters receive a non-null value.
     */
    private EmailAddress[] getAddresses(MailMessage mail, int recipientType) {
        int count = mail.getRecipientCountOf(recipientType);
        EmailAddress[] addresses = new EmailAddress[count];

        for ( int i = 0; i < count; i++ ) {
            addresses[i] = toEmailAddress(mail.getRecipientAt(recipientType, i));
        }

        return addresses;
    }

    private EmailAddress toEmailAddress(MailAddress address) {
        return new EmailAddress(address.getAddress(), address.getDisplayName());
    }

    /**
     * A meeting request is dropped when its organizer contains the account's address or the mail
     * lacks flag 3. The item is an add (type 1) when there is no map entry and an update (type 2)
     * when there is one; an entry flagged for deletion gets flag 32 and is sent as an add.
     */
    private void handleNewEmail(EmailMessage changeItem) {
        boolean isDeleted = false;

        MeetingRequest request = changeItem.getMeetingRequest();
        if (null != request) {
            String organizer = request.getOrganizer();
            // Uses a substring match, so an organizer given as name plus address still matches.
            isDeleted = (organizer != null && organizer.contains(service.email));

            if (isDeleted || !changeItem.hasFlag(3)) {
                changeItem.setMeetingRequest((MeetingRequest)null);
                request = null;
            }
        }

        SyncItem item = toItem(changeItem);

        SyncMapItem mapItem = getSettings().getSyncMapItem(item.getId());

        MailMessage mail = toMailMessage(changeItem);
        item.setItemData(mail);

        if (null != mapItem) {
            if (mapItem.isDeleteFlagged()) {
                mapItem.addFlags((short) 32);
                item.setUpdateType(1);
            } else {
                item.setUpdateType(2);
            }
        }
        else {
            item.setUpdateType(1);
        }

        // Hands the item to the transport before posting any notification.
        getTransport().openSession(null, item);

        //generate notification
        if ((null != request) && !isDeleted) {
        	String mailsubject = request.getSubject();

            // Built from the request's subject and the email's local and server ids.
            MeetingNotification mailInfo = new MeetingNotification(
            		mailsubject, changeItem.getLocalId(), changeItem.getServerId());
            mailInfo.post(Z7App.getInstance());
        }
    }

    /**
     * Clears the map entry's low eight flags, then sends a mail carrying only the unread state as
     * an update (type 2).
     */
    private void handleUpdatedFlags(EmailFlags changedItem) {
        SyncItem item = toItem(changedItem);
        clearDeletedFlags(changedItem);

        item.setItemData(createMailFromFlags(changedItem));
        item.setUpdateType(2);

        getTransport().openSession(null, item);
    }

    /**
     * A null address becomes a MailAddress whose address is the text address missing. Empty name
     * or address parts are left unset, and names are quoted where RFC 822 requires it, for example
     * a name containing a comma.
     */
    private static MailAddress toMailAddress(EmailAddress address) {
        MailAddress mailAddress = new MailAddress();
        if (address != null) {
            if (!isEmpty(address.getName())) {
                mailAddress.setDisplayName(Rfc822Token.quoteNameIfNecessary(address.getName()));
            }
            if (!isEmpty(address.getAddress())) {
                mailAddress.setAddress(address.getAddress());
            }
        } else {
            mailAddress.setAddress("address missing");
        }
        return mailAddress;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Sends a delete (type 3), and only afterwards removes the server key from the helper, so
     * clearDeletedFlags runs while the mapping still exists.
     */
    private void handleDeleted(ServerItem changedItem) {

        SyncItem item = toItem(changedItem);
        clearDeletedFlags(changedItem);

        item.setUpdateType(3);


        getTransport().openSession(null, item);

        helper.removeByServerKey(changedItem.getServerId());
    }



    /**
     * Removes bits 1 through 128 (1 shifted by 0 to 7) one at a time, leaving higher bits set.
     * Does nothing when there is no map entry.
     */
    private void clearDeletedFlags(ServerItem changedItem) {
        int localId = helper.getLocalKeyForServerKey(changedItem.getServerId());
        SyncMapItem mapItem = getSettings().getSyncMapItem(localId);

        if(mapItem != null) {
           short flag = 1;

           for(int i = 0; i<8 ; i++){
             short status = (short)(flag<<i);
             mapItem.removeFlags(status);
           }
        }
    }

    /**
     * A null list adds nothing. An entry is kept only when its address text is non-empty, so a
     * null entry, which carries the placeholder text, is still added.
     */
    private void addRecipients(MailMessage mail, EmailAddress[] addresses, int recipientType) {
        if ( addresses == null ) {
            return;
        }

        for ( EmailAddress address : addresses ) {
            MailAddress mailAddress = toMailAddress(address);
            if ( mailAddress.getAddress().length() != 0 ) {
                mail.setRecipient(recipientType, mailAddress);
            }
        }
    }


    /**
     * Fills a one-element array with the message's local id, then maps that id to a server key
     * through the helper.
     */
    public String resolveServerKey(SyncMessage message) {
        int[] localId = new int[1];
        getSettings().lookupItemId(message, localId);
        return helper.getServerKey(localId[0]);
    }

    /**
     * The server key of the mail with this local id (its row in the email provider, as a reply's
     * original id names it), null when the mail is not mapped.
     */
    public String getServerKeyById(int localId) {
        SyncMapItem mapItem = getPersistence().getSyncMapItem(localId);

        if(mapItem == null){
        	return null;
        } else {
        	return resolveServerKey(mapItem.getNativeKey());
        }
    }

    /**
     * The server key of the folder of the mail with this local id, null when it is not mapped.
     */
    public String getClientKeyById(int localId) {
        SyncMapItem mapItem = getPersistence().getSyncMapItem(localId);

        if(mapItem == null){
        	return null;
        } else {
        	return getServerKeyForItem((SyncItemIdentifier) mapItem.getNativeKey());
        }
    }

    /**
     * The server key of the folder the mail is in.
     */
    public String getServerKeyForItem(SyncItemIdentifier identifier) {
        SyncMessage message = new FolderIdentifier(identifier.getFolderId(), 0);
        return resolveServerKey(message);
    }

    /**
     * Parses the map entry's native key description as an integer. Returns -1 when there is no
     * entry or the text is not a number.
     */
    public int getRemoteId(int localId) {
        int retval = -1;

        SyncMapItem item = getPersistence().getSyncMapItem(localId);
        if ( null != item ) {
            String key = item.getNativeKey().getDescription();
            try {
                retval = Integer.valueOf(key);
            } catch ( NumberFormatException ex ) {
                // Should be an integer.
            }
        }

        return retval;
    }

    public MailMessage findMailByItem(SyncItemIdentifier identifier) {
        MailMessage mail = getMailByItem(identifier);
        return findExistingMail(mail);
    }

    /**
     * Follows a mail's original message id to the replied-to mail, turning the local id into a
     * remote id and loading by that id. Returns null for a null mail, for a mail without an
     * original id, or when no numeric mapping exists.
     */
    public MailMessage findExistingMail(MailMessage mail) {
        if ( null != mail && mail.hasOriginalMsgId()) {
            int reply = getRemoteId(mail.getOriginalMsgId());
            if ( reply >= 0 ) {
                mail = getMailById(reply);
            } else {
                mail = null;
            }
        } else {
            mail = null;
        }

        return mail;
    }

    public MailMessage getMailByItem(SyncItemIdentifier identifier) {
        // The identifier's getIntId2 value is used as the mail's id in persistence.
        return getMailById(identifier.getIntId2());
    }

    public MailMessage getMailById(int messageId) {
        return getPersistence().getMail(messageId);
    }

    /**
     * Returns the inherited key mapper helper.
     */
    public KeyMapper typeCode() {
        return helper;
    }
}
