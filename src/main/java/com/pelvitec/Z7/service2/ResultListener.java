/*
 * A single-method listener that receives an untyped result object.
 */
package com.pelvitec.Z7.service2;

public interface ResultListener {
	void onResult(Object result);
}
