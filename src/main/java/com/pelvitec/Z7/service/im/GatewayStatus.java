/*
 * Lists the gateway states and converts each to and from an int that is simply its position in the
 * declaration, so inserting or reordering constants changes every number exchanged.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Gateway Status (GatewayStatus.java)
 *
 **/
public enum GatewayStatus {
    Z7_GATEWAY_UNKNOWN,
    Z7_GATEWAY_ONLINE,
    Z7_GATEWAY_OFFLINE,
    Z7_GATEWAY_OVER_TAKEN,
    Z7_GATEWAY_UNREACHABLE,
    Z7_GATEWAY_ERROR,
    Z7_GATEWAY_CLIENT_PAUSED,
    Z7_GATEWAY_CLIENT_ROAMING,
    Z7_GATEWAY_CLIENT_LOW_BATTERY,
    Z7_GATEWAY_CLIENT_OUTSIDE_PUSH_WINDOW;

    /**
     * Indexes values() directly: 1 gives Z7_GATEWAY_ONLINE, while a negative value or one of 10 or
     * more throws ArrayIndexOutOfBoundsException, already inside the log message when SEVERE is
     * loggable.
     */
    public static GatewayStatus fromImConstantsValue2(int value) {
        if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, "Z7ClientInstantMessagingService", "fromImConstantsValue(" + value + ")->" + values()[value]);
        }
        return values()[value];
    }

    public int getImConstantsValue() {
        if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.log(Level.SEVERE, "Z7ClientInstantMessagingService", "getImContantsValue(" + ordinal() + "/" + this + "->" + ordinal());
        }
        return ordinal();
    }
}
