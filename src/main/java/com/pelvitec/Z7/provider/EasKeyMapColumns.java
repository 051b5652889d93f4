package com.pelvitec.Z7.provider;

import android.provider.BaseColumns;

/**
 * Exposes the field names for the EasKeyMap provider.
 */
public interface EasKeyMapColumns extends BaseColumns {
   // Intentionally empty
}
