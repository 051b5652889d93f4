package com.pelvitec.Z7.provider;

/**
 * Exposes the Email field names for the accounts provider.
 */
public interface AccountColumns extends BaseEmailColumns {
   // Intentionally empty
}
