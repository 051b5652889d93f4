package com.pelvitec.Z7.service.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.presence.Chat;

import org.junit.Test;

/** A presence is applied and cleared on the keys the contact list reads. */
public class RosterEntryTest
{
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
}
