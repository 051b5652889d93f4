/*
 * Declares a package-private class that has no members.
 */
package com.pelvitec.Z7.service2;

class Placeholder {
}
