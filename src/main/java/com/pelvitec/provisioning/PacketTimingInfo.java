/*
 * Records a sent packet's address, id, reliability, urgency and type, along with two timestamps
 * taken at construction. isExpired measures from createdTime, which resetTimestamp can move
 * forward. isStale measures from lastCheckTime, which nothing in this class changes after
 * construction. A timeout of zero disables both checks.
 */
package com.pelvitec.provisioning;

public class PacketTimingInfo
{
    private TransportAddress address;
    private short id;
    private boolean reliable;
    private boolean urgent;
    private byte type;
    private long createdTime;
    private long lastCheckTime;

    public PacketTimingInfo(TransportAddress address, short id, boolean reliable, boolean urgent, byte type)
    {
        this.address = address;
        this.id = id;
        this.reliable = reliable;
        this.urgent = urgent;
        this.type = type;
        createdTime = System.currentTimeMillis();
        lastCheckTime = System.currentTimeMillis();
    }

    public TransportAddress getAddress()
    {
        return address;
    }

    public short getId()
    {
        return id;
    }
   
    public boolean isReliable()
    {
        return reliable;
    }
   
    public boolean isUrgent()
    {
        return urgent;
    }
   
    public byte getType()
    {
        return type;
    }

    /**
     * The test is strictly greater: with timeout 3000 and createdTime 10000, the result is false
     * at 13000 and true at 13001.
     */
    public boolean isExpired(long timeout)
    {
        // a timeout of zero never expires
        return((timeout == 0) ? false : (System.currentTimeMillis() - createdTime) > timeout);
    }

    public void resetTimestamp()
    {
        createdTime = System.currentTimeMillis();
    }
    
    public boolean isStale(long timeout)
    {
        // a timeout of zero never expires
        return((timeout == 0) ? false : (System.currentTimeMillis() - lastCheckTime) > timeout);
    }
}
