/*
 * Concrete settings storage handler that adds only a fixed content id to the inherited logic.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.DataSerializer;

/**
 * Generic settings storage handler implementation
 */
public class DefaultSettingsStorageHandler extends SettingsStorageHandler
{
    public DefaultSettingsStorageHandler(Account2 account, DataSerializer ser)
    {
        super(account, ser);
    }
    
    @Override
    public short getContentId()
    {
        // The inherited type check makes this handler answer only settings of content 281.
        return 281;
    }
}
