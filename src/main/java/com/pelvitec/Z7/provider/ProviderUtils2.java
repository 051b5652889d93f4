package com.pelvitec.Z7.provider;

/**
 * Non-instantiable provider helper class.
 */
public class ProviderUtils2 {
    /**
     * This class should not be instantiated.
     */
    private ProviderUtils2() {}
}
