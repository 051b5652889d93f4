/*
 * Holds the values read from one ping response: the status, the changed folder ids, the requested
 * interval and the folder limit. PingResponseParser fills it in, and PingCallback reads it.
 */
package com.pelvitec.ping;

import java.util.ArrayList;

public class PingResult {
    private int status;

    private ArrayList folders;

    private int interval;

    private int maxFolders;

    public void setStatus(int value) {
        this.status = value;
    }

    public int getStatus() {
        return this.status;
    }

    public void setFolders(ArrayList value) {
        this.folders = value;
    }

    public ArrayList getFolders() {
        return this.folders;
    }

    public void setInterval(int value) {
        this.interval = value;
    }

    public int getInterval() {
        return this.interval;
    }

    public void setMaxFolders(int value) {
        this.maxFolders = value;
    }

    public int getMaxFolders() {
        return this.maxFolders;
    }
}
