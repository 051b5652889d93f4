/*
 * STAND-IN: the relay stand-in's accounts, connectors and mailboxes, read from stubs/relay/data and
 * kept in memory. Not part of the app.
 */
package com.pelvitec.stub.relay;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RelayData
{
  static final class Account
  {
    final String email;
    final String password;
    final String connector;
    final String name;
    /** The incoming mail server that the user must give by hand (manual settings), or null. */
    final String server;
    /** Whether its mail server's certificate is not trusted: a login then needs the client's leave (59). */
    volatile boolean untrusted;
    /** Whether its client was told so and has not signed in allowing it since: its mail is held, each mail check told again. */
    volatile boolean untrustedReported;

    Account(String[] f)
    {
      email = f[0];
      password = f[1];
      connector = f[2];
      name = f.length > 3 ? f[3] : f[0];
      server = f.length > 4 && !f[4].equals("-") ? f[4] : null;
      untrusted = f.length > 5 && f[5].equals("untrusted");
    }
  }

  static final class Connector
  {
    final String name;
    final String domain;
    final short type;
    final short providerType;
    /** The one phone number it is offered to, or null for every number. */
    final String number;

    Connector(String[] f)
    {
      name = f[0];
      domain = f[1];
      type = Short.parseShort(f[2]);
      providerType = Short.parseShort(f[3]);
      number = f.length > 4 ? f[4] : null;
    }
  }

  /** The mail folders every mailbox has; a folder's sync id is its place here plus one, the client's special id. */
  static final List<String> FOLDERS = Arrays.asList("Inbox", "Outbox", "Trash", "Drafts", "Sent");

  static final class Message
  {
    final int id;
    final String owner;
    String folder;
    final String from;
    final List<String> to;
    final String subject;
    final Date date;
    final String body;
    final String attachmentName;
    final byte[] attachment;
    /** A meeting invitation: the event it invites to, or null. */
    final Event invitation;
    boolean unread = true;

    Message(int id, String owner, String folder, String from, List<String> to, String subject, Date date,
        String body, String attachmentName, byte[] attachment, Event invitation)
    {
      this.id = id;
      this.owner = owner;
      this.folder = folder;
      this.from = from;
      this.to = to;
      this.subject = subject;
      this.date = date;
      this.body = body;
      this.attachmentName = attachmentName;
      this.attachment = attachment;
      this.invitation = invitation;
    }

    /** The reference the client asks for the attachment by. */
    String attachmentReference()
    {
      return id + "-" + attachmentName;
    }
  }

  static final class Event
  {
    final int id;
    final String owner;
    final String uid;
    final String subject;
    final Date start;
    final Date end;
    final String location;
    final String notes;

    Event(int id, String owner, String uid, String subject, Date start, Date end, String location, String notes)
    {
      this.id = id;
      this.owner = owner;
      this.uid = uid;
      this.subject = subject;
      this.start = start;
      this.end = end;
      this.location = location;
      this.notes = notes;
    }
  }

  static final class Person
  {
    final int id;
    final String owner;
    final String first;
    final String last;
    final String email;
    final String phone;

    Person(int id, String owner, String[] f)
    {
      this.id = id;
      this.owner = owner;
      first = f[1];
      last = f[2];
      email = f[3];
      phone = f.length > 4 ? f[4] : null;
    }
  }

  final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
  final List<Connector> connectors = new ArrayList<Connector>();
  final List<Message> messages = new ArrayList<Message>();
  final List<Event> events = new ArrayList<Event>();
  final List<Person> people = new ArrayList<Person>();
  /** Staged accounts: phone number, connector, type, account, fully staged, staged id. */
  final List<String[]> staged = new ArrayList<String[]>();
  private int nextId = 1;

  RelayData(File dir) throws IOException
  {
    for (String[] f : rows(new File(dir, "accounts.txt")))
    {
      Account a = new Account(f);
      accounts.put(a.email.toLowerCase(), a);
    }
    for (String[] f : rows(new File(dir, "connectors.txt")))
    {
      connectors.add(new Connector(f));
    }
    staged.addAll(rows(new File(dir, "staged.txt")));
    for (String[] f : rows(new File(dir, "calendar.txt")))
    {
      events.add(new Event(nextId++, f[0].toLowerCase(), f[1], f[2], date(f[3]), date(f[4]), f[5], f.length > 6 && !f[6].equals("-") ? text(f[6]) : null));
    }
    for (String[] f : rows(new File(dir, "contacts.txt")))
    {
      people.add(new Person(nextId++, f[0].toLowerCase(), f));
    }
    // owner, folder, from, to (comma separated), subject, date, body ("\n" for a line break),
    // attachment file in attachments/ or "-", invitation "start|end|location" or "-"
    for (String[] f : rows(new File(dir, "mail.txt")))
    {
      String attachmentName = f.length > 7 && !f[7].equals("-") ? f[7] : null;
      byte[] attachment = attachmentName == null ? null
          : Files.readAllBytes(new File(new File(dir, "attachments"), attachmentName).toPath());
      Event invitation = null;
      if (f.length > 8 && !f[8].equals("-"))
      {
        String[] e = f[8].split("\\|");
        invitation = new Event(nextId++, f[0].toLowerCase(), "invite-" + nextId, f[4], date(e[0]), date(e[1]), e[2], null);
      }
      messages.add(new Message(nextId++, f[0].toLowerCase(), f[1], f[2], Arrays.asList(f[3].split(",")), f[4], date(f[5]),
          text(f[6]), attachmentName, attachment, invitation));
    }
  }

  /** Sent mail: to the sender's Sent and each local recipient's Inbox; returns the local recipients. */
  synchronized List<String> deliver(String sender, List<String> to, String subject, String body)
  {
    return deliver(sender, to, subject, body, null, null);
  }

  /** The same, with an attachment (null for none). */
  synchronized List<String> deliver(String sender, List<String> to, String subject, String body, String attachmentName, byte[] attachment)
  {
    Date now = new Date();
    Message sent = new Message(nextId++, sender, "Sent", sender, to, subject, now, body, attachmentName, attachment, null);
    sent.unread = false;
    messages.add(sent);
    List<String> local = new ArrayList<String>();
    for (String address : to)
    {
      Account a = account(address.replaceAll(".*<|>.*", ""));
      if (a != null)
      {
        messages.add(new Message(nextId++, a.email.toLowerCase(), "Inbox", sender, to, subject, now, body, attachmentName, attachment, null));
        local.add(a.email.toLowerCase());
      }
    }
    return local;
  }

  /** Whether one of the addresses is in a domain of a connector here but has no account. */
  synchronized boolean unknownRecipient(List<String> to)
  {
    for (String address : to)
    {
      String email = address.replaceAll(".*<|>.*", "").trim();
      for (Connector c : connectors)
      {
        if (email.toLowerCase().endsWith("@" + c.domain) && account(email) == null)
        {
          return true;
        }
      }
    }
    return false;
  }

  synchronized Message message(int id)
  {
    for (Message m : messages)
    {
      if (m.id == id)
      {
        return m;
      }
    }
    return null;
  }

  synchronized Message messageByAttachment(String reference)
  {
    for (Message m : messages)
    {
      if (m.attachmentName != null && (m.attachmentReference().equals(reference) || m.attachmentName.equals(reference)))
      {
        return m;
      }
    }
    return null;
  }

  private static Date date(String s)
  {
    try
    {
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(s.trim());
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException("date yyyy-MM-ddTHH:mm expected: " + s);
    }
  }

  private static String text(String s)
  {
    return s.replace("\\n", "\n");
  }

  Account account(String email)
  {
    return email == null ? null : accounts.get(email.trim().toLowerCase());
  }

  private static List<String[]> rows(File file) throws IOException
  {
    List<String[]> rows = new ArrayList<String[]>();
    if (!file.exists())
    {
      return rows;
    }
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
    {
      if (line.trim().length() > 0 && !line.startsWith("#"))
      {
        rows.add(line.split("\t"));
      }
    }
    return rows;
  }
}
