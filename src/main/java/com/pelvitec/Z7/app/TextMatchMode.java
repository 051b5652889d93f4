/*
 * Selects whether ButtonEnablingWatcher needs every view filled or just one.
 */
package com.pelvitec.Z7.app;

public enum TextMatchMode {
    AND,
    OR;
}
