/*
 * Search column set, inheriting only _ID and _COUNT through BaseEmailColumns.
 */
package com.pelvitec.Z7.provider;

public interface SearchColumns extends BaseEmailColumns {

}
