package com.pelvitec.sync;

import com.pelvitec.eas.protocol.gal.GalEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The people found by a global address list search, and the total the server reported.
 */
public class SyncResults
{
    public List<GalEntry> items = new ArrayList<GalEntry>();
    public int count;

    /**
     * Adds one found person; the arguments follow the order in which SyncParser reads the fields.
     */
    public void add(long id, String displayName, String firstName, String lastName,
            String workPhone, String homePhone, String cellPhone, String email, String office,
            String photo, String title, String company)
    {
        GalEntry entry = new GalEntry();
        entry.displayName = displayName;
        entry.firstName = firstName;
        entry.lastName = lastName;
        entry.workPhone = workPhone;
        entry.homePhone = homePhone;
        entry.cellPhone = cellPhone;
        entry.email = email;
        entry.photo = photo;
        entry.title = title;
        entry.company = company;
        items.add(entry);
    }
}
