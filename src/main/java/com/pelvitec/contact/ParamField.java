/*
 * Integer-keyed map whose storeValues puts a ParameterSet's value list, the one getValues returns,
 * under an opcode and reports success.
 */
package com.pelvitec.contact;

import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

public class ParamField extends IntArrayMap {

	public ParamField() {
	}

	public ParamField(IntArrayMap values) {
		super(values);
	}

	public ResultCode storeValues(int opcode, ParameterSet parameterSet) {
		put(opcode, parameterSet.getValues());
		return ResultCode.SUCCESS;
	}
}
