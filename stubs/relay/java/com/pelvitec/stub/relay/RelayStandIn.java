/*
 * STAND-IN: a plain stand-in for the relay server, on 127.0.0.1. It speaks the client's own framing
 * through the project's transport, serializer and crypto classes (one RelaySession per connection)
 * and keeps its accounts, mailboxes and the clients' keys in memory; it knows which accounts are
 * logged in where, for mail pushes, instant messages between its accounts and ping pushes. Not
 * part of the app.
 */
package com.pelvitec.stub.relay;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.crypto.Crypto;
import com.pelvitec.provisioning.EndpointInfo;
import com.pelvitec.provisioning.ProvisioningMessage;
import com.pelvitec.provisioning.TransportAddress;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RelayStandIn implements Closeable
{
  /** The relay's own address; the client sends its relay requests to node 15, instance 1. */
  static final TransportAddress RELAY = new TransportAddress(15, 1, (byte) 0);

  /** Where the connectors' accounts live: an instance the client does not take for a relay. */
  static final int CONNECTOR_NODE = 20;
  static final int CONNECTOR_INSTANCE = 18;

  final RelayData data;

  /** The relay's static key pair and its profile, which offers codec 64 (AES) alone. */
  final byte[] receiveKey;
  final byte[] sendKey;
  final ProvisioningMessage profile;

  /** Keys shared with clients: "local node/instance > remote node/instance" to endpoint. */
  private final Map<String, EndpointInfo> endpoints = new HashMap<String, EndpointInfo>();

  private final ServerSocket server;
  private final RelayHttp http;
  private int nextClient = 1000;

  private RelayStandIn(int port, int httpPort, File dataDir) throws IOException
  {
    data = new RelayData(dataDir);
    Object[] keys = Crypto.newKeyPair();
    receiveKey = (byte[]) keys[0];
    sendKey = (byte[]) keys[1];
    List codecs = new ArrayList();
    codecs.add(Short.valueOf((short) 64));
    profile = new ProvisioningMessage((short) 2, "1.0", "relay stand-in", codecs);
    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    http = new RelayHttp(this, httpPort);
    Thread accept = new Thread(this::acceptLoop, "relay-stand-in");
    accept.setDaemon(true);
    accept.start();
  }

  /**
   * Starts the stand-in on the relay port and the HTTP port (0 picks a free one), with the data of
   * dataDir. The app's defaults point at 7777 and 7778.
   */
  public static RelayStandIn start(int port, int httpPort, File dataDir) throws IOException
  {
    return new RelayStandIn(port, httpPort, dataDir);
  }

  public int getPort()
  {
    return server.getLocalPort();
  }

  /** Base URL of the HTTP side: validation_url is this + "/msisdn/validate?address=", gsd_address this + "/gsd". */
  public String getHttpUrl()
  {
    return "http://127.0.0.1:" + http.getPort();
  }

  @Override
  public void close() throws IOException
  {
    pushes.shutdownNow();
    http.stop();
    server.close();
  }

  private void acceptLoop()
  {
    while (!server.isClosed())
    {
      try
      {
        Socket socket = server.accept();
        Thread t = new Thread(() -> RelaySession.run(this, socket), "relay-session");
        t.setDaemon(true);
        t.start();
      }
      catch (IOException e)
      {
        // closed
      }
    }
  }

  synchronized TransportAddress newClientAddress()
  {
    return new TransportAddress(nextClient++, 2, (byte) 0);
  }

  /**
   * The client uses its relay key for every address whose instance it takes for a relay (up to 17,
   * but 4, 9, 14 and 15), so all those share one entry here.
   */
  static String key(TransportAddress local, TransportAddress remote)
  {
    int i = local.getInstanceId();
    if (i <= 17 && i != 4 && i != 9 && i != 14 && i != 15)
    {
      local = RELAY;
    }
    String key = local.getNodeId() + "-" + local.getInstanceId() + ">" + remote.getNodeId() + "-" + remote.getInstanceId();
    // other endpoints keep a key for each of the client's accounts (the address type), as the client does
    return local == RELAY ? key : key + "-" + remote.getTypeByte();
  }

  synchronized EndpointInfo endpoint(TransportAddress local, TransportAddress remote)
  {
    return local == null || remote == null ? null : endpoints.get(key(local, remote));
  }

  synchronized void setEndpoint(TransportAddress local, TransportAddress remote, EndpointInfo info)
  {
    endpoints.put(key(local, remote), info);
  }

  // ---------------------------------------------------------------- who is logged in where

  /** Logged-in accounts (lower case) and the connection they came in on. */
  private final Map<String, RelaySession> sessions = new HashMap<String, RelaySession>();
  private final Set<String> imOnline = new HashSet<String>();
  /** Instant messages to accounts that are not online for IM yet. */
  private final Map<String, List<IntArrayMap>> imQueue = new HashMap<String, List<IntArrayMap>>();
  /** Ping registrations: "descriptor key" to the account that registered it. */
  private final Map<String, String> pings = new HashMap<String, String>();

  /**
   * Pushes run here, one after the other, so that a connection never waits for another one's lock
   * and the answer to the request that caused a push goes out first.
   */
  private final ExecutorService pushes = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "relay-stand-in-push");
    t.setDaemon(true);
    return t;
  });

  synchronized void loggedIn(String account, RelaySession session)
  {
    sessions.put(account, session);
  }

  synchronized void loggedOut(String account, RelaySession session)
  {
    if (sessions.get(account) == session)
    {
      sessions.remove(account);
      imOnline.remove(account);
    }
  }

  private synchronized RelaySession session(String account)
  {
    return account == null ? null : sessions.get(account.trim().toLowerCase());
  }

  /** New mail for an account: its connection, if any, gets the new items pushed. */
  void notifyMail(String account)
  {
    RelaySession s = session(account);
    if (s != null)
    {
      pushes.execute(() -> s.pushSync(account.toLowerCase(), RelayContent.MAIL));
    }
  }

  synchronized boolean isImOnline(String account)
  {
    return imOnline.contains(account);
  }

  /** Going online brings the gateway status, the roster and the messages kept meanwhile. */
  void setImOnline(String account, boolean online)
  {
    List<IntArrayMap> queued;
    synchronized (this)
    {
      if (!online)
      {
        imOnline.remove(account);
        return;
      }
      imOnline.add(account);
      queued = imQueue.remove(account);
    }
    RelaySession s = session(account);
    List<IntArrayMap> kept = queued;
    if (s != null)
    {
      pushes.execute(() -> {
        s.pushIm(account, (short) 10, RelayContent.gatewayOnline(), false);
        s.pushIm(account, (short) 15, s.content.roster(account), true);
        for (int i = 0; kept != null && i < kept.size(); i++)
        {
          s.pushIm(account, (short) 13, kept.get(i), true);
        }
      });
    }
  }

  /** A presence change goes to the other accounts online for IM, named by the sender's address. */
  void imPresence(String account, IntArrayMap presence)
  {
    List<String> others;
    synchronized (this)
    {
      others = new ArrayList<String>(imOnline);
    }
    IntArrayMap update = new IntArrayMap(presence);
    update.put(ResultCodes.ALIAS, account);
    for (String other : others)
    {
      RelaySession s = session(other);
      if (!other.equals(account) && s != null)
      {
        pushes.execute(() -> s.pushIm(other, (short) 11, update, true));
      }
    }
  }

  /** A message to one of the stand-in's accounts: handed over now, or kept until it is online. */
  void imMessage(String to, IntArrayMap event)
  {
    String account = to == null ? null : to.trim().toLowerCase();
    if (account == null || data.account(account) == null)
    {
      return;
    }
    RelaySession s;
    synchronized (this)
    {
      s = imOnline.contains(account) ? sessions.get(account) : null;
      if (s == null)
      {
        List<IntArrayMap> queue = imQueue.get(account);
        if (queue == null)
        {
          queue = new ArrayList<IntArrayMap>();
          imQueue.put(account, queue);
        }
        queue.add(event);
        return;
      }
    }
    RelaySession target = s;
    pushes.execute(() -> target.pushIm(account, (short) 13, event, true));
  }

  synchronized void registerPing(String descriptor, String key, String account, boolean register)
  {
    if (register)
    {
      pings.put(descriptor + " " + key, account);
    }
    else
    {
      pings.remove(descriptor + " " + key);
    }
  }

  /**
   * Pushes a ping message to the client that registered descriptor and key (the HTTP side's
   * /ping lets a test or a person send one). Returns false when nobody registered it.
   */
  public boolean ping(String descriptor, String key, String text)
  {
    String account;
    synchronized (this)
    {
      account = pings.get(descriptor + " " + key);
    }
    RelaySession s = session(account);
    return s != null && s.pushPing(account, RelayContent.pingPush(descriptor, key, text));
  }

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
    int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 7778;
    File dir = new File(args.length > 2 ? args[2] : "stubs/relay/data");
    RelayStandIn relay = start(port, httpPort, dir);
    System.out.println("relay stand-in on 127.0.0.1:" + relay.getPort() + ", HTTP lookups at " + relay.getHttpUrl());
    Thread.currentThread().join();
  }
}
