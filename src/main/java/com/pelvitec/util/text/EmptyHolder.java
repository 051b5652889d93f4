/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.pelvitec.util.text;

class EmptyHolder {
}
