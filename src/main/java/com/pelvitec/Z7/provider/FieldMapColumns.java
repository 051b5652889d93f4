package com.pelvitec.Z7.provider;

/**
 * Exposes the Email field names for the FieldMap provider.
 */
public interface FieldMapColumns extends BaseEmailColumns {
   // Intentionally empty
}
