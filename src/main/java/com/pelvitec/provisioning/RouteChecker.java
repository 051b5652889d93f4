/*
 * Two checks on a packet type and address: one for whether a route is allowed and one for whether
 * it is blocked.
 */
package com.pelvitec.provisioning;

public interface RouteChecker
{

    public abstract boolean isAllowed(byte packetType, TransportAddress addr);

    public abstract boolean isBlocked(byte packetType, TransportAddress addr);

}
