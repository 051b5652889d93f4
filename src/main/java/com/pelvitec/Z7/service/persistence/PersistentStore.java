/*
 * Base for stores that persist items by int id, each named from its store type and account id. The
 * constructor resolves the name once through buildStoreName and keeps it beside both ids, and
 * toString returns it. Subclasses supply writing, reading, updating, deleting, listing ids and
 * closing.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.logging.Z7Logger;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Base class of a persisted item store, named after its store type and account id.
 *
 */
public abstract class PersistentStore {
	protected int storeType;
	protected String storeName;
	protected int accountId;
	
	protected PersistentStore(int storeType, int accountId) {
		this.storeName = buildStoreName(storeType, accountId);
		this.storeType = storeType;
		this.accountId = accountId;
	}
	
	/**
	 * @return The filename of this Store
	 */
	@Override
	public String toString() {
		return storeName;
	}
	
	
	/**
	 * Maps a store type to its name. Most names start with the account id, but types 7, 9, 11, 16,
	 * 17 and 18 ignore it, so every account gets the same name for those.
	 */
	public static String buildStoreName(int storeId, int accountId) {
		String storeName;
		String accountIdStr = String.valueOf(accountId);
		switch(storeId) {
		case 4:
			// Splits the id into its low byte and the two bytes above it: accountId 4660 (0x1234)
			// gives 52 and 18, so the name is "52.sync.18". Any bits above the third byte are
			// dropped.
			storeName = (accountId & 0xFF) + ".sync." + ((accountId & 0xFFFF00) >> 8);
			break;
		case 5:
			storeName = accountIdStr + ".syncTxLog.";
			break;
        case 1:
	        storeName = accountIdStr + ".Z7Folders";
	        break;
        case 2:
	        storeName = accountIdStr + ".Z7Headers";
	        break;
        case 12:
        	storeName = accountIdStr + ".calendar_index";
	        break;
        case 13:
	        storeName = accountIdStr + ".calendar_data";
	        break;
        case 19:
	        storeName = accountIdStr + ".feed_folder";
	        break;
        case 20:
	        storeName = accountIdStr + ".feed_items";
	        break;
        case 3:
        	storeName = accountIdStr + ".Z7Message";
        	break;
        case 6:
			storeName = accountIdStr + ".pendingTx";
			break;
        case 7:
			storeName = "pendingAttLog";
			break;
        case 15:
            storeName = accountIdStr+".voice_mail";
            break;    
        case 16:
        	storeName = "accounts";
        	break;
        case 17:
        	storeName = ".settings";
        	break;
        case 18:
        	storeName = ".settings.account";
            break;
        case 9:
            storeName = "contact_cache";
            break;
        case 11:
        	storeName = "reminder";
        	break;
        default:
		    if (Z7Logger.isLoggable(Level.SEVERE)) {
		    	Z7Logger.log(Level.SEVERE, "PersistenceCore",
		    			"STORE NAEM NOT FOUND:"+storeId+" ["+accountId+"]");
		    }
		    // An unknown type yields null after the log entry; the constructor keeps that null as
		    // storeName and toString returns it.
		    storeName = null;  
		}
		return storeName;
	}       

	
	abstract int writeItem( int id, Object item) throws PersistenceException, IOException;

	public abstract Object readItem( int id );

	public abstract boolean updateItem( int id, String key, String value );

    public abstract boolean deleteItem( int id );
    
    public abstract int[] getItemIds();
    
    abstract void close2();
}
