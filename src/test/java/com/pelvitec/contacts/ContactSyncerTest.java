package com.pelvitec.contacts;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;

public class ContactSyncerTest {

  @Test
  public void phoneTypesSurviveTheirTags() {
    int[] types = { Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME,
        Phone.TYPE_PAGER, Phone.TYPE_OTHER, Phone.TYPE_CAR, Phone.TYPE_RADIO };
    for (int type : types)
      assertEquals(type, ContactSyncer.getFieldType(ContactSyncer.getTags(type)));
    assertEquals(Phone.TYPE_OTHER, ContactSyncer.getFieldType(null));
  }
}
