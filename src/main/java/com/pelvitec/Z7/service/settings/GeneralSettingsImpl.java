package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.common.preference.BooleanSetting;
import com.pelvitec.Z7.common.preference.IntSetting;
import com.pelvitec.Z7.common.preference.Setting;
import com.pelvitec.Z7.common.preference.SettingResolver;
import com.pelvitec.Z7.common.preference.StringSetting;

/**
 * Each value is resolved on every call except the binary version, which is read once in the
 * constructor.
 */
public class GeneralSettingsImpl implements GeneralSettings {
	
	private static final Setting GSD_ADDRESS = new StringSetting("gsd_address", R.string.settings_global_service_discovery_lookup_url);

	private static final Setting BRAND_ID = new StringSetting("brand_id", R.string.general_brand_id);
	
	private static final Setting RELAY_ADDRESS = new StringSetting("relay_address", R.string.general_relay_host);
	
	private static final Setting RELAY_PORT = new IntSetting("relay_port", R.integer.general_relay_port);

	private static final Setting SIM_CARD_REQUIRED = new BooleanSetting("sim_card_required", R.integer.sim_card_required);
	
	/**
	 * The null key means this value comes only from the resource and is never stored.
	 */
	private static final Setting BINARY_VERSION = new StringSetting(null, R.string.general_binary_version);
	
	private final SettingResolver resolver;
	
	/**
	 * The version string
	 */
	private final String binaryVersion;
	
	public GeneralSettingsImpl(SettingResolver resolver) {
		this.resolver = resolver;
		
		// Resolving the version only once.
		binaryVersion = resolver.resolve(BINARY_VERSION, "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getGsdAddress() {
		// The null fallback applies only when neither a stored nor a resource value is present.
		return resolver.resolve(GSD_ADDRESS, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getBrandId() {
		return resolver.resolve(BRAND_ID, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getRelayAddress() {
		return resolver.resolve(RELAY_ADDRESS, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRelayPort() {
		// The fallback is null while the return type is int, so the resolved value is unboxed
		// here.
		return resolver.resolve(RELAY_PORT, null);
	}

	@Override
	public boolean isSimCardRequired() {
		return resolver.resolve(SIM_CARD_REQUIRED, null);
	}
	
	/**
	 * Sets relay (Z7) server address.
	 * 
	 * @param address
	 *            The address of the relay server.
	 * @return Returns <code>true</code> if operation succeeded;
	 *         <code>false</code> in case of an error.
	 */
	@Override
	public boolean setRelayAddress(String address) {
		// A null address is refused without touching the store.
		return (address != null) ? resolver.store(RELAY_ADDRESS, address) : false;
	}

	/**
	 * Sets relay (Z7) server port number.
	 * 
	 * @param port
	 *            The port number of the relay server that is used for the
	 *            connections.
	 * @return Returns <code>true</code> if operation succeeded;
	 *         <code>false</code> in case of an error.
	 */
	@Override
	public boolean setRelayPort(int port) {
		// Ports below 1 are refused; the upper end is left unchecked here.
		return (port < 1) ? false : resolver.store(RELAY_PORT, port);
	}

	/**
	 * Sets branding id.
	 * 
	 * @param id
	 *            The unique id of OEM brand.
	 * @return Returns <code>true</code> if operation succeeded;
	 *         <code>false</code> in case of an error.
	 */
	@Override
	public boolean setBrandId(String id) {
		return (id != null) ? resolver.store(BRAND_ID, id) : false;
	}
	
	/**
	 * Returns the version string
	 * @return The version string.
	 */
	@Override
	public String getBinaryVersion()
	{
		return binaryVersion;
	}
}
