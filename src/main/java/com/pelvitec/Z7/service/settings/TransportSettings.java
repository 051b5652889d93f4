/*
 * Keeps the transport layer's persistent state, namely the key pair, local address, relay endpoint
 * and a map of known endpoints, in one IntArrayMap serialized into the settings provider row with
 * type=1. It answers the MultiplexerContext callbacks from that map. The constructor loads the
 * row, then ensureDefaults creates keys when none exist; the calls that change the map write it
 * back through save. Endpoint lookups combine the stored relay info, per-account settings and the
 * known-endpoints map, while address-type hints live only in memory and the sequence-number
 * callbacks do nothing but log.
 */
package com.pelvitec.Z7.service.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.SettingsContract;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.ArrayMap;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.crypto.Crypto;
import com.pelvitec.provisioning.EndpointInfo;
import com.pelvitec.provisioning.MultiplexerContext;
import com.pelvitec.provisioning.ProvisioningMessage;
import com.pelvitec.provisioning.TransportAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

public class TransportSettings implements MultiplexerContext {

	// Property keys: 1 encryption key, 2 decryption key, 3 local address,
	// 4 relay endpoint info, 5 known endpoints
	IntArrayMap properties;
	/**
	 * Supplies the database helper used to serialize the map, the account store, server info and
	 * the context for resources.
	 */
	private final ClientCore engine;
	/**
	 * Source of the fallback phone number and other values put into the provisioning message.
	 */
	private final PreferenceKeys settingsRegistry;
	private ContentResolver resolver;
	/**
	 * True only when the query returned a cursor with no row; save then inserts instead of
	 * updating and clears the flag after a successful insert.
	 */
	private boolean isNew;
	/**
	 * Handed out by getNextId starting at 1; as a short it wraps from 32767 to -32768.
	 */
	private short sequence = 1;
	// Address type hints, keyed by address
	HashMap relayHints = new HashMap();

	/**
	 * Loading must come before ensureDefaults, which checks the loaded map for key 1 and only
	 * generates keys when it is absent.
	 */
	public TransportSettings(ClientCore s, Context c) {
		isNew = false;
		this.engine = s;
		settingsRegistry = s.getClientConfig();
		this.resolver = c.getContentResolver();
		loadProperties();
		ensureDefaults();
	}

