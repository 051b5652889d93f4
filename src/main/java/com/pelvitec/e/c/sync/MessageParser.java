/*
 * Turns WBXML message elements into EmailMessage objects, reading from a WbxmlReader it shares
 * with its caller. parseMessage walks one item element until its end tag, filling ids and handing
 * property containers to parseProperties. That method dispatches to helpers for bodies,
 * attachments, follow-up flags and meeting details, each looping until a given end tag, so the
 * reader is left where the caller continues. Calendar dates go through the UTC SimpleDateFormat,
 * while the received time uses parseIsoTimestamp.
 */
package com.pelvitec.e.c.sync;

import com.pelvitec.eas.model.EmailAddress;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.calendar.InstanceType;
import com.pelvitec.calendar.MeetingRequest;
import com.pelvitec.wbxml.WbxmlReader;
import com.pelvitec.util.text.CalendarFormat;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MessageParser {
    private WbxmlReader reader;
    /**
     * Each parser owns its own SimpleDateFormat, which is not thread-safe, so one instance should
     * not be used from several threads.
     */
    private DateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public MessageParser(WbxmlReader reader) {
        // The zone is fixed here so every parseDate reads its text as UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.reader = reader;
    }

    /**
     * parentId is only a default: a tag 18 inside the element replaces it, so batch items get the
     * collection id unless they name their own parent.
     */
    public EmailMessage parseMessage(int ending, String parentId) throws IOException, ParseException {
        EmailMessage message = new EmailMessage();
        message.setParentId(parentId);

        // 3 marks the end of the enclosing tag
        while (reader.nextTag(ending) != 3) {
            switch(reader.currentTag) {
                case 29:
                // Both tags are property containers; the opening tag is passed on as the end
                // marker for parseProperties.
                case 1291:
                    parseProperties(message, reader.currentTag);
                    break;

                case 18:
                    message.setParentId(reader.readString());
                    break;
                    
                case 13:
                    message.setServerId(reader.readString());
                    break;

                default:
                    reader.skipTag();
            }
        }

        return message;
    }

    public EmailMessage parseMessage(int ending)
            throws IOException, ParseException {
        return parseMessage(ending, null);
    }

    private void parseProperties(EmailMessage message, int ending)
            throws IOException, ParseException {
        // Gathered across every attachment container in this properties element, and set on the
        // message only when at least one attachment passed parseAttachment's checks.
        ArrayList<SyncItem> attachments = new ArrayList<SyncItem>();
        while (reader.nextTag(ending) != 3) {
            switch (reader.currentTag) {
                case 134:
                case 1102:
                    parseAttachments(attachments);
                    break;
                case 140:
                    message.setText(reader.readString());
                    break;
                case 141:
                    // parseBody may also set this when its body is truncated; whichever runs later
                    // wins.
                    message.setMissingBodySize(reader.readInt());
                    break;
                case 143:
                    // parseIsoTimestamp reads fixed positions, so a missing millisecond part or
                    // suffix is not rejected here.
                    message.setTimeStamp(parseIsoTimestamp(reader.readString()));
                    break;
                case 146:
                    message.setImportance(reader.readInt());
                    break;
                case 147:
                    // A meeting request adds flag 1 and a cancellation adds flag 2; any other
                    // class adds no flag.
                    String messageClass = reader.readString();
                    if ("IPM.Schedule.Meeting.Request".equals(messageClass)) {
                        message.addFlags(1);
                    } else if ("IPM.Schedule.Meeting.Canceled".equals(messageClass)) {
                        message.addFlags(2);
                    }
                    break;
                case 148:
                    message.setSubject(reader.readString());
                    break;
                case 149:
                    // Only the value 1 counts as read; every other integer gives unread.
                    message.setRead(reader.readInt() == 1);
                    break;
                case 150:
                    message.setTo(EmailAddress.parseAddresses(reader.readString()));
                    break;
                case 151:
                    message.setCc(EmailAddress.parseAddresses(reader.readString()));
                    break;
                case 152:
                    // Only the first sender address is kept, and its address string also becomes
                    // the display name; a null or empty result leaves both unset.
                    EmailAddress[] addresses = EmailAddress.parseAddresses(reader.readString());
                    if ((addresses != null) && (addresses.length > 0)) {
                        message.setDisplayName(addresses[0].getAddress());
                        message.setFrom(addresses[0]);
                    }
                    break;
                case 153:
                    message.setReplyTo(EmailAddress.parseAddresses(reader.readString()));
                    break;
                case 162:
                    parseCalendarDetails(message);
                    break;
                case 186:
                    message.setFavorite(parseFlag());
                    break;
                case 1098:
                    parseBody(message);
                    break;
                default:
                    reader.skipTag();
            }
        }
        int nAttachments = attachments.size();
        if (nAttachments > 0) {
            message.setAttachments(attachments);
        }
    }
    
    private void parseCalendarDetails(EmailMessage message)
            throws IOException, ParseException {
        MeetingRequest request = new MeetingRequest();
        while (reader.nextTag(162) != 3) {
            switch (reader.currentTag) {
                case 155:
                    skip();
                    break;
                case 157:
                    request.setDtStamp(parseDate(reader.readString()));
                    break;
                case 158:
                    request.setEndTime(parseDate(reader.readString()));
                    break;
                case 159:
                    request.setInstanceType(InstanceType.fromCode(reader.readInt()));
                    break;
                case 160:
                    request.setBusyStatus(reader.readInt());
                    break;
                case 161:
                    request.setLocation(reader.readString());
                    break;
                    
                case 167:
                	parseRecurrence(request);
                	break;
                	
                case 178:
                    request.setSensitivityLevel(reader.readInt());
                    break;
                case 163:
                    String organizerEmail = reader.readString();
                    request.setOrganizer(organizerEmail);
                    break;
                case 165:
                    request.setReminder(reader.readInt());
                    break;
                case 166:
                    request.setResponseRequested(reader.readInt());
                    break;
                case 177:
                    request.setStartTime(parseDate(reader.readString()));
                    break;
                case 180:
                	request.setUid(CalendarFormat.decodeUid(reader.readString()));
                	break;
                case 179:
                	request.setTimeZone(CalendarFormat.decodeTimeZone(reader.readString()));
                	break;
                default:
                    reader.skipTag();
            }
        }

        // Only a subject already read, meaning tag 148 appeared before tag 162, is copied into the
        // request.
        if (message.getSubject() != null) {
            request.setSubject(message.getSubject());
        }
        message.setMeetingRequest(request);
    }
    
    /**
     * Requires the full pattern with milliseconds and a literal Z; text without the millisecond
     * part throws ParseException.
     */
    private long parseDate(String string) throws ParseException {
		return dateFormat.parse(string).getTime();
    }

    /**
     * Consumes every child of tag 155 so its contents are ignored.
     */
    private void skip() throws IOException {
    	while (reader.nextTag(155) != 3) {
    		reader.skipTag();
    	}
    }

    /**
     * Returns true only when child 187 holds 2, the value SyncRequestWriter writes for a favorite;
     * an empty flag element gives false.
     */
    private Boolean parseFlag() throws IOException {
		Boolean complete = false;
        while (reader.nextTag(186) != 3) {
            switch (reader.currentTag) {
                case 187:
                    complete = reader.readInt() == 2;
                    break;
                default:
                	reader.skipTag();
            }
        }
        return complete;
	}

    /**
     * The text defaults to empty and is always stored, replacing text set earlier from tag 140. A
     * missing size is set only when tag 1101 was seen and tag 1100 is positive and differs from
     * the text length. For example, a size of 5000 with 1200 characters of text gives 3800.
     */
    private void parseBody(EmailMessage message) throws IOException {
        int truncationSize = 0;
        String text = "";
        boolean trunc = false;
        
        while (reader.nextTag(1098) != 3) {
            switch (reader.currentTag) {
                case 1094:
    				String value = reader.readString();
    				if ("2".equals(value)) {
        				 // set HTML passed if the html 'value' is 2
	                    message.setHtml(true);
	                } 
                    break;
                case 1101:
                    trunc = true;
                    // Tag 1101 is only a marker; its content is skipped.
                    reader.skipTag();
                    break;
                case 1100:
                    truncationSize = reader.readInt();
                    break;
                case 1099:
                    text = reader.readString();
                    break;
                default:
                    reader.skipTag();
            }
        }
        message.setText(text);
        if (trunc && truncationSize > 0 && truncationSize != text.length()) {
        	message.setMissingBodySize(truncationSize-text.length());
        }
    }

    private void parseAttachments(ArrayList<SyncItem> attachments) throws IOException {
        while (reader.nextTag(134) != 3) {
            switch (reader.currentTag) {
                case 133:
                case 1103:
                    parseAttachment(attachments);
                    break;
                default:
                    reader.skipTag();
            }
        }
    }

    /**
     * Tag 1100 means an attachment size here, not a body truncation size as in parseBody. An
     * attachment is kept only when subject, size and sender are all present. The size must be a
     * decimal long, or Long.parseLong throws NumberFormatException.
     */
    private void parseAttachment(ArrayList<SyncItem> attachments) throws IOException {
        String sender = null, subject = null;
        String size = null;
        while (reader.nextTag(133) != 3) {
            switch (reader.currentTag) {
                case 135:
                case 1105:
                    sender = reader.readString();
                    break;
                case 136:
                case 1100:
                    size = reader.readString();
                    break;
                case 144:
                case 1104:
                    subject = reader.readString();
                    break;
                default:
                    reader.skipTag();
            }
        }

		if ((subject != null) && (size != null) && (sender != null)) {
		    SyncItem item = new SyncItem();
			// The title is always the literal base64, and setDate receives the getMimeType result
			// for the subject.
			item.setTitle("base64");
		    item.setSize(Long.parseLong(size));
		    item.setSubject(subject);
		    item.setSender(sender);
		    item.setDate(getMimeType(subject));
	
			attachments.add(item);
		}
    }

    /**
     * Builds application/ plus the lower-cased text after the last dot, so report.PDF gives
     * application/pdf. A dot only at index 0, a trailing dot or no dot gives
     * application/octet-stream. fn must not be null.
     */
    public String getMimeType(String fn) {
    	String mimeType = "application/octet-stream";
        int p = fn.lastIndexOf('.');
		if ((p > 0) && (p < fn.length()-1)) {
			String ext = fn.substring(p+1);
			mimeType = "application/" + ext.toLowerCase();
		}
		return mimeType;
    }

	/**
	 * Each tag 168 replaces the recurrence set by the one before, so only the last is kept.
	 */
	private void parseRecurrence(MeetingRequest request) throws IOException {
		while (reader.nextTag(167) != 3) {
		    switch (reader.currentTag) {
		    	case 168:
		    		String tz = parseTimeZone();
		    		request.setRecurrence(tz);
		    		break;
		    	default:
		    		reader.skipTag();
		    }
		}
	}

	/**
	 * Integer fields whose tags are absent stay -1 and an absent until stays null when passed on.
	 * The arguments follow encodeTimeZone's order, not the order in which the tags are read.
	 */
	private String parseTimeZone() throws IOException {
    	int occurrences = -1;
    	String until = null;
    	int monthOfYear = -1, weekOfMonth = -1, dayOfMonth = -1, dayOfWeek = -1, interval = -1, type = -1;
		
		while (reader.nextTag(168) != 3) {
			switch (reader.currentTag) {
				case 169:
					type = reader.readInt();
					break;
				case 170:
					until = reader.readString();
					break;
				case 171:
					occurrences = reader.readInt();
					break;
				case 172:
					interval = reader.readInt();
					break;
				case 173:
					dayOfWeek = reader.readInt();
					break;
				case 174:
					dayOfMonth = reader.readInt();
					break;
				case 175:
					weekOfMonth = reader.readInt();
					break;
				case 176:
					monthOfYear = reader.readInt();
					break;
				default:
					reader.skipTag();
			}
		}
		
		return CalendarFormat.encodeTimeZone(
				type, occurrences, interval, dayOfWeek, dayOfMonth, weekOfMonth, monthOfYear,
				until);
	}

	/**
	 * Reads fixed positions: year 0-3, month 5-6 minus 1 for Calendar's zero-based months, day
	 * 8-9, hour 11-12, minute 14-15, second 17-18. Anything after is ignored. Input shorter than
	 * 19 characters throws StringIndexOutOfBoundsException, and non-digits throw
	 * NumberFormatException.
	 */
	public static long parseIsoTimestamp(String str) {
        GregorianCalendar calendar = new GregorianCalendar(Integer.parseInt(str.substring(0,4)),
                                                            Integer.parseInt(str.substring(5,7))-1,
                                                            Integer.parseInt(str.substring(8,10)),
                                                            Integer.parseInt(str.substring(11,13)),
                                                            Integer.parseInt(str.substring(14,16)),
                                                            Integer.parseInt(str.substring(17,19)));
        // The zone is set to GMT before getTimeInMillis computes the result from the fields.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        return calendar.getTimeInMillis();
    }
}
