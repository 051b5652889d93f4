package com.pelvitec.Z7.provider;

/**
 * Exposes Email field names for a provider.
 */
public interface ProviderColumns extends BaseEmailColumns {
   // Intentionally empty
}
