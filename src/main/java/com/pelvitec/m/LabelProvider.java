/*
 * Exposes the label value held in synced item data, which starts empty or wraps an existing
 * IntArrayMap.
 */
package com.pelvitec.m;

import com.pelvitec.codes.ResultCodes;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.collection.IntArrayMap;

public class LabelProvider extends SyncItemData {

	public LabelProvider() {
	}
	
	public LabelProvider(IntArrayMap data) {
		super(data);
	}

	public String getLabel() {
		return getString(ResultCodes.LABEL);
	}
}
