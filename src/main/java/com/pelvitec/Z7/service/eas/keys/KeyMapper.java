package com.pelvitec.Z7.service.eas.keys;

import com.pelvitec.eas.model.ServerItem;

public interface KeyMapper {

	/**
	 * Returns the local key for the item, creating and storing a mapping if none exists.
	 */
	Integer resolveKey(ServerItem serverEntity);
	
	/**
	 * Returns 0 when unmapped and for the root key "0".
	 */
	Integer getLocalKeyForServerKey(String serverKey);

	/**
	 * Returns "0" for local key 0 and null when unmapped.
	 */
	String getServerKey(Integer localKey);
	
	 /**
     * Removes all key mappings of this account.
     */
	void clear();

	void addMapping(String serverKey, Integer localKey, String guid);
	
	boolean updateByServerKey(String srcServerKey, String newServerKey, String newGuid);

	Integer getLocalKeyForGuid(String guid);

	void removeByLocalKey(Integer localKey);
	
	boolean updateByGuid(String serverKey, String localKey, String guid);
	
	  /**
   * For given local key retrieves corresponding guid.
   * @param localKey - Z7's local key.
   * @return guid attached to local key, if one exists. Null otherwise.
   */
  String getGuid(Integer localKey);

  void removeByServerKey(String selectionArg);
  
  boolean containsServerKey(String serverKey);
}