	/**
	 * Loads the stored transport properties.
	 */
	private void loadProperties() {

		// Only the row with type=1 is read, and only its value column, which holds the serialized
		// map.
		Cursor c = resolver.query(SettingsContract.CONTENT_URI,
				new String[] { "value" }, "type=1", null,
				null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					this.properties = (IntArrayMap) engine.getDbHelper()
							.deserialize(c.getBlob(0));
				} else {
					this.properties = new IntArrayMap();
					isNew = true;
				}
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.WARNING))
					Z7Logger.logThrown(Level.WARNING, "SDTransportSettings",
							"failed on loadProperties", e);
			} finally {
				if (c != null)
					c.close();
			}
		}
		if (this.properties == null) {
			this.properties = new IntArrayMap();
		}
	}

	/**
	 * Generates a crypto keypair and sets it if it has not already been set.
	 */
	public void ensureDefaults() {
		// Key 1 alone is taken as proof that all defaults exist; keys 2 and 5 are not checked.
		if (properties.containsKey(1)) {
			return;
		}

		// The pair's element 1 becomes the send key (property 1) and element 0 the receive key
		// (property 2).
		Object[] key = Crypto.newKeyPair();
		this.properties.put(1, key[1]);
		this.properties.put(2, key[0]);
		// Starting with an empty map lets removeEndpoint, dispatch and findHandler cast property 5
		// without a null check.
		this.properties.put(5,
				new ArrayMap());
		save();
	}

	/**
	 * The local key for values this client stores encrypted (passwords): 16 bytes derived from the
	 * private key, which never leaves the device.
	 */
	public byte[] getKey() {
		try {
			// SHA-256 of the receive key yields 32 bytes, of which copyOf keeps the first 16; the
			// result changes whenever reset generates a new key pair.
			return java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest(getReceiveKey()), 16);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// The names the callers use for getLocalAddress, reset, getProvisioning and registerHandler.

	public TransportAddress getAddress() {
		return getLocalAddress();
	}

	public void clear() {
		reset();
	}

	public ProvisioningMessage getProvisioningMessage() {
		return getProvisioning();
	}

	public void setEndpoint(EndpointInfo relayInfo, TransportAddress localAddress) {
		registerHandler(localAddress, relayInfo);
	}

	/**
	 * Clears all properties and then restores defaults.
	 */
	public void reset() {
		// Because key 1 is gone after clear, ensureDefaults makes a new key pair and an empty
		// endpoint map and saves; address, relay info and known endpoints are lost, while
		// relayHints and sequence are untouched.
		this.properties.clear();
		ensureDefaults();
	}

	/**
	 * Serializes and persists the transport properties.
	 */
	protected void save() {
		try {
			byte[] temp;
			// The whole map is written on every save, not just the changed entry.
			temp = engine.getDbHelper().serialize(properties);
			ContentValues cv = new ContentValues();
			cv.put("type", Integer.valueOf(1));
			cv.put("value", temp);
			if (isNew) {
				resolver.insert(SettingsContract.CONTENT_URI, cv);
				isNew = false;
			} else {
				resolver.update(SettingsContract.CONTENT_URI, cv,
						"type=1",
						null);
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE))
				Z7Logger.logThrown(Level.SEVERE, "SDTransportSettings",
						e.getMessage(), e);

		}
	}

	@Override
	public TransportAddress getLocalAddress() {
		if (properties.containsKey(3)) {
			return (TransportAddress) properties
					.get2(3);
		} else {
			// Without a stored address a new default is built on each call and not stored.
			return new TransportAddress(ClientCore.retryCount, 0,
					(byte) 0);
		}
	}

	@Override
	public void registerHandler(TransportAddress localAddress,
			EndpointInfo remoteEndpointSettings) {
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "SDTransportSettings", "setRelayInfo():"
					+ localAddress + "," + remoteEndpointSettings);
		// Both entries go into the map and are saved before the address is mirrored into the
		// default preferences.
		properties.put(4,
				remoteEndpointSettings);
		properties.put(3, localAddress);
		save();
		// Stores the address text under local_address, or an empty string for null; commit writes
		// synchronously.
		UnsharedCommon
				.getDefaultPrefs()
				.edit()
				.putString("local_address",
						localAddress == null ? "" : localAddress.toString())
				.commit();
		if (Z7Logger.isLoggable(Level.FINEST))
			Z7Logger.log(Level.FINEST, "SDTransportSettings",
					"SDTransportSettings.setRelayInfo. Saved relayinfo and client address");
	}

	/**
	 * Removes an endpoint from the know endpoints list.
	 * @param localInstanceId local instance id
	 * @param server server address identifying the server to remove the endpoint for.
	 */
	public void removeEndpoint(byte localInstanceId, TransportAddress server) {		
		// Key format shared with dispatch and findHandler: node id, space, instance id, X, local
		// instance id; node 7, instance 2, local 3 gives "7 2X3".
		String key = server.getNodeId()+" "+server.getInstanceId()+"X"+localInstanceId;
		// Saves only when an entry was actually removed.
		if(((ArrayMap)properties.get2(5)).remove(key)!=null){
			save();
		}else{
			if (Z7Logger.isLoggable(Level.WARNING)){
				Z7Logger.log(Level.WARNING,"SDTransportSettings","Endpoint for removal not found "+key);
			}
		}
	}

	@Override
	public ResultCode dispatch(byte localInstanceId,
			TransportAddress remoteInstanceId, boolean authenticated,
			EndpointInfo remoteEndpointSettings) {
		// Builds the same key format as removeEndpoint; the put below replaces any earlier
		// endpoint for that key.
		String key = remoteInstanceId.getNodeId() + " "
				+ remoteInstanceId.getInstanceId() + "X"
				+ localInstanceId;
		((ArrayMap)properties.get2(5)).put(
				key, remoteEndpointSettings);
		save();
		Account2 account = engine.getAccountStore().getAccount(
				localInstanceId);
		if (account != null) {
			if (Z7Logger.isLoggable(Level.FINEST))
				Z7Logger.log(Level.FINEST, "SDTransportSettings",
						"Account address set");
			// The account is saved to the store only while its connected field is false.
			account.updateSettings(remoteInstanceId);
			account.settings = remoteEndpointSettings;
			if (account.connected == false) {
				engine.getAccountStore().saveAccount(account);
			}
		} else {
			if (Z7Logger.isLoggable(Level.FINE))
				Z7Logger.log(Level.FINE, "SDTransportSettings",
						"setEndpointInfo not related to any account id:"
								+ localInstanceId);
		}

		// Success is returned whether or not an account matched.
		return ResultCode.SUCCESS;
	}

	@Override
	public EndpointInfo findHandler(byte localInstanceId,
			TransportAddress remoteInstanceId, ResultCode[] rescode) {
		if(Z7Logger.isLoggable(Level.FINEST))
			Z7Logger.log(Level.FINEST, "SDTransportSettings", "SDTransportSettings.getEndpointInfo() for "+remoteInstanceId+" localInstance:"+localInstanceId);
		EndpointInfo settings = null;
		// Matching addresses use the stored relay info
		if(ResultCodes.isAllowedDevice(remoteInstanceId)){
			if(Z7Logger.isLoggable(Level.FINEST))
				Z7Logger.log(Level.FINEST, "SDTransportSettings", "Using relayInfo");
			settings = (EndpointInfo) properties.get2(4);			
		}else{
		
		Account2 account = engine.getAccountStore().getAccount(
				localInstanceId);
		if (account != null && account.settings!=null) {
			if (Z7Logger.isLoggable(Level.FINEST))
				Z7Logger.log(Level.FINEST, "SDTransportSettings",
						"Endpoint found from Account:"+account.accountName+" ID:"+
								account.accountId+" info:"+account.settings);
			settings = account.settings;
		} else {
			String key = remoteInstanceId.getNodeId() + " "
					+ remoteInstanceId.getInstanceId() + "X"
					+ localInstanceId;
			ArrayMap known = (ArrayMap)properties.get2(5);
			// Uses the same key format as dispatch, so only endpoints recorded there are found.
			settings = (EndpointInfo) known.get(key);
			if(settings!=null){
				if(Z7Logger.isLoggable(Level.FINEST))
					Z7Logger.log(Level.FINEST, "SDTransportSettings", "Endpoint found from KnowndEndpoints:");				
			}else{
				if(Z7Logger.isLoggable(Level.FINEST))
					Z7Logger.log(Level.FINEST, "SDTransportSettings", "Endpoint not found, knownEndpoints:"+known);				
			}
		}
		}
		return settings;
	}

	@Override
	public byte[] getSendKey() {
		// Null if property 1 is missing, which ensureDefaults prevents once the constructor has
		// run.
		return (byte[]) properties
				.get2(1);
	}

	@Override
	public byte[] getReceiveKey() {
		return (byte[]) properties
				.get2(2);
	}

	/**
	 * 
	 * @param clientModel
	 *            The model string for the client that should be identified
	 * @return the manufacturer of this client device
	 */
	public static String getManufacturer(String clientModel) {
		// The model must not be null; lowercasing uses the default locale.
		clientModel = clientModel.toLowerCase();
		// First match wins, so "HTC LG" gives HTC; the short "lg" test catches any model
		// containing those two letters that no earlier check matched.
		if (clientModel.contains("htc")) {
			return "HTC";
		} else if (clientModel.contains("samsung")) {
			return "Samsung";
		} else if (clientModel.contains("motorola")) {
			return "Motorola";
		} else if (clientModel.contains("ericsson")) {
			return "Sony Ericsson";
		} else if (clientModel.contains("asus")) {
			return "Asus";
		} else if (clientModel.contains("dell")) {
			return "Dell";
		} else if (clientModel.contains("garmin")) {
			return "Garmin";
		} else if (clientModel.contains("huawei")) {
			return "Huawei";
		} else if (clientModel.contains("lg")) {
			return "LG";
		} else if (clientModel.contains("nokia")) {
			return "Nokia";
		} else if (clientModel.contains("google")
				|| (clientModel.contains("android") && clientModel
						.contains("dev") && clientModel.contains("phone"))) {
			return "Google";
		} else {
			return "Unknown";
		}
	}

	private static String formatLocale(Locale l) {
		String language = l.getLanguage();
		String country = l.getCountry();
		// Language en with country US gives "en_US"; an empty country gives just "en".
		return language.toLowerCase()
				+ (TextUtils.isEmpty(country) ? "" : "_"
						+ country.toUpperCase());
	}

	@Override
	public ProvisioningMessage getProvisioning() {

		List capabilities = new ArrayList(2);
		capabilities.add(Short.valueOf((short) 32));
		capabilities.add(Short.valueOf((short) 64));
		String clientVersion = engine.getServerInfo().getBinaryVersion();
		String phoneNumber = UnsharedCommon.getDefaultPrefs().getString(
				"msisdn", "");
		// A missing, empty or whitespace-only msisdn preference falls back to the registry's key.
		if (phoneNumber == null || phoneNumber.trim().length() == 0) {
			phoneNumber = settingsRegistry.getPrefKey();
		}
		final String model = Build.MODEL;
		final ProvisioningMessage r = ProvisioningMessage.create(
				"Android Client", clientVersion, capabilities,
				phoneNumber, "Android",
				getManufacturer(model), model, Build.VERSION.RELEASE,
				settingsRegistry.getPrefDefault(), engine.getServerInfo()
						.getBrandId(),
				formatLocale(Locale.getDefault()),
				"Android", Build.MODEL,
				CommonUtils.getLocalIpAddress(),
				engine.getPushTriggerPort(), engine.getContext()
						.getResources()
						.getString(R.string.push_trigger_header),
				settingsRegistry.getPrefValue());
		// Entry 109 is 2 when push is enabled and 0 otherwise.
		r.putEntry(109, new Integer(UnsharedCommon.isPushEnabled() ? 2 : 0));
		if (Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, "SDTransportSettings",
					"Profile: " + r.toString());
		return r;
	}

	/**
	 * Handles a remote account removal: marks the account removed, resets its
	 * data store and notifies the user.
	 * 
	 */
	@Override
	public void mapAddress(TransportAddress localInstanceId,
			TransportAddress server) {
		// The account is found by the server address's type byte; if none matches, nothing
		// happens.
		Account2 account = engine.getAccountStore().getAccount(
				server.getTypeByte());
		if(account!=null){
			// Status 5 and the data store reset happen before the notice is sent and the account
			// is deleted.
			account.setAccountStatus((byte) 5);
			account.resetDataStore();
			String srverText = engine.getContext().getResources()
					.getString(R.string.accountRemovedRemotely);
			// Every "{0}" in the resource text becomes the account name.
			String finaltext = srverText.replace("{0}", account.accountName);
			CallbackDispatcher.getInstance().sendTextMessage(finaltext);
			engine.getAccountStore().deleteAccount(account);
		}
	}

	@Override
	public void setAddressType(TransportAddress address, byte types) {
		if (Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "SDTransportSettings",
					"RelayHint set to:" + types + " Address:" + address);
		// relayHints is kept only in memory; both accessors lock the map itself.
		synchronized (relayHints) {
			relayHints.put(address, types);
		}
	}

	@Override
	public byte getAddressType(TransportAddress address) {
		synchronized (relayHints) {
			// The byte stored by setAddressType is boxed to Byte, matching this cast; an address
			// with no hint reads as 0.
			Byte assumedType = (Byte) relayHints.get(address);
			if (assumedType == null) {
				return 0;
			}
			return assumedType.byteValue();
		}
	}

	/**
	 * 
	 * @return the next id
	 */
	@Override
	public short getNextId() {

		return sequence++;
	}

	/**
	 * No-op; always returns 0.
	 */
	@Override
	public short nextSequence(byte localInstanceId, TransportAddress server,
			short messageType) {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "SDTransportSettings",
					"no-op getNextSendSequenceNumber");
		}
		return 0;
	}

	/**
	 * No-op.
	 */
	@Override
	public void updateSequence(byte localInstanceId, TransportAddress server,
			short messageType, short resetSeq) {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "SDTransportSettings",
					"no-op resetSendSequenceNumbers");
		}
	}

	/**
	 * No-op; always returns 0.
	 */
	@Override
	public short peekSequence(byte localInstanceId, TransportAddress server,
			short messsageType) {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "SDTransportSettings",
					"no-op getNextReceiveSequenceNumber");
		}
		return 0;
	}

	/**
	 * No-op.
	 */
	@Override
	public void recordSequence(byte localInstanceId, TransportAddress server,
			short messageType, short newval) {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "SDTransportSettings",
					"no-op resetReceiveSequenceNumbers");
		}
	}
}
