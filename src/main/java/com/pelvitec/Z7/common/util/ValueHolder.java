package com.pelvitec.Z7.common.util;

public class ValueHolder
  implements ValueSource
{
  private final Object value;

  public ValueHolder(Object value)
  {
    this.value = value;
  }

  @Override
  public Object get() {
    return value;
  }
}
