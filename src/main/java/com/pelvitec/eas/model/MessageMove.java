/*
 * Records one move request: the source message id and the source and destination folder ids, kept
 * as string entries in the inherited property map; unset ids read back as null.
 */
package com.pelvitec.eas.model;

public class MessageMove extends PropertyItem {
    
    public void setSrcMessageId(String id) {
        setProperty("srcMsgId", id);
    }
    
    public void setSrcFolderId(String id) {
        setProperty("srcFldId", id);
    }
    
    public void setDstFolderId(String id) {
        setProperty("dstFldId", id);
    }
    
    public String getSrcMessageId() {
        return getStringProperty("srcMsgId");
    }
    
    public String getSrcFolderId() {
        return getStringProperty("srcFldId");
    }
    
    public String getDstFolderId() {
        return getStringProperty("dstFldId");
    }

}
