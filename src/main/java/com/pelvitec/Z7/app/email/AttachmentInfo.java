/*
 * Mutable holder for one attachment's metadata, filled through setters and read through getters.
 * AttachmentDownloadListener matches callback positions against index. It counts an attachment as
 * pending while its status is not 5 and its label is non-empty. It sets status to 5 when a
 * download finishes and to 6 when one is cancelled.
 */
package com.pelvitec.Z7.app.email;

class AttachmentInfo {

    private String name;
    private long size;
    private String path;
    private String mimeType;
    private String thumbnailPath;
    private int index;
    private String label;
    /**
     * Stays 0 until setStatus is called.
     */
    private int status;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long value) {
        size = value;
    }

    public void setPath(String value) {
        path = value;
    }

    public String getPath() {
        return path;
    }

    public void setThumbnailPath(String value) {
        thumbnailPath = value;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setMimeType(String value) {
        mimeType = value;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        index = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        label = value;
    }

    public void setStatus(int value) {
        status = value;
    }

    public int getStatus() {
        return status;
    }

}
