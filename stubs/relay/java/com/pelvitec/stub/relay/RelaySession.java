/*
 * STAND-IN: one client connection of the relay stand-in (stubs/relay). It is the project's own
 * multiplexer (TransportStreamFactory: framing, codec chain, AES) with a MultiplexerContext that
 * keeps the keys shared with that client, and answers the provisioning contents 1 to 4: challenge
 * and registration, connector list, service lookup, brand settings, profile update, endpoint
 * registration, login and logout (and ping registrations, which come as a login with a ping
 * descriptor); resources (content 6: it holds none) and the upgrade check (content 7), which never
 * offers an upgrade. The contents behind the endpoint (sync, transfer, IM, ping pushes) go to its
 * RelayContent. Not part of the app.
 */
package com.pelvitec.stub.relay;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.crypto.Crypto;
import com.pelvitec.provisioning.EndpointInfo;
import com.pelvitec.provisioning.MultiplexerContext;
import com.pelvitec.provisioning.ProvisioningContentHandler2;
import com.pelvitec.provisioning.ProvisioningMessage;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportPacketHeader;
import com.pelvitec.provisioning.TransportStreamFactory;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RelaySession extends TransportStreamFactory implements StreamHandler
{
  private final RelayStandIn relay;
  private final Context context;
  private final Socket socket;

  /** The address this session answers as: the destination of the packet being handled. */
  private TransportAddress local = RelayStandIn.RELAY;

  /** The client, once registered (or recognised). */
  private TransportAddress client;

  private byte[] challenge;

  final RelayContent content;

  /** The accounts logged in on this connection: by the address type the client sends them with. */
  private final Map<Byte, String> accounts = new HashMap<Byte, String>();

  /** The client's address for each of them (its type is the client's account id). */
  private final Map<String, TransportAddress> clients = new HashMap<String, TransportAddress>();

  private RelaySession(RelayStandIn relay, Socket socket, Context context) throws IOException
  {
    super(new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 512)),
        new DataInputStream(socket.getInputStream()), context);
    this.relay = relay;
    this.context = context;
    this.socket = socket;
    context.session = this;
    for (short content = 1; content <= 4; content++)
    {
      registerHandler((byte) 0, content, this);
    }
    registerHandler((byte) 0, (short) 6, this);
    registerHandler((byte) 0, (short) 7, this);
    content = new RelayContent(relay);
    for (short c : new short[] {RelayContent.TRANSFER, RelayContent.MAIL, RelayContent.CALENDAR, RelayContent.CONTACTS,
        RelayContent.IM, RelayContent.PING})
    {
      registerHandler((byte) 0, c, this);
    }
  }

  static void run(RelayStandIn relay, Socket socket)
  {
    RelaySession session = null;
    try
    {
      socket.setTcpNoDelay(true);
      session = new RelaySession(relay, socket, new Context(relay));
      session.sendChallenge();
      session.processInput();
    }
    catch (IOException e)
    {
      // connection gone
    }
    finally
    {
      if (session != null)
      {
        session.loggedOut();
      }
      try
      {
        socket.close();
      }
      catch (IOException e)
      {
        // ignore
      }
    }
  }

  private void sendChallenge()
  {
    challenge = Crypto.randomBytes(16);
    IntArrayMap args = new IntArrayMap();
    args.put(2, challenge);
    local = RelayStandIn.RELAY;
    sendData((byte) 0, new TransportAddress(15, 0, (byte) 0), (short) 1, (short) 1, args, null, null, false, true);
  }

  @Override
  public synchronized void onHeader(TransportPacketHeader header)
  {
    super.onHeader(header);
    TransportAddress to = header.getDestinationAddress();
    local = new TransportAddress(to.getNodeId(), to.getInstanceId(), (byte) 0);
  }

  /** The client's keepalive (0xDADA) is echoed. */
  @Override
  public void onPing()
  {
    super.onPing();
    sendMagicBytes();
  }

  @Override
  public synchronized ResultCode onDataStream(Object token, TransportPacketHeader header, short content, short command, InputStream in)
  {
    IntArrayMap args = read(in);
    sendAck(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), token);
    String account = accounts.get(Byte.valueOf(header.getSourceAddress().getTypeByte()));
    if (content >= RelayContent.MAIL && content <= RelayContent.CONTACTS && args != null && account != null)
    {
      // a sync package sent as data: the answer goes back as data too
      IntArrayMap reply = this.content.sync(content, account, args);
      if (reply != null)
      {
        sendData(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), content,
            reply.getShort(ResultCodes.Z7_KEY_SYNC_PACKAGE_TYPE, (short) 0), reply, null, null, false, false);
      }
      pushSync(account, content);
    }
    if (content == 1 && command == 2 && args != null)
    {
      // challenge response of a client registered before: HMAC-SHA256 of the challenge with the key
      EndpointInfo info = relay.endpoint(RelayStandIn.RELAY, header.getSourceAddress());
      byte[] expected = info == null ? null : Crypto.hmacSha256(info.getPublicKey(), challenge);
      if (expected != null && Arrays.equals(expected, args.getBytes(3)))
      {
        client = header.getSourceAddress();
      }
      else
      {
        IntArrayMap invalid = new IntArrayMap();
        invalid.put(1, new Address(ErrorCodes.AUTH_FAILED, "unknown registration"));
        sendData((byte) 0, header.getSourceAddress(), (short) 1, (short) 8, invalid, null, null, false, true);
      }
    }
    flush();
    return ResultCode.SUCCESS;
  }

  @Override
  public synchronized ResultCode onAckStream(Object token, TransportPacketHeader header, short content, short command, InputStream in)
  {
    IntArrayMap args = read(in);
    if (args == null)
    {
      return sendSimple(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), token, false, (byte) -1);
    }
    byte type = header.getDestinationAddress().getTypeByte();
    TransportAddress from = header.getSourceAddress();
    IntArrayMap reply = new IntArrayMap();
    short answer = (short) (command + 1);
    boolean plain = false;
    switch (content << 8 | command)
    {
    case 1 << 8 | 4:
      plain = true;
      register(header, args, reply);
      break;
    case 2 << 8 | 1:
      connectors(reply);
      break;
    case 2 << 8 | 3:
      lookup(args, reply);
      break;
    case 2 << 8 | 15:
    case 2 << 8 | 17:
    case 2 << 8 | 33:
      break;
    case 2 << 8 | 23:
      reply.put(24, args.get2(24));
      break;
    case 2 << 8 | 29:
      reply.put(80, Integer.valueOf(0));
      answer = 30;
      break;
    case 3 << 8 | 3:
      // profile update: nothing here depends on the profile; an empty reply releases the
      // client's listener (an ACK would not: a request gets one only when sent urgent)
      sendResponse(type, from, content, answer, reply, token, false, (byte) 1, false, null);
      flush();
      return ResultCode.SUCCESS;
    case 3 << 8 | 1:
      plain = true;
      registerEndpoint(header, args, reply);
      break;
    case 4 << 8 | 1:
      login(header, args, reply);
      break;
    case 4 << 8 | 3:
      logout(header, args);
      answer = 3;
      break;
    case 6 << 8 | 1:
    case 6 << 8 | 3:
      resources(args, reply);
      break;
    case 7 << 8 | 1:
      // upgrade check: no newer version (no key 4, and no mode in key 3: mode 0 is a forced upgrade)
      reply.put(0, new Address(ErrorCodes.OK));
      break;
    default:
      String account = accounts.get(Byte.valueOf(from.getTypeByte()));
      if (content == RelayContent.TRANSFER)
      {
        answer = this.content.transfer(command, args, reply);
      }
      else if (content == RelayContent.IM && account != null)
      {
        answer = this.content.im(account, command, args);
      }
      else if (content >= RelayContent.MAIL && content <= RelayContent.CONTACTS && account != null)
      {
        reply = this.content.sync(content, account, args);
        if (reply == null)
        {
          sendAck(type, from, token);
          flush();
          return ResultCode.SUCCESS;
        }
        answer = reply.getShort(ResultCodes.Z7_KEY_SYNC_PACKAGE_TYPE, (short) 0);
      }
      else
      {
        answer = 0;
      }
      if (answer == 0)
      {
        return sendSimple(type, from, token, false, (byte) 28);
      }
    }
    TransportAddress to = from;
    if (content == 1)
    {
      to = client;
    }
    sendResponse(type, to, content, answer, reply, token, plain, (byte) 1, false, null);
    if (content == 1 && reply.get2(1) == null)
    {
      relay.setEndpoint(RelayStandIn.RELAY, client, context.pending);
    }
    if (content == 3 && reply.get2(1) == null)
    {
      relay.setEndpoint(local, from, context.pending);
    }
    String syncAccount = accounts.get(Byte.valueOf(from.getTypeByte()));
    if (content >= RelayContent.MAIL && content <= RelayContent.CONTACTS && syncAccount != null)
    {
      // whatever the client asked, it then gets what the store has that it has not had yet
      pushSync(syncAccount, content);
    }
    flush();
    return ResultCode.SUCCESS;
  }

  @Override
  public ResultCode onControlStream(Object token, TransportPacketHeader header, short content, short command, InputStream in)
  {
    return ResultCode.SUCCESS;
  }

  /** 1/4: checks the encrypted challenge, gives the client its address and derives the AES key. */
  private void register(TransportPacketHeader header, IntArrayMap args, IntArrayMap reply)
  {
    byte[] answer = Crypto.decrypt(Crypto.secretKey, args.getBytes(3));
    ProvisioningMessage profile = ProvisioningContentHandler2.decodeProfile(args.getBytes(19));
    client = header.getSourceAddress();
    if (answer == null || !Arrays.equals(answer, challenge) || profile == null || args.getBytes(6) == null)
    {
      reply.put(1, new Address(ErrorCodes.AUTH_FAILED, "challenge failed"));
      return;
    }
    client = relay.newClientAddress();
    Object[] ephemeral = Crypto.newKeyPair();
    byte[] staticSecret = Crypto.sharedSecret(context.receiveKey, args.getBytes(6));
    byte[] ephemeralSecret = Crypto.sharedSecret((byte[]) ephemeral[0], args.getBytes(7) != null ? args.getBytes(7) : args.getBytes(6));
    byte[] aes = Crypto.deriveKey(ephemeralSecret, staticSecret, null, null);
    context.pending = new EndpointInfo(profile, ProvisioningContentHandler2.intersectProfiles(profile, context.profile), aes, args.getBytes(6));
    reply.put(6, context.sendKey);
    reply.put(7, ephemeral[1]);
    reply.put(19, ProvisioningContentHandler2.encodeProfile(context.profile));
  }

  /** 3/1: the key exchange with the connector endpoint the request is addressed to. */
  private void registerEndpoint(TransportPacketHeader header, IntArrayMap args, IntArrayMap reply)
  {
    ProvisioningMessage profile = ProvisioningContentHandler2.decodeProfile(args.getBytes(19));
    if (profile == null || args.getBytes(6) == null)
    {
      reply.put(1, new Address(ErrorCodes.INVALID_REQUEST));
      return;
    }
    Object[] ephemeral = Crypto.newKeyPair();
    byte[] staticSecret = Crypto.sharedSecret(context.receiveKey, args.getBytes(6));
    byte[] ephemeralSecret = Crypto.sharedSecret((byte[]) ephemeral[0], args.getBytes(7) != null ? args.getBytes(7) : args.getBytes(6));
    // the client mixes in the reply's destination and source, as they stand in the header
    TransportAddress source = new TransportAddress(local, header.getDestinationAddress().getTypeByte());
    byte[] aes = Crypto.deriveKey(ephemeralSecret, staticSecret, header.getSourceAddress(), source);
    context.pending = new EndpointInfo(profile, ProvisioningContentHandler2.intersectProfiles(profile, context.profile), aes, args.getBytes(6));
    reply.put(6, context.sendKey);
    reply.put(7, ephemeral[1]);
    reply.put(19, ProvisioningContentHandler2.encodeProfile(context.profile));
    if (args.get2(73) != null)
    {
      reply.put(73, args.get2(73));
    }
  }

  /** 6/1 and 6/3: the stand-in holds no downloadable resources; each one asked for is unavailable. */
  private void resources(IntArrayMap args, IntArrayMap reply)
  {
    List<IntArrayMap> list = new ArrayList<IntArrayMap>();
    List asked = args.getList(3);
    for (int i = 0; asked != null && i < asked.size(); i++)
    {
      IntArrayMap resource = new IntArrayMap((IntArrayMap) asked.get(i));
      resource.put(0, new Address(ErrorCodes.NOT_AVAILABLE));
      list.add(resource);
    }
    reply.put(3, list);
  }

  /** 2/1: the connector list from the data folder. */
  private void connectors(IntArrayMap reply)
  {
    List<IntArrayMap> list = new ArrayList<IntArrayMap>();
    for (RelayData.Connector c : relay.data.connectors)
    {
      IntArrayMap m = new IntArrayMap();
      m.put(11, c.name);
      m.put(49, c.domain);
      m.put(38, c.domain); // the connector id the sign-in page fills in and sends back
      m.put(10, Short.valueOf(c.type));
      // No sub-connectors: key 63 is left out, as the client reads a present list's first entry.
      m.put(50, Short.valueOf(c.providerType));
      list.add(m);
    }
    reply.put(36, list);
    reply.put(27, new ArrayList());
  }

  /** 2/3: every account of the stand-in lives at the one connector endpoint. */
  private void lookup(IntArrayMap args, IntArrayMap reply)
  {
    reply.put(16, Integer.valueOf(RelayStandIn.CONNECTOR_NODE));
    reply.put(17, Integer.valueOf(RelayStandIn.CONNECTOR_INSTANCE));
    reply.put(10, Short.valueOf(args.getShort(10, (short) 1)));
  }

  /**
   * 4/1: email (20) and password (15) against the accounts; a mismatch is AUTH_FAILED. A ping
   * registration comes the same way, with its descriptor (20), key (15) and a list in 10.
   */
  private void login(TransportPacketHeader header, IntArrayMap args, IntArrayMap reply)
  {
    if (args.get2(10) instanceof List)
    {
      String name = "ping " + header.getSourceAddress().getTypeByte();
      loggedIn(name, header.getSourceAddress());
      relay.registerPing(args.getString(20), args.getString(15), name, true);
      return;
    }
    RelayData.Account account = relay.data.account(args.getString(20));
    if (account == null || !account.password.equals(args.getString(15)))
    {
      reply.put(1, new Address(ErrorCodes.AUTH_FAILED, "wrong user name or password"));
      return;
    }
    loggedIn(account.email.toLowerCase(), header.getSourceAddress());
    reply.put(30, Short.valueOf(header.getSourceAddress().getTypeByte()));
    reply.put(53, new ArrayList());
    reply.put(66, Boolean.FALSE);
    reply.put(67, new IntArrayMap());
    reply.put(78, new ArrayList());
  }

  /** 4/3: a ping registration removed (descriptor and key given), or the account logged out. */
  private void logout(TransportPacketHeader header, IntArrayMap args)
  {
    String account = accounts.get(Byte.valueOf(header.getSourceAddress().getTypeByte()));
    if (args.getString(20) != null && args.getString(15) != null)
    {
      relay.registerPing(args.getString(20), args.getString(15), account, false);
    }
    else if (account != null)
    {
      accounts.remove(Byte.valueOf(header.getSourceAddress().getTypeByte()));
      clients.remove(account);
      relay.loggedOut(account, this);
    }
  }

  private void loggedIn(String account, TransportAddress client)
  {
    accounts.put(Byte.valueOf(client.getTypeByte()), account);
    clients.put(account, client);
    relay.loggedIn(account, this);
  }

  private synchronized void loggedOut()
  {
    for (String account : clients.keySet())
    {
      relay.loggedOut(account, this);
    }
  }

  // Pushes to the client, sent as the connector endpoint its accounts log in to.

  /** The store's items of one content that the account's client has not had yet. */
  synchronized void pushSync(String account, short syncContent)
  {
    IntArrayMap pkg = content.pending(syncContent, account);
    if (pkg != null)
    {
      push(account, syncContent, (short) 2, pkg, false);
    }
  }

  /** An IM request (the client answers it) or plain IM data. */
  synchronized void pushIm(String account, short command, IntArrayMap data, boolean request)
  {
    push(account, RelayContent.IM, command, data, request);
  }

  synchronized boolean pushPing(String account, IntArrayMap data)
  {
    return push(account, RelayContent.PING, (short) 3, data, false);
  }

  private boolean push(String account, short pushContent, short command, IntArrayMap data, boolean request)
  {
    TransportAddress to = clients.get(account);
    if (to == null)
    {
      return false;
    }
    TransportAddress saved = local;
    local = new TransportAddress(RelayStandIn.CONNECTOR_NODE, RelayStandIn.CONNECTOR_INSTANCE, (byte) 0);
    try
    {
      ResultCode r = request ? sendAsync(to.getTypeByte(), to, pushContent, command, data, null, null)
          : sendData(to.getTypeByte(), to, pushContent, command, data, null, null, false, false);
      flush();
      return !ResultCode.isError(r);
    }
    finally
    {
      local = saved;
    }
  }

  private static IntArrayMap read(InputStream in)
  {
    try
    {
      Object o = MatrixReader.read(in);
      return o instanceof IntArrayMap ? (IntArrayMap) o : new IntArrayMap();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  private void flush()
  {
    try
    {
      output.flush();
    }
    catch (IOException e)
    {
      // the reader notices
    }
  }

  /** The stand-in's side of the link state: its keys, its profile and the keys of its clients. */
  static final class Context implements MultiplexerContext
  {
    final RelayStandIn relay;
    final byte[] receiveKey;
    final byte[] sendKey;
    final ProvisioningMessage profile;
    RelaySession session;
    EndpointInfo pending;
    private final Map<TransportAddress, Byte> types = new HashMap<TransportAddress, Byte>();
    private short nextId;

    Context(RelayStandIn relay)
    {
      this.relay = relay;
      receiveKey = relay.receiveKey;
      sendKey = relay.sendKey;
      profile = relay.profile;
    }

    @Override
    public EndpointInfo findHandler(byte packetType, TransportAddress addr, ResultCode[] result)
    {
      return relay.endpoint(getLocalAddress(), addr);
    }

    @Override
    public ResultCode dispatch(byte type, TransportAddress addr, boolean forward, EndpointInfo info)
    {
      relay.setEndpoint(getLocalAddress(), addr, info);
      return ResultCode.SUCCESS;
    }

    @Override
    public short nextSequence(byte packetType, TransportAddress addr, short reqid)
    {
      return 0;
    }

    @Override
    public void updateSequence(byte packetType, TransportAddress addr, short reqid, short reqid2)
    {
    }

    @Override
    public synchronized void setAddressType(TransportAddress addr, byte type)
    {
      types.put(addr, Byte.valueOf(type));
    }

    @Override
    public void registerHandler(TransportAddress remoteAddr, EndpointInfo info)
    {
    }

    @Override
    public void mapAddress(TransportAddress addr, TransportAddress routedAddr)
    {
    }

    @Override
    public short peekSequence(byte packetType, TransportAddress addr, short reqid)
    {
      return 0;
    }

    @Override
    public void recordSequence(byte packetType, TransportAddress addr, short reqId, short reqId2)
    {
    }

    @Override
    public synchronized byte getAddressType(TransportAddress addr)
    {
      Byte b = types.get(addr);
      return b == null ? 0 : b.byteValue();
    }

    @Override
    public TransportAddress getLocalAddress()
    {
      return session == null ? RelayStandIn.RELAY : session.local;
    }

    @Override
    public byte[] getSendKey()
    {
      return sendKey;
    }

    @Override
    public byte[] getReceiveKey()
    {
      return receiveKey;
    }

    @Override
    public ProvisioningMessage getProvisioning()
    {
      return profile;
    }

    @Override
    public synchronized short getNextId()
    {
      return nextId++;
    }
  }
}
