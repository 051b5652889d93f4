/*
 * STAND-IN: part of the local ActiveSync server stand-in (stubs/eas), not part of the app.
 * The stand-in's accounts, folders and items, kept in memory and loaded from stubs/eas/data.
 */
package com.pelvitec.stub.eas;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class EasStore
{
  static final int INBOX = 2, DRAFTS = 3, DELETED = 4, SENT = 5, OUTBOX = 6, CALENDAR = 8, CONTACTS = 9;

  static final class Attachment
  {
    String name;
    String reference;
    byte[] data;
  }

  static final class Item
  {
    String id;
    int version;
    /** ApplicationData (tag 29): its fields, without the mail body. */
    Node data = new Node(29);
    /** Mail only: the full body text and the attachments. */
    String body;
    List<Attachment> attachments = new ArrayList<Attachment>();
  }

  /** What the client holds of a folder after each sync key: item id to version. */
  static final class SyncState
  {
    int counter;
    final Map<String, Map<String, Integer>> snapshots = new HashMap<String, Map<String, Integer>>();
    String latest;
  }

  static final class Folder
  {
    final String id;
    final String name;
    final int type;
    final Map<String, Item> items = new LinkedHashMap<String, Item>();
    final SyncState state = new SyncState();

    Folder(String id, String name, int type)
    {
      this.id = id;
      this.name = name;
      this.type = type;
    }

    String className()
    {
      return type == CALENDAR ? "Calendar" : type == CONTACTS ? "Contacts" : "Email";
    }

    /** True when the folder differs from what the client got with its latest sync key. */
    boolean changedSinceSync()
    {
      Map<String, Integer> snap = state.latest == null ? null : state.snapshots.get(state.latest);
      if (snap == null)
      {
        return !items.isEmpty();
      }
      if (snap.size() != items.size())
      {
        return true;
      }
      for (Item item : items.values())
      {
        Integer v = snap.get(item.id);
        if (v == null || v.intValue() != item.version)
        {
          return true;
        }
      }
      return false;
    }
  }

  static final class Account
  {
    String user;
    String password;
    String email;
    String name;
    /** none, pin or strong */
    String policy;
    String pendingPolicyKey;
    String policyKey;
    /** A remote wipe asked for and not yet acknowledged. */
    boolean wipe;
    final List<Folder> folders = new ArrayList<Folder>();
    int folderKey;
    /** The last Ping: heartbeat and folder ids, reused by an empty Ping. */
    int pingHeartbeat;
    List<String> pingFolders;

    Folder folder(String id)
    {
      for (Folder f : folders)
      {
        if (f.id.equals(id))
        {
          return f;
        }
      }
      return null;
    }

    Folder folderOfType(int type)
    {
      for (Folder f : folders)
      {
        if (f.type == type)
        {
          return f;
        }
      }
      return null;
    }
  }

  final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
  final Map<String, Attachment> attachments = new HashMap<String, Attachment>();
  private int nextId = 1;

  synchronized String newId()
  {
    return String.valueOf(nextId++);
  }

  Account find(String user)
  {
    if (user == null)
    {
      return null;
    }
    int slash = user.indexOf('\\');
    if (slash >= 0)
    {
      user = user.substring(slash + 1);
    }
    for (Account a : accounts.values())
    {
      if (a.user.equalsIgnoreCase(user) || a.email.equalsIgnoreCase(user))
      {
        return a;
      }
    }
    return null;
  }

  Account findByEmail(String email)
  {
    for (Account a : accounts.values())
    {
      if (a.email.equalsIgnoreCase(email))
      {
        return a;
      }
    }
    return null;
  }

  synchronized Item put(Folder folder, Item item)
  {
    if (item.id == null)
    {
      item.id = folder.id + ":" + newId();
    }
    item.version++;
    folder.items.put(item.id, item);
    for (Attachment a : item.attachments)
    {
      attachments.put(a.reference, a);
    }
    notifyAll();
    return item;
  }

  synchronized Item remove(Folder folder, String id)
  {
    Item item = folder.items.remove(id);
    notifyAll();
    return item;
  }

  // ---- loading: tab-separated lines, # starts a comment

  static EasStore load(File dir) throws IOException
  {
    EasStore store = new EasStore();
    for (String[] f : rows(new File(dir, "accounts.txt")))
    {
      Account a = new Account();
      a.user = f[0];
      a.password = f[1];
      a.email = f[2];
      a.name = f[3];
      a.policy = f.length > 4 ? f[4] : "none";
      String[][] folders = {{"Inbox", "" + INBOX}, {"Drafts", "" + DRAFTS},
          {"Deleted Items", "" + DELETED}, {"Sent Items", "" + SENT}, {"Outbox", "" + OUTBOX},
          {"Calendar", "" + CALENDAR}, {"Contacts", "" + CONTACTS}};
      for (String[] folder : folders)
      {
        a.folders.add(new Folder(store.newId(), folder[0], Integer.parseInt(folder[1])));
      }
      store.accounts.put(a.user, a);
    }
    for (String[] f : rows(new File(dir, "mail.txt")))
    {
      Account a = store.find(f[0]);
      Item item = mail(store, f[2], f[3], f[4], f[5], "1".equals(f[6]), unescape(f[7]));
      if (f.length > 9)
      {
        Attachment att = new Attachment();
        att.name = f[8];
        att.reference = store.newId() + "/" + f[8];
        att.data = unescape(f[9]).getBytes(StandardCharsets.UTF_8);
        item.attachments.add(att);
      }
      store.put(a.folderOfType(Integer.parseInt(f[1])), item);
    }
    for (String[] f : rows(new File(dir, "invitations.txt")))
    {
      Account a = store.find(f[0]);
      Item item = mail(store, f[1], a.email, f[2], f[3], false, f[2] + "\nWhen: " + f[4] + "\nWhere: " + f[6]);
      item.data.children.removeIf(n -> n.tag == 147);
      item.data.add(147, "IPM.Schedule.Meeting.Request");
      item.data.add(new Node(162).add(156, "0").add(157, f[3]).add(158, f[5]).add(159, "0")
          .add(161, f[6]).add(163, f[1]).add(166, "1").add(177, f[4]).add(180, globalObjId(f[7])));
      store.put(a.folderOfType(INBOX), item);
    }
    for (String[] f : rows(new File(dir, "events.txt")))
    {
      Account a = store.find(f[0]);
      Item item = new Item();
      item.data.add(294, f[1]).add(295, f[2]).add(274, f[3]).add(279, f[4]).add(261, f[5])
          .add(262, "0").add(296, f[6]).add(273, f[2]);
      store.put(a.folderOfType(CALENDAR), item);
    }
    for (String[] f : rows(new File(dir, "contacts.txt")))
    {
      Account a = store.find(f[0]);
      Item item = new Item();
      // FirstName, LastName, Email1Address, BusinessPhoneNumber, CompanyName, JobTitle
      item.data.add(95, f[1]).add(105, f[2]).add(91, f[3]).add(83, f[4]).add(89, f[5]).add(104, f[6]);
      store.put(a.folderOfType(CONTACTS), item);
    }
    return store;
  }

  static Item mail(EasStore store, String from, String to, String subject, String received,
      boolean read, String body)
  {
    Item item = new Item();
    item.data.add(150, to).add(152, from).add(148, subject).add(143, received).add(146, "1")
        .add(149, read ? "1" : "0").add(147, "IPM.Note");
    item.body = body;
    return item;
  }

  /** A meeting's GlobalObjId: a 40-byte header, the "vCal-Uid" marker, a version and the UID. */
  static String globalObjId(String uid)
  {
    byte[] id = uid.getBytes(StandardCharsets.UTF_8);
    byte[] data = new byte[53 + id.length];
    byte[] marker = "vCal-Uid".getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(marker, 0, data, 40, marker.length);
    data[48] = 1;
    System.arraycopy(id, 0, data, 52, id.length);
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  /** The UID inside a GlobalObjId made by globalObjId, or null. */
  static String uidOf(String globalObjId)
  {
    if (globalObjId == null)
    {
      return null;
    }
    byte[] data = java.util.Base64.getDecoder().decode(globalObjId);
    return data.length > 52 ? new String(data, 52, data.length - 53, StandardCharsets.UTF_8) : null;
  }

  private static List<String[]> rows(File file) throws IOException
  {
    List<String[]> rows = new ArrayList<String[]>();
    if (file.exists())
    {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
      {
        if (line.length() > 0 && !line.startsWith("#"))
        {
          rows.add(line.split("\t"));
        }
      }
    }
    return rows;
  }

  private static String unescape(String s)
  {
    return s.replace("\\n", "\n");
  }
}
