/*
 * Holds the server id and parent id of a server-side item; both stay null until set.
 */
package com.pelvitec.eas.model;

/**
 * Represents base information about an item on the server - most importantly the server id
 */
public class ServerItem {

    private String serverId;
    private String parentId;

    public ServerItem() {
    }
    
    public ServerItem(String serverId) {
        this.setServerId(serverId);
    }

    public String getServerId() {
        return serverId;
    }
    
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
    
    /**
     * A parent id of null or exactly "0" counts as top level; "00" or an empty string does not.
     */
    public boolean isRootParent() {
        return this.parentId == null || "0".equals(this.parentId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(">>>Item ServerId: ").append(getServerId())
                .append(" parentId: " + getParentId());
        return sb.toString();
    }

}
