/*
 * Empty Serializable class with no fields or methods.
 */
package com.pelvitec.Z7.util;

import java.io.Serializable;

public class SerialMarker implements Serializable
{
}
