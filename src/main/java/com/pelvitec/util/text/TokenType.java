/*
 * Enumerates two constants, TEXT_TOKEN and WORD_ENTITY, with no fields or methods.
 */
package com.pelvitec.util.text;

public enum TokenType {

    TEXT_TOKEN,
    WORD_ENTITY
    
}
