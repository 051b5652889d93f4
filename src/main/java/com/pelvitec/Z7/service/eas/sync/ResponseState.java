/*
 * Enumerates four response states; the constants carry no data or behavior.
 */
package com.pelvitec.Z7.service.eas.sync;

public enum ResponseState {
    USER_RESPONSE_REQUIRED, SERVER_RESPONSE_PENDING, RESPONSE_SENT, RESPONSE_RETRY
}
