/*
 * Downloads message bodies in one ItemOperations request. Each EmailMessage contributes a fetch
 * entry built from its parent id, server id, HTML flag and body size window. The reply is parsed
 * back into new EmailMessage objects by MessageParser instances that read from this same reader.
 * The static helpers set the existing and missing body sizes that writeFetchItem turns into a size
 * or range tag, so they only take effect when called before fetchItems.
 */
package com.pelvitec.e.c.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSyncException;
import com.pelvitec.eas.http.EasResponse;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.wbxml.WbxmlReader;
import com.pelvitec.wbxml.WbxmlWriter;
import com.pelvitec.e.task.ServiceTask;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class ItemFetcher extends WbxmlReader {

    private ServiceTask transport;

    public ItemFetcher(ServiceTask transport) {
        super();
        this.transport = transport;
    }
    /**
     * A missing size of 0 makes writeFetchItem send neither a size nor a range for this message.
     */
    public static void clearTruncation(EmailMessage message) {
    	message.setMissingBodySize(0);
    }

    /**
     * Existing size 0 with missing size truncSize makes writeFetchItem send truncSize as the value
     * of tag 1095.
     */
    public static void applyWindow(EmailMessage message, int truncSize) {
    	message.setExistingBodySize(0);
    	message.setMissingBodySize(truncSize);
    }
    
    /**
     * When both sizes are above zero a range is sent: existing 2000 with truncSize 5000 gives the
     * text 2000-5000 in tag 1289.
     */
    public static void setWindow(EmailMessage item, int existingSize, int truncSize) {
        item.setExistingBodySize(existingSize);
        item.setMissingBodySize(truncSize);
    }
    
    /**
     * Wraps one message in a list for fetchItems; returns null when the reply holds no item,
     * otherwise the first parsed item.
     */
    public EmailMessage fetchItem(EmailMessage item) throws EasException {
        List<EmailMessage> list = new LinkedList<EmailMessage>();
        list.add(item);
        List<EmailMessage> results = fetchItems(list);
        return results.isEmpty() ? null : results.get(0);
    }

    public List<EmailMessage> fetchItems(List<EmailMessage> items) throws EasException {
        List<EmailMessage> results = new LinkedList<EmailMessage>();

        // An empty input list sends no request and returns an empty list.
        if (!items.isEmpty()) {
            EasResponse response = null;

            try {
                WbxmlWriter writer = new WbxmlWriter();
                writer.startTag(1285);

                for (EmailMessage item : items) {
                    writeFetchItem(writer, item);
                }

                writer.endTag().endDocument();

                transport.getLogger().info("ItemOperationFetch", "sending ItemOperations request");
                response = transport.sendRequest("ItemOperations", writer.toBytes());
                transport.getLogger().info("ItemOperationFetch", "response: " + response);
                transport.checkStatus(response.getStatus());

                parseFetchResponse(results, (InputStream) response.getEntity().getContent());
            } catch (IOException e) {
                // IOException and ParseException are both wrapped as EasException code 10; in
                // finally the response is passed to closeResponse even when sending failed and it
                // is still null.
                throw new EasException(10, e);

            } catch (ParseException e) {
                throw new EasException(10, e);
                
            } finally {
                EasResponse.closeResponse(response);
            }
        }

        return results;
    }

    private void writeFetchItem(WbxmlWriter writer, EmailMessage item) throws IOException {
        writer.startTag(1286)
            .writeTag(1287, "Mailbox")
            .writeTag(18, item.getParentId())
            .writeTag(13, item.getServerId())
            
            .startTag(1288)
                .startTag(1093)
                    .writeTag(1094, item.isHtml() ? "2" : "1");

                // Three cases follow. Missing above 0 with existing at or below 0 writes tag 1095
                // inside tag 1093. Both above 0 write tag 1289 after tag 1093 closes. Missing at
                // or below 0 writes neither.
                int existingSize = item.getExistingBodySize();
                int missingSize = item.getMissingBodySize();
                
                // Request the entire message if all of the data is missing
                if ((missingSize > 0) && (existingSize <= 0)) {
                	writer.writeTag(1095, missingSize);
                }
                
                writer.endTag();
                
                // Support partial body fetching
                if ((missingSize > 0) && (existingSize > 0)) {
                    writer.writeTag(1289, existingSize + "-" + missingSize);
                }
                
            writer.endTag()
        .endTag();
    }

    public void parseFetchResponse(List<EmailMessage> results, InputStream in) throws EasException, IOException, ParseException {
        setInput(in);

        // The root must be tag 1285. A status in tag 1293 other than 1 throws EasSyncException
        // code 12 and stops parsing, though items already added stay in results.
        expectTag(1285);
        while (nextTag(0) != 3) {
            if (currentTag == 1293) {
                checkFetchStatus(readInt());
            } else if (currentTag == 1294) {
                parseItems(results);
            } else {
                skipTag();
            }
        }
    }

    private void parseItems(List<EmailMessage> results) throws IOException, ParseException  {
        while (nextTag(1294) != 3) {
            if (currentTag == 1286) {
                // The new MessageParser shares this reader, so it consumes the whole 1286 element
                // and leaves the stream at the next sibling.
                MessageParser parser = new MessageParser(this);
                EmailMessage item = parser.parseMessage(currentTag);
                results.add(item);
            } else {
                skipTag();
            }
        }
    }

    private void checkFetchStatus(int status) throws EasSyncException  {
        if (status != 1)
            throw new EasSyncException(12, "ItemOperation status error: " + status);
    }
}
