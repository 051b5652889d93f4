package com.pelvitec.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Packets written by one multiplexer and parsed by another: the header, the codec chain (zlib,
 * AES, HMAC) and what happens to a damaged packet.
 */
public class TransportFramingTest
{
  private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
  private static final TransportAddress A = new TransportAddress(1000, 2, (byte) 0);
  private static final TransportAddress B = new TransportAddress(15, 1, (byte) 0);

  /** One side of the link, knowing the other side's key (or none). */
  private static class Side implements MultiplexerContext, StreamHandler, ResponseListener
  {
    final ByteArrayOutputStream written = new ByteArrayOutputStream();
    final TransportStreamFactory mux;
    final TransportAddress local;
    EndpointInfo peer;
    IntArrayMap received;
    int delivered;
    int nack = -1;
    short nextId;

    Side(TransportAddress local, List codecs, byte[] key, byte[] input)
    {
      this.local = local;
      peer = key == null ? null : new EndpointInfo(null, codecs, key, null);
      mux = new TransportStreamFactory(new DataOutputStream(written),
          new DataInputStream(new ByteArrayInputStream(input == null ? new byte[0] : input)), this);
      mux.setGlobalHandler((byte) 0, (short) 6, this);
    }

    public ResultCode onDataStream(Object token, TransportPacketHeader hdr, short content, short command, InputStream in)
    {
      delivered++;
      try
      {
        received = (IntArrayMap) MatrixReader.read(in);
      }
      catch (IOException e)
      {
        received = null;
      }
      return ResultCode.SUCCESS;
    }

    public ResultCode onAckStream(Object token, TransportPacketHeader hdr, short content, short command, InputStream in)
    {
      return onDataStream(token, hdr, content, command, in);
    }

    public ResultCode onControlStream(Object token, TransportPacketHeader hdr, short content, short command, InputStream in)
    {
      return onDataStream(token, hdr, content, command, in);
    }

    public void onSuccess(TransportAddress ch, Object token)
    {
    }

    public void onNack(TransportAddress ch, Object token, byte errorCode)
    {
      nack = errorCode;
    }

    public void onTimeout(TransportAddress ch, Object token)
    {
    }

    public EndpointInfo findHandler(byte type, TransportAddress addr, ResultCode[] result)
    {
      return peer;
    }

    public ResultCode dispatch(byte type, TransportAddress addr, boolean forward, EndpointInfo info)
    {
      peer = info;
      return ResultCode.SUCCESS;
    }

    public short nextSequence(byte type, TransportAddress addr, short reqid)
    {
      return 0;
    }

    public void updateSequence(byte type, TransportAddress addr, short reqid, short reqid2)
    {
    }

    public void setAddressType(TransportAddress addr, byte type)
    {
    }

    public void registerHandler(TransportAddress remoteAddr, EndpointInfo info)
    {
    }

    public void mapAddress(TransportAddress addr, TransportAddress routedAddr)
    {
    }

    public short peekSequence(byte type, TransportAddress addr, short reqid)
    {
      return 0;
    }

    public void recordSequence(byte type, TransportAddress addr, short reqId, short reqId2)
    {
    }

    public byte getAddressType(TransportAddress addr)
    {
      return 0;
    }

    public TransportAddress getLocalAddress()
    {
      return local;
    }

    public byte[] getSendKey()
    {
      return null;
    }

    public byte[] getReceiveKey()
    {
      return null;
    }

    public ProvisioningMessage getProvisioning()
    {
      return null;
    }

    public short getNextId()
    {
      return nextId++;
    }
  }

  private static List codecs(int... ids)
  {
    List list = new ArrayList();
    for (int id : ids)
    {
      list.add(Short.valueOf((short) id));
    }
    return list;
  }

  private static IntArrayMap body()
  {
    IntArrayMap map = new IntArrayMap();
    map.put(20, "alice@example.com");
    map.put(15, "a secret password that is long enough to span several cipher blocks");
    return map;
  }

  /** Sends 6/1 from a side with the given key and codecs and returns the bytes on the wire. */
  private static Side send(List codecs, byte[] key, boolean wantAck)
  {
    Side sender = new Side(A, codecs, key, null);
    ResultCode rc = sender.mux.sendData((byte) 0, B, (short) 6, (short) 1, body(), wantAck ? sender : null, wantAck ? "t" : null, false, false);
    assertEquals(ResultCode.SUCCESS, rc);
    return sender;
  }

  private static Side receive(List codecs, byte[] key, byte[] wire)
  {
    Side receiver = new Side(B, codecs, key, wire);
    assertEquals(ResultCode.READ_FAILED, receiver.mux.processInput()); // end of the stream
    return receiver;
  }

  @Test
  public void headerAndBodyPassTheCodecChain() throws IOException
  {
    List chain = codecs(32, 64, 96);
    byte[] wire = send(chain, KEY, false).written.toByteArray();

    assertEquals(0x7A37, new DataInputStream(new ByteArrayInputStream(wire)).readShort() & 0xffff);
    TransportPacketHeader header = new TransportPacketHeader(wire, 2);
    assertTrue(header.validate());
    assertEquals(0, header.getOpcode());
    assertEquals(wire.length, header.getPacketSize());
    assertEquals(A, header.getSourceAddress());
    assertEquals(B, header.getDestinationAddress());
    assertFalse(new String(wire, StandardCharsets.ISO_8859_1).contains("alice"));

    IntArrayMap got = receive(chain, KEY, wire).received;
    assertEquals("alice@example.com", got.getString(20));
    assertEquals(body().getString(15), got.getString(15));
  }

  @Test
  public void damagedSignedPacketIsDropped()
  {
    List chain = codecs(64, 96);
    byte[] wire = send(chain, KEY, false).written.toByteArray();
    byte[] damaged = wire.clone();
    damaged[wire.length / 2] ^= 0x01; // inside the body, past the content and command ids

    assertEquals(0, receive(chain, KEY, damaged).delivered);
    assertEquals("alice@example.com", receive(chain, KEY, wire).received.getString(20));
    // the wrong key fails the same way
    assertEquals(0, receive(chain, "fedcba9876543210".getBytes(StandardCharsets.US_ASCII), wire).delivered);
  }

  /** Plain data from a peer we share a key with is refused with NACK 49, which reaches the sender. */
  @Test
  public void plainDataFromKeyedPeerIsNacked()
  {
    Side sender = send(codecs(64), null, true);
    Side receiver = receive(codecs(64), KEY, sender.written.toByteArray());
    assertEquals(0, receiver.delivered);

    Side back = new Side(A, codecs(64), null, receiver.written.toByteArray());
    back.mux.sendData((byte) 0, B, (short) 6, (short) 1, body(), back, "t", false, false);
    back.mux.processInput();
    assertEquals(49, back.nack);
  }

  @Test
  public void oversizedHeaderBreaksTheStreamAndFailsPendingRequests()
  {
    byte[] wire = send(codecs(), null, false).written.toByteArray();
    wire[4] = 0x7f; // packet size far above 5 MiB
    Side receiver = new Side(B, codecs(), null, wire);
    receiver.mux.sendData((byte) 0, A, (short) 6, (short) 2, body(), receiver, "t", false, false);
    assertEquals(ResultCode.READ_FAILED, receiver.mux.processInput());
    assertNull(receiver.received);
    assertEquals(19, receiver.nack);
  }
}
