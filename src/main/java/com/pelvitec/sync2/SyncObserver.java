/*
 * Declares an empty marker interface for sync observers, with no methods to implement.
 */
package com.pelvitec.sync2;

public interface SyncObserver
{
}
