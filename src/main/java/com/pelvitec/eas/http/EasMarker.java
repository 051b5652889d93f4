/*
 * An empty marker interface that declares no methods.
 */
package com.pelvitec.eas.http;

public interface EasMarker {
}
