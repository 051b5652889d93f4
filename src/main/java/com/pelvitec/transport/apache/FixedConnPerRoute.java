/*
 * Gives every route the same cap of 8 pooled connections, whatever its host or port.
 */
package com.pelvitec.transport.apache;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;

final class FixedConnPerRoute implements ConnPerRoute {
    public int getMaxForRoute(HttpRoute route) {
        return 8;
    }
}
