package com.pelvitec.collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.contact.ContactBuilder;
import com.pelvitec.contact.ParameterSet;
import com.pelvitec.provisioning.TransportAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class MatrixReaderTest
{
  private static Object roundTrip(Object value) throws IOException
  {
    return MatrixReader.deserialize(MatrixReader.serialize(value));
  }

  @Test
  public void everyValueTypeComesBackEqual() throws IOException
  {
    assertNull(roundTrip(null));
    assertEquals("Grüße \u4e16", roundTrip("Grüße \u4e16"));
    assertEquals(Integer.valueOf(-7), roundTrip(Integer.valueOf(-7)));
    assertEquals(Short.valueOf((short) 300), roundTrip(Short.valueOf((short) 300)));
    assertEquals(Byte.valueOf((byte) -2), roundTrip(Byte.valueOf((byte) -2)));
    assertEquals(Long.valueOf(1L << 40), roundTrip(Long.valueOf(1L << 40)));
    assertEquals(Boolean.TRUE, roundTrip(Boolean.TRUE));
    assertEquals(new Date(1234567890123L), roundTrip(new Date(1234567890123L)));
    assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) roundTrip(new byte[] { 1, 2, 3 }));
    assertArrayEquals(new long[] { 5, -6 }, (long[]) roundTrip(new long[] { 5, -6 }));
    assertEquals(new ArrayList(Arrays.asList("a", Short.valueOf((short) 64))), roundTrip(new ArrayList(Arrays.asList("a", Short.valueOf((short) 64)))));
    // a List that is not an ArrayList (as callers build with Arrays.asList) travels as a list too
    assertEquals(Arrays.asList("x", "y"), roundTrip(Arrays.asList("x", "y")));
    assertEquals(new TransportAddress(20, 18, (byte) 3), roundTrip(new TransportAddress(20, 18, (byte) 3)));

    Matrix zone = new Matrix(new short[] { 60, 0, -60, 10, 0, 5, 3, 3, 0, 5, 2, 0 });
    assertTrue(zone.isSameAs((Matrix) roundTrip(zone)));

    Hashtable table = new Hashtable();
    table.put("k", Integer.valueOf(1));
    assertEquals(table, roundTrip(table));

    ArrayMap map = new ArrayMap();
    map.put("name", "Alice");
    map.put(Integer.valueOf(2), Boolean.FALSE);
    ArrayMap mapBack = (ArrayMap) roundTrip(map);
    assertEquals("Alice", mapBack.get("name"));
    assertEquals(Boolean.FALSE, mapBack.get(Integer.valueOf(2)));

    IntArrayMap inner = new IntArrayMap();
    inner.put(11, "Example Mail");
    IntArrayMap body = new IntArrayMap();
    body.put(36, new ArrayList(Arrays.asList(inner)));
    body.put(1, null);
    IntArrayMap bodyBack = (IntArrayMap) roundTrip(body);
    assertEquals("Example Mail", ((IntArrayMap) bodyBack.getList(36).get(0)).getString(11));
    assertTrue(bodyBack.containsKey(1));
    assertNull(bodyBack.get2(1));

    // the contacts' supported fields (setting 258/0/3): each field's ParameterSet travels as its list
    ContactBuilder fields = new ContactBuilder();
    fields.addSupportedField(4, "", 1, new ParameterSet("CELL"));
    assertEquals(Arrays.asList("CELL"), ((IntArrayMap) ((IntArrayMap) roundTrip(fields)).getList(4).get(0)).get2(0));
  }

  @Test
  public void errorObjectKeepsItsCodeResultAndText() throws IOException
  {
    Address error = new Address(ErrorCodes.AUTH_FAILED, ResultCode.FAILED, "wrong password");
    Address back = (Address) roundTrip(error);
    assertEquals(ErrorCodes.AUTH_FAILED, back.getCode());
    assertEquals(ResultCode.FAILED, back.getResult());
    assertEquals("wrong password", back.getDescription());

    Address bare = (Address) roundTrip(new Address(ErrorCodes.KEY_MISMATCH));
    assertEquals(ErrorCodes.KEY_MISMATCH, bare.getCode());
    assertNull(bare.getDescription());
  }

  /**
   * Decoding streams hand out a block at a time; a long array must still be read whole, and the
   * reader must leave what follows its value in the stream for the next reader.
   */
  @Test
  public void readsWholeValuesFromTrickleStreamsAndNoFurther() throws IOException
  {
    byte[] big = new byte[1000];
    for (int i = 0; i < big.length; i++)
    {
      big[i] = (byte) i;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    MatrixReader writer = new MatrixReader(out);
    writer.write(big);
    writer.write("after");
    out.writeShort(0x1234);

    InputStream trickle = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray()))
    {
      @Override
      public int read(byte[] b, int off, int len) throws IOException
      {
        return super.read(b, off, Math.min(len, 16));
      }
    };
    MatrixReader reader = new MatrixReader(trickle);
    assertArrayEquals(big, (byte[]) reader.read());
    assertEquals("after", reader.read());
    assertEquals(0x1234, new DataInputStream(trickle).readShort());
  }

  @Test(expected = IOException.class)
  public void valueOfNoWireTypeIsRefused() throws IOException
  {
    MatrixReader.serialize(new Object());
  }
}
