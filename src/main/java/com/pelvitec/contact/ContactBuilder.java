/*
 * Assembles contact data in integer-keyed maps. addSupportedField groups containers under a data
 * field by parameter set. The static creators fill new maps with positional strings, or start a
 * ContactRecord that holds a name.
 */
package com.pelvitec.contact;

import com.pelvitec.collection.IntArrayMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to make contact record creation and variant field management easier.
 */
public class ContactBuilder extends IntArrayMap {

	public ContactBuilder() {
	}

	public ContactBuilder(IntArrayMap values) {
		super(values);
	}

	/**
	 * Each slot in a field's list keeps the parameters at key 0, the container at key 1 and the
	 * index at key 2. A slot whose parameters hold the same names as the argument, in any order,
	 * is reused and overwritten; otherwise a new slot is appended.
	 */
	public void addSupportedField(int dataField, Object container, int index, ParameterSet parameters) {
		List drawer = (List) get2(dataField);
		IntArrayMap slot = null;
		if (drawer != null) {
			for (int i = 0; i < drawer.size(); i += 1) {
				slot = (IntArrayMap) drawer.get(i);
				ParameterSet param = null;
				// Stored parameters may be a ParameterSet, one String or a List of names, and each
				// is wrapped so they compare alike.
				Object p = slot.get2(0);
				if (p instanceof ParameterSet)
					param = (ParameterSet) p;
				else if (p instanceof String)
					param = new ParameterSet((String) p);
				else if (p instanceof List)
					param = new ParameterSet((List) p);
				else
					throw new RuntimeException("addSupportedField: unknown parameter type: " + p.getClass().getName());

				if (param.isCompatibleWith(parameters)) {
					break;
				} // if
				// Reset on each miss, so slot is non-null after the loop only when a match caused
				// the break.
				slot = null;
			} // for
		} else {
			drawer = new ArrayList();
			put(dataField, drawer);
		} // if..else

		if (slot == null) {
			slot = new IntArrayMap();
			slot.put(0, parameters);
			drawer.add(slot);
		} // if

		slot.put(2, new Integer(index));
		slot.put(1, container);
	}

	// creators

	public static Object createRecord(String arg1, String arg2, String arg3, String arg4, String arg5) {
		IntArrayMap evt = new IntArrayMap();
		evt.put(0, arg1);
		evt.put(1, arg2);
		evt.put(2, arg3);
		evt.put(3, arg4);
		evt.put(4, arg5);
		return evt;
	}

	public static Object createPair(String name, String email) {
		IntArrayMap evt = new IntArrayMap();
		// Note the order: the email goes under key 0 and the name under key 1.
		evt.put(1, name);
		evt.put(0, email);
		return evt;
	}

	public static Object createSevenFieldRecord(String arg0, String arg1,
			String arg2, String arg3, String arg4, String arg5, String arg6) {
		IntArrayMap evt = new IntArrayMap();
		evt.put(0, arg0);
		evt.put(1, arg1);
		evt.put(2, arg2);
		evt.put(3, arg3);
		evt.put(4, arg4);
		evt.put(5, arg5);
		evt.put(6, arg6);
		return evt;
	}

	public static ContactRecord createContact(String name) {
		ContactRecord rc = new ContactRecord();
		rc.addValue(0, name);
		return rc;
	}
}
