/*
 * Holds a status code and the source and destination message ids in the inherited property map;
 * getStatus returns null when no status was set.
 */
package com.pelvitec.eas.model;

public class MessageStatus extends PropertyItem {

    public void setStatus(Integer status) {
        setProperty("status", status);
    }
    
    public void setSrcMessageId(String id) {
        setProperty("srcMsgId", id);
    }
    
    public void setDstMessageId(String id) {
        setProperty("dstMsgId", id);
    }
    
    public Integer getStatus() {
        return getIntegerProperty("status");
    }

    public String getSrcMessageId() {
        return getStringProperty("srcMsgId");
    }
    
    public String getDstMessageId() {
        return getStringProperty("dstMsgId");
    }
}
