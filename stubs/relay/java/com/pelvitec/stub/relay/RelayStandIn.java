/*
 * STAND-IN: the relay server, on 127.0.0.1, speaking the client's framing through the project's
 * classes (a RelaySession per connection), its accounts, mailboxes and clients' keys in memory.
 * A test or a person can bring mail, pings, relogins, SMS triggers and feed items, and play the
 * other side of an IM chat. Not part of the app.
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

  /** Starts on the relay and HTTP ports (0: a free one; the app's defaults are 7777, 7778). */
  public static RelayStandIn start(int port, int httpPort, File dataDir) throws IOException
  {
    return new RelayStandIn(port, httpPort, dataDir);
  }

  /** Upgrade mode offered (0 forced, 1 or 2 optional; -1 none); relay.upgradeType sets it for checks at start. */
  volatile int upgradeType = Integer.getInteger("relay.upgradeType", -1);

  public void offerUpgrade(int type)
  {
    upgradeType = type;
  }

  /** Last setting values the clients sent, by "account content/context/property". */
  private final Map<String, Object> settings = new HashMap<String, Object>();

  synchronized void settingSent(String account, short content, int context, int property, Object value)
  {
    settings.put(account + " " + content + "/" + context + "/" + property, value);
  }

  /** The last value sent for the account's setting, or null. */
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

  /** Each registered client's phone number (profile key 105), by address. */
  private final Map<String, String> numbers = new HashMap<String, String>();

  synchronized void registered(TransportAddress client, String msisdn)
  {
    numbers.put(client.getNodeId() + "-" + client.getInstanceId(), msisdn);
  }

  /** Each registered client's services, by address: they outlast its connections. */
  private final Map<String, RelayContent> contents = new HashMap<String, RelayContent>();

  synchronized RelayContent contentOf(TransportAddress client)
  {
    return contents.computeIfAbsent(client.getNodeId() + "-" + client.getInstanceId(), key -> new RelayContent(this));
  }

  /** The number the client registered, or null. */
  synchronized String number(TransportAddress client)
  {
    return numbers.get(client.getNodeId() + "-" + client.getInstanceId());
  }

  /** The client uses its relay key for each instance it takes for a relay (to 17 but 4, 9, 14, 15): one entry. */
  static String key(TransportAddress local, TransportAddress remote)
  {
    int i = local.getInstanceId();
    if (i <= 17 && i != 4 && i != 9 && i != 14 && i != 15)
    {
      local = RELAY;
    }
    String key = local.getNodeId() + "-" + local.getInstanceId() + ">" + remote.getNodeId() + "-" + remote.getInstanceId();
    // other endpoints: a key per account (address type), as the client keeps them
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
  /** IM invitations not answered yet, "invited inviter"; declined ones, "decliner inviter". */
  private final Set<String> imAsked = new HashSet<String>();
  private final Set<String> imDeclined = new HashSet<String>();
  /** Ping registrations: "descriptor key" to the account that registered it. */
  private final Map<String, String> pings = new HashMap<String, String>();

  /** Pushes run here in turn: no connection waits for another's lock, and a request's answer precedes its push. */
  private final ExecutorService pushes = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "relay-stand-in-push");
    t.setDaemon(true);
    return t;
  });

  synchronized void loggedIn(String account, RelaySession session)
  {
    sessions.put(account, session);
  }

  /** The account each client address logged in as, across connections until logout. */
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

  /** The client's login addresses (one per account). */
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
   * For a test or a person: the push trigger SMS text (after its header) for the account's client:
   * "SV", Base64 of the data (key 0: 1 high priority) encrypted with its relay key, "VS"; or null.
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

  /** For a test or a person: the relay ends the account's login; its user must sign in again. */
  public boolean requireRelogin(String account)
  {
    RelaySession s = session(account);
    return s != null && s.pushRelogin(account.toLowerCase());
  }

  /** For a test or a person (HTTP /untrusted?account=A): the account's mail server's certificate is no longer trusted. */
  public boolean untrustCertificate(String account)
  {
    RelayData.Account a = data.account(account);
    RelaySession s = session(account);
    if (a != null)
    {
      a.untrusted = true; // its logins need the client's leave from now on
      a.untrustedReported = true; // its mail is held till then
    }
    return s != null && s.pushUntrusted(account.toLowerCase());
  }

  /** For a test or a person: a mail arrives in the account's Inbox from outside, and is pushed. */
  public void newMail(String from, String to, String subject, String body)
  {
    data.deliver(from, java.util.Collections.singletonList(to), subject, body);
    notifyMail(to);
  }

  /** For a test: a mail into the Inbox without a push (got at the next mail check). */
  public void storeMail(String from, String to, String subject, String body)
  {
    data.deliver(from, java.util.Collections.singletonList(to), subject, body);
  }

  /** For a test: the stored read state of the account's message with the subject, or null. */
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

  /** For a test: the account's events ("subject @ location") and its contacts' addresses, one a line. */
  public String calendarAndContacts(String account)
  {
    StringBuilder sb = new StringBuilder();
    synchronized (data)
    {
      for (RelayData.Event e : data.events)
      {
        if (e.owner.equals(account))
        {
          sb.append(e.subject).append(" @ ").append(e.location).append('\n');
        }
      }
      for (RelayData.Person p : data.people)
      {
        if (p.owner.equals(account))
        {
          sb.append(p.email).append('\n');
        }
      }
    }
    return sb.toString();
  }

  /** For a test: the stored folder of the account's message with the subject, or null. */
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

  /** New mail: the account's connection, if any, gets it pushed. */
  void notifyMail(String account)
  {
    RelaySession s = session(account);
    if (s != null)
    {
      pushes.execute(() -> s.pushSync(account.toLowerCase(), RelayContent.MAIL));
    }
  }

  /** For a test: whether push to the account is held (its client said push is off). */
  public boolean isHolding(String account)
  {
    RelaySession s = session(account);
    return s != null && s.isHolding(account.toLowerCase());
  }

  /** Online: the gateway status, roster and kept messages follow; offline: the others are told. */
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

  /** The account's last presence to the other if online: none if the other blocks it, offline if it is invisible or blocks. */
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

  /** For a test: whether the other sees the account online: online for IM, not invisible (6), not blocking, no invitation between them. */
  public synchronized boolean isImSeen(String account, String other)
  {
    IntArrayMap p = imPresences.get(account);
    return imOnline.contains(account) && (p == null || p.getInt(ResultCodes.SEQUENCE, 0) != 6) && !isImBlocked(account, other)
        && !isImAsked(account, other) && !isImAsked(other, account) && !isImDeclined(account, other) && !isImDeclined(other, account);
  }

  /** For a test: whether the other's invitation waits for the account's answer (both lower case). */
  public synchronized boolean isImAsked(String account, String other)
  {
    return imAsked.contains(account + " " + other);
  }

  /** For a test: whether the account declined the other's invitation, which his list shows not accepted (both lower case). */
  public synchronized boolean isImDeclined(String account, String other)
  {
    return imDeclined.contains(account + " " + other);
  }

  /** For a test or a person: the account invites another, who gets it as a contact request (authorization 3) now if online, else at sign-in. */
  public void imInvite(String account, String invited)
  {
    String inviter = account.toLowerCase();
    synchronized (this)
    {
      imDeclined.remove(invited.toLowerCase() + " " + inviter);
      imAsked.add(invited.toLowerCase() + " " + inviter);
    }
    imRosterChange(invited.toLowerCase(), RelayContent.change(inviter, 3, 1, 7, false));
  }

  /** The account's answer to the inviter's invitation, if one waits: authorization 1 allows, 0 declines (he leaves her list). */
  boolean imAnswer(String account, String inviter, int authorization)
  {
    synchronized (this)
    {
      if (authorization > 1 || !imAsked.contains(account + " " + inviter))
      {
        return false;
      }
      if (authorization == 0)
      {
        imAsked.remove(account + " " + inviter);
        imDeclined.add(account + " " + inviter);
      }
    }
    if (authorization == 1)
    {
      imAccept(account, inviter);
    }
    else
    {
      imRosterChange(account, RelayContent.change(inviter, 0, 0, 7, true));
      imRosterChange(inviter, RelayContent.change(account, 1, 0, 7, false));
    }
    return true;
  }

  /** A roster change pushed to the account's client if it is online for IM (it gets the whole roster at sign-in). */
  private void imRosterChange(String account, IntArrayMap change)
  {
    RelaySession s;
    synchronized (this)
    {
      s = imOnline.contains(account) ? sessions.get(account) : null;
    }
    if (s != null)
    {
      pushes.execute(() -> s.pushIm(account, (short) 15, change, true));
    }
  }

  /** For a test: whether the account blocks the contact (both lower case). */
  public synchronized boolean isImBlocked(String account, String contact)
  {
    return imBlocks.contains(account + " " + contact);
  }

  /** Blocks (authorization 2) or unblocks; on a change each gets the other's presence anew. */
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

  /** A message from one account to another. */
  public void imSend(String from, String to, String text)
  {
    imMessage(to, RelayContent.message(from.toLowerCase(), text));
  }

  /** The account accepts the inviter's invitation: each one's roster gets the other, subscribed both ways. */
  public void imAccept(String account, String inviter)
  {
    String a = account.toLowerCase();
    String i = inviter.toLowerCase();
    synchronized (this)
    {
      imAsked.remove(a + " " + i);
    }
    imRosterChange(i, RelayContent.change(a, 1, 1, isImSeen(a, i) ? 1 : 7, false));
    imRosterChange(a, RelayContent.change(i, 1, 1, isImSeen(i, a) ? 1 : 7, false));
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

  /** Pushes a ping to the client that registered descriptor and key (HTTP /ping too); false if none did. */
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

  /** A feed channel: link, title, sync id, items (sync id, title, link, text), subscribers and leavers. */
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

  /** Feed channels (282) by link; channels and items share one id count, above the special folder ids (0-100). */
  final Map<String, Feed> feeds = new java.util.LinkedHashMap<String, Feed>();
  private int feedIds = 1000;

  /** For a test or a person: an item on the link's channel (made if new), pushed to its subscribers. */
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
