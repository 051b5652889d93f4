/*
 * Builds log strings from sync data maps and masks selected text values, so that only a few
 * leading and trailing characters stay visible. Each dump method writes "{key=value,...}" into a
 * StringBuffer. appendValue dispatches nested values by runtime type to the table, record, map or
 * list writers, and these call one another recursively. The key decides whether a value is masked:
 * maskTo takes the prefix and suffix lengths from a MaskRule, and maskValue makes the cut.
 */
package com.pelvitec.Z7.util;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.preferences.common.Z7ConstantKeys;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncRangeInfo;

import java.util.List;

public class LogFormatter
{
	public static String mask(String value, MaskRule rule)
	{
		StringBuffer value_copy = new StringBuffer();
		maskTo(value, rule, value_copy);
		return value_copy.toString();
	}

	public static void maskTo(String value, MaskRule rule, StringBuffer to)
	{
		maskValue(value, rule.prefixLength, rule.suffixLength, to);
	}

	private static void maskValue(String value, int prefix, int suffix,
		StringBuffer to)
	{
		final int value_length = (value == null) ? 0 : value.length();
		final int prefix_length = prefix;
		final int suffix_length = suffix;
		// A value no longer than prefix plus suffix is appended whole, because cutting it would
		// hide nothing. A null value counts as length 0, so it is appended as the text "null".
		if (value_length <= prefix_length + suffix_length)
		{
			to.append(value);
		}
		else
		{
			// With NAME (4, 2), "abcdefghij" (length 10 > 6) becomes "abcd***ij". The fixed "***"
			// does not show how many characters were dropped.
			final String prefix_portion = value.substring(0, prefix_length);
			to.append(prefix_portion);
			final String height = "***";
			to.append(height);
			String suffix_portion = value.substring(value_length - suffix_length);
			to.append(suffix_portion);
		}
	}

