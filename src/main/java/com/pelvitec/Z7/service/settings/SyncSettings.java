/*
 * Handles content 258, registering four scalar defaults and a one-item list for property 10 in the
 * inherited storage, which is built on the engine's database helper. Property 3 is not held in
 * storage: reads build it from the engine's contact manager and writes are accepted without
 * effect.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.contact.ContactBuilder;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.settings.Setting;
import com.pelvitec.settings.SettingValue;

import java.util.ArrayList;
import java.util.List;

public class SyncSettings extends SettingsStorageHandler 
{
	/**
	 * Kept only to reach the contact manager when property 3 is read.
	 */
	private final ClientCore engine;
	
	public SyncSettings(ClientCore engine, Account2 accountInfo) {
		super(accountInfo, engine.getDbHelper());
		this.engine = engine;
		
		registerSetting( new SettingValue( (short) 258, 0, 4, Boolean.valueOf(false), (short) 0 ) );
		// Registered without a default value; reads of property 3 are answered in getFlagged, not
		// from storage.
		registerSetting( new SettingValue( (short) 258, 0, 3 ) );
		registerSetting( new SettingValue( (short) 258, 0, 2, Boolean.valueOf(false), (short) 64 ) );
		registerSetting( new SettingValue( (short) 258, 0, 1, Integer.valueOf(20), (short) 64 ) );

		
		List<String> remoteContacts=new ArrayList<String>();
		remoteContacts.add("sync_categories");
		registerSetting( new SettingValue( (short) 258, 0, 10, remoteContacts, (short) 64 ) );
	}

	@Override
	public short getContentId() {
		return 258;
	}

	@Override 
	public synchronized ResultCode getFlagged(Setting settings, Object [] value,short [] flags) 
	{
		if( settings.getContent() == 258 &&
				settings.getProperty() == 3 )
		{
			ContactBuilder builder = new ContactBuilder();
			engine.getContactManager().populateContact( builder );
			
			value[0] = builder;
			// Clears bits 0x40 and 0x01 of the caller's flags, keeping all others.
			flags[0] &= ~0x41;
			return ResultCode.SUCCESS;
		}
		return super.getFlagged( settings, value, flags );
	}
	
	@Override 
	public synchronized ResultCode setFlagged(Setting settings, Object value, short flags ) 
	{
		if( settings.getContent() == 258 &&
				settings.getProperty() == 3 )
		{
			// Reports success without storing the value.
			return ResultCode.SUCCESS;
		}
		return super.setFlagged( settings, value, flags );
	}
	
	
	
}
