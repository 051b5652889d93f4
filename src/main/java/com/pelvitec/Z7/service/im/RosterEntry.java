/*
 * Holds one roster contact as an Account2 keyed map plus a few plain fields for ordering and
 * bookkeeping. Presence arrives per subject through addPresence, which keeps a subject-keyed list
 * and either copies a single presence straight into the entry's type, time and text or lets
 * choosePresence pick one winner from the list. hasAnyPresence clears all presence keys, and
 * equality between entries rests on the name alone.
 */
package com.pelvitec.Z7.service.im;

import android.text.TextUtils;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.LogFormatter;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.ArrayMap;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.presence.Account2;
import com.pelvitec.presence.Chat;

import java.util.Date;
import java.util.logging.Level;

public class RosterEntry extends Account2 {
    private boolean dirty = false;
    private int flags = 0;
    private int priority = -1;
    private int rank = 0;
    /**
     * Lets a sequence of 0 be told apart from one never set; only setSequence turns it on.
     */
    private boolean sequenceSet = false;
    private int sequence = 0;

    public RosterEntry() {
    }

    public RosterEntry(Account2 copy) {
        super(copy);
        // An entry copied with a rank takes it as its sequence, which also marks the sequence as
        // set; without a rank both stay unset.
        if (hasRank()) {
            setSequence(getRank());
        }
    }

    public RosterEntry(IntArrayMap copy) {
        super(copy);
        if (hasRank()) {
            setSequence(getRank());
        }
    }

    public ImSettings getLegacyPresence() {
        IntArrayMap map = (IntArrayMap) get2(ResultCodes.IM_SETTINGS);
        // Returns the stored map itself when it already is an ImSettings, so changes to it reach
        // the entry; otherwise a new ImSettings is built over the stored map.
        if (map instanceof ImSettings) {
            return (ImSettings) map;
        }
        return new ImSettings(map);
    }

    void setLegacyPresence(IntArrayMap presence) {
        put(ResultCodes.IM_SETTINGS, presence);
    }

    boolean hasLegacyPresence() {
        return containsKey(ResultCodes.IM_SETTINGS);
    }

    int getAutoLoginTimeout() {
        return getInt(ResultCodes.AUTO_LOGIN_TIMEOUT, 0);
    }

    void setAutoLoginTimeout(int timeout) {
        put(ResultCodes.AUTO_LOGIN_TIMEOUT, Integer.valueOf(timeout));
    }

    boolean hasAutoLoginTimeout() {
        return containsKey(ResultCodes.AUTO_LOGIN_TIMEOUT);
    }

    boolean isSavePassword() {
        return getBoolean(ResultCodes.SAVE_PASSWORD, false);
    }

    void setSavePassword(boolean savePassword) {
        put(ResultCodes.SAVE_PASSWORD, Boolean.valueOf(savePassword));
    }

    boolean hasSavePassword() {
        return containsKey(ResultCodes.SAVE_PASSWORD);
    }

    void addPresence(Chat add) {
        // A presence without a time is stamped now, so choosePresence can compare it with others.
        if (!add.hasStamp()) {
            add.setStamp(new Date());
        }
        // A presence without a subject replaces everything: the per-subject list goes and this
        // presence is applied directly.
        if (!add.hasSubject() || add.getSubject() == null || TextUtils.isEmpty(add.getSubject())) {
            remove(ResultCodes.PRESENCE_LIST);
            applyPresence(add);
            return;
        }
        ArrayMap presence = (ArrayMap) get2(ResultCodes.PRESENCE_LIST);
        // Sequence 7 removes that subject's presence; any other sequence adds it or replaces the
        // earlier one for the same subject.
        if (add.getSequence() == 7) {
            if (presence != null) {
                presence.remove(add.getSubject());
            }
        } else {
            if (presence == null) {
                presence = new ArrayMap();
                put(ResultCodes.PRESENCE_LIST, presence);
            }
            presence.put(add.getSubject(), add);
        }
        // When the list ends up empty, for instance after a sequence 7 removes the last subject,
        // the removed presence itself is applied, so the entry shows sequence 7.
        if (presence == null || presence.isEmpty()) {
            remove(ResultCodes.PRESENCE_LIST);
            applyPresence(add);
            return;
        }
        choosePresence();
    }

