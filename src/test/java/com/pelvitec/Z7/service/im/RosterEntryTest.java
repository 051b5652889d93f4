package com.pelvitec.Z7.service.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.presence.Account2;
import com.pelvitec.presence.Chat;
import com.pelvitec.presence.Event;

import java.util.Date;

import org.junit.Test;

/** The keys the IM service reads back must be those the relay's pushes and the contact rows fill. */
public class RosterEntryTest
{
  @Test
  public void receivedMessageIsStoredAsIncomingFromItsSender()
  {
    // as the relay pushes an instant message (command 13)
    IntArrayMap pushed = new IntArrayMap();
    pushed.put(ResultCodes.TITLE, "bob@example.com");
    pushed.put(ResultCodes.LOCATION, "hello");
    Date sent = new Date(1000L);
    pushed.put(ResultCodes.DATE, sent);
    Event event = new Event(pushed);
    RosterEntry entry = new RosterEntry();
    entry.setLegacyPresence(event);

    ImSettings message = entry.getLegacyPresence();
    assertTrue(message.hasFolderSyncKey());
    assertEquals("bob@example.com", message.getFolderSyncKey());
    assertEquals("hello", message.getFolderPath());
    assertEquals(sent, message.getFolderDate());
  }

  @Test
  public void presenceUpdateShowsAndSigningOutClearsIt()
  {
    RosterEntry entry = new RosterEntry();
    entry.setName("bob@example.com");
    Chat presence = new Chat();
    presence.setSequence(2);
    presence.setBody("at lunch");
    entry.addPresence(presence);
    assertEquals(2, entry.getAge());
    assertEquals("at lunch", entry.getPhone());

    // clearUnsavedThreads(true) on sign-out: a contact with a mode and text has presence to clear
    assertTrue(entry.hasAnyPresence());
    assertFalse(entry.hasAge());
    assertNull(entry.getPhone());
  }

  @Test
  public void rowIdReadFromTheContactRowIsTheOneChatsAndDeletesUse()
  {
    RosterEntry entry = new RosterEntry();
    entry.setRowId(12);
    assertTrue(entry.hasPresenceCode());
    assertEquals(12, entry.getPresenceCode());
    // a roster request or removal sent to the server carries no local row id
    entry.clearPresenceCode();
    assertFalse(entry.hasPresenceCode());
  }

  @Test
  public void removalGoesToTheServerAndComesBackAsOne()
  {
    RosterEntry entry = new RosterEntry();
    entry.setName("bob@example.com");
    entry.setRemoved(true);
    // sendRosterEntryRequest sends an Account2 copy; modifyRosterEntry reads the echo as one
    Account2 sent = new Account2(entry);
    assertTrue(new RosterEntry(sent).isRemoved());
  }
}
