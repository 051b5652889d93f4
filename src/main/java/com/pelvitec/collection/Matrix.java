package com.pelvitec.collection;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * A time zone as twelve shorts, in row order: offset from UTC in minutes, standard bias, daylight
 * bias, then the start of standard time (month, day of week, week of month, hour) and the start of
 * daylight time (month, day of week, week of month, hour), then one spare value. A month of 0 means
 * no daylight saving.
 */
public class Matrix
{
  private final short[] values = new short[12];

  public Matrix(short offset)
  {
    values[0] = offset;
  }

  public Matrix(short[] values)
  {
    System.arraycopy(values, 0, this.values, 0, 12);
  }

  public short m00() { return values[0]; }
  public short m01() { return values[1]; }
  public short m02() { return values[2]; }
  public short m03() { return values[3]; }
  public short m10() { return values[4]; }
  public short m11() { return values[5]; }
  public short m12() { return values[6]; }
  public short m13() { return values[7]; }
  public short m20() { return values[8]; }
  public short m21() { return values[9]; }
  public short m22() { return values[10]; }
  public short m23() { return values[11]; }

  /**
   * True when other holds the same twelve values; false for null.
   */
  public boolean isSameAs(Matrix other)
  {
    return other != null && java.util.Arrays.equals(values, other.values);
  }

  public boolean equals(Object o)
  {
    return o instanceof Matrix && isSameAs((Matrix) o);
  }

  public int hashCode()
  {
    return java.util.Arrays.hashCode(values);
  }

  public TimeZone toTimeZone()
  {
    int raw = values[0] * 60000;
    if (values[3] == 0 || values[7] == 0)
    {
      return new SimpleTimeZone(raw, String.format("GMT%s%02d:%02d", values[0] < 0 ? "-" : "+", Math.abs(values[0]) / 60, Math.abs(values[0]) % 60));
    }
    // daylight starts at (m13, m20, m21, m22) and ends at standard (m03, m10, m11, m12); week 5
    // means the last week of the month
    return new SimpleTimeZone(raw, "custom",
        values[7] - 1, week(values[9]), values[8] + Calendar.SUNDAY, values[10] * 3600000,
        values[3] - 1, week(values[5]), values[4] + Calendar.SUNDAY, values[6] * 3600000,
        values[1] != values[2] ? Math.abs(values[1] - values[2]) * 60000 : 3600000);
  }

  private static int week(short week)
  {
    return week >= 5 ? -1 : week;
  }

  public String toString()
  {
    return java.util.Arrays.toString(values);
  }
}
