/*
 * STAND-IN: one client connection of the relay stand-in (stubs/relay): the project's multiplexer
 * with the keys shared with that client. It answers provisioning (contents 1-4: registration,
 * connectors, lookup, endpoints, login, logout, ping registrations), resources (6: none), the
 * upgrade check (7) and settings (255, granted); the rest goes to RelayContent. Not part of the app.
 */
package com.pelvitec.stub.relay;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.crypto.Crypto;
import com.pelvitec.provisioning.AbstractZ7TransportMultiplexer;
import com.pelvitec.provisioning.EndpointInfo;
import com.pelvitec.provisioning.MultiplexerContext;
import com.pelvitec.provisioning.PacketEventListener;
import com.pelvitec.provisioning.ProvisioningContentHandler2;
import com.pelvitec.provisioning.ProvisioningMessage;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportPacketHeader;
import com.pelvitec.provisioning.TransportStreamFactory;
import com.pelvitec.settings.AccountServiceMessage;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RelaySession extends TransportStreamFactory implements StreamHandler, PacketEventListener
{
  private final RelayStandIn relay;
  private final Context context;
  private final Socket socket;

  /** The address this session answers as: the destination of the packet being handled. */
  private TransportAddress local = RelayStandIn.RELAY;

  /** The client, once registered (or recognised). */
  private TransportAddress client;

  private byte[] challenge;

  /** Whether the client added an ISP server (2/17) on this connection. */
  private boolean ispServerAdded;

  /** The client's services; once registered (or recognised), its own, kept across connections. */
  RelayContent content;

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
      setGlobalHandler((byte) 0, content, this);
    }
    setGlobalHandler((byte) 0, (short) 6, this);
    setGlobalHandler((byte) 0, (short) 7, this);
    try
    {
      // content 1 comes plain, as the client allows it (a package-private list)
      Method allow = AbstractZ7TransportMultiplexer.class.getDeclaredMethod("addAllowedCommand", short.class, int.class);
      allow.setAccessible(true);
      allow.invoke(this, (short) 1, -1);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IOException(e);
    }
    setGlobalHandler((byte) 0, SETTINGS, this);
    setEventListener(this);
    content = new RelayContent(relay);
    for (short c : new short[] {RelayContent.TRANSFER, RelayContent.MAIL, RelayContent.CALENDAR, RelayContent.CONTACTS,
        RelayContent.IM, RelayContent.PING, RelayContent.DIRECTORY, RelayContent.FEED})
    {
      setGlobalHandler((byte) 0, c, this);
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
    sendSimple(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), token);
    String account = accounts.get(Byte.valueOf(header.getSourceAddress().getTypeByte()));
    if (RelayContent.synced(content) && args != null && account != null)
    {
      // a sync package as data: answered as data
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
      // a known client's challenge response: HMAC-SHA256 of the challenge with its key
      EndpointInfo info = relay.endpoint(RelayStandIn.RELAY, header.getSourceAddress());
      byte[] expected = info == null ? null : Crypto.hmacSha256(info.getPublicKey(), challenge);
      if (expected != null && Arrays.equals(expected, args.getBytes(3)))
      {
        client = header.getSourceAddress();
        this.content = relay.contentOf(client);
        for (TransportAddress login : relay.loginsOf(client))
        {
          loggedIn(relay.loginOf(login), login); // its accounts' logins go on on this connection
          holding.add(Byte.valueOf(login.getTypeByte())); // until its status says that it takes push again
        }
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
    if (content == SETTINGS)
    {
      return settings(token, header, in);
    }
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
      connectors(args, reply, relay.number(from));
      break;
    case 2 << 8 | 3:
      lookup(args, reply);
      break;
    case 2 << 8 | 17:
      // add ISP server: sent before a sign-in with manual server settings
      ispServerAdded = true;
      break;
    case 2 << 8 | 15:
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
      // profile update: an empty reply frees the client's listener (an ACK would not: only urgent requests get one)
      ProvisioningMessage profile = ProvisioningContentHandler2.decodeProfile(args.getBytes(19));
      if (profile != null)
      {
        relay.registered(from, profile.getAttribute(105)); // the number the user gave
      }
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
    case RelayContent.DIRECTORY << 8:
      return directory(type, from, token, args);
    case 4 << 8 | 3:
      logout(header, args);
      answer = 3;
      break;
    case 6 << 8 | 1:
    case 6 << 8 | 3:
      resources(args, reply);
      break;
    case 7 << 8 | 1:
      // upgrade check: none unless offered (no key 4, no mode in key 3: 0 is forced)
      reply.put(0, new Address(ErrorCodes.OK));
      upgrade(reply);
      break;
    default:
      String account = accounts.get(Byte.valueOf(from.getTypeByte()));
      if (account == null && (account = relay.loginOf(from)) != null)
      {
        loggedIn(account, from); // a login outlives the connection it came in on, until logout
      }
      if (content == RelayContent.TRANSFER)
      {
        answer = this.content.transfer(command, args, reply);
      }
      else if (content == RelayContent.IM && account != null)
      {
        answer = this.content.im(account, command, args);
      }
      else if (content == RelayContent.FEED && command > 1000 && account != null)
      {
        answer = this.content.feed(account, command, args, reply);
      }
      else if (RelayContent.synced(content) && account != null)
      {
        reply = this.content.sync(content, account, args);
        if (reply == null)
        {
          sendSimple(type, from, token);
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
    if (RelayContent.synced(content) && syncAccount != null)
    {
      // then what the store has that the client has not had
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
    content = relay.contentOf(client);
    relay.registered(client, profile.getAttribute(105));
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
    // the client mixes in the reply header's destination and source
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

  /** 261/0: a directory search (its text in SEARCH_QUERY), answered with the list of contacts found. */
  private ResultCode directory(byte type, TransportAddress from, Object token, IntArrayMap args)
  {
    sendResponse(type, from, RelayContent.DIRECTORY, (short) 1, content.directory(args.getString(ResultCodes.SEARCH_QUERY)), token,
        false, (byte) 1, false, null);
    flush();
    return ResultCode.SUCCESS;
  }

  /** The upgrade offered by RelayStandIn.offerUpgrade, if any: its mode (3), resource (4), version 2.0.0 (1). */
  private void upgrade(IntArrayMap reply)
  {
    if (relay.upgradeType < 0)
    {
      return;
    }
    reply.put(3, Integer.valueOf(relay.upgradeType));
    List resource = new ArrayList();
    resource.add(RelayContent.UPGRADE_RESOURCE);
    reply.put(4, resource);
    IntArrayMap version = new IntArrayMap();
    version.put(0, Integer.valueOf(2));
    reply.put(1, version);
  }

  /** 6/1, 6/3: no resources here; each asked for is unavailable. */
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

  /**
   * 2/1: the connector list from the data folder, of the types asked for (key 87, as TaskScheduler sends them)
   * and offered to the client's number; the accounts staged for that number (27), with the keys ProvStaged reads.
   */
  private void connectors(IntArrayMap args, IntArrayMap reply, String number)
  {
    List<IntArrayMap> list = new ArrayList<IntArrayMap>();
    for (RelayData.Connector c : relay.data.connectors)
    {
      List types = args.getList(87);
      boolean asked = types == null;
      for (int i = 0; !asked && i < types.size(); i++)
      {
        asked = ((Number) types.get(i)).intValue() == c.type;
      }
      if (!asked || c.number != null && !c.number.equals(number))
      {
        continue;
      }
      IntArrayMap m = new IntArrayMap();
      m.put(11, c.name);
      m.put(49, c.domain);
      m.put(38, c.domain); // the connector id the sign-in page fills in and sends back
      m.put(10, Short.valueOf(c.type));
      // no key 63 (sub-connectors): the client reads a present list's first entry
      m.put(50, Short.valueOf(c.providerType));
      list.add(m);
    }
    reply.put(36, list);
    List<IntArrayMap> staged = new ArrayList<IntArrayMap>();
    for (String[] s : relay.data.staged)
    {
      if (s[0].equals(number))
      {
        IntArrayMap m = new IntArrayMap();
        m.put(11, s[1]);
        m.put(10, Short.valueOf(s[2]));
        m.put(20, s[3]);
        m.put(12, s[3]);
        m.put(38, s[3].substring(s[3].indexOf('@') + 1));
        m.put(70, s[4]);
        m.put(28, Long.valueOf(s[5]));
        staged.add(m);
      }
    }
    reply.put(27, staged);
  }

  /** 2/3: every account of the stand-in lives at the one connector endpoint. */
  private void lookup(IntArrayMap args, IntArrayMap reply)
  {
    reply.put(16, Integer.valueOf(RelayStandIn.CONNECTOR_NODE));
    reply.put(17, Integer.valueOf(RelayStandIn.CONNECTOR_INSTANCE));
    reply.put(10, Short.valueOf(args.getShort(10, (short) 1)));
  }

  /**
   * 4/1: email (20), password (15), else AUTH_FAILED; an account's own server must be added (2/17) as
   * incoming server, else CONNECTION_FAILED. Ping registrations too: descriptor (20), key (15), a list in 10.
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
    if (args.getInt(10, 0) == 7)
    {
      // a feed account (type 7 connector, made-up name and password): its service is feeds
      String name = "feed " + header.getSourceAddress().getTypeByte();
      loggedIn(name, header.getSourceAddress());
      reply.put(30, Short.valueOf(header.getSourceAddress().getTypeByte()));
      reply.put(53, new ArrayList<Short>(Arrays.asList(RelayContent.FEED)));
      reply.put(66, Boolean.FALSE);
      reply.put(67, new IntArrayMap());
      reply.put(78, new ArrayList());
      return;
    }
    if (args.getInt(10, 0) == 6)
    {
      // a ping account (type 6 connector), with the first registration's descriptor and key
      String name = "ping " + header.getSourceAddress().getTypeByte();
      loggedIn(name, header.getSourceAddress());
      relay.registerPing(args.getString(20), args.getString(15), name, true);
      reply.put(30, Short.valueOf(header.getSourceAddress().getTypeByte()));
      reply.put(53, new ArrayList<Short>(Arrays.asList(RelayContent.PING)));
      reply.put(66, Boolean.FALSE);
      reply.put(67, new IntArrayMap());
      reply.put(78, new ArrayList());
      return;
    }
    RelayData.Account account = relay.data.account(args.getString(20));
    if (account != null && account.server != null
        && (!ispServerAdded || !account.server.equalsIgnoreCase(args.getString(ResultCodes.PROP_IN_SERVER))))
    {
      // mail server not found from the address nor added: the client asks the user for settings
      reply.put(1, new Address(ErrorCodes.CONNECTION_FAILED, "mail server not found"));
      return;
    }
    if (account != null && account.untrusted && !args.getBoolean(59, false))
    {
      // its mail server's certificate is not trusted: the client asks the user's leave (59)
      reply.put(1, new Address(ErrorCodes.CERT_UNTRUSTED, "certificate not trusted"));
      return;
    }
    if (account == null || !account.password.equals(args.getString(15)) && !fullyStaged(account, args))
    {
      reply.put(1, new Address(ErrorCodes.AUTH_FAILED, "wrong user name or password"));
      return;
    }
    loggedIn(account.email.toLowerCase(), header.getSourceAddress());
    if (account.untrustedReported)
    {
      // signed in allowing the certificate (59, else refused above): its held mail comes
      account.untrustedReported = false;
      relay.notifyMail(account.email);
    }
    reply.put(30, Short.valueOf(header.getSourceAddress().getTypeByte()));
    reply.put(53, args.getInt(10, 0) == 5 ? new ArrayList<Short>(Arrays.asList(RelayContent.IM)) // an IM connector's account
        : new ArrayList<Short>(Arrays.asList(RelayContent.MAIL, RelayContent.CALENDAR, RelayContent.CONTACTS, RelayContent.DIRECTORY)));
    reply.put(66, Boolean.FALSE);
    IntArrayMap provisioned = new IntArrayMap();
    provisioned.put(ResultCodes.LOGIN_EMAIL_KEY, account.email); // the address the account is known by
    reply.put(67, provisioned);
    reply.put(78, new ArrayList());
  }

  /** A fully staged account's login: an empty password (15) and its staged id (28). */
  private boolean fullyStaged(RelayData.Account account, IntArrayMap args)
  {
    for (String[] s : relay.data.staged)
    {
      if (s[3].equalsIgnoreCase(account.email) && s[4].equals("true") && Long.parseLong(s[5]) == args.getLong(28, -1) && "".equals(args.getString(15)))
      {
        return true;
      }
    }
    return false;
  }

  /** Account settings (255): service states, limits and values. */
  static final short SETTINGS = 255;

  /** A settings request (AccountServiceMessage), all granted: echoed as the response; values kept (RelayStandIn.setting). */
  private ResultCode settings(Object token, TransportPacketHeader header, InputStream in)
  {
    AccountServiceMessage message = new AccountServiceMessage();
    if (ResultCode.isFailure(message.read(in)))
    {
      return sendSimple(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), token, false, (byte) -1);
    }
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    message.write(out);
    sendResponse(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), SETTINGS, (short) 1, out.toByteArray(),
        token, false, (byte) 1, false, null);
    flush();
    // a sync service turned on gets its items at once, as the relay starts pushing
    String account = accounts.get(Byte.valueOf(header.getSourceAddress().getTypeByte()));
    for (int n = 0; account != null && n < message.getValueCount(); n++)
    {
      com.pelvitec.settings.SettingValue value = message.getValueAt((short) n);
      relay.settingSent(account, value.getContent(), value.getContext(), value.getProperty(), value.getValue());
    }
    for (int n = 0; account != null && n < message.getStateCount(); n++)
    {
      short service = message.getState((short) n).getKey();
      if (message.getState((short) n).getValue() == 1 && RelayContent.synced(service))
      {
        pushSync(account, service);
      }
    }
    return ResultCode.SUCCESS;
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
      loggedOut(account, header.getSourceAddress());
    }
  }

  /** The client's relay address, once registered (or recognised). */
  TransportAddress client()
  {
    return client;
  }

  private void loggedIn(String account, TransportAddress client)
  {
    accounts.put(Byte.valueOf(client.getTypeByte()), account);
    clients.put(account, client);
    relay.loggedIn(account, this);
    relay.rememberLogin(client, account);
  }

  private void loggedOut(String account, TransportAddress client)
  {
    accounts.remove(Byte.valueOf(client.getTypeByte()));
    clients.remove(account);
    relay.loggedOut(account, this);
    relay.rememberLogin(client, null);
  }

  private synchronized void loggedOut()
  {
    for (String account : clients.keySet())
    {
      relay.loggedOut(account, this);
    }
  }

  // Pushes to the client, sent as the connector endpoint its accounts log in to.

  /** Accounts (by address type) not taking push: last status said off (quiet time, paused), or link down since. */
  private final Set<Byte> holding = new HashSet<Byte>();

  /**
   * An account's status (EndpointState.sendStatus): the flag handed on as resendAck says push is off;
   * held till on, then it gets the mail (a feed account its feeds) that came meanwhile.
   */
  @Override
  public synchronized void onPacketComplete(TransportPacketHeader header, boolean remoteAck, boolean pushOff)
  {
    Byte type = Byte.valueOf(header.getSourceAddress().getTypeByte());
    String account = accounts.get(type);
    if (pushOff)
    {
      holding.add(type);
    }
    else if (holding.remove(type) && account != null)
    {
      pushSync(account, relay.data.account(account) != null ? RelayContent.MAIL : RelayContent.FEED);
    }
  }

  @Override
  public void onReset()
  {
  }

  @Override
  public void onPacketReceived(TransportPacketHeader header, short delay, byte packetNumber, short packets, short messageId, short resends)
  {
  }

  @Override
  public void onPacketSent(TransportPacketHeader header, short packetNumber, short lastPacket, short sendDelay, short messageId)
  {
  }

  /** Whether push to the account is held (its client is not taking it). */
  synchronized boolean isHolding(String account)
  {
    TransportAddress to = clients.get(account);
    return to != null && holding.contains(Byte.valueOf(to.getTypeByte()));
  }

  /**
   * Pushes owed results, then unsent items of one content, unless held; refused ones (a NACK: quiet time, paused) stay pending.
   * Mail held for an untrusted certificate gets the report again instead.
   */
  synchronized void pushSync(String account, short syncContent)
  {
    if (isHolding(account))
    {
      return;
    }
    RelayData.Account mailbox = relay.data.account(account);
    if (syncContent == RelayContent.MAIL && mailbox != null && mailbox.untrustedReported)
    {
      pushUntrusted(account);
      return;
    }
    IntArrayMap results = content.owed(syncContent, account);
    if (results != null)
    {
      push(account, syncContent, (short) 5, results, false, () -> content.owe(syncContent, account, results));
    }
    IntArrayMap pkg = content.pending(syncContent, account);
    if (pkg != null)
    {
      push(account, syncContent, (short) 2, pkg, false, () -> content.unsent(syncContent, account, pkg));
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

  /** 4/4 to the account: its login is no longer valid, the user must sign in again (51: not silent). */
  synchronized boolean pushRelogin(String account)
  {
    IntArrayMap data = new IntArrayMap();
    data.put(51, Boolean.FALSE);
    return push(account, (short) 4, (short) 4, data, false);
  }

  /**
   * 4/4 to the account, silent (51), with CERT_UNTRUSTED: its mail server's certificate is no longer trusted.
   * The login goes on; its mail is held (pushSync, RelayContent.sync) until it signs in again with 59.
   */
  synchronized boolean pushUntrusted(String account)
  {
    IntArrayMap data = new IntArrayMap();
    data.put(51, Boolean.TRUE);
    data.put(1, new Address(ErrorCodes.CERT_UNTRUSTED, "certificate not trusted"));
    return push(account, (short) 4, (short) 4, data, false);
  }

  /** Observes pushes sent as requests (answers unawaited) and sync pushes: a refused one runs its token. */
  private static final com.pelvitec.provisioning.ResponseListener OBSERVER = new com.pelvitec.provisioning.ResponseListener()
  {
    public void onSuccess(TransportAddress ch, Object context)
    {
    }

    public void onNack(TransportAddress ch, Object context, byte errorCode)
    {
      if (context instanceof Runnable)
      {
        ((Runnable) context).run();
      }
    }

    public void onTimeout(TransportAddress ch, Object context)
    {
    }
  };

  private boolean push(String account, short pushContent, short command, IntArrayMap data, boolean request)
  {
    return push(account, pushContent, command, data, request, null);
  }

  private boolean push(String account, short pushContent, short command, IntArrayMap data, boolean request, Runnable refused)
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
      ResultCode r = request ? sendAsync(to.getTypeByte(), to, pushContent, command, data, OBSERVER, Short.valueOf(command))
          : sendData(to.getTypeByte(), to, pushContent, command, data, refused == null ? null : OBSERVER, refused, false, false);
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
