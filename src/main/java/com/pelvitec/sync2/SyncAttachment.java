package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;

/**
 * Typed view over an IntArrayMap for one attachment: its file name, title, content type, checksum,
 * eTag, data, visibility and nested partial sync data info.
 */
public class SyncAttachment
		extends IntArrayMap
{
	private static final AppLogger log = AppLogger.getLogger("com.pelvitec.sync.Z7SyncAttachment");

	public SyncAttachment() {}

	/**
	 * Creates a new SyncAttachment with specified size.
	 * @param nSize the initial size
	 */
	public SyncAttachment(int nSize)
	{
		super(nSize);
	}

	/**
	 * Creates a new SyncAttachment with the attachment file, full and estimated size in bytes, and content type
	 * @param aFileName The attachment file name
	 * @param aFullSize The full size in bytes of the attachment, ignored if negative
	 * @param aEstSize The estimated size in bytes of the attachment, ignored if negative
	 * @param aContentType The attachment content type
	 */
	public SyncAttachment(String aFileName, int aFullSize, int aEstSize, String aContentType)
	{
		// A PartialSyncDataInfo is always stored, even when both sizes are negative, so
		// getDataInfo finds an entry after this constructor.
		this();
		setFileName(aFileName);
		PartialSyncDataInfo dataInfo = new PartialSyncDataInfo();
		// Zero counts as a real size. Only negative values are left unset, so getFullSize then
		// reads them back as 0.
		if (aFullSize >= 0)
		{
			dataInfo.setFullSize(aFullSize);
		}
		if (aEstSize >= 0)
		{
			dataInfo.setEstSize(aEstSize);
		}
		setDataInfo(dataInfo);
		setContentType(aContentType);
	}

	/**
	 * Creates a new SyncAttachment with the attachment file, full and estimated size in bytes, content type, and title
	 * @param aFileName The attachment file name
	 * @param aFullSize The full size in bytes of the attachment, ignored if negative
	 * @param aEstSize The estimated size in bytes of the attachment, ignored if negative
	 * @param aContentType The attachment content type
	 * @param aTitle The attachment title
	 */
	public SyncAttachment(String aFileName, int aFullSize, int aEstSize, String aContentType, String aTitle)
	{
		this(aFileName, aFullSize, aEstSize, aContentType);
		setTitle(aTitle);
	}

	/**
	 * Creates a new SyncAttachment with the given IntArrayMap
	 * @param aMap the IntArrayMap
	 */
	public SyncAttachment(IntArrayMap aMap) { super(aMap); }

	/**
	 * Sets the file name of the attachment
	 * @param aValue The attachment file name
	 */
	public void setFileName(String aValue) { put(ResultCodes.Z7_KEY_SYNC_FILENAME, aValue); }

	/**
	 * Returns the name of the attachment file
	 * @return The filename
	 */
	public String getFileName() { return getString(ResultCodes.Z7_KEY_SYNC_FILENAME); }

	/**
	 * Sets the title of the attachment
	 * @param aValue the title of the attachment
	 */
	public void setTitle(String aValue) { put(ResultCodes.Z7_KEY_SYNC_TITLE, aValue); }

	/**
	 * Returns the title of the attachment
	 * @return the title of the attachment
	 */
	public String getTitle() { return getString(ResultCodes.Z7_KEY_SYNC_TITLE); }

	/**
	 * Sets the content type of the attachment
	 * @param aValue The content type of the attachment
	 */
	public void setContentType(String aValue) { put(ResultCodes.Z7_KEY_SYNC_CONTENT_TYPE, aValue); }

	/**
	 * Returns the content type of the attachment
	 * @return The content type of the attachment
	 */
	public String getContentType() { return getString(ResultCodes.Z7_KEY_SYNC_CONTENT_TYPE); }

	/**
	 * Returns the checksum of the attachment
	 * @return The checksum of the attachment
	 */
	public String getChecksum() { return getString(ResultCodes.Z7_KEY_SYNC_CHECKSUM); }

	/**
	 * Sets the eTag of the attachment
	 * @param aValue eTag of the attachment
	 */
	public void setEtag(String aValue) { put(ResultCodes.Z7_KEY_SYNC_ETAG, aValue); }

	/**
	 * Returns the eTag of the attachment
	 * @return The eTag of the attachment
	 */
	public String getEtag() { return getString(ResultCodes.Z7_KEY_SYNC_ETAG); }

	/**
	 * Sets the partial sync data info of the attachment
	 * @param aValue the partial sync data info
	 */
	public void setDataInfo(PartialSyncDataInfo aValue) { put(ResultCodes.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO, aValue); }

	/**
	 * Returns the partial sync data info of the attachment
	 * @return the partial sync data info
	 */
	public PartialSyncDataInfo getDataInfo() { return new PartialSyncDataInfo((IntArrayMap)get2(ResultCodes.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO)); }

	/**
	 * Sets the attachment's data byte array
	 * @param aValue the source byte array
	 */
	public void setData(byte[] aValue) { put(ResultCodes.Z7_KEY_SYNC_ATTACHMENT_DATA, aValue); }

	/**
	 * Sets a flag to indicate whether or not the attachment is visible to the user.
	 * @param aValue An attachment visibility flag.  A value of true will cause the attachment to be visible.
	 * A value of false will cause the attatchment to be invisible.
	 */
	public void setVisible(boolean aValue) { put(ResultCodes.Z7_KEY_SYNC_VISIBLE, new Boolean(aValue)); }

	/**
	 * Return the attachment visibility flag.
	 * @return A flag indicating whether or not the attachment will be visible to the user.
	 */
	public boolean isVisible() { return getBoolean(ResultCodes.Z7_KEY_SYNC_VISIBLE, true); }

	/**
	 * Tests the mapped values.
	 * @return true if valid
	 */
	public boolean isValid()
	{
		boolean bRet = true;

		// check if name is right type (String)
		if ( get2( ResultCodes.Z7_KEY_SYNC_FILENAME ) != null &&
				!(get2( ResultCodes.Z7_KEY_SYNC_FILENAME ) instanceof String) )
		{
			log.error( "get(Z7Constants.Z7_KEY_SYNC_FILENAME) is invalid type" );
			bRet =false;
		}

		// check if content type is right type (String)
		else if ( get2( ResultCodes.Z7_KEY_SYNC_CONTENT_TYPE ) != null &&
				!(get2( ResultCodes.Z7_KEY_SYNC_CONTENT_TYPE ) instanceof String) )
		{
			log.error( "get(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) is invalid type" );
			bRet =false;
		}

		// check if partial sync data info is right type
		else if ( get2( ResultCodes.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO ) != null &&
				!(get2( ResultCodes.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO ) instanceof IntArrayMap) )
		{
			log.error( "get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) is invalid type" );
			bRet =false;
		}

		// check if data is right type (byte[])
		else if ( get2( ResultCodes.Z7_KEY_SYNC_ATTACHMENT_DATA ) != null &&
				!(get2( ResultCodes.Z7_KEY_SYNC_ATTACHMENT_DATA ) instanceof byte[]) )
		{
			log.error( "get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) is invalid type" );
			bRet =false;
		}
		else
		{
			// The nested info is checked only after every type check here has passed, so the cast
			// below can't fail. Title, eTag and checksum are never checked.
			if ( get2( ResultCodes.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO ) != null )
			{
				PartialSyncDataInfo info = new PartialSyncDataInfo( (IntArrayMap)get2( ResultCodes.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO ) );
				if ( !info.isValid() )
				{
					bRet =false;
				}
			}
		}

		return bRet;
	}
}