    /**
     * Needs a non-empty presence list, since it reads entry 0 without checking; the result is
     * copied into the entry the same way applyPresence does.
     */
    void choosePresence() {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ClientRosterEntry", "choosePresence:" + getAge() + " ." + getName());
        }
        ArrayMap presence = (ArrayMap) get2(ResultCodes.PRESENCE_LIST);
        Chat winner = new Chat((IntArrayMap) presence.valueAt(0));
        int i = 1;
        while (i < presence.size()) {
            Chat p = new Chat((IntArrayMap) presence.valueAt(i));
            // sequences 2 and 5 lose against any other; otherwise the newer stamp wins
            if (winner.getSequence() != 2 && winner.getSequence() != 5 || p.getSequence() == 2 || p.getSequence() == 5) {
                if (p.getSequence() != 2 && p.getSequence() != 5 || winner.getSequence() == 2 || winner.getSequence() == 5) {
                    // Ties and missing stamps keep the earlier winner; for example winner sequence
                    // 1 stamped before p sequence 3 gives p, p sequence 2 loses to winner 1
                    // whatever its stamp, and winner 5 loses to p 1 even when p is older.
                    if (p.hasStamp() && winner.hasStamp() && winner.getStamp().before(p.getStamp())) {
                        if (Z7Logger.isLoggable(Level.FINE)) {
                            Z7Logger.log(Level.FINE, "Z7ClientRosterEntry", "choosePresence: chose:" + p);
                        }
                    } else {
                        p = winner;
                    }
                } else {
                    p = winner;
                }
            }
            i++;
            // p is either the new winner or was reset to the old winner above, so this assignment
            // carries the choice forward.
            winner = p;
        }
        setAge(winner.getSequence());
        setCreated(winner.getStamp());
        setPhone(winner.getBody());
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ClientRosterEntry", "choosePresence. done:" + winner + " ." + getName());
        }
    }

    public boolean hasAnyPresence() {
        // Removes the presence list, timestamp, text and state keys and reports whether at least
        // one of them was present, so a second call returns false.
        boolean hasPresence = remove(ResultCodes.PRESENCE_LIST) != null;
        if (remove(ResultCodes.PRESENCE_TIMESTAMP) != null) {
            hasPresence = true;
        }
        if (remove(ResultCodes.PRESENCE_TEXT) != null) {
            hasPresence = true;
        }
        if (remove(ResultCodes.PRESENCE_STATE) != null) {
            return true;
        }
        return hasPresence;
    }

    int getPresenceCode() {
        // Reads the numeric key 4096, giving 0 when absent; hasPresenceCode and setPresenceCode
        // use the same key.
        return getInt(4096, 0);
    }

    void setPresenceCode(int code) {
        put(4096, Integer.valueOf(code));
    }

    boolean hasPresenceCode() {
        return containsKey(4096);
    }

    /** Takes over the presence type, time and status text of one presence. */
    void applyPresence(Chat presence) {
        setAge(presence.getSequence());
        setCreated(presence.getStamp());
        setPhone(presence.getBody());
    }

    void setRowId(int rowId) {
        put(ResultCodes.ID_ATTRIBUTE, Integer.valueOf(rowId));
    }

    public String getNickname() {
        return getString(ResultCodes.NICKNAME);
    }

    public void setNickname(String nickname) {
        put(ResultCodes.NICKNAME, nickname);
    }

    ArrayMap getResourcePresenceMap() {
        return getMap(ResultCodes.RESOURCE_MAP);
    }

    void setResourcePresenceMap(ArrayMap map) {
        put(ResultCodes.RESOURCE_MAP, map);
    }

    boolean hasResourcePresenceMap() {
        return containsKey(ResultCodes.RESOURCE_MAP);
    }

    /** Removal travels in the entry's map (ACTIVE), so the server learns of it and a roster
     * entry from the server that carries it removes the contact (see modifyRosterEntry). */
    boolean isRemoved() {
        return isActive();
    }

    void setRemoved(boolean removed2) {
        setActive(removed2);
    }

    /** Nothing reads whether the server's roster changed a stored entry, so nothing is kept. */
    void markUpdated() {
    }

    protected void setPriority(int priority2) {
        this.priority = priority2;
    }

    protected boolean isDirty() {
        return this.dirty;
    }

    protected void setDirty(boolean dirty2) {
        this.dirty = dirty2;
    }

    protected int getFlags() {
        return this.flags;
    }

    protected void setFlags(int flags2) {
        this.flags = flags2;
    }

    protected int getSequence() {
        return this.sequence;
    }

    protected void setSequence(int sequence2) {
        this.sequence = sequence2;
        this.sequenceSet = true;
    }

    protected boolean isSequenceSet() {
        return this.sequenceSet;
    }

    public int getRank2() {
        return this.rank;
    }

    public void setRank2(int rank2) {
        this.rank = rank2;
    }

    protected void clearPresenceCode() {
        remove(ResultCodes.PRESENCE_CODE);
    }

    public boolean isOffline() {
        // Offline unless both rank and score are present and equal 0: an entry with no rank, or
        // with rank 0 and score 3, counts as offline.
        return !(hasRank() && getRank() == 0 && hasScore() && getScore() == 0);
    }

    @Override
    public String toString() {
        return LogFormatter.dumpProperties(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RosterEntry)) {
            return super.equals(o);
        }
        // Two entries are equal when their names match, whatever their presence or flags; any
        // other object is compared by Account2's equals.
        return getName().equals(((RosterEntry) o).getName());
    }
}
