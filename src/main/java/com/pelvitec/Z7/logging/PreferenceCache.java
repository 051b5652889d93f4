package com.pelvitec.Z7.logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A cache for the shared preferences.
 *
 */
public class PreferenceCache  {
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * All stored maps are private copies. Readers may see the old or the new map across a refresh,
	 * but never a half-filled one.
	 */
	private Map cache;

	/**
	 * Constructor. Copies the initial values to internal storage.
	 *
	 * @param initialCache The initial (a copy of the) cache.
	 */
	PreferenceCache(Map initialCache)
	{
		// The caller's map is copied, so later changes to it do not affect the cache. A null map
		// throws.
		cache = new HashMap(initialCache);
	}
	
	/**
	 * Retrieves the value for the key from the cache.
	 * 
	 * @param key
	 *          The cache key.
	 */
	Object getValue(String key)
	{
		// Reads take no lock and see whichever map reference is current.
		return cache.get(key);
	}
	
	/**
	 * Copies the cache. This is used to get a snapshot version of the cache.
	 * 
	 * @return The copied cache.
	 */
	Map copyCache()
	{
		return new HashMap(cache);
	}
	
	/**
	 * Checks if the cache has key.
	 * 
	 * @param key
	 *          The key whose presence is checked.
	 * @return
	 * 			<code>true</code> if the key was found,
	 * 			else <code>false</code>.
	 */
	boolean hasKey(String key)
	{
		return cache.containsKey(key);
	}
	
	/**
	 * Refreshes the cache and returns changed keys.
	 * 
	 * The newCache is copied for further use.
	 * 
	 * @param newCache
	 *          The new cache contents.
	 * @return List of changed keys.
	 */
	List refreshCache(Map newCache)
	{
		lock.lock();
		try
		{
			if (cache == null)
			{
				throw new IllegalStateException("Called refreshPreferenceCache without initialized cache");
			}
			
			// The new contents are copied and swapped in as a whole, so the old map is never
			// mutated and can still be compared.
			Map newCacheCopy = new HashMap(newCache);
			Map oldCache = cache;
			cache = newCacheCopy;
			// Both maps are held only locally at this point, so the comparison runs on stable
			// snapshots.
			return getChangedKeys(newCacheCopy, oldCache);
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Gets the changed keys when comparing newCache to oldCache.
	 * This includes both modified and removed keys.
	 * 
	 * @param newCache
	 * @param oldCache
	 * @return
	 * 		List of changed key names. 
	 */
	private static List getChangedKeys(Map newCache, Map oldCache)
	{
		List changedKeys = new ArrayList();
		changedKeys.addAll(getModifiedKeys(newCache, oldCache));
		// Modified keys come first, then removed keys. Removed keys are absent from the new map,
		// so a key never appears in both lists.
		changedKeys.addAll(getRemovedKeys(newCache, oldCache));
		return changedKeys;
	}
	
	/**
	 * Gets the modified keys when comparing newCache to oldCache.
	 * 
	 * @param newCache
	 * @param oldCache
	 * @return
	 * 		List of modified key names. 
	 */
	private static List getModifiedKeys(Map newCache, Map oldCache)
	{
		List modifiedKeys = new ArrayList();
		Set keySet = newCache.keySet();
		for (Iterator i = keySet.iterator(); i.hasNext();)
		{
			String key = (String) i.next();
			Object newValue = newCache.get(key);
			Object oldValue = oldCache.get(key);
			// A key new to the map counts as modified because its old value is null. A key whose
			// new value is null is never reported as modified.
			if ((newValue != null) && !newValue.equals(oldValue))
			{
				modifiedKeys.add(key);
			}
		}
		return modifiedKeys;
	}
	
	/**
	 * Gets removed keys when comparing newCache to oldCache.
	 * 
	 * @param newCache
	 * @param oldCache
	 * @return
	 * 		List of removed key names. 
	 */
	private static List getRemovedKeys(Map newCache, Map oldCache)
	{
		List removedKeys = new ArrayList();
		Set keySet = oldCache.keySet();
		for (Iterator i = keySet.iterator(); i.hasNext();)
		{
			String key = (String) i.next();
			if (!newCache.containsKey(key))
			{
				removedKeys.add(key);
			}
		}
		return removedKeys;
	}	
}
