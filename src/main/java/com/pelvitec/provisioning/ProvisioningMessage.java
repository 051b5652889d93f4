/*
 * An IntArrayMap from integer keys to device and client details used for provisioning. The create
 * factory fills the keys it always sets and adds optional ones only when they are given. The
 * getters and toString read values back by the same numeric keys, so a key change must be made in
 * both places. The four-argument constructor stores message type, version, identifier and entry
 * list, while the map constructor wraps existing data. A static list holds the stream type numbers
 * 32, 64, 96 and 97, the same ones TransportStreamFactory handles.
 */
package com.pelvitec.provisioning;

import com.pelvitec.collection.IntArrayMap;

import java.util.ArrayList;
import java.util.List;

public class ProvisioningMessage extends IntArrayMap
{
    // supported stream types
    private static List supportedTypes = new ArrayList();
    /**
     * Filled once at class load with Short objects, so a contains check must pass a Short, not an
     * Integer.
     */
    static
    {
        supportedTypes.add(new Short((short) 32));
        supportedTypes.add(new Short((short) 64));
        supportedTypes.add(new Short((short) 97));
        supportedTypes.add(new Short((short) 96));
    }


    /**
     *  Create a provisioning message from the device details.
     */
    public static ProvisioningMessage create (String version,
                                              String identifier,
                                              List entries,
                                              String msisdn,
                                              String osName,
                                              String manufacturer,
                                              String model,
                                              String osVersion,
                                              String imei,
                                              String provisioning,
                                              String locale,
                                              String clientVersion,
                                              String carrierId,
                                              String ipAddr,
                                              int port,
                                              String deviceId,
                                              String imsi)
    {
        // Stores message type 1; getMessageType returns 3 when key 1 holds no short.
        ProvisioningMessage m = new ProvisioningMessage((short) 1, version, identifier, entries);
        m.put(6, osName);
        m.put(102, manufacturer);
        m.put(103, model);
        m.put(7, osVersion);
        // osName, manufacturer, model, osVersion, imsi, clientVersion and msisdn are put without a
        // null check, unlike the optional fields.
        m.put(112, imsi);
        if(imei != null)
            m.put(104, imei);
        if(provisioning != null)
            m.put(5, provisioning);
        if(locale != null)
            m.put(106, locale);
        m.put(8, clientVersion);
        if(carrierId != null)
            m.put(110, carrierId);
        m.put(105, msisdn);
        if(ipAddr != null)
            m.put(107, ipAddr);
        // -1 means no port; any other value, including 0, is stored as an Integer under key 108,
        // which toString reads with a default of 0.
        if(port != -1)
            m.put(108, new Integer(port));
        if(deviceId != null)
            m.put(111, deviceId);
        return(m);
    }

    /**
     *  Create a new message of the given type.
     */
    public ProvisioningMessage (short id, String version, String identifier, List entries)
    {
        this.put(1, new Short(id));
        this.put(2, version);
        this.put(3, identifier);
        // Key 200 holds the entry list returned by getEntries.
        this.put(200, entries);
    }

    public ProvisioningMessage (IntArrayMap data)
    {
        super(data);
    }

    public short getMessageType ()
    {
        // 3 is the default passed to getShort when key 1 has no short value.
        return(this.getShort(1, (short)3));
    }

    public String getBrand ()
    {
        // create never sets key 152, so a brand comes only from a wrapped map or from putEntry.
        return this.getString(152);
    }

    public String getProvisioning ()
    {
        return this.getString(5);
    }

    public String getIdentifier()
    {
        return this.getString(3);
    }

    public List getEntries()
    {
        return this.getList(200);
    }

    public String getAttribute (int key)
    {
        return this.getString(key);
    }

    @Override
    public String getValue (int key)
    {
        // Same lookup as getAttribute, exposed through the IntArrayMap override.
        return this.getString(key);
    }

    public void putEntry (int key, Object value)
    {
        this.put(key, value);
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // An absent brand or provisioning value prints as NA.
        sb.append("Brand/provisioning : ").append(getBrand() != null ? getBrand() : "NA").append("/").append(getProvisioning() != null ? getProvisioning() : "NA");
        sb.append(" OS : ").append(this.getStringOrDefault(6, "NA"))
                .append("/").append(this.getStringOrDefault(7, "NA"));
        sb.append(" Model : ").append(this.getStringOrDefault(103, "NA"));
        sb.append(" IMEI : ").append(this.getStringOrDefault(104, "NA"));
        sb.append(" MSISDN : ").append(this.getStringOrDefault(105, "NA"));
        sb.append(" Locale : ").append(this.getStringOrDefault(106, "NA"));
        sb.append(" IP : ").append(this.getStringOrDefault(107, "NA"));
        sb.append(" Port : ").append(this.getInt(108, 0));
        // Key 109 is printed as Trigger, but create never sets it, so it shows 0 unless it is put
        // some other way.
        sb.append(" Trigger : ").append(this.getInt(109, 0));
        sb.append(" IMSI : ").append(this.getStringOrDefault(112, "NA"));
        return sb.toString();
    }
}
