package com.pelvitec.Z7.service.settings;

/**
 * Read-only access to general client settings, with setters for relay address, port and brand id.
 */
public interface GeneralSettings {

	/**
	 * Gets the address to the Global Service Director.
	 * 
	 * @return The address to the Global Service Director. If not present,
	 *         returns <code>null</code>.
	 */
	String getGsdAddress();

	/**
	 * Gets the unique id of OEM subsidiary or brand
	 * 
	 * @return Returns id if found; <code>null</code> otherwise.
	 */
	String getBrandId();

	/**
	 * Gets the address of the relay that the forwarder will use by default.
	 * 
	 * @return The address of the relay that the forwarder will use by default.
	 *         Returns <code>null</code> if no default is set.
	 */
	String getRelayAddress();

	/**
	 * Gets the port number of the relay that the forwarder will use by default.
	 * 
	 * @return The port number of the relay that the forwarder will use by
	 *         default.
	 */
	int getRelayPort();

	/**
	 * Defines whether the SIM card is required.
	 * 
	 * @return Returns <code>true</code> if SIM card is needed;
	 *         <code>false</code> otherwise.
	 */
	boolean isSimCardRequired();

    /**
     * Sets relay (Z7) server address.
     * 
     * @param address
     *            The address of the relay server.
     * @return Returns <code>true</code> if operation succeeded;
     *         <code>false</code> in case of an error.
     */
    boolean setRelayAddress(String address);

    /**
     * Sets relay (Z7) server port number.
     * 
     * @param port
     *            The port number of the relay server that is used for the
     *            connections.
     * @return Returns <code>true</code> if operation succeeded;
     *         <code>false</code> in case of an error.
     */
    boolean setRelayPort(int port);

    /**
     * Sets branding id.
     * 
     * @param id
     *            The unique id of OEM brand.
     * @return Returns <code>true</code> if operation succeeded;
     *         <code>false</code> in case of an error.
     */
    boolean setBrandId(String id);
    
    /**
     * The version string
     * @return The version string.
     */
    String getBinaryVersion();

}
