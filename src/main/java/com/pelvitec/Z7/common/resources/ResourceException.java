/*
 * Checked exception for resource-store failures; ResourceStore.find throws it with a message
 * naming the identifier it searched for.
 */
package com.pelvitec.Z7.common.resources;

public class ResourceException extends Exception {

    public ResourceException() {
    }

    public ResourceException(String message,
            Throwable cause) {
        super(message, cause);
    }

    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(Throwable cause) {
        super(cause);
    }
}
