package com.pelvitec.Z7.service.persistence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.provider.FoldersContract;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.sync2.CalendarEntry;

import java.util.List;
import java.util.logging.Level;

/**
 * Helper class to generate Meeting Request emails
 * 
 */
public class MeetingRequestHelper {

    /**
     * Sends a MeetingRequest mail using the account and attendees information in the entry. The
     * <code>operation</code> parameter determines mail content.
     * 
     * @param entry the calendar entry whose invitation is being generated
     * @param attendees the collection of attendees to be sent to
     * @param operation 0 for an invitation, 1 for an update, 2 for a cancellation
     * @param account the account the meeting request is related to
     * @return 0 if the mail was queued, -1 otherwise
     */
    public static int sendMeetingRequest(CalendarEntry entry, List attendees, int operation, Account2 account) {
        // With no attendees no mail is queued and -1 is returned before the entry is changed.
        if (attendees == null || attendees.isEmpty()) {
            return -1;
        } else {
            entry.put(ResultCodes.MEETING_ATTENDEES, attendees);
            entry.setStatus(Integer.valueOf(1));
        }

        String subjectPrefix = "";

        switch (operation) {
        case 0:
            subjectPrefix = Z7App.getInstance().getResources()
                    .getString(R.string.email_invitation_subject_prefix);
            break;
        case 1:
            subjectPrefix = Z7App.getInstance().getResources()
                    .getString(R.string.email_updated_subject_prefix);
            break;
        case 2:
            subjectPrefix = Z7App.getInstance().getResources()
                    .getString(R.string.email_canceled_subject_prefix);
            // A cancellation overrides the request type 1 set above with 6; any other operation
            // leaves an empty subject prefix.
            entry.setStatus(Integer.valueOf(6));
            break;
        }
        int outIndex = -1;

        ContentValues values = new ContentValues();
        int accountId = account.getAccountId();

        String[] proj = new String[] {
            "_id"
        };
        // /Query the local id of the OUTBOX for this Account
        String selection = "account_id=" + accountId + " AND special_id=2";

        ContentResolver resolver = contentResolver();
        Cursor curs = resolver.query(FoldersContract.CONTENT_URI, proj, selection, null, null);

        int localId = 0;
        boolean found = false;
        try {
            if (curs != null && curs.moveToFirst()) {
                localId = curs.getInt(0);
                found = true;
            }
        } finally {
            if (curs != null) {
                curs.close();
            }
        }

        if (found) {
            values.put("folder_id", localId);
        } else {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "Z7MeetingRequestHelper",
                        "Failed to obtain local id of outbox");
            }
            return outIndex;
        }

        values.put("account_id", accountId);

        String replyTo = UnsharedCommon.getPrefsByIndex(accountId).getString(
                "edittext_preference_reply_to", "");
        if (replyTo != null && replyTo.length() > 0) {
            values.put("reply_to", replyTo);
        }

        // The event's title is kept as the entry's uid; getSubject gives its masked form for logs.
        String sub = entry.getUid();
        // Example: prefix "Invitation:" with subject "Review" gives "Invitation: Review"; a null
        // subject leaves only the prefix.
        values.put("subject", subjectPrefix + ((sub == null) ? "" : " " + sub));

        values.put("body", entry.getText());

        StringBuffer to = new StringBuffer();
        for (int i = 0, count = entry.getAttendeeCount(); i < count; ++i) {
            String name = entry.getAttendee(i).getName();
            // Attendees without an address are skipped; each address is followed by "; ".
            if (name != null) {
                to.append(name).append("; ");
            }
        }

        values.put("_to", to.toString());

        IntArrayMap map = new IntArrayMap();
        map.put(ResultCodes.CALENDAR_ENTRY, entry);
        try {
            // A serialization failure is only logged; the mail is still inserted without the
            // calendar entry blob.
            values.put("bb", MatrixReader.serialize((Object) map));
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7MeetingRequestHelper", "serialize failed,", e);
            }
        }

        values.put("modified", System.currentTimeMillis());
        values.put("delivery_time", System.currentTimeMillis());
        values.put("has_attachments", 0);
        values.put("importance", 5);

        // The new row id is taken from the last path segment of the returned URI; a null insert
        // result throws here.
        int emailIndex = Integer.parseInt(resolver.insert(EmailsContract.EMAILS_URI, values)
                .getLastPathSegment());
        
        Task task = new Task(TaskType.PENDING_ADD, account);
        // The task targets content type 256, the mail store, with the inserted email's row id.
        task.setProperty(10006, Short.valueOf((short) 256));
        task.setIntProperty(10007, 2);
        task.setIntProperty(10008, emailIndex);
        
        //ask for the transport to be scheduled
        account.getTaskScheduler().submit(task);

        return 0;
    }

    private static ContentResolver contentResolver() {
        return Z7App.getInstance().getContentResolver();
    }
}
