package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

/**
 * General class for all sync results.
 */
public class SyncItemResult extends SyncItem

{
  private final static AppLogger log2 =
          AppLogger.getLogger("com.pelvitec.sync.Z7SyncItemResult");

// Methods

  /**
   * Construct sync item result from a given result code.
   *
   * @param result Result of the operation
   */
  public SyncItemResult( int result )
  {
    super();
    // Type 8 marks the item as a result; hasPendingItems does not exclude this type.
    setUpdateType( 8 );
    put( ResultCodes.ITEM_RESULT, new Integer(result) );
  }

  /**
   * Construct sync item result from a given result code.
   *
   * @param result Result of the operation
   */
  public SyncItemResult( ResultCode result )
  {
    super();
    
    setUpdateType( 8 );
    put( ResultCodes.ITEM_RESULT, new Integer(result.getCode()) );
  }
  
  /**
   * Construct sync item result from a given result code and the item
   * causing it.
   *
   * @param result Result of the operation
   * @param errorItem Item the result refers to
   */
  public SyncItemResult( ResultCode result, SyncItem errorItem )
  {
    super();
    
    setUpdateType( 8 );
    put( ResultCodes.ITEM_RESULT, new Integer(result.getCode()) );
    // Keeps the failing item itself, so later changes to it show through getSyncItem.
    put( ResultCodes.ITEM, errorItem );
  }  

  /**
   * Construct sync item result from another map.
   *
   * @param source Items and attributes defining the result.
   */
  public SyncItemResult( IntArrayMap source )
  {
    super( source );
  }

  /**
   * Copies a partial sync item from an existing item.
   *
   * @param item Item from which data is to be copied
   */
  public void copyFromSyncItem( SyncItem item )
  {
    // Ids are copied only when present, so an absent id is not replaced by the default 0.
    if(item.hasSyncId())       setId(item.getId());
    if(item.hasStringSyncId()) setStringSyncId(item.getStringSyncId());

    setParentFolderId(item.getParentFolderId());
    if(item.hasLocalChangeCountStart())
    setLocalChangeCountStart( item.getLocalChangeCountStart() );
    setLocalChangeCount( item.getLocalChangeCount() );
    setRemoteChangeCount( item.getRemoteChangeCount() );
  }

  /**
   * Read the result code of the operation.
   *
   * @return Returns the result reflecting the outcome of the operation.
   */
  public ResultCode getResult( )
  {
    // A missing result reads as SUCCESS.
    return new ResultCode(getInt( ResultCodes.ITEM_RESULT, ResultCode.SUCCESS.getCode()));
  }

  /**
   * The item that was the cause of the error.
   *
   * @return The stored SyncItem
   */
  public SyncItem getSyncItem() {
    // Wraps the stored item in a new SyncItem each call.
    return new SyncItem((IntArrayMap)get2(ResultCodes.ITEM));
  }

  @Override
  public boolean validateItem(ItemKeyResolver lookup) {
    if (!super.validateItem(lookup)) {
      return false;
    } else if (!(get2(ResultCodes.ITEM_RESULT) instanceof Integer)) {
      log2.error("get(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT) is invalid type");
      return false;
    }
    return true;
  }
}
