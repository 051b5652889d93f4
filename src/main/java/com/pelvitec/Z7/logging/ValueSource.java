/*
 * Declares a contract for anything that yields one int value.
 */
package com.pelvitec.Z7.logging;

public interface ValueSource {
  public int getValue();
}
