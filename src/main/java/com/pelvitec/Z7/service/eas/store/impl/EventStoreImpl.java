/*
 * Keeps pending meeting responses in a key-value preference store, one string per response, keyed
 * by its uid. Each value is a pipe-separated line of collection id, request id and state name,
 * written by serialize and split back by deserialize. save and update both overwrite the entry for
 * the uid, and every write is committed at once.
 */
package com.pelvitec.Z7.service.eas.store.impl;

import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.service.eas.store.EventStore;
import com.pelvitec.Z7.service.eas.sync.PendingMeetingResponse;
import com.pelvitec.Z7.service.eas.sync.ResponseState;

public class EventStoreImpl implements EventStore {

    private Prefs prefs;

    public EventStoreImpl(Prefs prefMgr) {
        prefs = prefMgr;
    }

    @Override
    public void save(PendingMeetingResponse gcm) {

        PrefsEditor editor = prefs.edit();
        editor.putString(gcm.getUid(), serialize(gcm));
        editor.commit();
    }

    @Override
    public PendingMeetingResponse load(String uid) {
        // A missing key reads as the empty string, so load returns null for an unknown uid as well
        // as for a stored value with fewer than three fields.
        return deserialize(uid, prefs.getString(uid, ""));
    }

    @Override
    public void update(PendingMeetingResponse gcm) {

        PrefsEditor editor = prefs.edit();
        editor.putString(gcm.getUid(), serialize(gcm));
        editor.commit();
    }

    @Override
    public void remove(String uid) {
        prefs.edit().remove(uid).commit();
    }

    /**
     * Example: collection 7, request 42 and a state named X give 7|42|X. A null id is written as
     * the text null, and ids must hold no pipe for the three fields to split back into place.
     */
    private static String serialize(PendingMeetingResponse gcm) {

        StringBuilder sb = new StringBuilder();
        sb.append(gcm.getCollectionId()).append("|");
        sb.append(gcm.getRequestId()).append("|");
        sb.append(gcm.getState().name());
        return sb.toString();
    }

    private static PendingMeetingResponse deserialize(String uid, String value) {
        PendingMeetingResponse gcm = null;
        if (value.length() > 0) {
            // The pipe is escaped because split takes a regular expression. valueOf on the third
            // field throws IllegalArgumentException for a name that is not a ResponseState
            // constant.
            String[] fields = value.split("\\|");
            if (fields.length >= 3) {
                gcm = new PendingMeetingResponse(uid, fields[0], fields[1], ResponseState.valueOf(fields[2]));
            }
        }
        return gcm;
    }
}
