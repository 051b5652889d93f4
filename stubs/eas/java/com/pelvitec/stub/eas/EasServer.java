/*
 * STAND-IN: a small ActiveSync server on 127.0.0.1 for tests and the device stand-in; not part of
 * the app. Basic authentication, a store in memory from stubs/eas/data, WBXML through the project's classes.
 */
package com.pelvitec.stub.eas;

import com.pelvitec.stub.eas.EasStore.Account;
import com.pelvitec.stub.eas.EasStore.Attachment;
import com.pelvitec.stub.eas.EasStore.Folder;
import com.pelvitec.stub.eas.EasStore.Item;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public final class EasServer
{
  private static final String COMMANDS = "Sync,SendMail,SmartForward,SmartReply,GetAttachment,"
      + "FolderSync,FolderCreate,FolderDelete,FolderUpdate,MoveItems,GetItemEstimate,"
      + "MeetingResponse,Search,Settings,Ping,ItemOperations,Provision,ResolveRecipients,ValidateCert";

  /** The port the start command uses; the account set-up screen takes http://127.0.0.1:8088. */
  public static final int PORT = 8088;

  private final EasStore store;
  private HttpServer server;
  private boolean held;

  public EasServer(File dataDir) throws IOException
  {
    this.store = EasStore.load(dataDir);
  }

  /** Starts on 127.0.0.1; port 0 picks a free port. Returns the port. */
  public int start(int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/Microsoft-Server-ActiveSync", this::handle);
    // daemon threads: a Ping waiting for changes must not keep the JVM alive
    server.setExecutor(Executors.newCachedThreadPool(r ->
    {
      Thread t = new Thread(r, "eas-stand-in");
      t.setDaemon(true);
      return t;
    }));
    server.start();
    return server.getAddress().getPort();
  }

  public void stop()
  {
    if (server != null)
    {
      server.stop(0);
    }
  }

  // ---- for tests and the device stand-in: look into the store, make a change arrive

  /** Subjects of the mails in an account's folder of the given type (2 inbox, 5 sent...; 8 the events' subjects, 9 the contacts' addresses). */
  public synchronized List<String> subjects(String user, int folderType)
  {
    List<String> subjects = new ArrayList<String>();
    for (Item item : store.find(user).folderOfType(folderType).items.values())
    {
      subjects.add(item.data.text(folderType == EasStore.CALENDAR ? 294 : folderType == EasStore.CONTACTS ? 91 : 148));
    }
    return subjects;
  }

  /** Subjects of the mails marked read (Read 1) in an account's folder of the given type. */
  public synchronized List<String> readSubjects(String user, int folderType)
  {
    List<String> subjects = new ArrayList<String>();
    for (Item item : store.find(user).folderOfType(folderType).items.values())
    {
      if ("1".equals(item.data.text(149)))
      {
        subjects.add(item.data.text(148));
      }
    }
    return subjects;
  }

  /** Delivers a new mail into an account's inbox, as if it came from outside. */
  public void deliver(String user, String from, String subject, String body)
  {
    Account a = store.find(user);
    store.put(a.folderOfType(EasStore.INBOX),
        EasStore.mail(store, from, a.email, subject, now(), false, body));
  }

  /** Changes the email address of an account's contact on the server, as if edited there. */
  public void changeContactEmail(String user, String email, String newEmail)
  {
    synchronized (store)
    {
      changeContact(user, email, newEmail);
    }
  }

  private void changeContact(String user, String email, String newEmail)
  {
    for (Item item : store.find(user).folderOfType(EasStore.CONTACTS).items.values())
    {
      if (email.equals(item.data.text(91)))
      {
        // Email1Address
        item.data.children.removeIf(n -> n.tag == 91);
        item.data.add(91, newEmail);
        store.put(store.find(user).folderOfType(EasStore.CONTACTS), item);
        return;
      }
    }
  }

  /** Changes an account's event on the server, as if edited there: subject, location, attendee and reminder; a null new subject deletes it. */
  public void changeEvent(String user, String subject, String newSubject, String location, String attendee, int reminder)
  {
    synchronized (store)
    {
      Folder calendar = store.find(user).folderOfType(EasStore.CALENDAR);
      for (Item item : calendar.items.values())
      {
        if (!subject.equals(item.data.text(294)))
        {
          continue;
        }
        if (newSubject == null)
        {
          store.remove(calendar, item.id);
          return;
        }
        item.data.children.removeIf(n -> n.tag == 294 || n.tag == 279 || n.tag == 263 || n.tag == 292);
        item.data.add(294, newSubject).add(279, location).add(292, reminder)
            .add(new Node(263).add(new Node(264).add(265, attendee).add(266, attendee).add(298, 1)));
        store.put(calendar, item);
        return;
      }
    }
  }

  /** Holds each request from now on, as a slow server keeps it, until released: a test acts while one is pending. */
  public synchronized void hold(boolean hold)
  {
    held = hold;
    notifyAll();
  }

  private synchronized void awaitRelease() throws InterruptedException
  {
    while (held)
    {
      wait();
    }
  }

  /** Asks an account's device to wipe itself: its next request must provision again (449). */
  public synchronized void remoteWipe(String user)
  {
    Account a = store.find(user);
    a.wipe = true;
    a.policyKey = null;
  }

  // ---- HTTP

  private void handle(HttpExchange ex) throws IOException
  {
    try
    {
      awaitRelease();
      if ("OPTIONS".equals(ex.getRequestMethod()))
      {
        if (authenticate(ex) == null)
        {
          send(ex, 401, null);
          return;
        }
        ex.getResponseHeaders().add("MS-ASProtocolVersions", "2.5,12.0");
        ex.getResponseHeaders().add("MS-ASProtocolCommands", COMMANDS);
        ex.getResponseHeaders().add("MS-Server-ActiveSync", "8.1");
        send(ex, 200, null);
        return;
      }
      Account account = authenticate(ex);
      if (account == null)
      {
        send(ex, 401, null);
        return;
      }
      Map<String, String> query = query(ex.getRequestURI().getRawQuery());
      String cmd = query.get("Cmd");
      byte[] body = readAll(ex.getRequestBody());
      String version = ex.getRequestHeaders().getFirst("MS-ASProtocolVersion");
      boolean legacy = "2.5".equals(version);
      if (!"Provision".equals(cmd) && !"Settings".equals(cmd) && !"none".equals(account.policy)
          && (account.policyKey == null
              || !account.policyKey.equals(ex.getRequestHeaders().getFirst("X-MS-PolicyKey"))))
      {
        send(ex, 449, null);
        return;
      }
      Node request = body.length > 0 && !isMime(cmd) ? Node.parse(body) : null;
      Node answer;
      switch (cmd == null ? "" : cmd)
      {
        case "Provision": answer = provision(account, request, legacy); break;
        case "Settings": answer = settings(account, request); break;
        case "FolderSync": answer = folderSync(account, request); break;
        case "Sync": answer = sync(account, request, legacy); break;
        case "ItemOperations": answer = itemOperations(account, request); break;
        case "MoveItems": answer = moveItems(account, request); break;
        case "MeetingResponse": answer = meetingResponse(account, request); break;
        case "Search": answer = search(request); break;
        case "Ping": answer = ping(account, request); break;
        case "SendMail":
        case "SmartReply":
        case "SmartForward":
          sendMail(account, cmd, query, body);
          send(ex, 200, null);
          return;
        case "GetAttachment":
          Attachment att = store.attachments.get(query.get("AttachmentName"));
          if (att == null)
          {
            send(ex, 500, null);
            return;
          }
          ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
          send(ex, 200, att.data);
          return;
        default:
          send(ex, 400, null);
          return;
      }
      ex.getResponseHeaders().add("Content-Type", "application/vnd.ms-sync.wbxml");
      send(ex, 200, answer.toWbxml());
    }
    catch (RuntimeException | IOException | InterruptedException e)
    {
      e.printStackTrace();
      send(ex, 500, null);
    }
  }

  private static boolean isMime(String cmd)
  {
    return cmd != null && (cmd.equals("SendMail") || cmd.startsWith("Smart") || cmd.equals("GetAttachment"));
  }

  private Account authenticate(HttpExchange ex)
  {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (auth == null || !auth.startsWith("Basic "))
    {
      return null;
    }
    String plain = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
    int colon = plain.indexOf(':');
    if (colon < 0)
    {
      return null;
    }
    Account a = store.find(plain.substring(0, colon));
    return a != null && a.password.equals(plain.substring(colon + 1)) ? a : null;
  }

  private static void send(HttpExchange ex, int status, byte[] body) throws IOException
  {
    ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
    if (body != null && body.length > 0)
    {
      OutputStream out = ex.getResponseBody();
      out.write(body);
      out.close();
    }
    ex.close();
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; )
    {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static Map<String, String> query(String raw)
  {
    Map<String, String> map = new HashMap<String, String>();
    if (raw != null)
    {
      for (String pair : raw.split("&"))
      {
        int eq = pair.indexOf('=');
        if (eq > 0)
        {
          map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return map;
  }

  private static String now()
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date());
  }

  // ---- Provision (page 14)

  private Node provision(Account a, Node request, boolean legacy)
  {
    Node answer = new Node(901).add(907, "1");
    Node policy = request == null ? null : request.child(902) == null ? null : request.child(902).child(903);
    if (policy == null)
    {
      return new Node(901).add(907, "2");
    }
    Node out = new Node(903).add(904, policy.text(904));
    answer.add(new Node(902).add(out));
    String key = policy.text(905);
    if ("none".equals(a.policy))
    {
      out.add(907, "2");
    }
    else if (key == null)
    {
      a.pendingPolicyKey = String.valueOf(1000 + Integer.parseInt(store.newId()));
      out.add(907, "1").add(905, a.pendingPolicyKey);
      boolean strong = "strong".equals(a.policy);
      if (legacy)
      {
        out.add(906, "<wap-provisioningdoc><characteristic type=\"SecurityPolicy\">"
            + "<parm name=\"4131\" value=\"0\"/></characteristic><characteristic type=\"Registry\">"
            + "<parm name=\"AEFrequencyValue\" value=\"15\"/><parm name=\"DeviceWipeThreshold\" value=\"8\"/>"
            + "<parm name=\"MinimumPasswordLength\" value=\"4\"/><parm name=\"PasswordComplexity\" value=\""
            + (strong ? 0 : 2) + "\"/></characteristic></wap-provisioningdoc>");
      }
      else
      {
        out.add(new Node(906).add(new Node(909).add(910, "1").add(911, strong ? "1" : "0")
            .add(916, "4").add(917, "900").add(918, "8")));
      }
    }
    else if (key.equals(a.pendingPolicyKey))
    {
      a.policyKey = String.valueOf(Long.parseLong(key) * 7);
      out.add(907, "1").add(905, a.policyKey);
    }
    else
    {
      out.add(907, "5");
    }
    if (a.wipe)
    {
      // a wipe asked for: said in each Provision answer until the device acknowledges it
      if (request.child(908) != null)
      {
        a.wipe = false;
      }
      else
      {
        answer.add(new Node(908));
      }
    }
    return answer;
  }

  // ---- Settings (page 18)

  private Node settings(Account a, Node request)
  {
    Node answer = new Node(1157).add(1158, "1");
    if (request != null && request.child(1174) != null)
    {
      answer.add(new Node(1174).add(1158, "1"));
    }
    if (request != null && request.child(1181) != null)
    {
      answer.add(new Node(1181).add(1158, "1")
          .add(new Node(1159).add(new Node(1182).add(1183, a.email))));
    }
    return answer;
  }

  // ---- FolderSync (page 7)

  private Node folderSync(Account a, Node request)
  {
    String key = request.text(466);
    Node answer = new Node(470);
    // an empty key asks for the whole hierarchy, as "0" does
    if (key == null || key.isEmpty() || "0".equals(key))
    {
      a.folderKey++;
      Node changes = new Node(462).add(471, a.folders.size());
      for (Folder f : a.folders)
      {
        changes.add(new Node(463).add(456, f.id).add(457, "0").add(455, f.name).add(458, f.type));
      }
      return answer.add(460, "1").add(466, a.folderKey).add(changes);
    }
    if (!String.valueOf(a.folderKey).equals(key))
    {
      return answer.add(460, "9");
    }
    return answer.add(460, "1").add(466, a.folderKey).add(new Node(462).add(471, "0"));
  }

  // ---- Sync (page 0 with the content pages)

  private Node sync(Account a, Node request, boolean legacy)
  {
    Node collectionsOut = new Node(28);
    Node answer = new Node(5).add(collectionsOut);
    Node collections = request == null ? null : request.child(28);
    if (collections == null)
    {
      return new Node(5).add(14, "4");
    }
    for (Node c : collections.all(15))
    {
      collectionsOut.add(syncCollection(a, c, legacy));
    }
    return answer;
  }

  private Node syncCollection(Account a, Node c, boolean legacy)
  {
    Folder folder = a.folder(c.text(18));
    String key = c.text(11);
    Node out = new Node(15);
    if (c.text(16) != null)
    {
      out.add(16, c.text(16));
    }
    if (folder == null)
    {
      return out.add(11, key).add(18, c.text(18)).add(14, "8");
    }
    synchronized (store)
    {
      EasStore.SyncState state = folder.state;
      if ("0".equals(key))
      {
        state.snapshots.clear();
        state.counter++;
        state.latest = String.valueOf(state.counter);
        state.snapshots.put(state.latest, new HashMap<String, Integer>());
        return out.add(11, state.latest).add(18, folder.id).add(14, "1");
      }
      Map<String, Integer> snap = state.snapshots.get(key);
      if (snap == null)
      {
        return out.add(11, key).add(18, folder.id).add(14, "3");
      }
      snap = new HashMap<String, Integer>(snap);
      Node options = c.child(23);
      Node responses = new Node(6);
      Node commands = c.child(22);
      if (commands != null)
      {
        for (Node cmd : commands.children)
        {
          applyCommand(a, folder, cmd, snap, responses, c.child(30) != null, options, legacy);
        }
      }
      Node changes = new Node(22);
      int window = c.text(21) != null ? Integer.parseInt(c.text(21)) : 100;
      boolean more = false;
      if (!"0".equals(c.text(19)))
      {
        int count = 0;
        for (Item item : folder.items.values())
        {
          Integer v = snap.get(item.id);
          if (v == null || v.intValue() != item.version)
          {
            if (count++ >= window)
            {
              more = true;
              break;
            }
            changes.add(new Node(v == null ? 7 : 8).add(13, item.id).add(applicationData(folder, item, options, legacy)));
            snap.put(item.id, item.version);
          }
        }
        for (String id : new ArrayList<String>(snap.keySet()))
        {
          if (!folder.items.containsKey(id))
          {
            if (count++ >= window)
            {
              more = true;
              break;
            }
            changes.add(new Node(9).add(13, id));
            snap.remove(id);
          }
        }
      }
      state.counter++;
      state.latest = String.valueOf(state.counter);
      state.snapshots.put(state.latest, snap);
      out.add(11, state.latest).add(18, folder.id).add(14, "1");
      if (more)
      {
        out.add(new Node(20));
      }
      if (!changes.children.isEmpty())
      {
        out.add(changes);
      }
      if (!responses.children.isEmpty())
      {
        out.add(responses);
      }
      return out;
    }
  }

  private void applyCommand(Account a, Folder folder, Node cmd, Map<String, Integer> snap,
      Node responses, boolean deletesAsMoves, Node options, boolean legacy)
  {
    String id = cmd.text(13);
    Node data = cmd.child(29);
    switch (cmd.tag)
    {
      case 7:
      {
        Item item = new Item();
        item.data = data != null ? data.copy() : new Node(29);
        if (folder.type != EasStore.CALENDAR && folder.type != EasStore.CONTACTS)
        {
          item.body = bodyText(item.data);
        }
        store.put(folder, item);
        snap.put(item.id, item.version);
        responses.add(new Node(7).add(12, cmd.text(12)).add(13, item.id).add(14, "1"));
        break;
      }
      case 8:
      {
        Item item = folder.items.get(id);
        if (item == null)
        {
          responses.add(new Node(8).add(13, id).add(14, "8"));
          break;
        }
        if (folder.type == EasStore.CALENDAR || folder.type == EasStore.CONTACTS)
        {
          item.data = data.copy();
        }
        else
        {
          // mail: the client changes flags such as Read and Flag
          for (Node field : data.children)
          {
            item.data.children.removeIf(n -> n.tag == field.tag);
            item.data.children.add(field.copy());
          }
        }
        store.put(folder, item);
        snap.put(item.id, item.version);
        break;
      }
      case 9:
      case 33:
      {
        Item item = store.remove(folder, id);
        snap.remove(id);
        Folder trash = a.folderOfType(EasStore.DELETED);
        if (item != null && cmd.tag == 9 && deletesAsMoves && trash != null && trash != folder)
        {
          item.id = null;
          store.put(trash, item);
        }
        break;
      }
      case 10:
      {
        Item item = folder.items.get(id);
        responses.add(item == null ? new Node(10).add(13, id).add(14, "8")
            : new Node(10).add(13, id).add(14, "1").add(applicationData(folder, item, options, legacy)));
        break;
      }
      default:
        break;
    }
  }

  /** The text of a Body element (AirSyncBase or 2.5) in ApplicationData, or "". */
  private static String bodyText(Node data)
  {
    Node body = data.child(1098);
    if (body != null)
    {
      data.children.remove(body);
      return body.text(1099) != null ? body.text(1099) : "";
    }
    String text = data.text(140);
    return text != null ? text : "";
  }

  private Node applicationData(Folder folder, Item item, Node options, boolean legacy)
  {
    Node data = item.data.copy();
    if (item.body == null)
    {
      return data;
    }
    int truncation = Integer.MAX_VALUE;
    int type = 1;
    Node pref = options == null ? null : options.child(1093);
    if (pref != null)
    {
      if (pref.text(1095) != null)
      {
        truncation = Integer.parseInt(pref.text(1095));
      }
    }
    else if (options != null && options.text(25) != null)
    {
      int[] sizes = {0, 4096, 5120, 7168, 10240, 20480, 51200, 102400, Integer.MAX_VALUE};
      truncation = sizes[Math.min(8, Integer.parseInt(options.text(25)))];
    }
    addBody(data, item, truncation, type, legacy);
    return data;
  }

  private static void addBody(Node data, Item item, int truncation, int type, boolean legacy)
  {
    String body = item.body;
    boolean truncated = body.length() > truncation;
    String text = truncated ? body.substring(0, truncation) : body;
    if (legacy)
    {
      data.add(140, text).add(141, body.length()).add(142, truncated ? "1" : "0");
      if (!item.attachments.isEmpty())
      {
        Node list = new Node(134);
        for (Attachment a : item.attachments)
        {
          list.add(new Node(133).add(135, a.reference).add(136, a.data.length).add(144, a.name).add(137, "1"));
        }
        data.add(list);
      }
      return;
    }
    Node b = new Node(1098).add(1094, type).add(1100, body.length());
    if (truncated)
    {
      b.add(1101, "1");
    }
    b.add(1099, text);
    data.add(b);
    if (!item.attachments.isEmpty())
    {
      Node list = new Node(1102);
      for (Attachment a : item.attachments)
      {
        list.add(new Node(1103).add(1105, a.reference).add(1104, a.name).add(1106, "1").add(1100, a.data.length));
      }
      data.add(list);
    }
  }

  // ---- ItemOperations (page 20)

  private Node itemOperations(Account a, Node request)
  {
    Node response = new Node(1294);
    for (Node fetch : request.all(1286))
    {
      Folder folder = a.folder(fetch.text(18));
      Item item = folder == null ? null : folder.items.get(fetch.text(13));
      Node out = new Node(1286);
      if (item == null)
      {
        response.add(out.add(1293, "6").add(18, fetch.text(18)).add(13, fetch.text(13)));
        continue;
      }
      int truncation = Integer.MAX_VALUE;
      Node options = fetch.child(1288);
      Node pref = options == null ? null : options.child(1093);
      if (pref != null && pref.text(1095) != null)
      {
        truncation = Integer.parseInt(pref.text(1095));
      }
      Node props = new Node(1291);
      props.children.addAll(item.data.copy().children);
      if (item.body != null)
      {
        addBody(props, item, truncation, 1, false);
        // a Range m-n (zero-based, inclusive) fetches only that part of the body
        String[] range = options == null || options.text(1289) == null ? null : options.text(1289).split("-");
        if (range != null)
        {
          Node data = props.child(1098).child(1099);
          int from = Math.min(Integer.parseInt(range[0]), item.body.length());
          data.text = item.body.substring(from, Math.max(from, Math.min(Integer.parseInt(range[1]) + 1, item.body.length())));
        }
      }
      response.add(out.add(1293, "1").add(18, folder.id).add(13, item.id).add(16, folder.className()).add(props));
    }
    return new Node(1285).add(1293, "1").add(response);
  }

  // ---- MoveItems (page 5)

  private Node moveItems(Account a, Node request)
  {
    Node answer = new Node(325);
    for (Node move : request.all(326))
    {
      Folder src = a.folder(move.text(328));
      Folder dst = a.folder(move.text(329));
      Node out = new Node(330);
      Item item = src == null ? null : store.remove(src, move.text(327));
      if (item == null || dst == null)
      {
        answer.add(out.add(331, item == null ? "1" : "2").add(327, move.text(327)));
        continue;
      }
      item.id = null;
      store.put(dst, item);
      answer.add(out.add(331, "3").add(327, move.text(327)).add(332, item.id));
    }
    return answer;
  }

  // ---- MeetingResponse (page 8)

  private Node meetingResponse(Account a, Node request)
  {
    Node answer = new Node(519);
    for (Node r : request.all(521))
    {
      Folder folder = a.folder(r.text(518));
      Item invite = folder == null ? null : folder.items.get(r.text(520));
      Node result = new Node(522).add(520, r.text(520));
      if (invite == null)
      {
        answer.add(result.add(523, "2"));
        continue;
      }
      result.add(523, "1");
      String response = r.text(524);
      Node meeting = invite.data.child(162);
      if (!"3".equals(response) && meeting != null)
      {
        Item event = new Item();
        event.data.add(294, invite.data.text(148)).add(295, compact(meeting.text(177)))
            .add(274, compact(meeting.text(158))).add(279, meeting.text(161))
            .add(281, meeting.text(163)).add(262, "0").add(296, EasStore.uidOf(meeting.text(180)))
            .add(273, compact(meeting.text(157)));
        store.put(a.folderOfType(EasStore.CALENDAR), event);
        result.add(517, event.id);
      }
      store.remove(folder, invite.id);
      answer.add(result);
    }
    return answer;
  }

  /** 2024-01-02T03:04:05.000Z to 20240102T030405Z. */
  private static String compact(String iso)
  {
    return iso == null ? null : iso.replaceAll("[-:]", "").replaceAll("\\.\\d+", "");
  }

  // ---- Search (pages 15 and 16): the contacts of every account, and the accounts

  private Node search(Node request)
  {
    Node storeIn = request.child(967);
    String q = storeIn == null ? "" : String.valueOf(storeIn.text(969)).toLowerCase();
    Node out = new Node(967).add(972, "1");
    int total = 0;
    for (Account acct : store.accounts.values())
    {
      if (match(q, acct.name, acct.email))
      {
        String[] names = acct.name.split(" ", 2);
        out.add(new Node(974).add(new Node(975).add(1029, acct.name).add(1035, names[0])
            .add(1036, names.length > 1 ? names[1] : null).add(1039, acct.email)));
        total++;
      }
      for (Item c : acct.folderOfType(EasStore.CONTACTS).items.values())
      {
        String first = c.data.text(95);
        String last = c.data.text(105);
        String email = c.data.text(91);
        String name = (first == null ? "" : first) + (last == null ? "" : " " + last);
        if (match(q, name.trim(), email))
        {
          out.add(new Node(974).add(new Node(975).add(1029, name.trim()).add(1035, first)
              .add(1036, last).add(1039, email).add(1030, c.data.text(83))
              .add(1033, c.data.text(89)).add(1032, c.data.text(104))));
          total++;
        }
      }
    }
    out.add(976, total).add(971, "0-" + Math.max(0, total - 1));
    return new Node(965).add(972, "1").add(new Node(973).add(out));
  }

  private static boolean match(String q, String name, String email)
  {
    for (String s : new String[] {name, email})
    {
      if (s != null)
      {
        for (String word : s.toLowerCase().split("[ .@]"))
        {
          if (word.startsWith(q))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  // ---- Ping (page 13): waits until a watched folder changes or the heartbeat ends

  private Node ping(Account a, Node request) throws IOException
  {
    if (request != null)
    {
      if (request.text(840) != null)
      {
        a.pingHeartbeat = Integer.parseInt(request.text(840));
      }
      Node folders = request.child(841);
      if (folders != null)
      {
        a.pingFolders = new ArrayList<String>();
        for (Node f : folders.all(842))
        {
          a.pingFolders.add(f.text(843));
        }
      }
    }
    if (a.pingFolders == null || a.pingHeartbeat <= 0)
    {
      return new Node(837).add(839, "3");
    }
    long end = System.currentTimeMillis() + a.pingHeartbeat * 1000L;
    synchronized (store)
    {
      while (true)
      {
        Node changed = new Node(841);
        for (String id : a.pingFolders)
        {
          Folder f = a.folder(id);
          if (f != null && f.changedSinceSync())
          {
            changed.add(842, id);
          }
        }
        if (!changed.children.isEmpty())
        {
          return new Node(837).add(839, "2").add(changed);
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0)
        {
          return new Node(837).add(839, "1");
        }
        try
        {
          store.wait(left);
        }
        catch (InterruptedException e)
        {
          throw new IOException(e);
        }
      }
    }
  }

  // ---- SendMail, SmartReply, SmartForward: message/rfc822 bodies

  private void sendMail(Account a, String cmd, Map<String, String> query, byte[] body)
  {
    Mime mime = Mime.parse(new String(body, StandardCharsets.ISO_8859_1));
    // as a server does, the account sending is the sender when the client wrote no From
    String from = mime.header("from", "");
    from = from.isEmpty() ? a.name + " <" + a.email + ">" : from;
    String text = mime.text;
    List<Attachment> attachments = new ArrayList<Attachment>(mime.attachments);
    if (cmd.startsWith("Smart"))
    {
      Folder folder = a.folder(query.get("CollectionId"));
      Item original = folder == null ? null : folder.items.get(query.get("ItemId"));
      if (original != null)
      {
        text += "\n\n-----Original Message-----\n" + original.body;
        if (cmd.equals("SmartForward"))
        {
          attachments.addAll(original.attachments);
        }
      }
    }
    List<String> recipients = new ArrayList<String>();
    for (String h : new String[] {"to", "cc", "bcc"})
    {
      recipients.addAll(Mime.addresses(mime.headers.get(h)));
    }
    for (String r : recipients)
    {
      Account to = store.findByEmail(r);
      if (to != null)
      {
        Item item = EasStore.mail(store, from, mime.header("to", ""),
            mime.header("subject", ""), now(), false, text);
        for (Attachment att : attachments)
        {
          Attachment copy = new Attachment();
          copy.name = att.name;
          copy.data = att.data;
          copy.reference = store.newId() + "/" + att.name;
          item.attachments.add(copy);
        }
        store.put(to.folderOfType(EasStore.INBOX), item);
      }
    }
    if ("T".equals(query.get("SaveInSent")))
    {
      Item sent = EasStore.mail(store, from, mime.header("to", ""),
          mime.header("subject", ""), now(), true, text);
      store.put(a.folderOfType(EasStore.SENT), sent);
    }
  }

  /** Just enough MIME for what a mail client sends: headers, a text part, attachments. */
  static final class Mime
  {
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    String text = "";
    final List<Attachment> attachments = new ArrayList<Attachment>();

    String header(String name, String fallback)
    {
      String v = headers.get(name);
      return v == null ? fallback : v;
    }

    static Mime parse(String raw)
    {
      Mime mime = new Mime();
      mime.part(raw, true);
      return mime;
    }

    private void part(String raw, boolean top)
    {
      int split = raw.indexOf("\r\n\r\n");
      int skip = 4;
      if (split < 0)
      {
        split = raw.indexOf("\n\n");
        skip = 2;
      }
      String head = split < 0 ? raw : raw.substring(0, split);
      String content = split < 0 ? "" : raw.substring(split + skip);
      Map<String, String> h = new LinkedHashMap<String, String>();
      String last = null;
      for (String line : head.split("\r?\n"))
      {
        if ((line.startsWith(" ") || line.startsWith("\t")) && last != null)
        {
          h.put(last, h.get(last) + " " + line.trim());
        }
        else if (line.indexOf(':') > 0)
        {
          last = line.substring(0, line.indexOf(':')).trim().toLowerCase();
          h.put(last, line.substring(line.indexOf(':') + 1).trim());
        }
      }
      if (top)
      {
        for (Map.Entry<String, String> e : h.entrySet())
        {
          headers.put(e.getKey(), decodeWords(e.getValue()));
        }
      }
      String type = h.containsKey("content-type") ? h.get("content-type") : "text/plain";
      String boundary = param(type, "boundary");
      if (type.toLowerCase().startsWith("multipart/") && boundary != null)
      {
        String[] parts = content.split("\r?\n?--" + java.util.regex.Pattern.quote(boundary));
        for (int i = 1; i < parts.length; i++)
        {
          if (parts[i].startsWith("--"))
          {
            break;
          }
          part(parts[i].replaceFirst("^\r?\n", ""), false);
        }
        return;
      }
      byte[] data = decode(content, h.get("content-transfer-encoding"));
      String disposition = h.containsKey("content-disposition") ? h.get("content-disposition") : "";
      String name = param(disposition, "filename");
      if (name == null)
      {
        name = param(type, "name");
      }
      if (name != null)
      {
        Attachment a = new Attachment();
        a.name = decodeWords(name);
        a.data = data;
        attachments.add(a);
      }
      else if (type.toLowerCase().startsWith("text/") && text.isEmpty())
      {
        String charset = param(type, "charset");
        text = new String(data, java.nio.charset.Charset.forName(charset == null ? "UTF-8" : charset));
      }
    }

    private static String param(String header, String name)
    {
      java.util.regex.Matcher m = java.util.regex.Pattern
          .compile(name + "\\*?=\\s*(\"([^\"]*)\"|([^;\\s]*))", java.util.regex.Pattern.CASE_INSENSITIVE)
          .matcher(header);
      return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    private static byte[] decode(String content, String encoding)
    {
      byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
      if (encoding == null)
      {
        return bytes;
      }
      if (encoding.trim().equalsIgnoreCase("base64"))
      {
        return Base64.getMimeDecoder().decode(bytes);
      }
      if (encoding.trim().equalsIgnoreCase("quoted-printable"))
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String s = content.replaceAll("=\r?\n", "");
        for (int i = 0; i < s.length(); i++)
        {
          char c = s.charAt(i);
          if (c == '=' && i + 2 < s.length())
          {
            out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
            i += 2;
          }
          else
          {
            out.write(c);
          }
        }
        return out.toByteArray();
      }
      return bytes;
    }

    /** RFC 2047 encoded words. */
    static String decodeWords(String s)
    {
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=\\s*").matcher(s);
      StringBuffer sb = new StringBuffer();
      while (m.find())
      {
        java.nio.charset.Charset cs = java.nio.charset.Charset.forName(m.group(1));
        String word = m.group(2).equalsIgnoreCase("B")
            ? new String(Base64.getDecoder().decode(m.group(3)), cs)
            : new String(decode(m.group(3).replace('_', ' '), "quoted-printable"), cs);
        m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(word));
      }
      m.appendTail(sb);
      return sb.toString();
    }

    static List<String> addresses(String header)
    {
      List<String> list = new ArrayList<String>();
      if (header != null)
      {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[\\w.+-]+@[\\w.-]+").matcher(header);
        while (m.find())
        {
          list.add(m.group());
        }
      }
      return list;
    }
  }
}
