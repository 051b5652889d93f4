/*
 * Process-wide set of registered descriptor and key pairs. The pairs are cached in a static list
 * that is loaded lazily from shared preferences and written back in full after each change. The
 * list is stored as a MatrixReader serialization, Base64-encoded, under ping_svc_list.
 * PingRegisterCallback adds and removes pairs and PingHandler filters incoming messages with
 * isRegistered; the static synchronized methods share the class lock, so cache reads and updates
 * do not interleave.
 */
package com.pelvitec.Z7.service.ping;

import android.content.SharedPreferences;

import com.pelvitec.Z7.common.encoding.Base64Codec;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Keeps the list of ping service registrations, persisted in preferences.
 */
public class PingTracker {
	/*
	 * Cached registration list, loaded on first use.
	 */
	private static ArrayList registrations;
	
	/*
	 * Prohibit instantiation.
	 */
	private PingTracker() {
	    
	}
	
	public synchronized static boolean isRegistered(String service_descriptor, 
			String service_key) {
		return indexOfRegistration( loadRegistrations(),
				service_descriptor,
				service_key ) != -1;
	}
	
	
	public static synchronized void addRegistration(String service_descriptor, String service_key) {
		ArrayList messageTaskList = loadRegistrations();

		// Adding a pair that is already stored changes nothing and skips the write, so each pair
		// appears at most once.
		if (indexOfRegistration(messageTaskList, service_descriptor,
				service_key) == -1) {

			IntArrayMap messageTask = new IntArrayMap();
			messageTask.put(20, service_descriptor);
			messageTask.put(15, service_key);

			messageTaskList.add( messageTask );

			saveRegistrations(messageTaskList);
		}
	} // end - addRegistration()

	
	
	public static synchronized void removeRegistration( String service_descriptor,
			String service_key  )
	{
		ArrayList messageTaskList = loadRegistrations();

		int index = indexOfRegistration(messageTaskList,
				service_descriptor, service_key );

		// Removing an absent pair is a no-op, with no write.
		if (index != -1) {
			messageTaskList.remove( index );

			saveRegistrations(messageTaskList);
		}
	}
	
	public static synchronized void clearRegistrations() {
		// The cache is replaced rather than emptied in place, and the empty list is persisted so a
		// later load cannot restore old pairs.
		registrations = new ArrayList();
		saveRegistrations(registrations);
	}
	
	/**
	 * This method is not synchronized itself, but the load it calls takes the class lock.
	 */
	public static int getRegistrationCount() {
		return loadRegistrations().size();
	}
	
	public static boolean hasRegistrations() {
		return loadRegistrations().size() > 0;
	}
	
	private static synchronized int indexOfRegistration(List registrations,
			String service_descriptor, String service_key ) 
	{
		// A linear scan that returns the first match. For example, with [(a,k1),(a,k2)], looking
		// up (a,k2) returns 1. Both arguments must be non-null whenever the list is non-empty,
		// because equals is called on them.
		for (int counter = 0; counter < registrations.size(); counter++) {
			IntArrayMap registeredMessage = (IntArrayMap) registrations
					.get(counter);

			String regDescrKey = registeredMessage
					.getString( 20 );

			String regServiceKey = registeredMessage
					.getString( 15 );

			if (service_descriptor.equals(regDescrKey) && 
							service_key.equals(regServiceKey)) {
				return counter;
			}
		}

		return -1;
	}
	
	private synchronized static ArrayList loadRegistrations()
	{				
		// After the first load the cached list is returned directly, so preferences are read once
		// per process unless clearRegistrations replaces the cache.
		if ( registrations != null )
		{
			return registrations;
		}
		
		SharedPreferences prefs = UnsharedCommon.getPrefsByIndex(252);
	   String encodedValue = prefs.getString("ping_svc_list", "");
		
		if (encodedValue .equals("")) 
		{
			registrations = new ArrayList();
		} 
		else
		{
			try {
				registrations = (ArrayList) MatrixReader.readBytes(Base64Codec.decode(encodedValue));
			} catch (IOException e) {
				if ( Z7Logger.isLoggable( Level.SEVERE ) )
				{
					Z7Logger.logThrown( Level.SEVERE, "Z7ClientPingTracker",
										"Error Decoding Ping Registration List", e );
				}
				
				// A stored value that fails to decode yields an empty cache; the stored string
				// stays in place until the next save overwrites it.
				registrations = new ArrayList();				
			}
		}
		
		return registrations;
	}
	
	private synchronized static void saveRegistrations( ArrayList registrations )
	{
		try {
			// The whole list is serialized again on every save, not just the changed entry.
			byte[] encodedValue = Base64Codec.encode(MatrixReader.serialize( (Object) registrations ));
			String encodedStr = new String(encodedValue);
			SharedPreferences prefs = UnsharedCommon.getPrefsByIndex(252);
			// commit writes synchronously. An IOException from serialization skips the write and
			// keeps the earlier stored value, while the in-memory cache already holds the change.
			prefs.edit().putString("ping_svc_list", encodedStr).commit();
		} catch (IOException e) {
			if ( Z7Logger.isLoggable( Level.SEVERE ) )
			{
				Z7Logger.logThrown( Level.SEVERE, "Z7ClientPingTracker",
									"Error Saving Ping Registration List", e );
			}
		}
	}
}
