/*
 * Holds a settings message made of four ordered lists (primary service states, service states,
 * setting limits and setting values) plus an enabled flag and a free value, neither of which is
 * serialized. The put methods add entries or update them in place, merge combines another message
 * into this one, and split moves half of each list into a new message. write and read use one
 * version byte, then each list as a 16-bit count followed by its entries. Setting values are also
 * kept in a hash map keyed by content, context and property, so values and valueIndex must always
 * change together.
 */
package com.pelvitec.settings;

import app.logging.AppLogger;
import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  settings message
 */

public class AccountServiceMessage {
    @SuppressWarnings("unused")
    private AppLogger                    log = AppLogger.getLogger("com.pelvitec.setting.Z7AccountServiceMessage");
    // data streamer version
    private byte version = 0;
    // enabling/disable state
    private boolean                     enabled = false;

    /**
     * Not part of the serialized form; only the constructor and setValue change it.
     */
    private Object                      value = null;
    /**
     * Filled only by merge, split and read, or by callers through the live list that
     * getPrimaryStates returns.
     */
    private List                        primaryStates;
    private List                        states;
    private List                        limits;
    private List                        values;
    // hash used to speed up lookups
    private HashMap                     valueIndex;

    /**
     * All lists start empty; the other constructors pass an Integer 0 as the value.
     */
    public AccountServiceMessage(boolean enabled, Object value) {
        this.enabled = enabled;
        this.value = value;

        primaryStates = new ArrayList();
        states = new ArrayList();
        limits = new ArrayList();
        values = new ArrayList();

        valueIndex = new HashMap();
    }

    public AccountServiceMessage() {
        this(false, new Integer(0));
    }

