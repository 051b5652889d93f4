/*
 * Handles the mail part of a sync exchange for AbstractSyncParser. parseBatch reads server changes
 * inside tag 22 into the SyncContent, and writeBatch emits the client's pending deletions and flag
 * changes inside tag 22. parseRequest walks tag 6 and discards fetched items. Messages are read by
 * MessageParser instances sharing this reader, so each element is consumed whole before the loop
 * moves on. Follow-up dates come from formatUtcDate, whose layout matches the pattern
 * MessageParser parses.
 */
package com.pelvitec.e.c.sync;

import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.ServerItem;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.wbxml.WbxmlWriter;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class SyncRequestWriter extends AbstractSyncParser {

    @Override
    public void parseBatch(SyncContent op) throws IOException, ParseException {
        // Every parsed item gets this collection id as its parent unless it carries its own tag
        // 18.
        String collectionId = op.getCollectionId();
        MessageParser parser = new MessageParser(this);

        while (nextTag(22) != 3) {
            if (currentTag == 7) {
                EmailMessage message = parser.parseMessage(currentTag, collectionId);
                op.addNewItem(message);
            } else if (currentTag == 9 || currentTag == 33) {
                // Deleted entries are parsed as full messages but stored through the ServerItem
                // type.
                ServerItem sItem = parser.parseMessage(currentTag, collectionId);
                op.addDeletedItem(sItem);
            } else if (currentTag == 8) {
                EmailMessage message = parser.parseMessage(currentTag, collectionId);
                op.addUpdatedItem(message);
            } else if (currentTag == 10 || currentTag == 1286) {
                // fetched items are parsed but not kept
                parser.parseMessage(currentTag, collectionId);
            } else {
                skipTag();
            }
		}
    }

    /**
     * Pads values below 10 with one leading zero: 7 becomes 07 and 12 stays 12.
     */
    private StringBuilder appendTwoDigits(StringBuilder buffer, int value) {
        if (value < 10) {
            buffer.append('0');
        }
        return buffer.append(value);
    }

    /**
     * Uses the calendar's own fields, so the text is UTC only when the calendar is in GMT, as it
     * is in writeBatch. Milliseconds are always written as 000, and the year is not padded.
     */
    public String formatUtcDate(Calendar c) {
    	StringBuilder sb = new StringBuilder();

    	sb.append(c.get(Calendar.YEAR));
    	sb.append('-');
    	appendTwoDigits(sb, c.get(Calendar.MONTH)+1);
    	sb.append('-');
    	appendTwoDigits(sb, c.get(Calendar.DAY_OF_MONTH));
    	sb.append('T');
    	appendTwoDigits(sb, c.get(Calendar.HOUR_OF_DAY));
    	sb.append(':');
    	appendTwoDigits(sb, c.get(Calendar.MINUTE));
    	sb.append(':');
    	appendTwoDigits(sb, c.get(Calendar.SECOND));
    	sb.append('.');
    	sb.append("000");
    	sb.append('Z');
    	return sb.toString();
    }

    @Override
    public void writeBatch(WbxmlWriter writer, SyncContent op) throws IOException {
        // Deletions are written first, then updates; a deleted item without a server id is left
        // out.
        writer.startTag(22);

        List<ServerItem> deletedItems = op.getDeletedItems();
        for (ServerItem message : deletedItems) {
            String serverId = message.getServerId();
            if (serverId == null)
                continue;
            writer.startTag(9)
                .writeTag(13, serverId)
            .endTag();
        }

        List<EmailMessage> updatedItems = op.getUpdatedItems();
        for (EmailMessage message : updatedItems) {

            // An item that is also in the deleted list is skipped, so no change is written for it.
            if (op.containsDeletedItem(message)) {
                continue;
            }

            boolean readFlag = message.getReadFlag();
            boolean favoriteFlag = message.getFavoriteFlag();

            // nothing to send when neither flag changed
            if (!readFlag && !favoriteFlag) {
                continue;
            }

            String serverId = message.getServerId();

            writer.startTag(8)
                  .writeTag(13, serverId)
                  .startTag(29);

                  // Only flags marked as changed are written; the read state is sent as 1 or 0.
                  if (readFlag) {
                      writer.writeTag(149, message.isRead() ? "1" : "0");
                  } 

                  if (favoriteFlag) {
                      // A favorite writes status 2, which parseFlag reads back as true, plus a
                      // flag type. Start and due dates come from one clock reading, so both pairs
                      // share the same base. The due date adds 604800000 ms, that is 7 × 86400000.
                      if (message.isFavorite()) {
                        writer.startTag(186)
                            .writeTag(187, "2");
                        writer.writeTag(189, "FollowUp");

                              long currentTimeMillis = System.currentTimeMillis();
                              Calendar gc = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));

                              gc.setTimeInMillis(currentTimeMillis); //Set start date to now
                              String startDate = formatUtcDate(gc);
                            writer.writeTag(606, startDate)
                                  .writeTag(607, startDate);

                              gc.setTimeInMillis(currentTimeMillis+604800000L); //Set end date as now + 1 week
                              String dueDate = formatUtcDate(gc);
                            writer.writeTag(588, dueDate)
                                  .writeTag(589, dueDate);
                        writer.endTag();
                    } else {
                        // Clearing the favorite sends tag 186 with no children.
                        writer.emptyTag(186);
                    }

                }

            writer.endTag()         // application data
                .endTag();       // change
        }


        // Closes the tag 22 opened at the start.
        writer.endTag();
    }

    @Override
    public void parseRequest(SyncResponse response) throws IOException, ParseException {
        // Each fetched item under tag 6 is parsed by a fresh MessageParser only to move past it;
        // every other child is skipped.
        while (nextTag(6) != 3) {
            if (currentTag == 10 || currentTag == 1286) {
                MessageParser parser = new MessageParser(this);
                parser.parseMessage(currentTag);
            } else {
                skipTag();
            }
        }
    }
}
