/*
 * Immutable ValueSource that always returns the value given at construction.
 */
package com.pelvitec.Z7.common.util;

public class ValueHolder<T>
  implements ValueSource
{
  private final T value;

  public ValueHolder(T value)
  {
    this.value = value;
  }

  @Override
  public T get() {
    return value;
  }
}