    public AccountServiceMessage(boolean enabled) {
        this(enabled, new Integer(0));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns the live list, so a caller's changes alter this message and what write sends.
     */
    public List getPrimaryStates() {
        return primaryStates;
    }

    public int getStateCount() {
        return states.size();
    }

    /**
     * The argument is a list position, not a state key; a position outside 0 to getStateCount()-1
     * throws IndexOutOfBoundsException.
     */
    public ServiceState getState(short key) {
        return (ServiceState)states.get(key);
    }

    /**
     * Updates the value of an existing state with the same key, searching from the end, and
     * otherwise appends; putState(5, 1) then putState(5, 2) leaves one state with key 5 and value
     * 2.
     */
    public void putState(short key, byte value) {
        ServiceState state = new ServiceState(key, value);
        boolean bAdded = false;

        int size = states.size();

        for(int i = size; --i >= 0 && ! bAdded; ) {
            ServiceState tmp = (ServiceState)states.get(i);

            if(tmp.getKey() == state.getKey()) {
                tmp.setValue(state.getValue());
                bAdded = true;
            }
        }

        if (!bAdded) {
            states.add(state);
        }
    }

    public int getLimitCount() {
        return limits.size();
    }

    /**
     * As with getState, the argument is a list position rather than a setting identity.
     */
    public SettingLimits getLimit(short key) {
        return (SettingLimits)limits.get(key);
    }

    /**
     * Limits match on content, context and property only, since SettingLimits inherits
     * Setting.equals; a match takes the new bounds, otherwise a new entry is appended.
     */
    public void putLimit(Setting id, Object lower, Object upper) {
        SettingLimits tmpLimit = new SettingLimits(id.getContent(), id.getContext(), id.getProperty(), lower, upper);
        boolean bAdded = false;

        int size = limits.size();

        for(int i = size; --i >= 0 && ! bAdded; ) {
            SettingLimits tmp = (SettingLimits)limits.get(i);

            if(tmp.equals(tmpLimit)) {
                tmp.setLower(tmpLimit.getLower());
                tmp.setUpper(tmpLimit.getUpper());
                bAdded = true;
            }
        }

        if (!bAdded) {
            limits.add(tmpLimit);
        }
    }

    public int getValueCount() {
        return values.size();
    }

    public SettingValue getValueAt(short key) {
        return (SettingValue)values.get(key);
    }

    /**
     * Constant-time lookup through valueIndex; returns null when no value with that triple has
     * been put.
     */
    public SettingValue findValue(Setting id) {
        return (SettingValue)valueIndex.get(id);
    }

    /**
     * The candidate is built first so it can serve as the map key; an existing entry keeps its
     * place in values and takes the new value and flags, while a new one goes into both values and
     * valueIndex.
     */
    public void putValue(Setting id, Object value, short flags) {
        SettingValue tmpValue = new SettingValue(id.getContent(), id.getContext(), id.getProperty(), value, flags);

        SettingValue tmp = (SettingValue)valueIndex.get(tmpValue);

        if (tmp != null) {
            tmp.setValue(tmpValue.getValue());
            tmp.setFlags(tmpValue.getFlags());
        }
        else {
            values.add(tmpValue);
            valueIndex.put(tmpValue, tmpValue);
        }
    }

    /**
     * Merges the given message into this one. Nothing is merged if both
     * messages hold different values for the same service state; otherwise
     * the entries of the given message overwrite those of this one.
     * @param message AccountServiceMessage
     * @return false if a conflicting service state was found, true otherwise
     */
    public boolean merge(AccountServiceMessage message) {

        // Never changed after this, so the method returns true whenever the conflict check passes.
        boolean ok = true;

        // check for conflicting changes
        for(int i = message.states.size(); --i >= 0; ) {
            ServiceState incoming = (ServiceState)message.states.get(i);

            for(int j = states.size(); --j >= 0; ) {
                ServiceState outgoing = (ServiceState)states.get(j);

                if (outgoing.getKey() == incoming.getKey()
                    && outgoing.getValue() != incoming.getValue()) {
                    return false;
                }
            }
        }

        // no conflicts found - merge safely

        // overwrite primary states
        for(int i = message.primaryStates.size(); --i >= 0; ) {
            ServiceState incoming = (ServiceState)message.primaryStates.get(i);
            boolean add = true;

            for(int j = primaryStates.size(); --j >= 0 && add; ) {
                ServiceState outgoing = (ServiceState)primaryStates.get(j);

                if(outgoing.getKey() == incoming.getKey()) {
                    outgoing.setValue(incoming.getValue());
                    add = false;
                }
            }

            if(add) {
                // A new ServiceState is added rather than the incoming one, so later changes to
                // the other message do not reach this one.
                primaryStates.add(new ServiceState(incoming.getKey(), incoming.getValue()));
            }
        }

        // overwrite states
        for(int i = message.states.size(); --i >= 0; ) {
            ServiceState incoming = (ServiceState)message.states.get(i);
            boolean add = true;

            for(int j = states.size(); --j >= 0 && add; ) {
                ServiceState outgoing = (ServiceState)states.get(j);

                if(outgoing.getKey() == incoming.getKey()) {
                    outgoing.setValue(incoming.getValue());
                    add = false;
                }
            }

            if(add) {
                states.add(new ServiceState(incoming.getKey(), incoming.getValue()));
            }
        }

        // overwrite limits
        for(int i = message.limits.size(); --i >= 0; ) {
            SettingLimits incoming = (SettingLimits)message.limits.get(i);
            boolean add = true;

            for(int j = limits.size(); --j >= 0 && add; ) {
                SettingLimits outgoing = (SettingLimits)limits.get(j);

                if(outgoing.equals(incoming)) {
                    outgoing.setLower(incoming.getLower());
                    outgoing.setUpper(incoming.getUpper());
                    add = false;
                }
            }

            if(add) {
                // The limit entry is copied, but lower and upper are the same object references as
                // in the other message.
                limits.add(new SettingLimits(incoming.getContent(), incoming.getContext(), incoming
                        .getProperty(), incoming.getLower(), incoming.getUpper()));
            }
        }

        // overwrite values
        for(int i = message.values.size(); --i >= 0; ) {
            SettingValue incoming = (SettingValue)message.values.get(i);
            // Incoming values are matched through valueIndex by content, context and property;
            // unmatched ones are copied into both values and valueIndex.
            SettingValue outgoing = (SettingValue)valueIndex.get(incoming);

            if (outgoing != null) {
                outgoing.setValue(incoming.getValue());
                outgoing.setFlags(incoming.getFlags());
            }
            else {
                outgoing = new SettingValue(incoming.getContent(), incoming.getContext(), incoming
                        .getProperty(), incoming.getValue(), incoming.getFlags());

                values.add(outgoing);
                valueIndex.put(outgoing, outgoing);
            }
        }

        return ok;
    }

    /**
     * Splits this message approximately in two pieces, returning one of them.
     * @return AccountServiceMessage
     */
    public AccountServiceMessage split() {
        // The new message is disabled and holds an Integer 0 value, as the no-arg constructor
        // gives.
        AccountServiceMessage message = new AccountServiceMessage();

        // Each list keeps its first size/2 entries and moves the rest, so with 5 states 2 stay and
        // 3 move; the moved objects are shared, not copied.
        int start = primaryStates.size() / 2;

        for(int i = start; i < primaryStates.size(); i++) {
            message.primaryStates.add(primaryStates.get(i));
        }

        // Removing from the end keeps the indexes of the remaining entries stable.
        for(int i = primaryStates.size(); i > start; i--) {
            primaryStates.remove(i - 1);
        }

        start = states.size() / 2;

        for(int i = start; i < states.size(); i++) {
            message.states.add(states.get(i));
        }

        for(int i = states.size(); i > start; i--) {
            states.remove(i - 1);
        }

        start = limits.size() / 2;

        for(int i = start; i < limits.size(); i++) {
            message.limits.add(limits.get(i));
        }

        for(int i = limits.size(); i > start; i--) {
            limits.remove(i - 1);
        }

        start = values.size() / 2;

        for(int i = start; i < values.size(); i++) {
            message.values.add(values.get(i));
            // Moved values must also be registered in the new message's index and removed from
            // this one, keeping both maps in step with their lists.
            message.valueIndex.put(values.get(i), values.get(i));
        }

        for(int i = values.size(); i > start; i--) {
            SettingValue tmp = (SettingValue)values.remove(i - 1);
            valueIndex.remove(tmp);
        }

        return message;
    }

    //----------------------------------------------------------------------

    public ResultCode write(OutputStream out) {
        DataOutputStream dos = new DataOutputStream(out);
        ResultCode result = ResultCode.OK;

        try {
            // Layout: version byte, then a signed 16-bit count and each entry's own encoding for
            // primary states, states, limits and values in that order; read expects exactly this
            // order.
            dos.writeByte(version);

            // The list size is cast to short, the width of the count on the wire.
            short count = (short)primaryStates.size();

            if(ResultCode.isOk(result)) {
                dos.writeShort(count);
            }

            // Entries write straight to out; DataOutputStream keeps no buffer, so the count
            // written through dos still precedes them. The loop stops at the first entry whose
            // write returns a non-OK code, and every later count and loop is then skipped.
            for(int i = 0; i < count && ResultCode.isOk(result);
                    result = ((ServiceState)primaryStates.get(i)).write(out), i++);

            count = (short)states.size();

            if(ResultCode.isOk(result)) {
                dos.writeShort(count);
            }

            for(int i = 0; i < count && ResultCode.isOk(result);
                    result = ((ServiceState)states.get(i)).write(out), i++);

            count = (short)limits.size();

            if(ResultCode.isOk(result)) {
                dos.writeShort(count);
            }

            for(int i = 0; i < count && ResultCode.isOk(result);
                    result = ((SettingLimits)limits.get(i)).write(out), i++);

            count = (short)values.size();

            if(ResultCode.isOk(result)) {
                dos.writeShort(count);
            }

            for(int i = 0; i < count && ResultCode.isOk(result);
                    result = ((SettingValue)values.get(i)).write(out), i++);
        }
        catch(IOException x) {
            AppLogger.warn("error serializing Z7AccountServiceMessage", x);
            // Any I/O failure turns the whole result into WRITE_ERROR; bytes already written stay
            // in the stream.
            result = ResultCode.WRITE_ERROR;
        }

        return result;
    }

    //----------------------------------------------------------------------

    public ResultCode read(InputStream in) {
        DataInputStream dis = new DataInputStream(in);
        ResultCode result = ResultCode.OK;

        // Lists and index are cleared first, so after a failed read this message holds only the
        // entries read before the failure; enabled and value are left untouched.
        primaryStates.clear();
        states.clear();
        limits.clear();
        values.clear();
        valueIndex.clear();

        try {
            version = dis.readByte();

            // Unknown versions are rejected without reading further, leaving all lists empty.
            if(version != 0) {
                result = ResultCode.READ_ERROR;
            }
            else {
                short count = dis.readShort();

                // A zero or negative count reads no entries; an entry whose read fails is dropped
                // and ends this and every later loop, though the following counts are still read
                // from the stream.
                for(int i = 0; i < count && ResultCode.isOk(result); i++) {
                    ServiceState state = new ServiceState();

                    result = state.read(in);

                    if(ResultCode.isOk(result)) {
                        primaryStates.add(state);
                    }
                }

                count = dis.readShort();

                for(int i = 0; i < count && ResultCode.isOk(result); i++) {
                    ServiceState state = new ServiceState();

                    result = state.read(in);

                    if(ResultCode.isOk(result)) {
                        states.add(state);
                    }
                }

                count = dis.readShort();

                for(int i = 0; i < count && ResultCode.isOk(result); i++) {
                    SettingLimits limit = new SettingLimits();

                    result = limit.read(in);

                    if(ResultCode.isOk(result)) {
                        limits.add(limit);
                    }
                }

                count = dis.readShort();

                for(int i = 0; i < count && ResultCode.isOk(result); i++) {
                    SettingValue value = new SettingValue();

                    result = value.read(in);

                    if(ResultCode.isOk(result)) {
                        values.add(value);
                        // Values must be indexed as they are read, or findValue and putValue would
                        // miss them after deserialization.
                        valueIndex.put(value, value);
                    }
                }
            }
        }
        catch(IOException x) {
            AppLogger.warn("error deserializing Z7AccountServiceMessage", x);
            result = ResultCode.READ_ERROR;
        }

        return result;
    }
}
