package com.pelvitec.collection;

import com.pelvitec.Z7.service.persistence.DataSerializer;
import com.pelvitec.Z7.service.persistence.PersistenceException;
import com.pelvitec.contact.ParameterSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The body serializer of every message: each value is a type code and its payload, in the format
 * of DataSerializer, plus the error object (Address) that key 1 of a reply carries. It never reads
 * ahead, so other readers can share its stream.
 */
public class MatrixReader
{
  /** Type code of an Address; DataSerializer does not use it. */
  private static final int ERROR_TYPE = 49;

  private final DataInputStream in;
  private final PushbackInputStream pushback;
  private final DataOutputStream out;
  private final Values values = new Values();

  public MatrixReader(InputStream input)
  {
    pushback = new FullReadStream(input);
    in = new DataInputStream(pushback);
    out = null;
  }

  public MatrixReader(OutputStream output)
  {
    out = output instanceof DataOutputStream ? (DataOutputStream) output : new DataOutputStream(output);
    in = null;
    pushback = null;
  }

  public Object read() throws IOException
  {
    return values.readObject(in);
  }

  public void write(Object o) throws IOException
  {
    try
    {
      values.writeObject(out, o);
    }
    catch (PersistenceException e)
    {
      throw new IOException(e.getMessage());
    }
    out.flush();
  }

  public void writeObject(Object o) throws IOException
  {
    write(o);
  }

  /**
   * Reads the twelve shorts of a time-zone value, in the order DataSerializer writes them.
   */
  public Matrix toMatrix() throws IOException
  {
    short[] v = new short[12];
    for (int i = 0; i < v.length; i++)
    {
      v[i] = in.readShort();
    }
    return new Matrix(v);
  }

  public static Object read(InputStream in) throws IOException
  {
    return new MatrixReader(in).read();
  }

  public static Object deserialize(InputStream in) throws IOException
  {
    return read(in);
  }

  public static Object deserialize(byte[] data) throws IOException
  {
    return data == null ? null : read(new ByteArrayInputStream(data));
  }

  public static Object parse(byte[] data) throws IOException
  {
    return deserialize(data);
  }

  public static Object decode(byte[] data) throws IOException
  {
    return deserialize(data);
  }

  public static Object readBytes(byte[] data) throws IOException
  {
    return deserialize(data);
  }

  public static void serialize(Object o, OutputStream out) throws IOException
  {
    new MatrixReader(out).write(o);
  }

  public static byte[] serialize(Object o) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    serialize(o, bytes);
    return bytes.toByteArray();
  }

  public static byte[] encode(Object o) throws IOException
  {
    return serialize(o);
  }

  /**
   * DataSerializer with no session (so no values bound to one), that also carries the error
   * object and any List, and a ParameterSet as the list of its values (ContactBuilder reads it so).
   */
  private class Values extends DataSerializer
  {
    Values()
    {
      super(null);
    }

    public Object readObject(DataInputStream dis) throws IOException
    {
      int code = dis.readInt();
      if (code == ERROR_TYPE)
      {
        return readAddress(dis);
      }
      pushback.unread(new byte[] { (byte) (code >> 24), (byte) (code >> 16), (byte) (code >> 8), (byte) code });
      return super.readObject(dis);
    }

    public void writeObject(DataOutputStream dos, Object o) throws PersistenceException, IOException
    {
      if (o instanceof Address)
      {
        dos.writeInt(ERROR_TYPE);
        writeAddress(dos, (Address) o);
      }
      else if (o instanceof List && !(o instanceof ArrayList))
      {
        super.writeObject(dos, new ArrayList((List) o));
      }
      else if (o instanceof ParameterSet)
      {
        super.writeObject(dos, new ArrayList(((ParameterSet) o).getValues()));
      }
      else
      {
        super.writeObject(dos, o);
      }
    }

    protected boolean hasTypeCode(Object o)
    {
      return o instanceof Address || o instanceof List || o instanceof ParameterSet || super.hasTypeCode(o);
    }

    /** The cause, a local exception, does not travel. */
    private void writeAddress(DataOutputStream dos, Address a) throws IOException
    {
      dos.writeInt(a.getFirst() == null ? 0 : a.getFirst().getCode());
      dos.writeBoolean(a.getSecond() != null);
      if (a.getSecond() != null)
      {
        dos.writeInt(a.getSecond().getCode());
      }
      dos.writeBoolean(a.getThird() != null);
      if (a.getThird() != null)
      {
        dos.writeUTF(a.getThird());
      }
    }

    private Address readAddress(DataInputStream dis) throws IOException
    {
      ErrorCodes error = ErrorCodes.fromCode(dis.readInt());
      ResultCode result = dis.readBoolean() ? new ResultCode(dis.readInt()) : null;
      String description = dis.readBoolean() ? dis.readUTF() : null;
      return new Address(error, result, description);
    }
  }

  /**
   * A pushback stream whose bulk reads fill the whole request unless the stream ends: decoding
   * streams hand out a block at a time, and DataSerializer reads arrays with a single read.
   */
  private static class FullReadStream extends PushbackInputStream
  {
    FullReadStream(InputStream in)
    {
      super(in, 4);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      int done = 0;
      while (done < len)
      {
        int n = super.read(b, off + done, len - done);
        if (n < 0)
        {
          return done == 0 ? -1 : done;
        }
        done += n;
      }
      return done;
    }
  }
}
