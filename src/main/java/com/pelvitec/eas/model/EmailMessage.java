/*
 * Builds an email from values kept in an inherited string-keyed property map and serializes it as
 * a MIME message. Setters store addresses, subject, text, flags, attachments and reply context
 * under fixed keys. writeTo reads them back in one pass: it writes the headers first, then either
 * a single base64 text part or a multipart body whose parts are separated by a generated boundary.
 * The header helpers share wrapLines, which folds long values at spaces or tabs near 76 columns.
 * writeTo mixes character output through a Writer with raw bytes written to the same buffered
 * stream, so every switch to bytes is preceded by a writer flush.
 */
package com.pelvitec.eas.model;

import com.pelvitec.calendar.MeetingRequest;
import com.pelvitec.util.text.Base64;
import com.pelvitec.util.text.HeaderEncoder;
import com.pelvitec.util.text.LineBreakOutputStream;
import com.pelvitec.util.text.StreamUtils;
import com.pelvitec.util.text.TokenType;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EmailMessage extends EmailFlags {
    /**
     * Keys under which each value lives in the inherited property map. Each getter casts the
     * stored object to the type its setter boxes, so writing another type under one of these keys
     * makes that getter throw ClassCastException.
     */
    private static final String EMAIL_FROM = "emailFrom";
    private static final String EMAIL_TO = "emailTo";
    private static final String EMAIL_CC = "emailCC";
    private static final String EMAIL_BCC = "emailBCC";
    private static final String EMAIL_REPLY_TO = "emailReplyTo";
    private static final String EMAIL_TIME_STAMP = "emailTimeStamp";
    private static final String EMAIL_SUBJECT = "emailSubject";
    private static final String EMAIL_TEXT = "emailText";
    private static final String EMAIL_HTML = "emailHtml";
    private static final String EMAIL_FLAGS = "emailFlag";
    private static final String EMAIL_LOCAL_ID = "emailLocalId";
    private static final String EMAIL_ATTACHMENTS = "emailAttachments";
    private static final String EMAIL_DISPLAY_NAME = "emailDisplayName";
    private static final String EMAIL_MEETING_REQUEST = "emailMeetingRequest";
    private static final String EMAIL_EXISTING_BODY_SIZE = "emailExistingBodySize";
    private static final String EMAIL_MISSING_BODY_SIZE = "emailMissingBodySize";
    private static final String EMAIL_ORIGINAL_MESSAGE_HEADER = "emailOriginalMessageHeader";
    private static final String EMAIL_ACTION_TYPE = "emailActionType";
    private static final String EMAIL_ORIGINAL_EMAIL = "emailOriginalEmail";

    /**
     * Indexed by getImportance() in writeTo: 0 writes low, 1 normal and 2 high, and any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] IMPORTANCE_LEVELS = new String[] {"low", "normal", "high"};

    public EmailMessage(String serverId) {
        super(serverId);
    }

    public EmailMessage() {
        super();
    }

    public void setFrom(EmailAddress from) {
        setProperty(EMAIL_FROM, from);
    }

    public EmailAddress getFrom() {
        return (EmailAddress) this.getProperty(EMAIL_FROM);
    }

    public void setTo(EmailAddress[] value) {
        setProperty(EMAIL_TO, value);
    }

    public EmailAddress[] getTo() {
        return (EmailAddress[]) this.getProperty(EMAIL_TO);
    }

    public void setCc(EmailAddress[] value) {
        setProperty(EMAIL_CC, value);
    }

    public EmailAddress[] getCc() {
        return (EmailAddress[]) this.getProperty(EMAIL_CC);
    }

    public void setBcc(EmailAddress[] value) {
        setProperty(EMAIL_BCC, value);
    }

    public EmailAddress[] getBcc() {
        return (EmailAddress[]) this.getProperty(EMAIL_BCC);
    }

    public void setReplyTo(EmailAddress[] value) {
        setProperty(EMAIL_REPLY_TO, value);
    }

    public EmailAddress[] getReplyTo() {
        return (EmailAddress[]) this.getProperty(EMAIL_REPLY_TO);
    }

    public void setDisplayName(String value) {
        setProperty(EMAIL_DISPLAY_NAME, value);
    }

    /**
     * The long is boxed to a Long, the type getTimeStamp casts back to; when it was never set,
     * getTimeStamp returns null and writeTo dates the message with the current time.
     */
    public void setTimeStamp(long value) {
        setProperty(EMAIL_TIME_STAMP, value);
    }

    public Long getTimeStamp() {
        return this.getLongProperty(EMAIL_TIME_STAMP);
    }

    public void setSubject(String value) {
        setProperty(EMAIL_SUBJECT, value);
    }

    public String getSubject() {
        return this.getStringProperty(EMAIL_SUBJECT);
    }

    /**
     * Null is stored as an empty string, so getText returns null only when setText was never
     * called. The existing body size is set to the count of UTF-16 chars, not bytes, so "héllo"
     * gives 5.
     */
    public void setText(String value) {
        if (value == null)
            value = "";

        setExistingBodySize(value.length());
        setProperty(EMAIL_TEXT, value);
    }

    public String getText() {
        return this.getStringProperty(EMAIL_TEXT);
    }

    public void setMeetingRequest(MeetingRequest meetingRequest) {
        setProperty(EMAIL_MEETING_REQUEST, meetingRequest);
    }

    public MeetingRequest getMeetingRequest() {
        return (MeetingRequest) getProperty(EMAIL_MEETING_REQUEST);
    }

    public boolean isHtml() {
        return this.getBoolProperty(EMAIL_HTML, false);
    }

    public void setHtml(boolean html) {
        setProperty(EMAIL_HTML, html);
    }

    public String getLocalId() {
        return this.getStringProperty(EMAIL_LOCAL_ID);
    }

    public void setLocalId(String value) {
        setProperty(EMAIL_LOCAL_ID, value);
    }

    /**
     * ORs the bits into the stored mask, starting from 0 when none is set; adding 2 and then 4
     * leaves 6.
     */
    public void addFlags(int toAdd) {
        int flags = getFlags();
        flags |= toAdd;
        setProperty(EMAIL_FLAGS, flags);
    }

    public int getFlags() {
        return this.getIntProperty(EMAIL_FLAGS, 0);
    }

    /**
     * True when any bit of the argument is set, so hasFlag(6) is true for a mask of 2.
     */
    public boolean hasFlag(int flag) {
        int flags = getFlags();
        return (flags & flag) != 0;
    }

    /**
     * Set attachments for this email
     *
     * @param items A List containing SyncItems describing the attachment
     */
    public void setAttachments(List items) {
        this.setProperty(EMAIL_ATTACHMENTS, items);
    }

    /**
     * Add single attachment to this email
     *
     * @param attachment A SyncItem describing the attachment
     */
    public void addAttachment(SyncItem attachment) {
        // A null attachment is ignored. Without an existing list, a LinkedList is created and
        // stored first, and then the stored list object itself is appended to, so the addition
        // shows in getAttachments without another setAttachments call.
        if (attachment != null) {
            List attachments = getAttachments();
            if (attachments == null) {
                attachments = new LinkedList();
                setAttachments(attachments);
            }
            attachments.add(attachment);
        }
    }

    public ServerItem getOriginalEmail() {
        return (ServerItem) getProperty(EMAIL_ORIGINAL_EMAIL);
    }

    public void setOriginalEmail(ServerItem originalEmail) {
        setProperty(EMAIL_ORIGINAL_EMAIL, originalEmail);
    }

    public List getAttachments() {
        return (List) this.getProperty(EMAIL_ATTACHMENTS);
    }

    /**
     * 
     * @param output The outputStream that this method outputs the email to
     * @throws IOException
     */
    public void writeTo(OutputStream output) throws IOException {
        // Headers go through the writer and body bytes go straight to this buffer, so both share
        // one ordered byte stream; the caller's stream is flushed at the end but never closed
        // here.
        BufferedOutputStream os = new BufferedOutputStream(output, 1024);
        // The writer encodes characters with the platform default charset, so header text depends
        // on it, while the text body is encoded as UTF-8 separately in writeTextBody.
        Writer writer = new OutputStreamWriter(os);

        // The fixed US locale keeps day and month names in English whatever the default locale is.
        final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        Long timeStamp = getTimeStamp();
        writeHeader(writer, "Date", format.format(timeStamp != null ? new Date(timeStamp) : new Date()));
        writeFoldedHeader(writer, "Subject", getSubject());
        // Skipped when no local id was set, because writeHeader drops null or empty values.
        writeHeader(writer, "Message-ID", getLocalId());

        writeAddressHeader(writer, "From", getFrom());
        writeAddressHeaders(writer, "To", getTo());
        writeAddressHeaders(writer, "Cc", getCc());
        writeAddressHeaders(writer, "Bcc", getBcc());
        writeAddressHeaders(writer, "Reply-To", getReplyTo());
        writeHeader(writer, "MIME-Version", "1.0");
        writeHeader(writer, "Importance", IMPORTANCE_LEVELS[this.getImportance()]);

        // action type 0: the body is sent without the original message header
        final boolean onlyNew = getActionType() == 0;
        // Any non-zero action type appends the stored original message header after the text; with
        // the default of 0, only the text is sent.
        final String body = getBody(onlyNew);

        // Only attachments that have a data stream are counted and written. The list is never
        // null, so an email whose attachments all lack streams takes branch A.
        List attachments = getAttachmentsWithData();
        final int attachmentsCount = attachments.size();

        // A. Plain text only (no attachments)
        if (attachmentsCount <= 0) {
            if (body != null) {
                // No Content-Type header has been written yet in this branch, so the text part's
                // own headers and blank line complete the message header block.
                writeTextBody(writer, os, body);
            } else {
                // empty body
                writer.write("\r\n");
            }

            //  B. Message with attachments (and possibly body text)
        } else {
            StringBuilder contentType = new StringBuilder(100);
            contentType.append("multipart/");

            // compute alternative or mixed
            if (attachmentsCount == 1) {
                // A single attachment with bit 1 set makes the message multipart/alternative. A
                // single attachment without that bit, or more than one attachment, gives
                // multipart/mixed.
                SyncItem attachment0 = (SyncItem) attachments.get(0);
                int flags1 = attachment0.flags;
                // flag 1: inline attachment
                if ((flags1 & 1) != 0) {
                    contentType.append("alternative");
                } else {
                    contentType.append("mixed");
                }

            } else { // > 1
                contentType.append("mixed");
            }

            // System.nanoTime makes the boundary differ between calls. The boundary is quoted in
            // the Content-Type parameter and written after two dashes before each part.
            final String boundary = "--_com.android.email_" + System.nanoTime();
            contentType.append("; boundary=").append('\"').append(boundary).append('\"');
            writeHeader(writer, "Content-Type", contentType.toString());
            // This blank line closes the top-level headers; each part then starts at its own
            // boundary line.
            writer.write("\r\n"); // End of headers

            // Write body text
            if (body != null) {
                // The text, when present, is always written as the first part.
                writeBoundary(writer, boundary, false);
                writeTextBody(writer, os, body);
            }

            // Compute approximate total size; attachments are base64 encoded only below 6 MB in total
            int approximateTotalSize = 0;
            // Example: sizes of 2 MB, 2 MB and 2.5 MB sum to 6.5 MB, which is above 6 * 1024 *
            // 1024 = 6291456. All three are then written raw with binary transfer encoding,
            // because one choice applies to every part.
            for (Iterator i = attachments.iterator(); i.hasNext();) {
                SyncItem item = (SyncItem) i.next();
                approximateTotalSize += item.size;
            }

            // Write each attachment preceded by a boundary
            for (Iterator i = attachments.iterator(); i.hasNext();) {
                SyncItem attachment = (SyncItem) i.next();
                writeBoundary(writer, boundary, false);
                writeAttachment(writer, os, attachment, approximateTotalSize < 6 * 1024 * 1024);
                // Adds a CRLF after the part's own trailing CRLF, before the next boundary.
                writer.write("\r\n");
            }
            // The closing boundary carries the trailing dashes that end the multipart body.
            writeBoundary(writer, boundary, true);
        }

        // Flushing the writer pushes any pending header text and the 1024-byte buffer into the
        // caller's stream, which is then flushed itself.
        writer.flush();
        output.flush();
    }

    /**
     * Returns a new list, empty rather than null when nothing qualifies, that keeps in order only
     * the stored attachments whose getStream() is non-null; the stored list is left unchanged.
     */
    public List getAttachmentsWithData() {
        List itemAttachments = getAttachments();
        List attachments = new LinkedList();
        if (itemAttachments != null) {
            for (Iterator i = itemAttachments.iterator(); i.hasNext();) {
                SyncItem attachment = (SyncItem) i.next();
                if (attachment.getStream() != null) {
                    attachments.add(attachment);
                }
            }
        }
        return attachments;
    }

    private void writeAttachment(Writer writer, OutputStream os, SyncItem attachment,
            boolean readyToEncode) throws IOException {
        // The date field supplies the MIME type and the subject field supplies the name parameter;
        // the value continues on a following line that starts with a space.
        writeHeader(writer, "Content-Type", attachment.date + ";\n name=\"" + attachment.subject + '"');
        writeHeader(writer, "Content-Transfer-Encoding", readyToEncode ? "base64" : "binary");

        if ((attachment.flags & 1) == 0) {
            // If this isn't inline, add the file name and size of the actual attachment data
            writeHeader(writer, "Content-Disposition", "attachment;\n filename=\"" + attachment.subject
                    + "\";\n size=" + Long.toString(attachment.size));
        }

        // Dropped when uid is null or empty.
        writeHeader(writer, "Content-ID", attachment.uid);
        writer.append("\r\n");
        // The writer must be flushed here so the part headers reach os before the data bytes
        // written below.
        writer.flush();

        if (readyToEncode) {
            writeAttachmentContent(os, attachment);
        } else {
            // Raw copy for the binary case, with no line breaks added.
            StreamUtils.copy(attachment.getStream(), os);
        }

        // Ends the data with a CRLF through the byte stream and flushes it, so the writer output
        // that follows lands after it.
        os.write('\r');
        os.write('\n');
        os.flush();
    }

    private void writeAttachmentContent(OutputStream os, SyncItem attachment) throws IOException {
        // The data is copied through a LineBreakOutputStream with 20 as its argument, which Base64
        // encodes it.
        LineBreakOutputStream lineBreakingOS = new LineBreakOutputStream(os, 20);
        StreamUtils.copy(attachment.getStream(), lineBreakingOS);
        lineBreakingOS.close();
    }

    /**
     * With newOnly false and a stored original message header, that header is concatenated
     * directly after the text, with no separator added here.
     */
    private String getBody(boolean newOnly) {
        String body = this.getText();

        if (!newOnly) {
            String originalMessageHeader = getOriginalMessageHeader();
            if (originalMessageHeader != null) {
                body = body + originalMessageHeader;
            }
        }
        return body;
    }

    private String getOriginalMessageHeader() {
        return getStringProperty(EMAIL_ORIGINAL_MESSAGE_HEADER);
    }

    public void setOriginalMessageHeader(String value) {
        setProperty(EMAIL_ORIGINAL_MESSAGE_HEADER, value);
    }

    /**
     * Writes "--" + boundary + CRLF, and for the end marker "--" + boundary + "--" + CRLF.
     */
    private void writeBoundary(Writer writer, final String boundary, boolean multipartEnd)
            throws IOException {
        writer.append("--");
        writer.append(boundary);
        if (multipartEnd) {
            writer.append("--");
        }
        writer.append("\r\n");
    }

    /**
     * A null or empty value produces no line at all, so optional headers can be passed without a
     * check.
     */
    private void writeHeader(Writer writer, String field, String value) throws IOException {
        if (!isEmpty(value)) {
            writer.append(field);
            writer.append(':');
            writer.append(' ');
            writer.append(value);
            writer.append("\r\n");
        }
    }

    /**
     * The value is encoded by HeaderEncoder and then folded. The field length plus 2 counts the
     * colon and space already on the line, giving 9 columns for Subject.
     */
    private void writeFoldedHeader(Writer writer, String field, String value) throws IOException {
        if (!isEmpty(value)) {
            writer.append(field);
            writer.append(':');
            writer.append(' ');
            writer.append(encodeHeader(value, field.length() + 2));
            writer.append("\r\n");
        }
    }

    private void writeTextBody(Writer writer, OutputStream os, String body)
            throws IOException {
        writeHeader(writer, "Content-Type", "text/plain; charset=utf-8");
        writeHeader(writer, "Content-Transfer-Encoding", "base64");
        writer.write("\r\n");
        // The body is always encoded as UTF-8, matching the charset parameter declared above,
        // whatever charset the writer uses.
        byte[] utfBytes = body.getBytes("UTF-8");
        writer.flush(); // flush before using os
        // The base64 bytes skip the writer and go directly to os, after the header text flushed
        // just before.
        os.write(Base64.encode(utfBytes, 4));
    }

    /**
     * Nothing is written for a null or empty array. The joined addresses are folded with the
     * prefix width counted, for example 4 for "To: ".
     */
    private void writeAddressHeaders(Writer w, String fieldName, EmailAddress[] addresses)
            throws IOException {
        if (addresses != null && addresses.length > 0) {
            w.append(fieldName);
            w.append(':');
            w.append(' ');
            String encoded = EmailAddress.toHeaderValue(addresses);
            String wrapped = wrapLines(encoded, fieldName.length() + 2);
            w.append(wrapped);
            w.append("\r\n");
        }
    }

    /**
     * Wraps the single address in a one-element array to reuse EmailAddress.toHeaderValue and the
     * same folding as writeAddressHeaders.
     */
    private void writeAddressHeader(Writer w, String fieldName, EmailAddress address)
            throws IOException {
        if (address != null) {
            EmailAddress[] tmpArray = new EmailAddress[1];
            tmpArray[0] = address;
            w.append(fieldName);
            w.append(':');
            w.append(' ');
            w.append(wrapLines(EmailAddress.toHeaderValue(tmpArray), fieldName.length() + 2));
            w.append("\r\n");
        }
    }

    private boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private static final int MAX_LINE_LENGTH = 76;

    /**
     * lastBreak starts at -startingOffset so the first line counts the header prefix. When the
     * span up to the next whitespace would pass 76, the text up to the current whitespace is
     * emitted with a CRLF, and the next line starts at that whitespace as a folded continuation.
     * Example: offset 9 with 80 chars and spaces at 60 and 75 gives 75 - (-9) = 84 > 76, so chars
     * 0 to 59 form line one and the rest, from the space at 60, forms line two. A run without
     * whitespace is never split.
     */
    private String wrapLines(String text, final int startingOffset) {
        final int textLength = text.length();
        final int textFold = startingOffset + textLength;
        // Text that fits together with the prefix is returned unchanged.
        if (textFold <= MAX_LINE_LENGTH) {
            return text;
        }

        StringBuilder sb = new StringBuilder(MAX_LINE_LENGTH);
        int lastBreak = -startingOffset;
        // findWhitespace returns the text length when no space or tab remains, and that value ends
        // the loop.
        int nextBreak = findWhitespace(text, 0);
        while (nextBreak != textLength) {
            int nextStop = findWhitespace(text, nextBreak + 1);
            if (nextStop - lastBreak > MAX_LINE_LENGTH) {
                // Math.max clamps the negative starting value of lastBreak for the first line.
                sb.append(text.substring(Math.max(0, lastBreak), nextBreak));
                sb.append("\r\n");
                lastBreak = nextBreak;
            }
            nextBreak = nextStop;
        }
        sb.append(text.substring(Math.max(0, lastBreak)));
        return sb.toString();
    }

    /**
     * usedCharacters tells both HeaderEncoder and wrapLines how much of the line the field name
     * has already taken.
     */
    private String encodeHeader(String text, int usedCharacters) {
        String encoded = HeaderEncoder.encode(text, TokenType.TEXT_TOKEN, usedCharacters);
        return wrapLines(encoded, usedCharacters);
    }

    /**
     * Returns the index of the first space or tab at or after from, or text.length() when there is
     * none.
     */
    private int findWhitespace(String text, int from) {
        final int length = text.length();
        int index = from;
        while (index < length) {
            char ch = text.charAt(index);
            if (ch == ' ' || ch == '\t') {
                return index;
            }
            index++;
        }
        return length;
    }

    /**
     * Generates a new random localId for this email; it is written as the Message-ID header.
     */
    public void generateLocalId() {
        // Each call stores a new random UUID string, replacing any earlier id, so the Message-ID
        // written by writeTo changes.
        setLocalId(UUID.randomUUID().toString());
    }

    public int getExistingBodySize() {
        return getIntProperty(EMAIL_EXISTING_BODY_SIZE, 0);
    }

    public void setExistingBodySize(int i) {
        setProperty(EMAIL_EXISTING_BODY_SIZE, Integer.valueOf(i));
    }

    public void setMissingBodySize(int size) {
        setProperty(EMAIL_MISSING_BODY_SIZE, Integer.valueOf(size));
    }

    /**
     * True as soon as a missing body size has been set, even a size of 0, because it only tests
     * whether a value is stored.
     */
    public boolean hasMissingBody() {
        return getProperty(EMAIL_MISSING_BODY_SIZE) != null;
    }

    public int getMissingBodySize() {
        return getIntProperty(EMAIL_MISSING_BODY_SIZE, 0);
    }

    public void setActionType(int action) {
        setProperty(EMAIL_ACTION_TYPE, Integer.valueOf(action));
    }

    /**
     * Defaults to 0, which writeTo treats as sending the text without the original message header.
     */
    public int getActionType() {
        return getIntProperty(EMAIL_ACTION_TYPE, 0);
    }

}
