/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelvitec.Z7.logging;

public class Marker {
}