	/**
	 * Dump values of IntArrayMap. <br>
	 * WARNING: values that are IntArray or IntArrayMap are dumped using toString().<br>
	 * Mainly intended for debug of IntArrayMap original structure.
	 */
	public static String dumpProperties(IntArrayMap pm)
	{
		StringBuffer sb = new StringBuffer();
		int[] keys = pm.keys();
		Object value;
		sb.append("{"); //$NON-NLS-1$
		boolean first = true;
		// Entries are separated by a bare comma. Here nested maps and lists are printed with their
		// own toString, unlike in appendProperties.
		for (int key : keys)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				sb.append(","); //$NON-NLS-1$
			}
			sb.append(key);
			sb.append("="); //$NON-NLS-1$
			value = pm.get2(key);
			// Only a String under the IM_BODY key is masked. A value of any other type under that
			// key is printed as is.
			if (key == ResultCodes.IM_BODY && value instanceof String)
				maskTo((String) value, MaskRule.IM_BODY, sb);
			else sb.append(value);
		}
		sb.append("}"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * Same as dumpProperties, but IntArray and IntArrayMap are dumped as real values.
	 */
	public static String dumpPropertiesString(IntArrayMap pm)
	{
		StringBuffer sb = new StringBuffer();
		appendProperties(pm, sb);
		return sb.toString();
	}

	/**
	 * Recursive version of dumpProperties: nested values pass through appendValue, so maps inside
	 * maps are also walked and masked.
	 */
	private static void appendProperties(IntArrayMap pm, StringBuffer to)
	{
		int[] keys = pm.keys();
		Object value;
		to.append("{"); //$NON-NLS-1$
		boolean first = true;
		for (int key : keys)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				to.append(","); //$NON-NLS-1$
			}
			to.append(key);
			to.append("="); //$NON-NLS-1$
			value = pm.get2(key);
			if (key == ResultCodes.IM_BODY && value instanceof String)
				maskTo((String) value, MaskRule.IM_BODY, to);
			else appendValue(value, to);
		}
		to.append("}"); //$NON-NLS-1$
	}

	private static void appendList(List list, StringBuffer to)
	{
		int size = list.size();
		Object value;
		to.append("["); //$NON-NLS-1$
		for (int i = 0; i < size; i++)
		{
			if (i != 0)
				to.append(", "); //$NON-NLS-1$
			value = list.get(i);
			appendValue(value, to);
		}
		to.append("]"); //$NON-NLS-1$
	}

	private static void appendValue(Object value, StringBuffer to)
	{
		// The order of these instanceof checks decides which writer gets an object that matches
		// several types. Anything else falls back to StringBuffer.append(Object), which uses
		// toString.
		if (value instanceof SyncItemData)
		{
			appendTable((SyncItemData) value, to);
		}
		else if (value instanceof SyncItem)
		{
			appendRecord((SyncItem) value, to);
		}
		else if (value instanceof IntArrayMap)
		{
			appendProperties((IntArrayMap) value, to);
		}
		else if (value instanceof List)
		{
			appendList((List) value, to);
		}
		else
		{
			to.append(value);
		}
	}

	public static String dumpRecord(SyncItem record)
	{
		StringBuffer sb = new StringBuffer();
		appendRecord(record, sb);
		return sb.toString();
	}

	private static void appendRecord(SyncItem record, StringBuffer to)
	{
		int[] shortcuts = record.keys();
		Object value;
		to.append("{"); //$NON-NLS-1$
		boolean first = true;
		for (int shortcut : shortcuts)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				to.append(","); //$NON-NLS-1$
			}
			to.append(shortcut);
			to.append("="); //$NON-NLS-1$
			value = record.get2(shortcut);
			// Only SyncItemData values are expanded and masked. Other nested values, including
			// maps and lists, are printed with toString.
			if (value instanceof SyncItemData)
			{
				appendTable((SyncItemData) value, to);
			}
			else to.append(value);
		}
		to.append("}"); //$NON-NLS-1$
	}

	public static void appendTable(SyncItemData table, StringBuffer to)
	{
		int[] fields = table.keys();
		to.append("{"); //$NON-NLS-1$
		boolean first = true;
		for (int field : fields)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				to.append(","); //$NON-NLS-1$
			}
			to.append(field);
			to.append("="); //$NON-NLS-1$
			Object data = table.get2(field);
			// hide sensitive information
			if (data instanceof String)
			{
				appendStringField(field, (String) data, to);
			}
			else if (data instanceof List)
			{
				appendListField(field, (List) data, to);
			}
			else if (data instanceof SyncRangeInfo)
			{
				appendContact((SyncRangeInfo) data, to);
			}
			else if (data instanceof IntArrayMap)
			{
				to.append(data);
			}
			else
			{
				to.append(data);
			}
		}
		to.append("}"); //$NON-NLS-1$
	}

	private static void appendStringField(int key, String data, StringBuffer to)
	{
		// The key selects the MaskRule. A string under any other key is appended unmasked.
		if (key == Z7ConstantKeys.baseValue7Option1)
		{
			maskTo(data, MaskRule.SUBJECT, to);
		}
		else if (key == Z7ConstantKeys.baseValue7Option2)
		{
			maskTo(data, MaskRule.APPOINTMENT_DESCRIPTION, to);
		}
		else if (key == Z7ConstantKeys.baseValue7Option4)
		{
			maskTo(data, MaskRule.APPOINTMENT_LOCATION, to);
		}
		else
		{
			to.append(data);
		}
	}

	private static void appendListField(int key, List data, StringBuffer to)
	{
		// Only the list under baseValue7Option17 is walked, and each SyncRangeInfo element in it
		// is masked. Any other list is printed with its toString and no masking.
		if (key == Z7ConstantKeys.baseValue7Option17)
		{
			to.append("["); //$NON-NLS-1$
			int size = data.size();
			for (int a = 0; a < size; a++)
			{
				if (a != 0) to.append(", "); //$NON-NLS-1$
				Object o = data.get(a);
				if (o instanceof SyncRangeInfo)
				{
					appendContact((SyncRangeInfo) o, to);
				}
				else to.append(o);
			}
			to.append("]"); //$NON-NLS-1$
		}
		else
		{
			to.append(data);
		}
	}

	private static void appendContact(SyncRangeInfo data, StringBuffer to)
	{
		int[] fields = data.keys();
		to.append("{"); //$NON-NLS-1$
		boolean first = true;
		for (int field : fields)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				to.append(","); //$NON-NLS-1$
			}
			to.append(field);
			to.append("="); //$NON-NLS-1$
			Object contact_data = data.get2(field);
			// Only String values under baseValue7Option200 and baseValue7Option201 are masked,
			// with the NAME and EMAIL_ADDRESS rules. Every other field is printed as is.
			if (contact_data instanceof String
				&& field == Z7ConstantKeys.baseValue7Option200)
			{
				maskTo((String) contact_data, MaskRule.NAME, to);
			}
			else if (contact_data instanceof String
				&& field == Z7ConstantKeys.baseValue7Option201)
			{
				maskTo((String) contact_data, MaskRule.EMAIL_ADDRESS, to);
			}
			else
			{
				to.append(contact_data);
			}
		}
		to.append("}"); //$NON-NLS-1$
	}
}
