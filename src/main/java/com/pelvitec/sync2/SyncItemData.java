package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all item data accompanying sync items.
 */
public class SyncItemData extends IntArrayMap
{
  private final static AppLogger log =
          AppLogger.getLogger("com.pelvitec.sync.Z7SyncItemData");

// Methods

  /**
   * Construct empty item data.
   */
  public SyncItemData()
  {
    super();
  }

  /**
   * Construct item data with a specified table capacity.
   *
   * @param limit Capacity of the table
   */
  public SyncItemData(int limit)
  {
    super(limit);
  }

  /**
   * Construct item data from another map.
   *
   * @param items Map to use for construction
   */
  public SyncItemData(IntArrayMap items)
  {
    super(items);
  }

  /**
   * Sets the data flags of the item
   *
   * @param flags Data flags to be used for storage with the item
   */
  public void setDataFlags( int flags )
  {
    put( ResultCodes.DATA_FLAGS, new Integer(flags) );
  }

  /**
   * Gets the current set of item flags.
   *
   * @return Flags as last assigned to the object.
   */
  public int getDataFlags( )
  {
    return getInt( ResultCodes.DATA_FLAGS, 0 );
  }

  /**
   * Determines whether the flag bit 0x00000001 is set.
   *
   * @return Whether flag bit zero is set
   */
  public boolean isFlagBitSet()
  {
    return( 0 != (getDataFlags() & 0x00000001) );
  }

  /**
   * Clears the flag bit 0x00000001.
   */
  public void clearFlagBit()
  {
    setDataFlags( getDataFlags() & ~0x00000001 );
  }

  /**
   * Sets the flag bit 0x00000001.
   */
  public void setFlagBit()
  {
    setDataFlags( getDataFlags() | 0x00000001 );
  }
  
  /**
   * Sets whether this is the end of a response.
   */
  public void setResponseEnd(boolean value)
  {
    put(ResultCodes.IS_RESPONSE_END, new Boolean(value));
  }
  
  /**
   * Adds a file attachment to this item data.
   *
   * @param attachment File attachment to be embedded
   */
  public ResultCode addAttachment( SyncAttachment attachment )
  {
    // An attachment without a file name is rejected and the list is left unchanged.
    if( null == attachment.getFileName() )
    {
      return( ResultCode.INVALID_ARGUMENT );
    }
    else
    {
      ArrayList list = (ArrayList)getList( ResultCodes.ATTACHMENT_LIST );
      // Creates the list on first use; put stores it back so the new list is kept.
      if( null == list ) list = new ArrayList( 4 );

      list.add( attachment );

      put( ResultCodes.ATTACHMENT_LIST, list );
      
      return( ResultCode.SUCCESS );
    }
  }

  /**
   * Gets the list of embedded attachments.
   *
   * @return Embedded attachment list.
   */
  public ArrayList getAttachments( )
  {
    return (ArrayList)getList( ResultCodes.ATTACHMENT_LIST );
  }

  /**
   * Whether this item has attachments.
   *
   * @return true if there are attachments to the item.
   */
  public boolean hasAttachments( )
  {
    ArrayList list = (ArrayList)getList( ResultCodes.ATTACHMENT_LIST );
    return( list != null && !list.isEmpty() );
  }

  /**
   * Checks types of present fields, then that every attachment entry is a map forming a valid
   * attachment; a null entry fails.
   */
  public boolean validateData() {
    if (get2(ResultCodes.DATA_FLAGS) != null &&
        !(get2(ResultCodes.DATA_FLAGS) instanceof Integer)) {
      log.error("get(Z7Constants.Z7_KEY_SYNC_DATA_FLAGS) is invalid type");
      return false;
    }
    if (get2(ResultCodes.REQUEST_ID) != null &&
        !(get2(ResultCodes.REQUEST_ID) instanceof Integer)) {
      log.error("get(Z7Constants.Z7_KEY_SYNC_REQUEST_ID) is invalid type");
      return false;
    }
    if (get2(ResultCodes.IS_RESPONSE_END) != null &&
        !(get2(ResultCodes.IS_RESPONSE_END) instanceof Boolean)) {
      log.error("get(Z7Constants.Z7_KEY_SYNC_IS_RESPONSE_END) is invalid type");
      return false;
    }
    if (get2(ResultCodes.UPDATE_PRIORITY) != null &&
        !(get2(ResultCodes.UPDATE_PRIORITY) instanceof Short)) {
      log.error("get(Z7Constants.Z7_KEY_SYNC_UPDATE_PRIORITY) is invalid type");
      return false;
    }
    if (get2(ResultCodes.ATTACHMENT_LIST) != null &&
        !(get2(ResultCodes.ATTACHMENT_LIST) instanceof List)) {
      log.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST) is invalid type");
      return false;
    }
    
    List attachments = (List)get2(ResultCodes.ATTACHMENT_LIST);
    if (attachments != null) {
      int numAttachments = attachments.size();
      for (int i = 0; i < numAttachments; i++) {
        if (!(attachments.get(i) instanceof IntArrayMap)) {
          log.error("Z7SyncItemData attachmentList entry is invalid type or null");
          return false;
        }
        // Each attachment is wrapped and validated; the first invalid one fails the whole item
        // data.
        if (!new SyncAttachment((IntArrayMap)attachments.get(i)).isValid()) {
          return false;
        }
      }
    }
    return true;
  }
}
