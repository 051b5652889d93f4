/*
 * Turns a sync item into a display key and checks whether it is valid, choosing a wrapper class by
 * the numeric data type given at construction. A kind argument of 1 bypasses the data type and
 * treats the item as a plain value. Any other kind dispatches through a switch on the data type to
 * the mail, calendar, contact, label, profile or IM settings wrapper built from the item. The data
 * type is also exposed through getKeyType, which the mail sync session uses to look up its service
 * task and its relogin state.
 */
package com.pelvitec.sync2;

import com.pelvitec.Z7.service.im.ImSettings;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.contact.ContactRecord;
import com.pelvitec.contact.PairList;
import com.pelvitec.m.LabelProvider;
import com.pelvitec.model.Profile;

/**
 * Resolves the items of a content type to a textual key.
 *
 */
public class DataTypeDisplay implements ItemKeyResolver
{
    /**
     * Data type chosen at construction; it selects the switch branch in both getKeyName and
     * hasKey.
     */
    short dataType;

    public DataTypeDisplay(short dataType)
    {
        super();
        this.dataType = dataType;
    }

    /**
     * Returns the data type whose keys this resolver handles.
     * @return
     */
    @Override
    public short getKeyType()
    {
        return dataType;
    }

    /**
     * @see com.pelvitec.sync2.ItemKeyResolver#getKeyName(com.pelvitec.sync2.DataItem, int)
     * 
     * Kind 1 resolves the value key, any other kind the key of the data type.
     */
    @Override
    public String getKeyName(SyncItemData item, int second)
    {
        String strKey = null;
        
        // A null item yields null for every kind and data type, and no wrapper is constructed for
        // it.
        if (item == null)
        {
            strKey = null;
        }
		else if (second == 1)
		{
			// Kind 1 is tested before the data type, so it takes precedence for all data types,
			// including ones the switch does not handle.
			strKey = new ValueItem(item).getValue();
		}
    		
        else
        {
            switch (dataType)
            {
                case 256 :
                {
                    MailMessage mail = new MailMessage(item);
                    String shSubj = mail.getShortSubject();
    
                    // Falls back to a read-state marker when either form of the subject is
                    // missing; for example, a null short subject on an unread mail gives
                    // "(unread)".
                    if (shSubj == null || mail.getSubject() == null)
                    {
                        strKey = mail.isUnread() ? "(unread)" : "(read)";
                    }
                    else
                    {
                        strKey = shSubj;
                    }
                    break;
                }
                case 257 :
                {
                    CalendarEntry calEntry = new CalendarEntry(item);
                    strKey = calEntry.getSubject();
                    break;
                }
                case 258 :
                {
					ContactRecord contact = new ContactRecord(item);
					// Contacts are tried in this order: the head of entry list 0, then the
					// non-empty string at key 0 of the map stored as value 7, and otherwise the
					// literal "<null>".
					if (contact.hasEntries(0))
					{
						PairList emails = contact.getEntries(0);
						if (emails.hasHead())
						{
							strKey = (String) emails.getHead();

							// This break leaves the whole switch, so the later fallbacks are
							// skipped once a head entry is found.
							break;
						}
					}
					if (contact.hasValue(7) && contact.getValue(7) != null)
					{
						IntArrayMap name = (IntArrayMap) contact
							.getValue(7);
						// An empty string at key 0 counts as missing, so a contact whose value-7
						// map holds "" there falls through to "<null>".
						if (name.containsKey(0)
							&& name.get2(0) != null
							&& ((String) name
								.get2(0)).length() > 0)
						{
							strKey = (String) name
								.get2(0);
							break;
						}
					}
					strKey = "<null>";
                    break;
                }
                case 281 :
                {
                    // The types below build their objects from item.
                    LabelProvider label = new LabelProvider(item);
                    strKey = label.getLabel();
                    break;
                }
                case 282 :
                {
                    Profile profile = new Profile(item);
                    strKey = profile.getEmail();
                    break;
                }
                    
                case 283 :
                {
                    ImSettings imSettings = new ImSettings(item);
                    strKey = imSettings.getFolderName();
                    break;
                }    
                    
                default:
                {
    				// Unknown data types yield a message string rather than null, and the text
    				// appends the kind argument, not the data type.
    				strKey = "Wrong datatype " +
    						second;
                }
            }
        }
        return strKey;
    }

    /**
     * @see com.pelvitec.sync2.ItemKeyResolver#hasKey(com.pelvitec.sync2.DataItem, int)
     */
    @Override
    public boolean hasKey(SyncItemData dataitem, int second)
    {
        boolean bIsValid = false;
        
        // Unlike getKeyName, there is no null check here, so the item goes straight to the wrapper
        // constructors; kind 1 again overrides the data type.
        if (second == 1)
        {
            bIsValid = new ValueItem(dataitem).validateData();
        }
        else
        {
            // Each branch builds the same wrapper as getKeyName and returns its validateData
            // result. The branch order differs, but the same six data types are handled.
            switch (dataType)
            {
                case 256 :
                {
                    MailMessage mail = new MailMessage(dataitem);
                    // Mail, contacts and calendar entries, like the other types, are loaded by
                    // their constructor, which copies the item's fields, before validation.
                    bIsValid = mail.validateData();
                    break;
                }
                case 258 :
                {
                    ContactRecord contact = new ContactRecord(dataitem);
                    
                    bIsValid = contact.validateData();
                    break;
                }
                case 281 :
                {
                    LabelProvider provider = new LabelProvider(dataitem);
                    bIsValid = provider.validateData();
                    break;
                }
                case 282 :
                {
                    Profile profile = new Profile(dataitem);
                    bIsValid = profile.validateData();
                
                    break;
                }
                    
                case 283 :
                {
                    ImSettings settings = new ImSettings(dataitem);
                    bIsValid = settings.validateData();
                    break;
                }
                    
                case 257:
                {
                    final CalendarEntry calEntry = new CalendarEntry(dataitem);
            		bIsValid = calEntry.validateData();
                    break;
                }
                    
                default:
                {
                    bIsValid = false;
                }
            }
        }
        
        
        
        return bIsValid;
    }
}
