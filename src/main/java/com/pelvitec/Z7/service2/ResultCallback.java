/*
 * A generic single-method callback that receives a typed result.
 */
package com.pelvitec.Z7.service2;

public interface ResultCallback<T> {
    void onResult(T result);
}
