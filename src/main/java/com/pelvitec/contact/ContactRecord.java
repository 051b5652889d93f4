/*
 * Stores a contact as lists keyed by opcode, each seen through a PairList whose head entry is the
 * single value that addValue and getValue write and read. The enabled flag defaults to false when
 * absent.
 */
package com.pelvitec.contact;

import app.logging.AppLogger;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.sync2.SyncItemData;

import java.util.ArrayList;
import java.util.List;

public class ContactRecord extends SyncItemData {

	private static final AppLogger logger = AppLogger.getLogger("Z7Contact");

	public ContactRecord() {
		super();
	}

	public ContactRecord(int initialCapacity) {
		super(initialCapacity);
	}

	public ContactRecord(IntArrayMap values) {
		super(values);
	}

	public PairList ensureEntries(int opcode) {
		if (!hasEntries(opcode))
			put(opcode, new ArrayList());
		return getEntries(opcode);
	}

	/**
	 * The PairList wraps the stored list itself, not a copy, so writes through it change this
	 * record.
	 */
	public PairList getEntries(int opcode) {
		return new PairList((List) get2(opcode));
	}

	public boolean hasEntries(int opcode) {
		return containsKey(opcode);
	}

	public void addValue(int opcode, Object value) {
		ensureEntries(opcode).setHead(value);
	}

	public Object getValue(int opcode) {
		return getEntries(opcode).getHead();
	}

	public boolean hasValue(int opcode) {
		// hasEntries is checked first, so a missing opcode yields false without building a view.
		return hasEntries(opcode) && getEntries(opcode).hasHead();
	}

	public boolean isEnabled() {
		return getBoolean(ResultCodes.ENABLED, false);
	}

	public void setEnabled(boolean enabled) {
		put(ResultCodes.ENABLED, new Boolean(enabled));
	}
}
