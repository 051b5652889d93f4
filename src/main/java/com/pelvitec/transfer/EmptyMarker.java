/*
 * Declares a package-private class with no fields or methods.
 */
package com.pelvitec.transfer;

class EmptyMarker {

}
