/*
 * Connection phases, from unconnected through authorization and validation to connected.
 */
package com.pelvitec.connection;

enum ConnectionState {
	NOT_CONNECTED, CONNECTED_AUTH_PENDING, CONNECTED_VALIDATION_PENDING, CONNECTED
}
