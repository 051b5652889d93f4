/*
 * Holds a feed folder's numeric id, name and version. writeTo writes them as an int, a UTF string
 * and an int, and parse reads them back in that same order. matches, equals and hashCode use
 * folderId alone, so two instances that differ only in name or version compare equal and hash
 * alike.
 */
package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Identifies a feed folder by its id, name and version.
 */
public class Z7FeedFolderId extends SyncRequest {

	/**
	 * The id of the folder
	 */
	private int folderId;
	
	/**
	 * Written with writeUTF, so it must be non-null when writeTo runs.
	 */
	private String folderName;
	
	/**
	 * The version number
	 */
	private int version = -1;

	public Z7FeedFolderId() {
		super();
	}

	/**
	 * Version keeps its default of -1 here.
	 */
	public Z7FeedFolderId(int folderId, String folderName) {
		this.folderId = folderId;
		this.folderName = folderName;
	}

	public Z7FeedFolderId( int folderId, String folderName, int version ) {
		this.folderId = folderId;
		this.folderName = folderName;
		this.version = version;
	}

	public int getFolderId() {
		return folderId;
	}
	
	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public boolean isReady() {
		return false;
	}

	/**
	 * Builds a new instance from the three fields instead of calling super.clone.
	 */
	public Object clone() {
		return new Z7FeedFolderId(folderId, folderName, version );
	}

	public ResultCode writeTo(OutputStream out) {

		try {
			DataOutputStream ds = new DataOutputStream(out);
			ds.writeInt(folderId);
			ds.writeUTF(folderName);
			ds.writeInt(version);
		} catch (IOException e) {
			return ResultCode.READ_ERROR;
		}
		return ResultCode.SUCCESS;
	}

	public ResultCode parse(InputStream in) {

		try {
			// If a read throws partway, the fields assigned before it keep their new values.
			DataInputStream ds = new DataInputStream(in);
			folderId = ds.readInt();
			folderName = ds.readUTF();
			version = ds.readInt();
		} catch (IOException e) {
			return ResultCode.READ_ERROR;
		}
		return ResultCode.SUCCESS;
	}

	public boolean matches(SyncMessage obj) {
		if ((obj == null) || !(obj instanceof Z7FeedFolderId)) return false;
		return ((Z7FeedFolderId)obj).folderId == folderId;
	}

	public boolean equals( Object obj ){
		if ( obj == null || !(obj instanceof Z7FeedFolderId) ) return false;
		return ((Z7FeedFolderId)obj).folderId == folderId;
	}
	
	public int hashCode() {
		return folderId;
	}
	
	public String getDescription() {
		return Integer.toString(folderId);
	}

    /**
     * {@inheritDoc}
     */
	public String toString(){
	    // For folder 5 named "News" at version 2, this gives "Z7FeedFolderIdentifier  5 , News ,
	    // 2".
	    StringBuffer sb = new StringBuffer("Z7FeedFolderIdentifier  ");
	    sb.append(folderId).append(" , ").append(folderName).append(" , ").append(version);
	    return sb.toString();
	}
}
