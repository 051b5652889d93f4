package com.pelvitec.collection;

import java.util.Date;
import java.util.List;

/**
 *
 * Implementation of Map using arrays. Good for smaller sizes only!
 * Maintains 2 arrays - one for the keys of the mapping, and correspondingly the values
 */
public class IntArrayMap implements Cloneable, java.io.Serializable {

	/**
	 * array of keys
	 */
	protected int[] keys;
	/**
	 * array of values
	 */
	protected Object[] values;
	/**
	 * actual size of the map
	 */
	protected int size;

	/**
	 *  Creates an instance.
	 */
	public IntArrayMap() {
		this(10);
	}

	/**
	 * @param initialCapacity starting capacity
	 */
	public IntArrayMap(int initialCapacity) {
		if (initialCapacity < 10)
			initialCapacity = 10;
		keys = new int[initialCapacity];
		values = new Object[initialCapacity];
		size = 0;
	}

	/**
	 * @param toCopy map whose entries are copied, may be null
	 */
	public IntArrayMap(IntArrayMap toCopy) {
		// The source size only sets initial capacity; the constructor still enforces the minimum
		// of 10.
		this((toCopy==null) ? 10 : toCopy.size());
		if (toCopy != null) {
			appendAll(toCopy);
		}
	}

	/** clear the map */
	public void clear() {
		int cnt = this.size;
		while(--cnt >=0) {
			// Only values are cleared; stale int keys beyond size are harmless because searches
			// stop at size.
			this.values[cnt] = null;
		}
		this.size = 0;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size==0;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(500);
		appendTo(sb);
		return sb.toString();
	}
	public void appendTo(StringBuffer sb) {
		sb.append('{');
		int len = this.size;
		for (int i=0; i<len; i++) {
			if (i!=0) {sb.append(',').append(' ');}
			sb.append(keys[i]).append('=');
			ByteUtil.appendValue(values[i], sb);
		}
		sb.append('}');
	}

	/**
	 * Implements Cloneable.
	 *
	 */
	public Object clone() {
		IntArrayMap clone = new IntArrayMap(size);
		clone.appendAll(this);
		return clone;
	}

	/**
	 * get a key from index position
	 */
	public int keyAt(int i) {
		return this.keys[i];
	}

	/**
	 * get the value from index position
	 */
	public Object valueAt(int i) {
		return this.values[i];
	}

	/**
	 * remove the key and value at the indicated index
	 */
	public Object removeAt(int i) {
		Object rem = this.values[i];
		int delta = this.size-i-1;
		if (delta>0) {
			System.arraycopy(this.keys, i+1, this.keys, i, delta);
			System.arraycopy(this.values, i+1, this.values, i, delta);
		}
		size--;
		// The vacated key slot is reset to 0; it lies beyond size and is never searched.
		keys[size]=0;
		values[size] = null;
		return rem;
	}

	/**
	 * get the stored value for the key
	 */
	public Object get2(int key) {
		int index = indexOfKey(key);
		return index==-1? null : values[index];
	}

	/**
	 * get the stored value for the key
	 */
	public String getString(int key) {
		return getStringOrDefault(key, null);
	}

	/**
	 * get a Date or null
	 */
	public Date getDate(int key) {
		Object val = get2(key);
		return (val instanceof Date) ? ((Date)val) : null;
		}

	/**
	 * get the stored value for the key
	 */
	public byte[] getBytes(int key) {
		Object val = get2(key);
		return (val instanceof byte[]) ? ((byte[])val) : null;
	}

	/**
	 * get the stored value for the key
	 */
	public List getList(int key) {
		Object val = get2(key);
		return (val instanceof List) ? ((List)val) : null;
	}

	/**
	 * get the stored value for the key
	 */
	public ArrayMap getMap(int key) {
		Object val = get2(key);
		return (val instanceof ArrayMap) ? ((ArrayMap)val) : null;
	}

	/**
	 * get the stored value for the key
	 */
	public IntArrayMap getIntMap(int key) {
		Object val = get2(key);
		return (val instanceof IntArrayMap) ? ((IntArrayMap)val) : null;
	}

	/**
	 * get the stored value for the key
	 */
	public Address getQuad(int key) {
		Object val = get2(key);
		return (val instanceof Address) ? ((Address)val) : null;
	}

	/**
	 * get the boolean value stored for the key
	 */
	public boolean getBoolean(int key, boolean digValIfNotBoolean) {
		Object val = get2(key);
		// The caller's fallback is returned for a missing key, a null value or any non-Boolean
		// value.
		return (val instanceof Boolean) ? ((Boolean)val).booleanValue() : digValIfNotBoolean;
	}

	/**
	 * get the stored value for the key
	 * .
	 */
	public int getInt(int key, int digValIfNaN) {
		// Integer, Short and Byte widen to int; Long is not accepted and yields the fallback even
		// if it would fit.
		Object val = get2(key);
		if (val instanceof Integer) {
			return ((Integer) val).intValue();
		} else if (val instanceof Short) {
			return (int) ((Short) val).shortValue();
		} else if (val instanceof Byte) {
			return (int)((Byte) val).byteValue();
		} else {
			return digValIfNaN;
		}
	}

