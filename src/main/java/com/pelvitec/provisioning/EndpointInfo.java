/*
 * Holds an endpoint's certificate list, two key byte arrays, provisioning profile and token, and
 * converts them to and from an IntArrayMap keyed 10000, 10001, 10002, 10004 and 10005. The map
 * constructor and toParams use the same key for each field, so a map from toParams can be read
 * back by the map constructor. Setters replace single fields in place, and clone builds a new
 * holder over the same references.
 */
package com.pelvitec.provisioning;

import com.pelvitec.collection.IntArrayMap;

import java.util.List;

/**
 * Information about current certificates and keys of an end point
 *
 */
public class EndpointInfo {
    private  List certificates;
    private  byte[] publicKey;
    private  byte[] sessionKey;
    private  ProvisioningMessage profile;
    private byte[] token;

    public EndpointInfo(ProvisioningMessage profile, List certificates,
            byte[] publicKey, byte[] sessionKey, byte[] token) {
        this.profile = profile;
        this.certificates = certificates;
        this.publicKey = publicKey;
        this.sessionKey = sessionKey;
        this.token = token;
    }

    public EndpointInfo(ProvisioningMessage profile, List certificates,
            byte[] publicKey, byte[] sessionKey) {
        // Leaves the token null; toParams still writes key 10005, with that null as its value.
        this(profile, certificates, publicKey, sessionKey, null);
    }

    /**
     * @param endPoint - endpoint instance converted to an IntArrayMap
     */
    public EndpointInfo(IntArrayMap endPoint) {
        this.certificates = endPoint.getList(10000);
        this.publicKey = endPoint.getBytes(10001);
        this.sessionKey = endPoint.getBytes(10002);
        // Always builds a ProvisioningMessage from key 10004, so a holder made here has a non-null
        // profile even when the holder that produced the map had a null one.
        this.profile = new ProvisioningMessage(endPoint.getIntMap(10004));
        this.token = endPoint.getBytes(10005);
    }

    public List getCertificates() {
        return this.certificates;
    }

    public byte[] getPublicKey() {
        return this.publicKey;
    }

    public byte[] getSessionKey() {
        return this.sessionKey;
    }

    /**
     * @return  The end point token.
     */
    public byte[] getToken() {
        return this.token;
    }

    public void setProfile(ProvisioningMessage profile) {
        this.profile = profile;
    }

    public void setCertificates(List certificates) {
        this.certificates = certificates;
    }

    public void setPublicKey(byte[] key) {
        this.publicKey = key;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "[profile=" + this.profile; 
    }

    public IntArrayMap toParams() {
        
        IntArrayMap profiles = null;
        
        // A null profile is written as an empty map rather than as null, so key 10004 always holds
        // an IntArrayMap.
        if (this.profile == null) {
            profiles = new IntArrayMap();
        } else {
            profiles = new IntArrayMap(this.profile);
        }
        
        IntArrayMap map = new IntArrayMap();
        map.put(10000, this.certificates);
        map.put(10001, this.publicKey);
        map.put(10002, this.sessionKey);
        map.put(10004, profiles);
        map.put(10005, this.token);
        
        return map;
    }
    
    /**
     * Clones the current end point info
     */
    @Override
    public Object clone() {
        // The copy receives the same list and array references, so changing a byte array through
        // one holder is seen through the other; only reassigning a field with a setter separates
        // them.
        return new EndpointInfo(this.profile, this.certificates, this.publicKey, this.sessionKey, this.token);
    }
}
