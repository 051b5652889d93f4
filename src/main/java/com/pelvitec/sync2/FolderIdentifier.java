package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Identifies a mail folder by its local id, special id and map item row id.
 */
public class FolderIdentifier extends SyncRequest
{
	
	/**
	 * Only localId takes part in equals, matches and hashCode; two identifiers with different
	 * special or row ids still compare equal.
	 */
	private int localId;
	private int specialId;
	private int mapItemRowId;
	
	/**
	 * Creates an empty instance, needed for de-serialization of an item
	 */
	public FolderIdentifier( ) {
		// -1 marks that no map item row id is known; specialId stays 0, which makes isReady return
		// false.
		mapItemRowId = -1;
		localId = 0;
	}
	public FolderIdentifier( int localFolderId, int serverFolderId )
	{
		mapItemRowId = -1;
		this.localId      = localFolderId;
		specialId   = serverFolderId;
	}
	public FolderIdentifier( int localFolderId, int serverFolderId, int folderMapRowId )
	{
		// Overwritten three lines below, so the passed row id always wins.
		mapItemRowId = -1;
		this.localId      = localFolderId;
		specialId   = serverFolderId;
		mapItemRowId = folderMapRowId;
	}
	
	@Override
	public boolean isReady() {
		// A special id of 0 means not ready without checking the special-id range.
		return specialId == 0 ? false : ValueItem.isValidRange( specialId );
	}
	
	@Override
	public ResultCode parse(InputStream in)
	{
		try
		{
			// Reads three big-endian ints in the same order writeTo writes them: local id, special
			// id, row id.
			DataInputStream dis = new DataInputStream(in);
			localId		 = dis.readInt();
			specialId		 = dis.readInt();
			mapItemRowId = dis.readInt();
		}
		catch (IOException ioe)
		{
			// Fields read before the failure keep their new values, so a short stream leaves the
			// object partly updated.
			return ResultCode.IO_ERROR;
		}
		return ResultCode.OK;		
	}
	
	/**
	 * Determines whether the local identifier of this identifier
	 * matches that of the specified identifier.
	 * 
	 * @param other the object to perform the match against
	 * @return true if other is a FolderIdentifier with the same local id
	 */	
	@Override
	public boolean equals(Object other)
	{
		if (other != null && other instanceof FolderIdentifier)
			return ((FolderIdentifier)other).localId == localId;
		
		return false;
	}

	@Override
	public short getMessageType()
	{
		return 1;
	}
	
	@Override
	public boolean matches(SyncMessage other) 
	{
		return ( other != null && other instanceof FolderIdentifier )
				? ((FolderIdentifier)other).localId == localId
				: false;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, which compares only localId.
		return localId; 
	}

	public ResultCode writeTo(OutputStream out)
	{
		try
		{
			// Field order here must match parse; changing it breaks reading of stored identifiers.
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeInt(localId);
			dos.writeInt(specialId);
			dos.writeInt(mapItemRowId);
		}
		catch (IOException ioe)
		{
			return ResultCode.IO_ERROR;
		}
		return ResultCode.OK;		
	}
	
	/**
	 * @return
	 */
	public int getLocalId()
	{
		return localId;
	}
	
	/**
	 * @return
	 */
	public int getSpecialId()
	{
		return specialId;
	}

	/**
	 * Returns the map item row id stored for this folder identifier, -1 if none was set.
	 * 
	 * @return
	 */
	public int getMapItemRowId( ) {
		return mapItemRowId;
	}
	
	/**
	 * Sets the map item row id stored for this folder identifier.
	 * 
	 * @param mapItemRowId
	 */
	public void setMapItemRowId( int mapItemRowId ) {
		this.mapItemRowId = mapItemRowId;
	}
	
	@Override
	public String getDescription()
	{
		return Integer.toString(localId);
	}
	
	@Override
	public Object clone()
	{
		// All three fields are copied, including the row id that equals ignores.
		FolderIdentifier clone = new FolderIdentifier(localId, specialId, mapItemRowId);
		return clone;
	}
	
	@Override
	public String toString() {
        StringBuilder str = new StringBuilder( 512 );
        str.append( "FolderIdentifier - local id " )
            .append( this.localId )
            .append( ", special id " )
            .append( this.specialId )
            .append( ", map item row id " )
            .append( this.mapItemRowId );

        return str.toString( );
    }	
	
}
