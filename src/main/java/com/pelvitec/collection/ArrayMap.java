package com.pelvitec.collection;

import app.logging.AppLogger;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Implementation of Map using arrays. Good for smaller sizes only!
 * Maintains 2 arrays - one for the keys of the mapping, and correspondingly the values
 */
public class ArrayMap implements Cloneable {


	private static AppLogger log = AppLogger.getLogger("com.pelvitec.util.ArrayMap");

	/**
	 * array of keys
	 */
	protected Object[] keys;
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
	public ArrayMap() {
		this(10);
	}

	/**
	 * @param initialCapacity starting capacity
	 */
	public ArrayMap(int initialCapacity) {
		// Capacities below 10 are raised to 10, so even a zero or negative request yields a usable
		// map.
		if (initialCapacity < 10)
			initialCapacity = 10;
		keys = new Object[initialCapacity];
		values = new Object[initialCapacity];
		size = 0;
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
			// Keys are printed through the same value formatter as values since they may be any
			// object.
			ByteUtil.appendValue(keys[i], sb);
			sb.append('=');
			ByteUtil.appendValue(values[i], sb);
		}
		sb.append('}');
	}

	/**
	 * Implements Cloneable.
	 *
	 */
	public Object clone() {
		// The clone shares key and value objects with this map; use copy() for independent values.
		ArrayMap clone = new ArrayMap(size);
		clone.putAll(this);
		return clone;
	}

	/**
	 * access to the keys, non defensive!
	 */
	public Object keyAt(int i) {
		return this.keys[i];
	}

	/**
	 * access to the values, non defensive!
	 */
	public Object valueAt(int i) {
		return this.values[i];
	}
	/**
	 * remove the key and value at the indicated index
	 */
	public Object removeAt(int i) {
		Object focused = this.values[i];
		// Number of entries after index i; with size 5 and i 2 that is 2 entries to shift left.
		int delta = this.size-i-1;
		if (delta>0) {
			System.arraycopy(this.keys, i+1, this.keys, i, delta);
			System.arraycopy(this.values, i+1, this.values, i, delta);
		}
		// The freed last slot is nulled so the removed key and value are not kept reachable.
		size--;
		keys[size]= null;
		values[size] = null;
		return focused;
	}

	public Object get(Object key) {
		int index = indexOfKey(key);
		return index==-1? null : values[index];
	}

	public Object put(Object key, Object value) {
		return putOrAppend(key, value, false);
	}

	/**
	 * Puts the value; with append, an existing value is collected together
	 * with the new one into a List. Returns the previous value or null.
	 */
	public Object putOrAppend(Object key, Object value, boolean append) {
		// Null keys are rejected because indexOfKey never matches null, so they could not be found
		// again.
		if (key==null) {throw new NullPointerException();}
		Object ret = null;
		int index = indexOfKey(key);
		if (index==-1) {
			ensureCapacity(1);
			keys[size]=key;
			values[size++] = value;
		}
		else {
			Object existing = this.values[index];
			ret = existing;
			if (append) {
				// An existing List is extended in place; a non-list value, including null, is
				// wrapped together with the new one.
				if (existing!=null && existing instanceof List) {
					((List) existing).add(value);
				}
				else {
					List tmp = new ArrayList();
					tmp.add(existing);
					tmp.add(value);
					this.values[index] = tmp;
				}
			}
			else {
				values[index] = value;
			}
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
			// Growth is about 1.5 times plus one; size 10 gives 16, but a larger increment wins if
			// needed.
			int newCap = ((size * 3) >> 1) + 1;
			if (newCap < minCapacity) {newCap = minCapacity;}
			Object[] newKeys = new Object[newCap];
			System.arraycopy(this.keys, 0, newKeys, 0 , this.size);
			this.keys = newKeys;
			Object[] newValues = new Object[newCap];
			System.arraycopy(this.values, 0, newValues, 0 , this.size);
			this.values = newValues;
		}
	}

	public Object remove(Object key) {
		int index = indexOfKey(key);
		return index==-1 ? null : removeAt(index);
	}

	public boolean containsKey(Object key) {
		return indexOfKey(key) != -1;
	}

	public List keyList() {
		int length = size;
		List keys = new ArrayList();
		for (int i = 0; i<length; i++) {
			keys.add(this.keys[i]);
		}
		return keys;
	}

	/**
	 * Returns a deep clone of this object.
	 *
	 * @return the new instance
	 */
	public ArrayMap copy() {
		int len = this.size;
		ArrayMap newArr = new ArrayMap(len);
		for (int i=0; i<len; i++) {
			Object nextKey = keys[i];
			// Strings are immutable and reused; other keys go through deepCopy, which can return
			// null for unsupported types.
			if (nextKey == null || nextKey instanceof String) {}
			else {
				nextKey = deepCopy(this.keys[i]);
			}
			Object nextVal = this.values[i];
			if (nextVal == null || nextVal instanceof String ||
					nextVal instanceof Integer || nextVal instanceof Boolean ) {}
			else {
				nextVal = deepCopy(this.values[i]);
			}
			// append3 skips the duplicate search, relying on the source keys already being
			// distinct.
			newArr.append3(nextKey, nextVal);
		}
		return newArr;
	}

	public static Object deepCopy(Object value) {
		if (value == null || value instanceof String ||value instanceof Boolean ||
				value instanceof Integer ) {
			return value;
		}
		if (value instanceof List) {
			List source = (List) value;
			int size = source.size();
			List result = new ArrayList(size);
			for (int i = 0; i < size; i++) {
				result.add(deepCopy(source.get(i)));
			}
			return result;
		} else if (value instanceof ArrayMap) {
			return ((ArrayMap) value).copy();
		} else if (value instanceof IntArrayMap) {
			return ((IntArrayMap) value).copy();
		} else if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			byte[] newBytes = new byte[bytes.length];
			System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
			return newBytes;
		} else if (value instanceof java.util.Date) {
			java.util.Date date = (java.util.Date) value;
			return new java.util.Date(date.getTime());
		} else if (value instanceof Address) {
			Address q = (Address) value;
			return new Address(q.getFirst(), q.getSecond(), q.getThird(), q.getFourth());
		} else if (value instanceof Throwable) {
			return value;
		} else if (value instanceof Short || value instanceof Byte ||
				value instanceof Long || value instanceof Character) {
			return value;
		} else{
			// Unsupported types are logged with a stack trace and replaced by null rather than
			// failing the copy.
			log.error("deepClone not supported for: " + value.getClass().getName(),new Throwable());
			return null;
		}
	}

	/**
	 * Returns the index of the key you want to find the value for.
	 *
	 * @param key
	 *            you are looking for
	 * @return index position or -1
	 */
	protected int indexOfKey(Object key) {
		if (key != null) {
			int length = this.size;
			// Scanning from the end finds the most recently appended entry first when duplicates
			// exist.
			for (int i = length - 1; i >= 0; i--) {
				if (key.equals(this.keys[i])) {return i;}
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
	public void append3(Object key, Object value) {
		if (key==null) {throw new NullPointerException();}
		ensureCapacity(1);
		this.keys[this.size]=key;
		this.values[this.size++] = value;
	}

	public void putAll(ArrayMap toPutAll) {
		int len = toPutAll.size;
		ensureCapacity(len);
		// Entries are appended without a duplicate check, so a key already present here ends up
		// twice.
		System.arraycopy(toPutAll.keys, 0, this.keys, this.size , len);
		System.arraycopy(toPutAll.values, 0, this.values, this.size , len);
		this.size = this.size + len;
	}
}
