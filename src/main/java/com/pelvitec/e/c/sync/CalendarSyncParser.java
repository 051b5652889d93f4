/*
 * Converts calendar events between CalendarEvent objects and WBXML for the sync walk that
 * AbstractSyncParser drives. On reading, parseBatch sends each add, delete and change element into
 * SyncContent. parseEvent fills each event, using helpers for attendees, body, categories,
 * recurrence and exceptions, and parseRequest records per-item status replies in the response's
 * SyncResponses. On writing, writeBatch emits adds, deletes and changes in that order, and
 * writeEvent serialises properties, exceptions and attendees. The protocol version chosen in the
 * constructor decides how descriptions and locations are encoded and whether organizer fields are
 * sent on adds.
 */
package com.pelvitec.e.c.sync;

import android.text.TextUtils;

import com.pelvitec.eas.model.BasicResponse;
import com.pelvitec.eas.model.ClientIdResponse;
import com.pelvitec.eas.model.ServerItem;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncResponses;
import com.pelvitec.calendar.Attendee;
import com.pelvitec.calendar.CalendarEvent;
import com.pelvitec.calendar.CalendarException;
import com.pelvitec.calendar.Relationship;
import com.pelvitec.calendar.StringKey;
import com.pelvitec.wbxml.WbxmlWriter;
import com.pelvitec.util.text.CalendarFormat;
import com.pelvitec.util.text.TextUtils2;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class CalendarSyncParser extends AbstractSyncParser {

    public static final Double VERSION_2_5 = Double.valueOf("2.5");
    public static final Double VERSION_12_0 = Double.valueOf("12.0");
    public static final Double VERSION_DEFAULT = VERSION_12_0;

    /**
     * Set once in the constructor and read only by the writing methods. Comparisons unbox the
     * Double, so for example 2.5 < 12.0 selects the older encodings.
     */
    private Double protocolVersion;

    /**
     * Only the exact strings "12.0" and "2.5" are recognised; anything else, including null, keeps
     * the default 12.0.
     */
    public CalendarSyncParser(String protocolVersionStr) {
        protocolVersion = VERSION_DEFAULT;

        if ("12.0".equals(protocolVersionStr)) {
            protocolVersion = VERSION_12_0;
        } else if ("2.5".equals(protocolVersionStr)) {
            protocolVersion = VERSION_2_5;
        }
    }

    @Override
    public void parseBatch(SyncContent syncRequest) throws IOException {
        // Children 7, 9 and 8 go to parseAdd, parseDelete and parseChange. The same codes 7 and 8
        // inside tag 6 are read by parseRequest instead, so the enclosing tag decides which method
        // handles them.
        while (nextTag(22) != 3) {
            if (currentTag == 7) {
                parseAdd(syncRequest);
            } else if (currentTag == 9) {
                parseDelete(syncRequest);
            } else if (currentTag == 8) {
                parseChange(syncRequest);
            } else {
                skipTag();
            }
        }
    }

    /**
     * Builds one event per tag-7 element. Tag 13 supplies the server id and creates the event, and
     * tag 29 fills it through parseEvent, so tag 13 must come before tags 29 and 18 for the event
     * to exist when they are read.
     */
    void parseAdd(SyncContent content) throws IOException {
        CalendarEvent item = null;

        while (nextTag(7) != 3) {
            switch (currentTag) {
                case 13:
                    item = new CalendarEvent(readText());
                    // The content's collection id is the default parent; a later tag 18 replaces it.
                    item.setParentId(content.getCollectionId());
                    break;
                case 29:
                    parseEvent(item);
                    break;
                case 18:
                    item.setParentId(readText());
                    break;
                default:
                    skipTag();
            }
        }

        // The event is added only after the whole element has been read, so it includes every
        // property found in the element.
        content.addNewItem(item);
    }

    /**
     * Only server ids are collected. Each tag 13 inside the element adds one id, so one element
     * can list several deletions.
     */
    void parseDelete(SyncContent content) throws IOException {
        while (nextTag(9) != 3) {
            switch (currentTag) {
                case 13:
                    content.addDeletedServerId(readText());
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * Unlike parseAdd, this sets no parent id, so a changed event carries only its server id and
     * the fields found in tag 29.
     */
    void parseChange(SyncContent content) throws IOException {
        CalendarEvent item = null;

        while (nextTag(8) != 3) {
            switch (currentTag) {
                case 13:
                    String serverId = readText();
                    item = new CalendarEvent(serverId);
                    break;
                case 29:
                    parseEvent(item);
                    break;
                default:
                    skipTag();
            }
        }

        content.addUpdatedItem(item);
    }

    /**
     * Reads per-item replies into the response's SyncResponses. Tag 7 becomes a ClientIdResponse
     * through parseFolderInfo, and tag 8 becomes a BasicResponse through parseExceptionInfo.
     */
    @Override
    public void parseRequest(SyncResponse sync) throws IOException {
        SyncResponses responses = sync.getChanges();

        while (nextTag(6) != 3) {
            if (currentTag == 7) {
                parseFolderInfo(responses);
            } else if (currentTag == 8) {
                parseExceptionInfo(responses);
            } else {
                skipTag();
            }
        }
    }

    /**
     * Each tag-7 element yields one ClientIdResponse with client id (tag 12), server id (tag 13)
     * and status (tag 14). Absent tags leave those fields unset, and the response is added even
     * when every field is absent.
     */
    public void parseFolderInfo(SyncResponses responses) throws IOException {
        ClientIdResponse clientIdResponse = new ClientIdResponse();

        while (nextTag(7) != 3) {
            switch (currentTag) {
                case 12:
                    clientIdResponse.setClientId(readText());
                    break;
                case 13:
                    clientIdResponse.setServerId(readText());
                    break;
                case 14:
                    clientIdResponse.setStatus(readInt());
                    break;
                default:
                    skipTag();
            }
        }

        responses.addAdd(clientIdResponse);
    }

    /**
     * Follows the same pattern as parseFolderInfo for tag 8, but holds only a server id and a
     * status, with no client id.
     */
    public void parseExceptionInfo(SyncResponses responses) throws IOException {
        BasicResponse basicResponse = new BasicResponse();

        while (nextTag(8) != 3) {
            switch (currentTag) {
                case 13:
                    basicResponse.setServerId(readText());
                    break;
                case 14:
                    basicResponse.setStatus(readInt());
                    break;
                default:
                    skipTag();
            }
        }

        responses.addChange(basicResponse);
    }

    /**
     * Reads the children of tag 29 into the given event. A repeated scalar tag overwrites the
     * earlier value, while categories and attendees go through add methods.
     */
    public void parseEvent(CalendarEvent event) throws IOException {
        while (nextTag(29) != 3) {
            switch (currentTag) {
                case 261:
                    // The text is decoded by CalendarFormat.parseTimeZone, and
                    // writeEventProperties encodes it back with formatTimeZone.
                    event.setTimezone(CalendarFormat.parseTimeZone(readText()));
                    break;
                case 262:
                    event.setAllDayEvent(readInt());
                    break;
                case 263:
                    parseAttendees(event);
                    break;
                case 267:
                    // EAS 2.5 format
                    event.setDescription(readText());
                    break;
                case 1098:
                    // EAS 12+ format
                    event.setDescription(parseBody());
                    break;
                case 269:
                    event.setBusyStatus(readInt());
                    break;
                case 270:
                    event.addCategories(parseCategories());
                    break;
                case 273:
                    // Times arrive as text and are stored as epoch milliseconds through
                    // TextUtils2.parseMillis.
                    event.setDtStamp(TextUtils2.parseMillis(readText()));
                    break;
                case 274:
                    event.setEndTime(TextUtils2.parseMillis(readText()));
                    break;
                case 276:
                    addOrganizer(event, null, null);
                    // Exceptions copy the event's subject, description, location and sensitivity
                    // as they stand at this point. So only values that come before tag 276 in the
                    // stream are inherited.
                    parseExceptions(event);
                    break;
                case 279:
                    event.setLocation(readText());
                    break;
                case 280:
                    event.setMeetingStatus(readInt());
                    break;
                case 281:
                    event.setOrganizerEmail(readText());
                    break;
                case 282:
                    event.setOrganizerName(readText());
                    break;
                case 283:
                    // parseRecurrence consumes the whole tag-283 element. A null result leaves the
                    // event's recurrence as it was.
                    String recurrence = parseRecurrence();
                    if (recurrence != null) {
                        event.setRecurrence(recurrence);
                    }
                    break;
                case 292:
                    event.setReminder(readInt());
                    break;
                case 293:
                    event.setSensitivityLevel(readInt());
                    break;
                case 294:
                    event.setSubject(readText());
                    break;
                case 295:
                    event.setStartTime(TextUtils2.parseMillis(readText()));
                    break;
                case 296:
                    event.setUid(readText());
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    /**
     * Only tag-275 children become exceptions, each appended to the event by parseExceptionEvent.
     */
    private void parseExceptions(CalendarEvent event) throws IOException {
        while (nextTag(276) != 3) {
            switch (currentTag) {
                case 275:
                    parseExceptionEvent(event);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    /**
     * Creates the exception on the event first and seeds it from the parent, so a field absent
     * from the exception element keeps the parent's value. For example, an exception that carries
     * only a new start time keeps the parent's subject.
     */
    private void parseExceptionEvent(CalendarEvent event) throws IOException {
        CalendarException exception = event.addException();
        exception.setSubject(event.getSubject());
        exception.setDescription(event.getDescription());
        exception.setLocation(event.getLocation());
        exception.setSensitivity(event.getSensitivity());

        while (nextTag(275) != 3) {
            switch (currentTag) {
                case 262:
                    exception.setAllDayEvent(readInt());
                    break;
                case 267:
                    // EAS 2.5 format
                    exception.setDescription(readText());
                    break;
                case 1098:
                    exception.setDescription(parseBody());
                    break;
                case 269:
                    exception.setBusyStatus(readInt());
                    break;
                case 277:
                    // Empty text is ignored. Otherwise Integer.valueOf parses it, and non-numeric
                    // text throws NumberFormatException out of the parse.
                    String t = readText();
                    if (t != null && t.length() > 0) {
                        exception.setDeleted(Integer.valueOf(t));
                    }
                    break;
                case 273:
                    exception.setDtStamp(TextUtils2.parseMillis(readText()));
                    break;
                case 274:
                    exception.setEndTime(TextUtils2.parseMillis(readText()));
                    break;
                case 278:
                    exception.setExceptionStartTime(TextUtils2.parseMillis(readText()));
                    break;
                case 280:
                    // Tag 280 is stored as the exception's event status, which writeExceptionItem
                    // later checks for the value 2.
                    t = readText();
                    if (t != null && t.length() > 0) {
                        exception.setEventStatus(Integer.valueOf(t));
                    }
                    break;
                case 279:
                    exception.setLocation(readText());
                    break;
                case 283:
                    String recurrence = parseRecurrence();
                    // Unlike the event path, an empty recurrence string is ignored here as well as
                    // null.
                    if (recurrence != null && recurrence.length() > 0) {
                        exception.setRecurrence(recurrence);
                    }
                    break;
                case 292:
                    exception.setReminder(readInt());
                    break;
                case 293:
                    exception.setSensitivity(readInt());
                    break;
                case 294:
                    exception.setSubject(readText());
                    break;
                case 295:
                    exception.setStartTime(TextUtils2.parseMillis(readText()));
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    private void addOrganizer(CalendarEvent event, String organizerName, String organizerEmail) {
        if (organizerName != null || organizerEmail != null) {
            Attendee organizer = new Attendee();

            if (organizerName != null) {
                organizer.setName(organizerName);
            }

            if (organizerEmail != null) {
                organizer.setEmail(organizerEmail);
            }

            organizer.setRelationship(Relationship.RELATIONSHIP_ORGANIZER);
            organizer.setType(Integer.valueOf(1));
            organizer.setStatus(Integer.valueOf(3));
        }
    }

    /**
     * Each tag-264 child becomes one attendee, added to the event in stream order.
     */
    private void parseAttendees(CalendarEvent event) throws IOException {
        while (nextTag(263) != 3) {
            switch (currentTag) {
                case 264:
                    event.addAttendee(parseAttendee());
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    private Attendee parseAttendee() throws IOException {
        Attendee attendee = new Attendee();

        while (nextTag(264) != 3) {
            switch (currentTag) {
                case 265:
                    attendee.setEmail(readText());
                    break;
                case 266:
                    attendee.setName(readText());
                    break;
                case 297:
                    attendee.setStatus(readInt());
                    break;
                case 298:
                    int type;

                    // Types 1 and 2 are kept as they are; any other value, e.g. 0 or 5, is stored
                    // as 3.
                    switch (readInt()) {
                        case 1:
                            type = 1;
                            break;
                        case 2:
                            type = 2;
                            break;
                        default:
                            type = 3;
                            break;
                    }

                    attendee.setType(type);
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        // Set after the loop, so every parsed attendee gets the attendee relationship whatever its
        // tags held.
        attendee.setRelationship(Relationship.RELATIONSHIP_ATTENDEE);

        return attendee;
    }

    /**
     * Returns the text of the last tag-1099 child, or an empty string when there is none, so the
     * result is never null. For example, "a\r\nb" becomes "a\nb".
     */
    private String parseBody() throws IOException {
        String body = null;
        while (nextTag(1098) != 3) {
            switch (currentTag) {
                case 1099:
                    body = readText();
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        if (body == null) {
            body = "";
        } else {
            // Replace CRLF if present.
            body = body.replace("\r\n", "\n");
        }

        return body;
    }

    /**
     * Wraps each tag-271 text in a StringKey, and writeEventProperties casts the elements back to
     * StringKey when writing.
     */
    private Set parseCategories() throws IOException {
        Set categories = new HashSet();
        while (nextTag(270) != 3) {
            switch (currentTag) {
                case 271:
                    categories.add(new StringKey(readText()));
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        return categories;
    }

    /**
     * Each numeric field stays -1, and until stays null, when its tag is absent.
     * CalendarFormat.formatRecurrence then turns the collected values into the recurrence string.
     */
    private String parseRecurrence() throws IOException {
        int recType = -1;
        String until = null;
        int occurrences = -1;
        int week = -1;
        int dow = -1;
        int moy = -1;
        int dom = -1;
        int interval = -1;

        while (nextTag(283) != 3) {
            switch (currentTag) {
                case 284:
                    recType = readInt();
                    break;
                case 285:
                    until = readText();
                    break;
                case 286:
                    occurrences = readInt();
                    break;
                case 287:
                    interval = readInt();
                    break;
                case 288:
                    dow = readInt();
                    break;
                case 289:
                    dom = readInt();
                    break;
                case 290:
                    week = readInt();
                    break;
                case 291:
                    moy = readInt();
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        return CalendarFormat.formatRecurrence(recType, occurrences, interval, dow, dom, week, moy, until);
    }

    /**
     * Writes one tag-22 element holding adds, then deletes, then changes. Each add or change opens
     * tag 7 or 8 here and relies on writeEvent to close it, while each delete closes its own tag 9
     * at once.
     */
    @Override
    public void writeBatch(WbxmlWriter s, SyncContent content) throws IOException {
        s.startTag(22);
        List<CalendarEvent> newItems = content.getNewItems();

        for (CalendarEvent item : newItems) {
            String uid = item.getUid();

            // A new item without a uid gets a random UUID. That value is written both as the
            // client id (tag 12) and, through writeEventProperties, as tag 296, and the item
            // itself is not updated with it.
            if (uid == null) {
                uid = UUID.randomUUID().toString();
            }

            s.startTag(7).writeTag(12, uid);

            writeEvent(s, item, uid);
        }

        List<ServerItem> deletedItems = content.getDeletedItems();

        for (ServerItem item : deletedItems) {
            s.startTag(9).writeTag(13, item.getServerId()).endTag();
        }

        List<CalendarEvent> updatedItems = content.getUpdatedItems();

        for (CalendarEvent item : updatedItems) {
            s.startTag(8).writeTag(13, item.getServerId());

            // Changes pass the item's own uid, so when that uid is null, tag 296 is left out for
            // the change.
            writeEvent(s, item, item.getUid());
        }

        s.endTag();
    }

    private void writeEvent(WbxmlWriter s, CalendarEvent item, String uid) throws IOException {
        s.startTag(29);
        writeEventProperties(item, uid, s);
        writeExceptions(s, item);
        writeAttendees(item, s);
        // The second endTag closes the tag 7 or 8 opened by writeBatch, so writeEvent must be
        // called right after that tag is opened.
        s.endTag().endTag();
    }

    /**
     * Tag 276 is opened lazily on the first exception and closed only if it was opened, so an
     * event with no exceptions writes nothing here.
     */
    private void writeExceptions(WbxmlWriter s, CalendarEvent item) throws IOException {
        Iterable<CalendarException> exceptions = item.getExceptions();
        boolean first = true;

        for (CalendarException ex : exceptions) {
            if (first) {
                s.startTag(276);
                first = false;
            }

            s.startTag(275);
            writeExceptionItem(ex, s);
            s.endTag();
        }

        if (!first) {
            s.endTag();
        }
    }

    private void writeEventProperties(CalendarEvent event, String uid, WbxmlWriter writer) throws IOException {
        // An event without a server id is treated as an add, and under 2.5 this suppresses the
        // organizer email and name.
        boolean isAdd = event.getServerId() == null;

        TimeZone tz = event.getTimezone();

        // Falls back to the default TimeZone, so tag 261 is always written.
        if (tz == null) {
            tz = TimeZone.getDefault();
        }

        writer.writeTag(261, CalendarFormat.formatTimeZone(tz));

        boolean allDayEvent = false;
        Integer allDay = event.getAllDayEvent();
        // Only an all-day value of exactly 1 counts; null or any other value writes "0".
        if (allDay != null && allDay.equals(1)) {
            allDayEvent = true;
        }

        writer.writeTag(262, allDayEvent ? "1" : "0");

        // With no end time the end is start plus 3,600,000 ms, e.g. a start of 1,000,000 gives an
        // end of 4,600,000.
        long start = event.getStartTime();
        long end = event.getEndTime() == null ? start + 60 * 60 * 1000 : event.getEndTime(); // Default to an hour.

        writer.writeTag(295, CalendarFormat.formatMillis(start));
        writer.writeTag(274, CalendarFormat.formatMillis(end));
        // The stamp is the time of writing, not any stamp read earlier.
        writer.writeTag(273, CalendarFormat.formatMillis(System.currentTimeMillis()));

        String location = event.getLocation();

        if (!TextUtils.isEmpty(location)) {
            // Before 12.0 the location is sent with CRLF line endings through TextUtils2.toCrlf;
            // from 12.0 on it is sent unchanged.
            writer.writeTag(279, protocolVersion < VERSION_12_0 ? TextUtils2.toCrlf(location)
                    : location);
        }

        // The subject is always written, as an empty string when it is missing or empty.
        String subject = event.getSubject();
        if (subject != null && subject.length() > 0) {
            writer.writeTag(294, subject);
        } else {
            writer.writeTag(294, "");
        }

        // Sensitivity defaults to 0 when unset.
        Integer sensitivity = event.getSensitivityLevel();
        if (sensitivity != null) {
            writer.writeTag(293, sensitivity.intValue());
        } else {
            writer.writeTag(293, 0);
        }

        String description = event.getDescription();

        if (description == null) {
            description = "";
        }

        // From 12.0 on, the description is wrapped in tag 1098 with tag 1094 set to "1" and the
        // text in tag 1099, the layout parseBody reads. Older versions send tag 267 with CRLF
        // endings. An empty description is still written.
        if (protocolVersion >= VERSION_12_0) {
            writer.startTag(1098);
            writer.writeTag(1094, "1");
            writer.writeTag(1099, description);
            writer.endTag();
        } else {
            writer.writeTag(267, TextUtils2.toCrlf(description));
        }

        // The organizer email is sent for 12.0 and later, or for changes under 2.5, and empty
        // addresses are skipped.
        if (protocolVersion >= VERSION_12_0 || !isAdd) {
            String organizerEmail = event.getOrganizerEmail();

            if (organizerEmail != null && organizerEmail.length() > 0) {
                writer.writeTag(281, organizerEmail);
            }
        }

        String rrule = event.getRecurrence();
        if (rrule != null) {
            // The start time is passed along with the stored rule so that CalendarFormat can write
            // the recurrence tags.
            CalendarFormat.writeRecurrence(rrule, start, writer);
        }

        if (event.getCategories().size() > 0) {
            writer.startTag(270);

            for (Object stringKeyObj : event.getCategories()) {
                StringKey stringKey = (StringKey) stringKeyObj;
                writer.writeTag(271, stringKey.getValue());
            }

            writer.endTag();
        }

        Integer reminder = event.getReminder();
        if (reminder != null) {
            writer.writeTag(292, reminder.toString());
        }

        if (uid != null) {
            writer.writeTag(296, uid);
        }

        Integer busyStatus = event.getBusyStatus();

        // Busy status defaults to 2 when unset, so tag 269 is always present.
        if (busyStatus == null) {
            busyStatus = Integer.valueOf(2);
        }

        writer.writeTag(269, Integer.toString(busyStatus.intValue()));

        Integer meetingStatus = event.getMeetingStatus();
        if (meetingStatus != null) {
            writer.writeTag(280, String.valueOf(meetingStatus));
        }

        String organizerName = event.getOrganizerName();

        // Uses the same version and add rule as the organizer email, but here any non-null name is
        // written, even an empty one.
        if (protocolVersion >= VERSION_12_0 || !isAdd) {
            if (organizerName != null) {
                writer.writeTag(282, organizerName);
            }
        }
    }

    /**
     * Mirrors writeEventProperties for a single exception. Subject and description are written
     * only when non-empty, and times only when a start time is set.
     */
    private void writeExceptionItem(CalendarException item, WbxmlWriter s) throws IOException {
        boolean allDay = false;

        Integer allDayInt = item.getAllDayEvent();
        if (allDayInt != null && allDayInt.equals(1)) {
            allDay = true;
        }

        s.writeTag(262, allDay ? "1" : "0");

        if (item.getStartTime() != null) {
            long start = item.getStartTime();
            long end = start + 60 * 60 * 1000; // Default to an hour; replaced by the end time if set.

            if (item.getEndTime() != null) {
                end = item.getEndTime();
            }

            // For all-day exceptions, start and end are shifted through CalendarFormat.toTimeZone
            // with the default TimeZone before formatting. Timed exceptions are written as stored.
            if (allDay) {
                TimeZone tz = TimeZone.getDefault();
                start = CalendarFormat.toTimeZone(start, tz);
                end = CalendarFormat.toTimeZone(end, tz);
            }

            s.writeTag(295, CalendarFormat.formatMillis(start));
            s.writeTag(274, CalendarFormat.formatMillis(end));
            s.writeTag(273, CalendarFormat.formatMillis(System.currentTimeMillis()));
        }

        String location = item.getLocation();

        if (!TextUtils.isEmpty(location)) {
            s.writeTag(279, protocolVersion < VERSION_12_0 ? TextUtils2.toCrlf(location) : location);
        }

        String subject = item.getSubject();
        if (subject != null && subject.length() > 0) {
            s.writeTag(294, subject);
        }

        Integer sensitivity = item.getSensitivity();
        if (sensitivity != null) {
            s.writeTag(293, sensitivity.intValue());
        } else {
            s.writeTag(293, 0);
        }

        String description = item.getDescription();

        if (description != null && description.length() > 0) {
            if (protocolVersion >= VERSION_12_0) {
                s.startTag(1098);
                s.writeTag(1094, "1");
                s.writeTag(1099, description);
                s.endTag();
            } else {
                s.writeTag(267, TextUtils2.toCrlf(description));
            }
        }

        // The original instance start goes in tag 278, the tag that parseExceptionEvent reads back
        // into exceptionStartTime.
        Long deletedDate = item.getExceptionStartTime();

        if (deletedDate != null) {
            s.writeTag(278, CalendarFormat.formatMillis(deletedDate.longValue()));
        }

        Integer deleted = item.getDeleted();
        // Tag 277 is written as "1" when deleted is 1 or the event status is 2. Otherwise the tag
        // is left out and is never written as 0.
        boolean isDeleted = deleted != null && deleted.intValue() == 1;
        Integer status = item.getEventStatus();
        boolean isCanceled = status != null && status.equals(2);

        if (isDeleted || isCanceled) {
            s.writeTag(277, "1");
        }
    }

    private void writeAttendees(CalendarEvent event, WbxmlWriter s) throws IOException {
        Iterable<Attendee> attendees = event.getAttendees();

        // Checked first so that tag 263 is opened only when there is at least one attendee.
        if (attendees.iterator().hasNext()) {
            s.startTag(263);
            for (Attendee attendee : attendees) {
                s.startTag(264);

                String email = attendee.getEmail();
                String name = attendee.getName();

                // A missing name falls back to the email, so tag 266 then carries the address.
                if (name == null) {
                    name = email;
                }

                s.writeTag(266, name);
                s.writeTag(265, email);

                Integer status = attendee.getStatus();
                if (status != null) {
                    s.writeTag(297, status.intValue());
                }

                Integer type = attendee.getType();
                // An attendee without a type gets "1" on 12.0 and later, and no tag 298 under 2.5.
                if (type != null) {
                    s.writeTag(298, type.intValue());
                } else if (protocolVersion >= VERSION_12_0) {
                    s.writeTag(298, "1");
                }

                s.endTag();
            }

            s.endTag();
        }
    }
}
