/*
 * Views a flat list as pairs: position 2i holds a ParamField and position 2i+1 holds the value of
 * entry i. So [f0, v0, f1, v1] has size 2, and getAt(1) reads position 3.
 */
package com.pelvitec.contact;

import com.pelvitec.collection.ResultCode;

import java.util.ArrayList;
import java.util.List;

public class PairList {

	private List items = null;

	public PairList() {
		items = new ArrayList();
	}

	public PairList(List arr) {
		items = arr;
	}

	public void setHead(Object value) {
		setAt(0, value);
	}

	public Object getHead() {
		return getAt(0);
	}

	public ResultCode appendPair(ParamField field, Object container) {
		items.add(field);
		items.add(container);
		return ResultCode.SUCCESS;
	}

	public Object getAt(int index) {
		return (items == null) ? null : items.get((index << 1) + 1);
	}

	/**
	 * Appends pairs of an empty ParamField and the given value until index exists; setAt(2, x) on
	 * an empty list appends three pairs, all holding x.
	 */
	public Object ensureAt(int index, Object dummy) {
		while (!hasIndex(index)) {
			appendPair(new ParamField(), dummy);
		}
		return getAt(index);
	}

	public boolean hasHead() {
		return hasIndex(0);
	}

	public boolean hasIndex(int index) {
		return index < size();
	}

	public void setAt(int index, Object value) {
		if (index < size())
			items.set((index << 1) + 1, value);
		else
			ensureAt(index, value);
	}

	public int size() {
		return items.size() >> 1;
	}
}
