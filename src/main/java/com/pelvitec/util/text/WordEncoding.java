/*
 * Enumerates two constants, B and Q, with no fields or methods.
 */
package com.pelvitec.util.text;

public enum WordEncoding {

    B,
    Q
    
}
