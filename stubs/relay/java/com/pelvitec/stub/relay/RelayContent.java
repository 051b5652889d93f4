/*
 * STAND-IN: the relay stand-in's (stubs/relay) services behind the endpoint its accounts log in to,
 * for one client: sync of mail, calendar and contacts (256-258), sent mail, transfer (254), IM
 * (283), ping pushes (284), directory search (261) and feeds (282). Not part of the app.
 */
package com.pelvitec.stub.relay;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contact.ContactRecord;
import com.pelvitec.eas.model.Contact;
import com.pelvitec.model.Profile;
import com.pelvitec.presence.Chat;
import com.pelvitec.presence.Options;
import com.pelvitec.presence.Retries;
import com.pelvitec.Z7.service.eas.sync.EventConverter;
import com.pelvitec.Z7.service.im.ImSettings;
import com.pelvitec.Z7.service.im.RosterEntry;
import com.pelvitec.Z7.service.persistence.EventRecord;
import com.pelvitec.Z7.util.TextCodec;
import com.pelvitec.sync2.CalendarEntry;
import com.pelvitec.sync2.MailAddress;
import com.pelvitec.sync2.MailMessage;
import com.pelvitec.sync2.PartialSyncDataInfo;
import com.pelvitec.sync2.SyncAttachment;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncItemResult;
import com.pelvitec.sync2.ValueItem;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RelayContent
{
  static final short TRANSFER = 254;
  static final short MAIL = 256;
  static final short CALENDAR = 257;
  static final short CONTACTS = 258;
  static final short IM = 283;
  static final short PING = 284;
  static final short DIRECTORY = 261;
  static final short FEED = 282;

  /** The contents synced as packages of items: mail, calendar, contacts and feeds. */
  static boolean synced(short content)
  {
    return content >= MAIL && content <= CONTACTS || content == FEED;
  }

  /** Body characters sent at first: mail setting 2 (KB; -1 or unset: all), two bytes a character as the client counts. */
  private int bodyLimit(String account)
  {
    Object kb = relay.setting(account, MAIL, 0, 2);
    int size = kb == null ? -1 : Integer.parseInt(String.valueOf(kb));
    return size < 0 ? Integer.MAX_VALUE : size * 1024 / 2;
  }

  /** Mail folders take sync ids 1 to 5, so item ids start above them. */
  private static final int ITEM_BASE = 100;

  private final RelayStandIn relay;

  /** Items this client has been sent, by "content account". */
  private final Map<String, Set<Integer>> sent = new HashMap<String, Set<Integer>>();

  /** Uploads in progress, by object id. */
  private final Map<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();

  RelayContent(RelayStandIn relay)
  {
    this.relay = relay;
  }

  // ---------------------------------------------------------------- sync (256 to 258)

  /** A sync package's answer, or null: 1, 3, 8 get unsent items (as 2; 4 for 3), 2 is applied (results 5), 6 gets item data (7). */
  synchronized IntArrayMap sync(short content, String account, IntArrayMap pkg)
  {
    short type = pkg.getShort(ResultCodes.Z7_KEY_SYNC_PACKAGE_TYPE, (short) 0);
    List items = pkg.getList(ResultCodes.Z7_KEY_SYNC_ITEM_LIST);
    List out = new ArrayList();
    switch (type)
    {
    case 1:
    case 3:
    case 8:
      if (content == MAIL && relay.data.account(account) != null && relay.data.account(account).untrustedReported)
      {
        // its mail server's certificate is not trusted: its mail is held, nothing new (RelaySession.pushSync reports again)
        return reply(pkg, (short) 2, out);
      }
      if (type == 3)
      {
        sent.remove(content + " " + account);
      }
      for (SyncItem item : items(content, account))
      {
        if (sent(content, account).add(Integer.valueOf(item.getId())))
        {
          out.add(item);
        }
      }
      return reply(pkg, (short) (type == 3 ? 4 : 2), out);
    case 2:
      for (int i = 0; items != null && i < items.size(); i++)
      {
        SyncItem item = new SyncItem((IntArrayMap) items.get(i));
        // the client matches a result by id, folder and change counts: the change itself, no data, type 8
        SyncItemResult result = new SyncItemResult(item);
        result.remove(ResultCodes.ITEM_DATA);
        result.setUpdateType(8);
        result.put(ResultCodes.ITEM_RESULT, Integer.valueOf(apply(content, account, item).getCode()));
        out.add(result);
      }
      return reply(pkg, (short) 5, out);
    case 6:
      for (int i = 0; items != null && i < items.size(); i++)
      {
        int id = new SyncItem((IntArrayMap) items.get(i)).getId();
        for (SyncItem item : items(content, account))
        {
          if (item.getId() == id)
          {
            out.add(item);
          }
        }
      }
      return reply(pkg, (short) 7, out);
    default:
      return null;
    }
  }

  /** The account's items not sent yet, as updates (2). */
  synchronized IntArrayMap pending(short content, String account)
  {
    List out = new ArrayList();
    for (SyncItem item : items(content, account))
    {
      if (sent(content, account).add(Integer.valueOf(item.getId())))
      {
        out.add(item);
      }
    }
    IntArrayMap pkg = new IntArrayMap();
    return out.isEmpty() ? null : reply(pkg, (short) 2, out);
  }

  /** A push of pending() that the client refused: its items are pending again. */
  synchronized void unsent(short content, String account, IntArrayMap pkg)
  {
    for (Object item : pkg.getList(ResultCodes.Z7_KEY_SYNC_ITEM_LIST))
    {
      sent(content, account).remove(Integer.valueOf(((SyncItem) item).getId()));
    }
  }

  private Set<Integer> sent(short content, String account)
  {
    Set<Integer> set = sent.get(content + " " + account);
    if (set == null)
    {
      set = new HashSet<Integer>();
      sent.put(content + " " + account, set);
    }
    return set;
  }

  /** A package header as SyncPackage writes it, with the request's session and transaction. */
  private static IntArrayMap reply(IntArrayMap request, short type, List items)
  {
    IntArrayMap pkg = new IntArrayMap();
    pkg.put(ResultCodes.Z7_KEY_SYNC_VERSION, Short.valueOf((short) 1));
    pkg.put(ResultCodes.Z7_KEY_SYNC_PACKAGE_TYPE, Short.valueOf(type));
    // one package an answer: end of data (bit 2, SyncPackage.markEndOfData)
    pkg.put(ResultCodes.Z7_KEY_SYNC_PACKAGE_FLAGS, Short.valueOf((short) 2));
    pkg.put(ResultCodes.Z7_KEY_SYNC_SESSION_ID, Short.valueOf(request.getShort(ResultCodes.Z7_KEY_SYNC_SESSION_ID, (short) 0)));
    pkg.put(ResultCodes.Z7_KEY_SYNC_TRANSACTION_ID, Integer.valueOf(request.getInt(ResultCodes.Z7_KEY_SYNC_TRANSACTION_ID, 0)));
    // one store version for the stand-in's life
    pkg.put(ResultCodes.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT, Integer.valueOf(1));
    pkg.put(ResultCodes.Z7_KEY_SYNC_REMAINING_ITEM_COUNT, Integer.valueOf(0));
    pkg.put(ResultCodes.Z7_KEY_SYNC_ITEM_LIST, items);
    return pkg;
  }

  /** The account's items of one content, each an add (1). */
  private List<SyncItem> items(short content, String account)
  {
    List<SyncItem> list = new ArrayList<SyncItem>();
    int bodyLimit = bodyLimit(account);
    synchronized (relay.data)
    {
      if (content == MAIL)
      {
        for (int i = 0; i < RelayData.FOLDERS.size(); i++)
        {
          SyncItem folder = item(0, i + 1, (short) 1);
          ValueItem name = new ValueItem();
          name.setValue(RelayData.FOLDERS.get(i));
          folder.setItemData(name);
          list.add(folder);
        }
        plainFolders(list);
        for (RelayData.Message m : relay.data.messages)
        {
          if (m.owner.equals(account))
          {
            int special = RelayData.FOLDERS.indexOf(m.folder);
            SyncItem item = item(special >= 0 ? special + 1 : PLAIN_FOLDER_BASE + Arrays.asList(PLAIN_FOLDERS).indexOf(m.folder),
                ITEM_BASE + m.id, (short) 0);
            item.setItemData(mail(m, bodyLimit));
            list.add(item);
          }
        }
        if (goneOut.containsKey(account))
        {
          list.addAll(goneOut.get(account).values());
        }
      }
      else if (content == CALENDAR)
      {
        for (RelayData.Event e : relay.data.events)
        {
          if (e.owner.equals(account))
          {
            SyncItem item = item(0, ITEM_BASE + e.id, (short) 0);
            item.setItemData(event(e));
            list.add(item);
          }
        }
      }
      else if (content == CONTACTS)
      {
        for (RelayData.Person p : relay.data.people)
        {
          if (p.owner.equals(account))
          {
            Contact c = new Contact();
            c.setFirstName(p.first);
            c.setLastName(p.last);
            c.setFileAs(p.last + ", " + p.first);
            c.setEmail1Address(p.email);
            c.setMobileTelephoneNumber(p.phone);
            ContactRecord record = EventConverter.toWire(c);
            SyncItem item = item(0, ITEM_BASE + p.id, (short) 0);
            item.setItemData(record);
            list.add(item);
          }
        }
      }
    }
    if (content == FEED)
    {
      feedItems(account, list);
    }
    return list;
  }

  /** Non-special folders of every mailbox (the user chooses whether they sync). */
  static final String[] PLAIN_FOLDERS = {"Archive"};

  /** Their sync ids: above the client's special ids (0-100) and the items' ids. */
  static final int PLAIN_FOLDER_BASE = 100000;

  private static void plainFolders(List<SyncItem> list)
  {
    for (int i = 0; i < PLAIN_FOLDERS.length; i++)
    {
      SyncItem folder = item(0, PLAIN_FOLDER_BASE + i, (short) 1);
      ValueItem name = new ValueItem();
      name.setValue(PLAIN_FOLDERS[i]);
      folder.setItemData(name);
      list.add(folder);
    }
  }

  private static SyncItem item(int folder, int id, short dataType)
  {
    SyncItem item = new SyncItem(folder, id, (short) 0, (short) 0, dataType);
    item.setUpdateType(1);
    return item;
  }

  private static MailMessage mail(RelayData.Message m, int bodyLimit)
  {
    MailMessage mail = new MailMessage();
    // a mail server's uid: the relay's id
    mail.put(ResultCodes.KEY_MAIL_UID, String.valueOf(m.id).getBytes(StandardCharsets.UTF_8));
    mail.setSubject(m.subject);
    mail.setBody(m.body.length() > bodyLimit ? m.body.substring(0, bodyLimit) : m.body);
    if (m.body.length() > bodyLimit)
    {
      // a long body comes in part; full size at two bytes a character, as the client counts
      PartialSyncDataInfo info = new PartialSyncDataInfo();
      info.setFullSize(m.body.length() * 2);
      mail.setBodyInfo(info);
    }
    mail.setContentType(m.body.startsWith("<") ? "text/html" : "text/plain");
    mail.setDeliveryTime(m.date);
    mail.setUnread(m.unread);
    mail.setSender(address(m.from, 0));
    for (String to : m.to)
    {
      mail.setRecipient(0, address(to, 0));
    }
    if (m.attachmentName != null)
    {
      String type = java.net.URLConnection.guessContentTypeFromName(m.attachmentName);
      SyncAttachment attachment = new SyncAttachment(m.attachmentName, m.attachment.length, m.attachment.length, type == null ? "text/plain" : type);
      attachment.setEtag("relay/" + m.attachmentReference());
      if (m.body.contains("cid:" + m.attachmentName))
      {
        // inline: the content id the HTML body refers to
        attachment.put(ResultCodes.Z7_KEY_SYNC_CHECKSUM, m.attachmentName);
      }
      mail.addAttachment(attachment);
    }
    if (m.invitation != null)
    {
      CalendarEntry invitation = event(m.invitation);
      // meeting state 3: from another organizer, as the client's converter gives it
      invitation.put(ResultCodes.KEY_MEETING_STATE, Integer.valueOf(3));
      mail.put(ResultCodes.CALENDAR_ENTRY, invitation);
    }
    return mail;
  }

  /** "Name <address>" or a bare address. */
  private static MailAddress address(String text, int type)
  {
    String t = text.trim();
    int lt = t.indexOf('<');
    if (lt < 0)
    {
      return new MailAddress(0, t, null, type);
    }
    return new MailAddress(0, t.substring(lt + 1, t.indexOf('>', lt)), t.substring(0, lt).trim(), type);
  }

  /** CalendarEntry keeps the subject in its uid (getSubject reads it there), the notes in its text. */
  private static CalendarEntry event(RelayData.Event e)
  {
    CalendarEntry entry = new CalendarEntry();
    entry.setUid(e.subject);
    entry.setText(e.notes);
    entry.setLocation(e.location);
    entry.setStartTime(e.start);
    entry.setEndTime(e.end);
    return entry;
  }

  /** A client change: a new Outbox mail is sent (refused if a served domain lacks a mailbox); mail read flags, moves and deletes are kept, event and contact changes and deletes too. */
  private ResultCode apply(short content, String account, SyncItem item)
  {
    if (content == CALENDAR || content == CONTACTS)
    {
      keep(content, account, item);
    }
    if (content != MAIL || item.getDataType() == 1)
    {
      return ResultCode.SUCCESS;
    }
    SyncItemData data = item.getItemData();
    if (item.getUpdateType() == 1 && item.getParentFolderId() == RelayData.FOLDERS.indexOf("Outbox") + 1 && data != null)
    {
      MailMessage mail = new MailMessage(data);
      List<String> to = new ArrayList<String>();
      for (int type = 0; type <= 2; type++)
      {
        for (int i = 0; i < mail.getRecipientCountOf(type); i++)
        {
          to.add(mail.getRecipientAt(type, i).getAddress());
        }
      }
      if (relay.data.unknownRecipient(to))
      {
        // no such mailbox in a served domain: refused for good
        return ResultCode.PERMANENT_FAILURE;
      }
      if (uploadsAttachment(mail))
      {
        // held, IN_PROGRESS, until the client uploads the attachment (transfer 10, 13; STORE_INDEX the item id)
        held.put(Integer.valueOf(item.getId()), new Object[] {account, to, mail, item});
        return ResultCode.IN_PROGRESS;
      }
      RelayData.Message original = forwarded(mail);
      send(account, to, mail, original == null ? null : original.attachmentName, original == null ? null : original.attachment);
      goneOut(account, item);
      return ResultCode.SUCCESS;
    }
    RelayData.Message m = relay.data.message(item.getId() - ITEM_BASE);
    if (m != null && m.owner.equals(account))
    {
      if (item.getUpdateType() == 3 || item.getUpdateType() == 6)
      {
        m.folder = "Trash";
      }
      else if (item.getUpdateType() == 2)
      {
        if (data != null && data.containsKey(ResultCodes.KEY_MAIL_UNREAD))
        {
          m.unread = new MailMessage(data).isUnread();
        }
        if (item.getParentFolderId() > 0 && item.getParentFolderId() <= RelayData.FOLDERS.size())
        {
          m.folder = RelayData.FOLDERS.get(item.getParentFolderId() - 1);
        }
        int plain = item.getParentFolderId() - PLAIN_FOLDER_BASE;
        if (plain >= 0 && plain < PLAIN_FOLDERS.length)
        {
          m.folder = PLAIN_FOLDERS[plain];
        }
      }
    }
    return ResultCode.SUCCESS;
  }

  /** A client's change (2: the new data) or delete (3) of one of the account's events or contacts, kept in their place. */
  private void keep(short content, String account, SyncItem item)
  {
    int type = item.getUpdateType();
    SyncItemData data = item.getItemData();
    if (type != 3 && (type != 2 || data == null))
    {
      return;
    }
    synchronized (relay.data)
    {
      for (int i = 0; content == CALENDAR && i < relay.data.events.size(); i++)
      {
        RelayData.Event e = relay.data.events.get(i);
        if (ITEM_BASE + e.id == item.getId() && e.owner.equals(account))
        {
          if (type == 3)
          {
            relay.data.events.remove(i);
            return;
          }
          // the subject comes back in the uid, as event() sends it
          CalendarEntry entry = new CalendarEntry(data);
          relay.data.events.set(i, new RelayData.Event(e.id, e.owner, e.uid, entry.getUid(), entry.getStartTime(), entry.getEndTime(),
              entry.getLocation(), entry.getText()));
        }
      }
      for (int i = 0; content == CONTACTS && i < relay.data.people.size(); i++)
      {
        RelayData.Person p = relay.data.people.get(i);
        if (ITEM_BASE + p.id == item.getId() && p.owner.equals(account))
        {
          if (type == 3)
          {
            relay.data.people.remove(i);
            return;
          }
          Contact c = EventConverter.fromWire(data);
          relay.data.people.set(i, new RelayData.Person(p.id, p.owner,
              new String[] {null, c.getFirstName(), c.getLastName(), c.getEmail1Address(), c.getMobileTelephoneNumber()}));
        }
      }
    }
  }

  // ---------------------------------------------------------------- transfer (254)

  /** Transfer (1 info, 4 chunk, 10/13 upload info/chunk, 7/16 cancel) of an attachment, body or offered upgrade; returns the answer's command. */
  synchronized short transfer(short command, IntArrayMap request, IntArrayMap reply)
  {
    reply.put(1, Short.valueOf(request.getShort(1, (short) 0)));
    Object object = request.get2(2);
    switch (command)
    {
    case 1:
    case 4:
      byte[] data = object instanceof IntArrayMap ? data((IntArrayMap) object)
          : UPGRADE_RESOURCE.equals(object) && relay.upgradeType >= 0 ? UPGRADE : null;
      if (data == null)
      {
        reply.put(4, new Address(ErrorCodes.NOT_AVAILABLE));
        return (short) (command + 2);
      }
      reply.put(5, Integer.valueOf(data.length));
      if (command == 4)
      {
        int offset = Math.max(0, Math.min(request.getInt(6, 0), data.length));
        int size = request.getInt(7, data.length);
        int end = size < 0 ? data.length : Math.min(data.length, offset + size);
        reply.put(9, Arrays.copyOfRange(data, offset, end));
        reply.put(8, Boolean.valueOf(end >= data.length));
      }
      return (short) (command + 1);
    case 7:
    case 16:
      uploads.remove(String.valueOf(object));
      return (short) (command + 1);
    case 10:
      uploads.put(String.valueOf(object), new ByteArrayOutputStream());
      reply.put(10, Boolean.FALSE);
      return 11;
    case 13:
      ByteArrayOutputStream upload = uploads.get(String.valueOf(object));
      if (upload == null)
      {
        reply.put(4, new Address(ErrorCodes.INVALID_REQUEST));
        return 15;
      }
      byte[] chunk = request.getBytes(9);
      if (chunk != null)
      {
        upload.write(chunk, 0, chunk.length);
      }
      // complete once size (5) is in, as the client's receiver judges (TransferSession, ChunkWriter)
      boolean last = request.getBoolean(8, false) || upload.size() >= request.getInt(5, Integer.MAX_VALUE);
      reply.put(10, Boolean.valueOf(last));
      if (last)
      {
        uploaded((IntArrayMap) object, upload.toByteArray());
      }
      return 14;
    default:
      return 0;
    }
  }

  /** Resource id of the upgrade RelaySession.upgrade offers. */
  static final Long UPGRADE_RESOURCE = Long.valueOf(1L);

  /** The upgrade: 40 KB of zeros, more than the client asks for at once. */
  private static final byte[] UPGRADE = new byte[40 * 1024];

  /** Sent mails awaiting their attachment's upload, by item id: account, recipients, mail, the client's item. */
  private final Map<Integer, Object[]> held = new HashMap<Integer, Object[]>();

  /** Whether an attachment has (empty) data: the client holds it and uploads it. */
  private static boolean uploadsAttachment(MailMessage mail)
  {
    for (int i = 0; mail.hasAttachments() && i < mail.getAttachments().size(); i++)
    {
      if (new SyncAttachment((IntArrayMap) mail.getAttachments().get(i)).get2(ResultCodes.Z7_KEY_SYNC_ATTACHMENT_DATA) instanceof byte[])
      {
        return true;
      }
    }
    return false;
  }

  /** The message whose attachment a forward names by etag "relay/...", or null. */
  private RelayData.Message forwarded(MailMessage mail)
  {
    for (int i = 0; mail.hasAttachments() && i < mail.getAttachments().size(); i++)
    {
      String etag = new SyncAttachment((IntArrayMap) mail.getAttachments().get(i)).getEtag();
      if (etag != null && etag.startsWith("relay/"))
      {
        return relay.data.messageByAttachment(etag.substring("relay/".length()));
      }
    }
    return null;
  }

  /**
   * An upload done (name and item id in the object): its held mail goes out with it, and the sender's
   * client gets the final result it waits for, then the Outbox delete and the Sent copy.
   */
  private void uploaded(IntArrayMap object, byte[] bytes)
  {
    Object[] mail = held.remove(Integer.valueOf(object.getInt(ResultCodes.STORE_INDEX, -1)));
    if (mail != null)
    {
      send((String) mail[0], (List<String>) mail[1], (MailMessage) mail[2], object.getString(ResultCodes.FILE_NAME), bytes);
      // the result as sync() answers a change: no data, type 8
      SyncItemResult result = new SyncItemResult((SyncItem) mail[3]);
      result.remove(ResultCodes.ITEM_DATA);
      result.setUpdateType(8);
      result.put(ResultCodes.ITEM_RESULT, Integer.valueOf(ResultCode.SUCCESS.getCode()));
      owed.computeIfAbsent(MAIL + " " + mail[0], key -> new ArrayList()).add(result);
      goneOut((String) mail[0], (SyncItem) mail[3]);
      relay.notifyMail((String) mail[0]);
    }
  }

  /** Final results owed to a client for changes it was answered IN_PROGRESS, by "content account". */
  private final Map<String, List> owed = new HashMap<String, List>();

  /** The results owed to the account's client, as a results package (5), or null; a refused push owes them again (owe). */
  synchronized IntArrayMap owed(short content, String account)
  {
    List results = owed.remove(content + " " + account);
    return results == null ? null : reply(new IntArrayMap(), (short) 5, results);
  }

  synchronized void owe(short content, String account, IntArrayMap pkg)
  {
    owed.computeIfAbsent(content + " " + account, key -> new ArrayList()).addAll(pkg.getList(ResultCodes.Z7_KEY_SYNC_ITEM_LIST));
  }

  /** Outbox mails gone out, by account: the server's delete of each client item (by id), as a mail server takes it out of the Outbox. */
  private final Map<String, Map<Integer, SyncItem>> goneOut = new HashMap<String, Map<Integer, SyncItem>>();

  /** The delete of a mail gone out: the server's change after the client's (sent anew should the client use the id again). */
  private void goneOut(String account, SyncItem item)
  {
    SyncItem delete = new SyncItem(item.getParentFolderId(), item.getId(), (short) (item.getRemoteChangeCount() + 1),
        item.getLocalChangeCount(), item.getDataType());
    delete.setUpdateType(3);
    goneOut.computeIfAbsent(account, key -> new HashMap<Integer, SyncItem>()).put(Integer.valueOf(item.getId()), delete);
    sent(MAIL, account).remove(Integer.valueOf(item.getId()));
  }

  /** Delivers a sent mail and tells recipients online. */
  private void send(String account, List<String> to, MailMessage mail, String attachmentName, byte[] attachment)
  {
    for (String recipient : relay.data.deliver(account, to, mail.getSubject(), mail.getBody(), attachmentName, attachment))
    {
      relay.notifyMail(recipient);
    }
  }

  /** The bytes of an attachment (REFERENCE_ID) or of a mail body (KEY_SYNC_ID). */
  private byte[] data(IntArrayMap object)
  {
    String reference = object.getString(ResultCodes.REFERENCE_ID);
    if (reference != null)
    {
      RelayData.Message m = relay.data.messageByAttachment(reference);
      return m == null ? null : m.attachment;
    }
    RelayData.Message m = relay.data.message(object.getInt(ResultCodes.KEY_SYNC_ID, 0) - ITEM_BASE);
    // a body goes as the client's text bytes (two a character)
    return m == null ? null : TextCodec.toBytes(m.body);
  }

  // ---------------------------------------------------------------- instant messaging (283)

  /** An IM request (8 mode, 11 presence, 13 message, 15 roster change, 17 avatar), answered with the next command, no error. */
  short im(String account, short command, IntArrayMap request)
  {
    switch (command)
    {
    case 8:
      boolean online = request.getInt(ResultCodes.MODE, 0) != 0;
      relay.setImOnline(account, online);
      return 9;
    case 11:
      relay.imPresence(account, request);
      return 12;
    case 13:
      ImSettings message = new ImSettings(request);
      relay.imMessage(message.getFolderToken(), message(account, message.getFolderPath()));
      return 14;
    case 15:
      List contacts = new Options(request).getItems();
      for (int i = 0; contacts != null && i < contacts.size(); i++)
      {
        RosterEntry contact = new RosterEntry((IntArrayMap) contacts.get(i));
        String name = contact.getName().toLowerCase();
        if (!relay.imAnswer(account, name, contact.getRank()) && contact.getScore() == 3 && contact.getRank() != 2
            && !contact.isActive())
        {
          relay.imInvite(account, name); // subscription 3 asked for, no answer: an invitation
        }
        relay.imBlock(account, name, contact.getRank() == 2); // authorization 2: blocked
      }
      return 16;
    case 17:
      return 18;
    default:
      return 0;
    }
  }

  /** A message as the client reads it (an Event): from, body, date. */
  static IntArrayMap message(String from, String body)
  {
    IntArrayMap event = new IntArrayMap();
    event.put(ResultCodes.TITLE, from);
    event.put(ResultCodes.LOCATION, body);
    event.put(ResultCodes.DATE, new Date());
    return event;
  }

  /** A presence as the client reads it (a Chat): mode in sequence, status text in body. */
  static IntArrayMap presence(int mode, String status)
  {
    Chat presence = new Chat();
    presence.setSequence(mode);
    presence.setBody(status);
    presence.setStamp(new Date());
    return presence;
  }

  /** A partial roster change of one contact: authorization (rank: 1 allowed, 3 asks), subscription (score), presence mode (age), or removal. */
  static IntArrayMap change(String contact, int rank, int score, int age, boolean removed)
  {
    RosterEntry entry = entry(contact, rank, score, age);
    entry.setActive(removed); // ACTIVE: the contact leaves the list
    List entries = new ArrayList();
    entries.add(entry);
    Options options = new Options();
    options.setEnabled(false);
    options.setItems(entries);
    return options;
  }

  /** A roster entry: authorization (rank), subscription (score) and presence mode (age: 1 online, 7 offline). */
  static RosterEntry entry(String contact, int rank, int score, int age)
  {
    RosterEntry entry = new RosterEntry();
    // the client keys buddies by alias: the address, as messages name them
    entry.setName(contact);
    entry.setEmail(contact);
    entry.setRank(rank);
    entry.setScore(score);
    entry.setAge(age);
    return entry;
  }

  /** Gateway status 1 (Z7_GATEWAY_ONLINE), for a client going online. */
  static IntArrayMap gatewayOnline()
  {
    Retries status = new Retries();
    status.setRetries(1);
    return status;
  }

  /** The roster: every other account but one it declined, mode 1 when seen online for IM. */
  IntArrayMap roster(String account)
  {
    List entries = new ArrayList();
    for (RelayData.Account a : relay.data.accounts.values())
    {
      String other = a.email.toLowerCase();
      if (!other.equals(account) && !relay.isImDeclined(account, other)) // one she declined is off her list
      {
        // authorization: blocked, asking or allowed; subscription: not accepted, asked or both ways; presence mode: 1 online, 7 offline
        entries.add(entry(a.email, relay.isImBlocked(account, other) ? 2 : relay.isImAsked(account, other) ? 3 : 1,
            relay.isImDeclined(other, account) ? 0 : relay.isImAsked(other, account) ? 3 : 1, relay.isImSeen(other, account) ? 1 : 7));
      }
    }
    Options options = new Options();
    options.setItems(entries);
    return options;
  }

  // ---------------------------------------------------------------- directory search (261)

  /** Accounts whose address or name holds the text, as contact records for the client's search table. */
  List directory(String query)
  {
    List found = new ArrayList();
    String q = query == null ? "" : query.trim().toLowerCase();
    for (RelayData.Account a : relay.data.accounts.values())
    {
      if (q.length() > 0 && (a.email.toLowerCase().contains(q) || a.name.toLowerCase().contains(q)))
      {
        Contact c = new Contact();
        int space = a.name.indexOf(' ');
        c.setFirstName(space < 0 ? a.name : a.name.substring(0, space));
        c.setLastName(space < 0 ? null : a.name.substring(space + 1));
        c.setFileAs(a.name);
        c.setEmail1Address(a.email);
        found.add(EventConverter.toWire(c));
      }
    }
    return found;
  }

  // ---------------------------------------------------------------- ping (284)

  /** A ping push as the client's PingHandler reads it: one message for a descriptor and key. */
  static IntArrayMap pingPush(String descriptor, String key, String text)
  {
    IntArrayMap message = new IntArrayMap();
    message.put(ResultCodes.SERVICE_DESCRIPTOR, descriptor);
    message.put(ResultCodes.SERVICE_KEY, key);
    message.put(ResultCodes.TEXT_PAYLOAD, text);
    List list = new ArrayList();
    list.add(message);
    IntArrayMap push = new IntArrayMap();
    push.put(ResultCodes.PING_MESSAGE_LIST, list);
    return push;
  }

  // ---------------------------------------------------------------- feeds (282)

  /**
   * A feed request, answered under its command (else 0): 1001 subscribe (FEED_LINK, back in NICKNAME;
   * unknown: URL_NOT_VERIFIED in ADDRESS), 1002 search (SEARCH_QUERY; MEMBERS: link, title), 1003
   * unsubscribe (FOLDER_ID, back in COUNT; its folder's delete follows).
   */
  short feed(String account, short command, IntArrayMap request, IntArrayMap reply)
  {
    synchronized (relay.feeds)
    {
      if (command == 1001)
      {
        String link = request.getString(ResultCodes.FEED_LINK);
        RelayStandIn.Feed feed = relay.feeds.get(link);
        reply.put(ResultCodes.NICKNAME, link);
        if (feed == null)
        {
          reply.put(ResultCodes.ADDRESS, new Address(ErrorCodes.URL_NOT_VERIFIED, link));
        }
        else if (feed.subscribers.add(account))
        {
          feed.dropped.remove(account);
          sent(FEED, account).removeAll(feed.ids()); // sent again, even if it was once before
        }
        return command;
      }
      if (command == 1002)
      {
        String q = request.getString(ResultCodes.SEARCH_QUERY).trim().toLowerCase();
        List found = new ArrayList();
        for (RelayStandIn.Feed feed : relay.feeds.values())
        {
          if (q.length() > 0 && (feed.title.toLowerCase().contains(q) || feed.link.toLowerCase().contains(q)))
          {
            IntArrayMap result = new IntArrayMap();
            result.put(ResultCodes.FEED_SEARCH_LINK, feed.link);
            result.put(ResultCodes.FEED_SEARCH_TITLE, feed.title);
            found.add(result);
          }
        }
        reply.put(ResultCodes.MEMBERS, found);
        return command;
      }
      if (command == 1003)
      {
        int id = request.getInt(ResultCodes.FOLDER_ID, -1);
        reply.put(ResultCodes.COUNT, Integer.valueOf(id));
        reply.put(ResultCodes.ADDRESS, new Address(ErrorCodes.INVALID_REQUEST, "not subscribed"));
        for (RelayStandIn.Feed feed : relay.feeds.values())
        {
          if (feed.id == id && feed.subscribers.remove(account))
          {
            reply.remove(ResultCodes.ADDRESS);
            feed.dropped.add(account);
            sent(FEED, account).removeAll(feed.ids()); // the delete is news to the client
          }
        }
        return command;
      }
      return 0;
    }
  }

  /** Subscribed channels as folders with their items; an unsubscribed one as its folder's delete (3). */
  private void feedItems(String account, List<SyncItem> list)
  {
    synchronized (relay.feeds)
    {
      for (RelayStandIn.Feed feed : relay.feeds.values())
      {
        if (feed.dropped.contains(account))
        {
          SyncItem folder = new SyncItem(0, feed.id, (short) 1, (short) 0, (short) 1); // its second change (the add was 0)
          folder.setUpdateType(3);
          list.add(folder);
        }
        if (feed.subscribers.contains(account))
        {
          SyncItem folder = item(0, feed.id, (short) 1);
          EventRecord channel = new EventRecord();
          channel.setName(feed.title);
          channel.setFeedLink(feed.link);
          channel.setLink(feed.link);
          folder.setItemData(channel);
          list.add(folder);
          for (int i = 0; i < feed.items.size(); i++)
          {
            String[] entry = feed.items.get(i);
            Profile data = new Profile();
            data.setTitle(entry[1]);
            data.setEmail(entry[2]);
            data.setDescription(entry[3]);
            SyncItem item = item(feed.id, Integer.parseInt(entry[0]), (short) 0);
            item.setItemData(data);
            list.add(item);
          }
        }
      }
    }
  }
}
