/*
 * STAND-IN: a plain stand-in for the relay server, on 127.0.0.1. It speaks the client's own framing
 * through the project's transport, serializer and crypto classes (one RelaySession per connection)
 * and keeps its accounts, mailboxes and the clients' keys in memory; it knows which accounts are
 * logged in where, for mail pushes, instant messages between its accounts and ping pushes. A test
 * or a person can have mail arrive (newMail), a ping pushed (ping), a login ended (requireRelogin)
 * or the text of a push trigger SMS made (smsTrigger), and feed items published (publishFeed); it plays
 * the other side of an IM conversation (imSignIn, imSetPresence, imSend, imAccept, imKept). Not part of the app.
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

  /**
   * The upgrade mode the upgrade check offers (0 forced, 1 or 2 optional); -1, the default, offers
   * none. System property relay.upgradeType sets it from the start, for the checks made at start.
   */
  volatile int upgradeType = Integer.getInteger("relay.upgradeType", -1);

  public void offerUpgrade(int type)
  {
    upgradeType = type;
  }

  /** The last value of each setting that the accounts' clients sent: "account content/context/property" to it. */
  private final Map<String, Object> settings = new HashMap<String, Object>();

  synchronized void settingSent(String account, short content, int context, int property, Object value)
  {
    settings.put(account + " " + content + "/" + context + "/" + property, value);
  }

  /** The last value the account's client sent for the setting (content, context, property), or null. */
  public synchronized Object setting(String account, int content, int context, int property)
  {
    return settings.get(account + " " + content + "/" + context + "/" + property);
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

  /** The phone number each registered client gave in its profile (key 105), by its address. */
  private final Map<String, String> numbers = new HashMap<String, String>();

  synchronized void registered(TransportAddress client, String msisdn)
  {
    numbers.put(client.getNodeId() + "-" + client.getInstanceId(), msisdn);
  }

  /** Each registered client's services (what it has been sent, its uploads), by its address: they outlast its connections. */
  private final Map<String, RelayContent> contents = new HashMap<String, RelayContent>();

  synchronized RelayContent contentOf(TransportAddress client)
  {
    return contents.computeIfAbsent(client.getNodeId() + "-" + client.getInstanceId(), key -> new RelayContent(this));
  }

  /** The number of the client whose address the validation token carries (null if unknown). */
  synchronized String number(TransportAddress client)
  {
    return numbers.get(client.getNodeId() + "-" + client.getInstanceId());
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
  /** Each account's last IM presence, as sent to the others. */
  private final Map<String, IntArrayMap> imPresences = new HashMap<String, IntArrayMap>();
  /** IM blocks: "account contact" while the account has blocked the contact. */
  private final Set<String> imBlocks = new HashSet<String>();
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

  /** The account a client address logged in as, kept across its connections until it logs out. */
  private final Map<String, String> logins = new HashMap<String, String>();

  synchronized void rememberLogin(TransportAddress client, String account)
  {
    if (account == null)
    {
      logins.remove(client.toString());
    }
    else
    {
      logins.put(client.toString(), account);
    }
  }

  synchronized String loginOf(TransportAddress client)
  {
    return logins.get(client.toString());
  }

  /** The addresses (one per account) that the client with this node and instance logged in from. */
  synchronized List<TransportAddress> loginsOf(TransportAddress client)
  {
    List<TransportAddress> list = new ArrayList<TransportAddress>();
    for (String key : logins.keySet())
    {
      TransportAddress login = new TransportAddress(key);
      if (login.getNodeId() == client.getNodeId() && login.getInstanceId() == client.getInstanceId())
      {
        list.add(login);
      }
    }
    return list;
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

  /**
   * For a test or a person: the text after the header of the push trigger SMS the operator's
   * network carries to the client the account is logged in from: "SV", the trigger data (key 0:
   * 1 high priority, 0 normal) encrypted with the relay key that client shares, in Base64, "VS".
   * Null when the account is not logged in.
   */
  public String smsTrigger(String account, boolean highPriority) throws IOException
  {
    RelaySession s = session(account);
    EndpointInfo info = s == null ? null : endpoint(RELAY, s.client());
    if (info == null)
    {
      return null;
    }
    IntArrayMap data = new IntArrayMap();
    data.put(0, Integer.valueOf(highPriority ? 1 : 0));
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    try (java.io.OutputStream out = com.pelvitec.provisioning.AesStreamFactory.encryptStream(info.getPublicKey(), bytes))
    {
      com.pelvitec.collection.MatrixReader.serialize(data, out);
      ((com.pelvitec.crypto.EncryptingOutputStream) out).onTimeout(); // the end of the data: pads the last block
    }
    return "SV" + java.util.Base64.getEncoder().encodeToString(bytes.toByteArray()) + "VS";
  }

  /** For a test or a person: the account's login ends on the relay side, so its user must sign in again. */
  public boolean requireRelogin(String account)
  {
    RelaySession s = session(account);
    return s != null && s.pushRelogin(account.toLowerCase());
  }

  /** For a test or a person: a mail arrives in the account's Inbox from outside, and is pushed. */
  public void newMail(String from, String to, String subject, String body)
  {
    data.deliver(from, java.util.Collections.singletonList(to), subject, body);
    notifyMail(to);
  }

  /** For a test: a mail put in the account's Inbox without a push; the client gets it when it checks mail. */
  public void storeMail(String from, String to, String subject, String body)
  {
    data.deliver(from, java.util.Collections.singletonList(to), subject, body);
  }

  /** For a test: the read state of the account's message with the subject as the store keeps it, null when none. */
  public Boolean isUnread(String account, String subject)
  {
    synchronized (data)
    {
      for (RelayData.Message m : data.messages)
      {
        if (m.owner.equals(account) && m.subject.equals(subject) && !"Trash".equals(m.folder))
        {
          return Boolean.valueOf(m.unread);
        }
      }
    }
    return null;
  }

  /** For a test: the account's messages in a folder, one a line: "from | to | subject | attachment name (size)". */
  public String mailbox(String account, String folder)
  {
    StringBuilder sb = new StringBuilder();
    synchronized (data)
    {
      for (RelayData.Message m : data.messages)
      {
        if (m.owner.equals(account) && m.folder.equals(folder))
        {
          sb.append(m.from).append(" | ").append(m.to).append(" | ").append(m.subject).append(" | ")
              .append(m.attachmentName == null ? "-" : m.attachmentName + " (" + m.attachment.length + ")").append('\n');
        }
      }
    }
    return sb.toString();
  }

  /** For a test: the folder of the account's message with the subject in the store, null when none. */
  public String folderOf(String account, String subject)
  {
    synchronized (data)
    {
      for (RelayData.Message m : data.messages)
      {
        if (m.owner.equals(account) && m.subject.equals(subject))
        {
          return m.folder;
        }
      }
    }
    return null;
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

  /** For a test: whether the relay holds push to the account, as its client said that push is off. */
  public boolean isHolding(String account)
  {
    RelaySession s = session(account);
    return s != null && s.isHolding(account.toLowerCase());
  }

  /**
   * Going online brings the gateway status, the roster and the messages kept meanwhile; signing
   * out tells the others that the account is offline.
   */
  void setImOnline(String account, boolean online)
  {
    List<IntArrayMap> queued;
    synchronized (this)
    {
      if (!online)
      {
        if (imOnline.remove(account))
        {
          imPresence(account, RelayContent.presence(7, null));
        }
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
    synchronized (this)
    {
      imPresences.put(account, update);
    }
    for (String other : others)
    {
      imShow(account, other);
    }
  }

  /**
   * The account's last presence to the other, if that one is online for IM: none while the other blocks
   * the account, offline (no status text) while the account is invisible or blocks the other, as a server shows it.
   */
  private void imShow(String account, String other)
  {
    RelaySession s = session(other);
    IntArrayMap shown;
    synchronized (this)
    {
      shown = imPresences.get(account);
      if (other.equals(account) || s == null || shown == null || !imOnline.contains(other) || isImBlocked(other, account))
      {
        return;
      }
      if (!isImSeen(account, other))
      {
        shown = new IntArrayMap(RelayContent.presence(7, null));
        shown.put(ResultCodes.ALIAS, account);
      }
    }
    IntArrayMap update = shown;
    pushes.execute(() -> s.pushIm(other, (short) 11, update, true));
  }

  /** Whether the other sees the account online: it is online for IM, not invisible (6), and does not block the other. */
  synchronized boolean isImSeen(String account, String other)
  {
    IntArrayMap p = imPresences.get(account);
    return imOnline.contains(account) && (p == null || p.getInt(ResultCodes.SEQUENCE, 0) != 6) && !isImBlocked(account, other);
  }

  /** For a test: whether the account blocks the contact (both lower case), as its client's last roster change for it said. */
  public synchronized boolean isImBlocked(String account, String contact)
  {
    return imBlocks.contains(account + " " + contact);
  }

  /** The account's roster change blocks the contact (authorization 2) or not; on a change each gets the other's presence anew. */
  void imBlock(String account, String contact, boolean block)
  {
    synchronized (this)
    {
      if (!(block ? imBlocks.add(account + " " + contact) : imBlocks.remove(account + " " + contact)))
      {
        return;
      }
    }
    imShow(account, contact);
    imShow(contact, account);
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
      if (isImBlocked(account, event.getString(ResultCodes.TITLE)))
      {
        return; // the account blocks the sender: dropped
      }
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

  // The other side of an IM conversation, played by the stand-in (one device runs one app).

  /** The account signs in to IM elsewhere: it is online, and its presence goes to the others. */
  public void imSignIn(String account)
  {
    setImOnline(account.toLowerCase(), true);
    imSetPresence(account, 1, null);
  }

  /** The account's presence (its mode: 1 online, 2 away, 3 busy, 7 offline) and status text go to the others. */
  public void imSetPresence(String account, int mode, String status)
  {
    imPresence(account.toLowerCase(), RelayContent.presence(mode, status));
  }

  /** A message from the account to another of the stand-in's accounts. */
  public void imSend(String from, String to, String text)
  {
    imMessage(to, RelayContent.message(from.toLowerCase(), text));
  }

  /** The account accepts the inviter's invitation: the inviter's roster gets it, subscribed both ways. */
  public void imAccept(String account, String inviter)
  {
    RelaySession s = session(inviter);
    IntArrayMap update = RelayContent.accepted(account.toLowerCase(), isImSeen(account.toLowerCase(), inviter.toLowerCase()));
    if (s != null)
    {
      pushes.execute(() -> s.pushIm(inviter.toLowerCase(), (short) 15, update, true));
    }
  }

  /** The account's last presence: its mode and status text ("3 Lunch"), or null. */
  public synchronized String imPresenceOf(String account)
  {
    IntArrayMap p = imPresences.get(account.toLowerCase());
    return p == null ? null : p.getInt(ResultCodes.SEQUENCE, 0) + " " + p.getString(ResultCodes.BODY);
  }

  /** The texts of the messages kept for an account that is not signed in on a device. */
  public synchronized List<String> imKept(String account)
  {
    List<String> texts = new ArrayList<String>();
    List<IntArrayMap> kept = imQueue.get(account.toLowerCase());
    for (int i = 0; kept != null && i < kept.size(); i++)
    {
      texts.add(kept.get(i).getString(ResultCodes.LOCATION));
    }
    return texts;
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

  /**
   * A channel of the feed store: its link, title and sync id, its items (sync id, title, link,
   * text), the accounts subscribed and those that unsubscribed.
   */
  static final class Feed
  {
    final String link;
    final String title;
    final int id;
    final List<String[]> items = new ArrayList<String[]>();
    final Set<String> subscribers = new HashSet<String>();
    final Set<String> dropped = new HashSet<String>();

    Feed(String link, String title, int id)
    {
      this.link = link;
      this.title = title;
      this.id = id;
    }

    /** The sync ids of the channel and its items. */
    List<Integer> ids()
    {
      List<Integer> ids = new ArrayList<Integer>();
      ids.add(Integer.valueOf(id));
      for (String[] item : items)
      {
        ids.add(Integer.valueOf(item[0]));
      }
      return ids;
    }
  }

  /** The feed store (content 282): its channels by link; channels and items take sync ids from one count, above the client's special folder ids (0 to 100). */
  final Map<String, Feed> feeds = new java.util.LinkedHashMap<String, Feed>();
  private int feedIds = 1000;

  /**
   * For a test or a person: an item (title, link, text) appears on the channel at the link (made
   * with the title on first use); the clients of its subscribers get it pushed.
   */
  public void publishFeed(String link, String channelTitle, String title, String itemLink, String text)
  {
    List<String> subscribers;
    synchronized (feeds)
    {
      Feed feed = feeds.get(link);
      if (feed == null)
      {
        feeds.put(link, feed = new Feed(link, channelTitle, ++feedIds));
      }
      feed.items.add(new String[] {String.valueOf(++feedIds), title, itemLink, text});
      subscribers = new ArrayList<String>(feed.subscribers);
    }
    for (String account : subscribers)
    {
      RelaySession s = session(account);
      if (s != null)
      {
        pushes.execute(() -> s.pushSync(account, RelayContent.FEED));
      }
    }
  }

  /** For a test: how many accounts subscribe to the channel at the link. */
  public int feedSubscribers(String link)
  {
    synchronized (feeds)
    {
      Feed feed = feeds.get(link);
      return feed == null ? 0 : feed.subscribers.size();
    }
  }
}
