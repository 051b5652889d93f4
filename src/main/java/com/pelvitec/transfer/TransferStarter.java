/*
 * Handles the request and response steps of a transfer for a message type, keyed by an identifier
 * map, each returning a ResultCode.
 */
package com.pelvitec.transfer;

import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.TransportAddress;

public interface TransferStarter {
    ResultCode processRequest(TransportAddress address, byte bias, Object value, short type, IntArrayMap identifier);
    ResultCode processResponse(Object value, short type, IntArrayMap identifier);
}