	public short getShort(int key, short digVal){
		Object val = get2(key);
		// Only Short and Byte are narrowed safely; an Integer falls through to the default.
		if (val instanceof Short) {
			return ((Short) val).shortValue();
		} else if (val instanceof Byte) {
			return (short)((Byte) val).byteValue();
		} else{
			return digVal;
		}
	}

	/**
	 * get the stored value for the key
	 */
	public long getLong(int key, long digValIfNaN) {
		Object val = get2(key);
		// Every integral wrapper up to Long widens losslessly to long.
		if (val instanceof Long) {
			return ((Long) val).longValue();
		} else if (val instanceof Integer) {
			return (long) ((Integer) val).intValue();
		} else if (val instanceof Short) {
			return (long) ((Short) val).shortValue();
		} else if (val instanceof Byte) {
			return (long)((Byte) val).byteValue();
		} else {
			return digValIfNaN;
		}
	}

	/**
	 * get the stored value for the key, or the default
	 */
	public String getStringOrDefault(int key, String dflt) {
		Object val = get2(key);
		// A stored non-String value, such as an Integer, is not converted and the default is
		// returned.
		return (val instanceof String) ? ((String)val) : dflt;
	}

	public Object put(int key, Object value) {
		int index = indexOfKey(key);
		Object ret = null;
		if (index==-1) {
			ensureCapacity(1);
			keys[size]=key;
			values[size++] = value;
		}
		else {
			ret = values[index];
			values[index] = value;
		}
		return ret;
	}

	/**
	 * Makes sure the keys and values arrays can hold an increment of another
	 * capacity objects.
	 *
	 * @param increment
	 *            of the array size
	 */
	protected void ensureCapacity(int increment) {
		int minCapacity = size + increment;
		if (minCapacity > this.keys.length) {
			int newCap = ((size * 3) >> 1) + 1;
			if (newCap < minCapacity) {
				newCap = minCapacity;
			}
			int[] newKeys = new int[newCap];
			System.arraycopy(this.keys, 0, newKeys, 0, this.size);
			this.keys = newKeys;
			Object[] newValues = new Object[newCap];
			System.arraycopy(this.values, 0, newValues, 0, this.size);
			this.values = newValues;
		}
	}

	public Object remove(int key) {
		int index = indexOfKey(key);
		return index==-1 ? null : removeAt(index);
	}

	public boolean containsKey(int key) {
		return indexOfKey(key) != -1;
	}

	public void putAll(IntArrayMap toPutAll) {
		int len = toPutAll.size();
		for (int i=0; i<len; i++) {
			// Unlike appendAll, each entry goes through put, so existing keys are replaced rather
			// than duplicated.
			put(toPutAll.keys[i], toPutAll.values[i]);
		}
	}

	public int[] keys() {
		int len = size;
		// An empty map yields null rather than an empty array, so callers must check for null.
		if (len == 0) {
			return null;
		} else {
			int[] keySet = new int[len];
			System.arraycopy(this.keys, 0, keySet, 0, len);
			return keySet;
		}
	}

	/**
	 * The keys in order; an empty array, not null, for an empty map.
	 */
	public int[] getKeys() {
		int[] keySet = keys();
		return keySet == null ? new int[0] : keySet;
	}

	// The names the callers use for get2.

	public Object get(int key) {
		return get2(key);
	}

	public Object getObject(int key) {
		return get2(key);
	}

	public Object getValue(int key) {
		return get2(key);
	}

	/**
	 * Returns a deep cloned copy of this object
	 *
	 * @return a new instance
	 */
	public IntArrayMap copy() {
		int len = this.size;
		IntArrayMap newArr = new IntArrayMap(len);
		for (int i=0; i<len; i++) {
			Object nextVal = this.values[i];
			// Immutable common values are shared; everything else is duplicated through
			// ArrayMap.deepCopy.
			if (nextVal == null || nextVal instanceof String ||
					nextVal instanceof Integer || nextVal instanceof Boolean) {}
			else {
				nextVal = ArrayMap.deepCopy(nextVal);
			}
			newArr.append2(this.keys[i], nextVal);
		}
		return newArr;
	}

	/**
	 * Returns the index of the key you want to find the value for.
	 *
	 * @param key
	 *            you are looking for
	 * @return index position or -1
	 */
	protected int indexOfKey(int key) {
		int index = this.size;
		// Searches backwards so, if append2 created duplicates, the latest entry for a key is
		// found.
		while(--index >= 0) {
			if (key == this.keys[index]) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Appends a value to this data type.
	 *
	 * @param key
	 *            to append
	 * @param value
	 *            to append
	 */
	public void append2(int key, Object value) {
		// No duplicate check is made; callers must ensure the key is absent or accept a second
		// entry.
		ensureCapacity(1);
		this.keys[this.size]=key;
		this.values[this.size++] = value;
	}

	public void appendAll(IntArrayMap toPutAll) {
		int len = toPutAll.size;
		ensureCapacity(len);
		// Raw copy keeps any existing entries, so appending into a non-empty map can duplicate
		// keys.
		System.arraycopy(toPutAll.keys, 0, this.keys, this.size , len);
		System.arraycopy(toPutAll.values, 0, this.values, this.size , len);
		this.size = this.size + len;
	}
}
