/*
 * Holds string keys by path, plus a separate default key, with a reset.
 */
package com.pelvitec.Z7.service.eas.keys;

public interface KeyStore {

    public void putKey(String path, String key);

    public String getKey(String path);

    public void reset();

    public String getDefaultKey();

    public void setDefaultKey(String key);

}
