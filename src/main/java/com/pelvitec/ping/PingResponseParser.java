/*
 * Reads a WBXML ping response into a PingResult: the status, the interval, the folder limit and a
 * list of folder ids. Any other element is skipped. The first tag must be 0x345, or parsing fails
 * with IOException.
 */
package com.pelvitec.ping;

import com.pelvitec.wbxml.WbxmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PingResponseParser extends WbxmlReader {
    /**
     * Appends the value of each 0x34a child to folders and skips all other children, until nextTag
     * returns 3.
     */
    public void readFolders(ArrayList folders) throws IOException {
        while (nextTag(0x349) != 3) {
            if (tag == 0x34a) {
                folders.add(getValue());
            } else {
                skipTag();
            }
        }
    }

    public PingResult parseResponse(InputStream input) throws IOException {
        setInput(input);
        PingResult ret = new PingResult();
        // Starts with an empty list, so getFolders is non-null even without a folder element;
        // numeric fields with no element keep their default of 0.
        ret.setFolders(new ArrayList());
        if (nextTag(0) != 0x345) {
            throw new IOException();
        }
        while (nextTag(0) != 3) {
            if (tag == 0x347) {
                ret.setStatus(getValueInt());
            } else if (tag == 0x348) {
                ret.setInterval(getValueInt());
            } else if (tag == 0x34d) {
                ret.setMaxFolders(getValueInt());
            } else if (tag == 0x349) {
                readFolders(ret.getFolders());
            } else {
                skipTag();
            }
        }
        return ret;
    }
}
