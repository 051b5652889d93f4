/*
 * Operations a sync run needs from a content handler: a folder's sync key, the outgoing content,
 * result delivery, sync options and lookup of the account's copy of a folder.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.e.c.sync.SyncProperties;

public interface EasSyncOperations 
{
   public String getSyncKey( Folder folder);
   
   public SyncContent buildSyncResponse( Folder folder);
   
   public void queueResult( Folder folder, SyncResponse response);
   
   public SyncProperties getSyncOptions();

   public Folder findFolder( Folder folder);
}
