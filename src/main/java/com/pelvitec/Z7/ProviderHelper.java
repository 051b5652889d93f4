/*
 * Declares a final class that has no members.
 */
package com.pelvitec.Z7;

public final class ProviderHelper {
}
