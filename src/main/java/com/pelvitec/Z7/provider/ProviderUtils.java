/*
 * Class with no members; its private constructor blocks creating instances.
 */
package com.pelvitec.Z7.provider;

public class ProviderUtils {

    private ProviderUtils() {
    }
}
