package com.pelvitec.collection;

import java.io.OutputStream;

/**
 * An output stream that only counts the bytes written to it.
 */
public class ByteCountStream extends OutputStream
{
  private int byteCount = 0;

  @Override
  public void write(int b)
  {
    byteCount++;
  }

  @Override
  public void write(byte[] b, int off, int len)
  {
    byteCount += len;
  }

  public int getByteCount()
  {
    return byteCount;
  }
}
