/*
 * Checked exception with a message, created only within this package.
 */
package com.pelvitec.Z7.service.persistence;

public class PersistenceException extends Exception {
    
    PersistenceException(String err) {
        super(err);
    }
}
