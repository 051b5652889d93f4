/*
 * Holds per-field mappings for one account and contact, each an int and a list, loaded from a
 * serialized blob in the field map provider table. find queries by account and contact id,
 * deserializes the first row through load, and can fall back to an empty map. getInt and getList
 * then read entries by field name, returning the default or null when a field is absent.
 */
package com.pelvitec.contacts;

import android.database.Cursor;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.FieldMapContract;
import com.pelvitec.collection.MatrixReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class FieldMap {

	private int accountId;

	private int contactId;
	
	/**
	 * Provider row id, or -1 for a map that was not loaded from a row.
	 */
	private int dataId;

	private HashMap entries;

	
	public FieldMap(int accountId, int contactId) {
		super();
		entries = new HashMap();
		this.accountId = accountId;
		this.contactId = contactId;
		this.dataId = -1;
	}

	
	public FieldMap(int accountId, int contactId, int dataId) {
		super();
		entries = new HashMap();
		this.accountId = accountId;
		this.contactId = contactId;
		this.dataId = dataId;
	}


	public int getInt(String field, int defaultValue) {
		FieldMapEntry result = (FieldMapEntry)entries.get(field);
		return (result == null ? defaultValue : result.value);
	}

	public List getList(String field) {
		FieldMapEntry result = (FieldMapEntry)entries.get(field);
		return (result == null ? null : result.list);
	}

	/**
	 * Accepts version 1 only. A boolean before each entry says whether another entry follows, and
	 * each entry is a UTF field name, an int and a list read by MatrixReader. Entries are swapped
	 * in only after the whole stream is read, so a failure keeps the previous ones.
	 */
	public void load(byte[] buf) throws IOException {
		// Deserialize
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		ObjectInputStream ois = new ObjectInputStream(bais);

		// Check version
		int version = ois.readInt();
		if (version != 1)
			throw new IOException("Unsupported version " + version);

		HashMap map = new HashMap();
		boolean more = ois.readBoolean();
		while (more) {

			// Field name
			String field = ois.readUTF();

			// Integer
			int value = ois.readInt();

			List list = (List)MatrixReader.read(ois);
			
			map.put(field, new FieldMapEntry(this, list, value, false));
			more = ois.readBoolean();
		}

		entries = map;
	}

	
	/**
	 * Uses only the first matching row; a blob that fails to load yields null and, as when no row
	 * is found, becomes an empty map when createNew is set.
	 */
	public static FieldMap find(int accountId, int contactId, boolean createNew)
	{
		FieldMap fieldMap = null;
        Cursor cursor = null;
        String[] projection = new String[] { "_id", "mappings" };
        String selection = "account_id=" + accountId + " AND contact_id=" + contactId;
        
		try {
			cursor = Z7App.getInstance().getContentResolver().query(FieldMapContract.fieldMapUri, projection, selection, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					fieldMap = new FieldMap(accountId, contactId, cursor.getInt(0));
					try {
						fieldMap.load(cursor.getBlob(1));
					} catch (IOException e) {
						fieldMap = null;

						if (Z7Logger.isLoggable(Level.SEVERE))
							Z7Logger.log(Level.SEVERE, "FieldMapEntry", "Failed to deserialize field mapping for entry " +
								accountId + " / " + contactId);
					}
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (fieldMap == null && createNew)
			fieldMap = new FieldMap(accountId, contactId);

		return fieldMap;
	}

}
