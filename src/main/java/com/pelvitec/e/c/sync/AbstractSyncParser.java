/*
 * Reads a WBXML sync response from a stream into a SyncResponse by walking its top-level tags and
 * handing nested elements to subclass hooks: tag 22 goes to parseBatch with the response's
 * SyncContent, and tag 6 goes to parseRequest. Subclasses also supply writeBatch, which writes the
 * same kind of batch. Call parse before isFinished, because parse resets the flag and then sets it
 * for the current stream.
 */
package com.pelvitec.e.c.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.EasSyncException;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.wbxml.WbxmlReader;
import com.pelvitec.wbxml.WbxmlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public abstract class AbstractSyncParser extends WbxmlReader {

    /**
     * Reset to false at the start of each parse. It is true afterwards only when tag 20 or an
     * initial key signalled more content but no new sync key arrived.
     */
    private boolean finished;

    public boolean isFinished() {
        return finished;
    }

    public boolean parse(SyncResponse syncResponse, InputStream inputStream) throws EasException, IOException,
            ParseException {
        finished = false;

        setInput(inputStream);
        readHeader(5);

        boolean additionalContent = false;
        boolean keyChanged = false;

        SyncContent content = syncResponse.getContent();

        // Tags not handled below are skipped whole, so an unknown element does not disturb the
        // walk.
        while (nextTag(0) != 3) {
            if (currentTag == 15 || currentTag == 28) {
                // Container tags; their children are read by this loop.

            } else if (currentTag == 18) {
                content.setCollectionId(readText());

            } else if (currentTag == 14) {
                int status = readInt();
                // Any status other than 1 throws here, which stops the parse before later tags are
                // read.
                checkSyncStatus(status);

            } else if (currentTag == 22) {
                parseBatch(content);

            } else if (currentTag == 6) {
                parseRequest(syncResponse);

            } else if (currentTag == 20) {
                additionalContent = true;

            } else if (currentTag == 11) {
                // When the response carries the initial key, any key tag counts as additional
                // content, even without tag 20.
                if (syncResponse.isInitialKey()) {
                    additionalContent = true;
                }

                String syncKey = readText();

                // If we've already set the key in this response, don't set it again.
                if (!syncKey.equals(syncResponse.getKey())) {
                    syncResponse.setKey(syncKey);
                    keyChanged = true;
                }
            } else {
                skipTag();
            }
        }

        // More content was announced but the sync key did not change
        if (additionalContent && !keyChanged) {
            finished = true;
        }

        // True means more content is expected, whether or not finished was set.
        return additionalContent;
    }

    public int[] getSyncKeys() {
        return null;
    }

    /**
     * Status 1 passes, and 3 raises EasInvalidSyncKeyException. Any other value, e.g. 8, raises
     * EasSyncException with the message "Sync status error: 8".
     */
    private void checkSyncStatus(int status) throws EasInvalidSyncKeyException, EasSyncException {
        switch (status) {
            case 1:
                break;
            case 3:
                throw new EasInvalidSyncKeyException(16);
            default:
                throw new EasSyncException(status, "Sync status error: " + status);
        }
    }

    public abstract void parseRequest(SyncResponse syncResponse) throws IOException, ParseException;

    public abstract void parseBatch(SyncContent syncResponses) throws IOException, ParseException;

    public abstract void writeBatch(WbxmlWriter s, SyncContent syncRequest) throws IOException;
}
