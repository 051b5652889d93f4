package com.pelvitec.sync2;

import app.logging.AppLogger;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Mail message kept as key/value pairs in the map inherited from SyncItemData, ordered by delivery
 * time.
 */
public class MailMessage extends SyncItemData implements Comparable {

	private static final AppLogger	LOG				= AppLogger.getLogger("com.pelvitec.sync.Z7Mail");
	/**
	 * The title is a plain field and is not stored in the backing map.
	 */
	private String					title;

	/**
	 * Creates a MailMessage without a backing map
	 */
	public MailMessage() {
		super();
	}

	/**
	 * Creates a MailMessage with a backing map of expected size 
	 */
	public MailMessage(int expectedSize) {
		super(expectedSize);
	}

	/**
	 * Creates a MailMessage with the given backing map
	 */
	public MailMessage(IntArrayMap data) {
		super(data);
	}

	/**
	 * Returns the message title to display (for GUI purposes).
	 * 
	 * @return the message title for display.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the message title, only for GUI.
	 * 
	 * @param title
	 *            the title of message
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Sets the subject of the message.
	 * <br/><br/>
	 * <b>Possible ResultCodes:</b><br/>
	 * <br/>
	 * ResultCode.OK<br/>
	 */
	public ResultCode setSubject(String subject) {
		put(ResultCodes.KEY_MAIL_SUBJECT,subject);
		return ResultCode.OK;
	}

	/**
	 * Gets the subject of the message.
	 * 
	 * @return <code>String</code> containing the subject or <code>null</code> if no subject was set.
	 */
	public String getSubject() {
		return this.getString(ResultCodes.KEY_MAIL_SUBJECT);
	}

	/**
	 * Gets the short subject of the message. This is useful in situations where long subject can cause wrap in screen.
	 * For subjects of 10 or more characters the short subject contains the first 7 characters, '...'(3 dots) and the
	 * last 3 characters of the original subject.
	 * 
	 * @return <code>String</code> containing the short subject or an empty string if no subject was set.
	 */

	public String getShortSubject() {
		String subject = getSubject();
		int length = subject == null ? 0 : subject.length();
		if (length == 0) {
			subject = "";
		} else if (length >= 10) {
			// Example: a 12 character subject "ABCDEFGHIJKL" becomes "ABCDEFG...JKL", 13
			// characters; subjects of 1 to 9 characters are returned unchanged.
			subject = subject.substring(0,7) + "..." + subject.substring(length - 3);
		}
		return subject;

	}
	
	/**
	 * Returns true if a subject is present in the underlying map.
	 */
	public boolean hasSubject( ) {
        return containsKey(ResultCodes.KEY_MAIL_SUBJECT);
	}

	/**
	 * Sets the body of the message.
	 * <br/><br/>
	 * <b>Possible ResultCodes:</b><br/>
	 * <br/>
	 * ResultCode.OK<br/>
	 */
	public ResultCode setBody(String body) {
		put(ResultCodes.KEY_MAIL_BODY,body);
		return ResultCode.OK;		
	}

	/**
	 * Gets the body of the message.
	 * 
	 * @return <code>String</code> containing the body or <code>null</code> if no body was set.
	 */
	public String getBody() {
		return this.getString(ResultCodes.KEY_MAIL_BODY);
	}

	/**
	 * Set the content type of the corresponding mail message.
	 * <br/><br/>
	 * <b>Possible ResultCodes:</b><br/>
	 * <br/>
	 * ResultCode.OK<br/>
	 */
	public ResultCode setContentType(String contentType) {
		put(ResultCodes.KEY_MAIL_CONTENT_TYPE,contentType);
		return ResultCode.OK;		
	}

	/**
	 * Get the content type of this corresponding mail message.
	 * 
	 * @return the content type or <code>null</code> if not set. 
	 */
	public String getContentType() {
		return this.getString(ResultCodes.KEY_MAIL_CONTENT_TYPE);
	}

	/**
	 * Returns true if a content type is present in the underlying map.
	 */
	public boolean hasContentType( ) {
        return containsKey(ResultCodes.KEY_MAIL_CONTENT_TYPE);		
	}

	/**
	 * Adds one of available content types of the corresponding mail message.
	 * <br/><br/>
	 * <b>Possible ResultCodes:</b><br/>
	 * <br/>
	 * ResultCode.OK<br/>
	 */
	public ResultCode addAvailableContentType(String contentType) {
		// The list is created and stored on first use and then changed in place, so later
		// additions need no second put.
		List contentTypes = this.getList(ResultCodes.KEY_MAIL_AVAILABLE_CONTENT_TYPES);
        if (contentTypes == null){
        	contentTypes = new ArrayList();
        	put(ResultCodes.KEY_MAIL_AVAILABLE_CONTENT_TYPES,contentTypes);
        }
        contentTypes.add(contentType);
		return ResultCode.OK;		
	}

	/**
	 * Returns true if an available content type is present.
	 * 
	 * @return true if an available content type is present.
	 */
	public boolean hasAvailableContentType(String contentType) {
		List contentTypes = this.getList(ResultCodes.KEY_MAIL_AVAILABLE_CONTENT_TYPES);
        if (contentTypes != null) {
        	for (int i = 0; i < contentTypes.size(); i++) {
				String ct = (String) contentTypes.get(i);
				// A null contentType throws NullPointerException here when the list holds any
				// entry.
				if(contentType.equals(ct)) return true;
			}
        	return false;
        }
		return false;	
	}

	/**
	 * Drops a content type from the available ones, so it is not offered for download.
	 */
	public ResultCode setUnsupportedContentType(String contentType) {
		List types = getList(ResultCodes.KEY_MAIL_AVAILABLE_CONTENT_TYPES);
		if (types != null) {
			types.remove(contentType);
		}
		return ResultCode.OK;
	}

	/**
	 * Returns true if a list of available content types is present in the underlying map.
	 */
	public boolean hasAvailableContentTypes( ) {
        return containsKey(ResultCodes.KEY_MAIL_AVAILABLE_CONTENT_TYPES);		
	}

	/**
	 * Sets the delivery time of the message.
	 * 
	 * @param deliveryTime
	 *            <code>Date</code> representing the delivery time.
	 * @return
	 */
	public ResultCode setDeliveryTime(Date deliveryTime) {
		put(ResultCodes.KEY_MAIL_DELIVERY_TIME,deliveryTime);
		return ResultCode.OK;
	}

	/**
	 * Gets the delivery time of the message.
	 * 
	 * @return the delivery time as a <code>Date</code> object.
	 */
	public Date getDeliveryTime() {
		return getDate(ResultCodes.KEY_MAIL_DELIVERY_TIME);
	}

	/**
	 * Set read status ("Unread") of message.
	 * 
	 * @param unread
	 *            <code>false</code> if message was already read, <code>true</code> if unread
	 */
	public ResultCode setUnread(boolean unread) {
		put(ResultCodes.KEY_MAIL_UNREAD, new Boolean(unread));
		return ResultCode.OK;
	}

	/**
	 * Returns read status of message.
	 * 
	 * @return <code>true</code> if message is unread.
	 */
	public boolean isUnread() {
		// A message with no stored unread flag counts as unread.
		return getBoolean(ResultCodes.KEY_MAIL_UNREAD, true);
	}

	/**
	 * Sets the importance or priority of the message.
	 * 
	 * @param importance
	 *            the importance value
	 */
	public ResultCode setImportance(short importance) {
		put(ResultCodes.KEY_MAIL_IMPORTANCE,new Short(importance));
		return ResultCode.OK;
	}

	/**
	 * Gets the importance or priority of the message.
	 * 
	 * @return the message importance, 5 if none was set
	 */
	public short getImportance() {
		return getShort(ResultCodes.KEY_MAIL_IMPORTANCE, (short) 5);
	}

	/**
	 * Sets the id of the original message being replied to.
	 * 
	 * @param id
	 *            the Id of the original message
	 */
	public ResultCode setOriginalMsgId(int id) {
		put(ResultCodes.KEY_MAIL_ORIGINAL_MSG_ID,new Integer(id));
		return ResultCode.OK;
	}

	/**
	 * Gets the id of the original message being replied to.
	 * 
	 * @return the Id of the original message, 0 if none was set.
	 */
	public int getOriginalMsgId() {
		return getInt(ResultCodes.KEY_MAIL_ORIGINAL_MSG_ID, 0);
	}
	
	/**
	 * Returns true if an original message id is present in the underlying map.
	 */
	public boolean hasOriginalMsgId( ) {
        return containsKey(ResultCodes.KEY_MAIL_ORIGINAL_MSG_ID);		
	}

	/**
	 * Sets the action of original message to, forward, reply etc...
	 * 
	 * @param action
	 *            the action of the original message
	 */
	public ResultCode setOriginalMsgAction(int action) {
		put(ResultCodes.KEY_MAIL_ORIGINAL_MSG_ACTION,new Integer(action));
		return ResultCode.OK;		
	}

	/**
	 * Gets the action of original message.  Defaults to zero if none set.
	 * 
	 * @return the action of the original message as an integer value.
	 */
	public int getOriginalMsgAction() {
		return getInt(ResultCodes.KEY_MAIL_ORIGINAL_MSG_ACTION, 0);		
	}

	/**
	 * Sets the bit fields indicating the status of this message
	 * @param flags an int composed of message status flags
	 * @return
	 */	
	public ResultCode setMsgFlags(int flags)
	{
		put(ResultCodes.KEY_MAIL_FLAGS,new Integer(flags));
		return ResultCode.OK;
	}
	
	/**
	 * Retrieves the message status flags for this message
	 * @return the message status flags, 0 if none were set
	 */
	public int getMsgFlags() {
		return getInt(ResultCodes.KEY_MAIL_FLAGS, 0);		
	}
	
	
	/**
	 * Sets the flag indicating whether the mail is a draft
	 * @param flag True indicates the mail is a draft, false otherwise
	 * @return
	 */
	public ResultCode setDraft(boolean flag)
	{
		put(ResultCodes.KEY_MAIL_DRAFT,new Boolean(flag));
		return ResultCode.OK;
	}
	
	/**
	 * Retrieves the value of the draft flag, true indicating mail is a draft, false otherwise
	 * @return
	 */
	public boolean isDraft()
	{
		return getBoolean(ResultCodes.KEY_MAIL_DRAFT, false);
	}
	
	/**
	 * Sets the flag indicating whether the mail is deleted
	 * @param flag True indicates the mail is deleted, false otherwise
	 * @return
	 */
	public ResultCode setDeleted(boolean flag)
	{
		put(ResultCodes.KEY_MAIL_DELETED,new Boolean(flag));
		return ResultCode.OK;
	}
	
	/**
	 * Retrieves the value of the deleted flag, true indicating mail was deleted, false otherwise
	 * @return
	 */
	public boolean isDeleted()
	{
		return getBoolean(ResultCodes.KEY_MAIL_DELETED, false);
	}		
	
	/**
	 * Sets the sender of the mail. 
	 * 
	 * @param sender
	 *            the mail address of the sender
	 */
	public ResultCode setSender(MailAddress sender) {
		put(ResultCodes.KEY_MAIL_SENDER,sender);
		return ResultCode.OK;		
	}

	/**
	 * Gets the sender of the message as a new MailAddress wrapping the stored map.
	 * 
	 * @return the sender address
	 */
	public MailAddress getSender() {
		// A MailAddress is returned even when no sender is stored, wrapping whatever getMap
		// returns for the missing key.
		return new MailAddress( getIntMap(ResultCodes.KEY_MAIL_SENDER) );
	}

	/**
	 * Adds a recipient to the recipient list.
	 * 
	 * @param recipient
	 *            the e-mail address as a <code>MailAddress</code>.
	 */
	public ResultCode addRecipientTo(MailAddress recipient) {
		// Uses the recipient list key, which is separate from the TO, CC and BCC lists used by
		// setRecipient.
		List recipients = this.getList(ResultCodes.KEY_MAIL_RECIPIENTS);
		if (recipients == null) {
			recipients = new ArrayList();
		}
		recipients.add(recipient);
		put(ResultCodes.KEY_MAIL_RECIPIENTS,recipients);
		return ResultCode.OK;		
	}

	/**
	 * Gets the recipient count in the recipient list.
	 * 
	 * @return the number of recipients as an <code>int</code>, -1 if there is no list.
	 */
	public int getRecipientCount() {
		List recipients = this.getList(ResultCodes.KEY_MAIL_RECIPIENTS);
		// -1 tells an absent list apart from an empty one, unlike getRecipientCountOf, which
		// returns 0.
		return ( recipients == null ) ?  -1 : recipients.size();
	}

	/**
	 * Get a specified index recipient from the recipient list.
	 * 
	 * @param index
	 *            the index
	 * @return the recipient as a <code>MailAddress</code> for the specified index or
	 *         <code>null</code> if not found.
	 */
	public MailAddress getRecipient(int index) {
		List recipients = this.getList(ResultCodes.KEY_MAIL_RECIPIENTS);
		// Only the upper bound is checked; a negative index reaches List.get and throws
		// IndexOutOfBoundsException.
		if ( recipients != null && index < recipients.size()) {
			// Stored entries are cast to IntArrayMap; MailAddress is itself an IntArrayMap, so
			// added addresses pass.
			return new MailAddress( (IntArrayMap)recipients.get(index) );
		}
		else {
			return null;
		}
	}

	/**
	 * Adds a recipient to the list of the given type.
	 * 
	 * @param recipient
	 *            the recipient Value
	 * @param type
	 *            the recipient type - 1=CC, 2=BCC, any other value=TO
	 */
	public ResultCode setRecipient(int type, MailAddress recipient) {
		// Any type other than 1 or 2 falls back to TO, so unknown types never fail.
		int key = ResultCodes.KEY_MAIL_RECIPIENT_TO;
		if (type == 1) {
			key = ResultCodes.KEY_MAIL_RECIPIENT_CC;
		} else if (type == 2) {
			key = ResultCodes.KEY_MAIL_RECIPIENT_BCC;
		}
		List recipients = this.getList(key);
		if (recipients == null) {
			recipients = new ArrayList();
		}
		recipients.add(recipient);
		put(key,recipients);		
		return ResultCode.OK;		
	}

	public ResultCode setBodyInfo(PartialSyncDataInfo bodyInfo) {
		put(ResultCodes.KEY_MAIL_BODY_INFO,bodyInfo);
		return ResultCode.OK;		
	}

	/**
	 * Get a specified index recipient from the list of the given type.
	 * 
	 * @param type
	 *            the recipient type - 1=CC, 2=BCC, any other value=TO
	 * @param index
	 *            the index
	 * @return the recipient as a <code>MailAddress</code> for the specified index or
	 *         <code>null</code> if not found.
	 */
	public MailAddress getRecipientAt(int type, int index) {
		int key = ResultCodes.KEY_MAIL_RECIPIENT_TO;
		if (type == 1) {
			key = ResultCodes.KEY_MAIL_RECIPIENT_CC;
		} else if (type == 2) {
			key = ResultCodes.KEY_MAIL_RECIPIENT_BCC;
		}

		List recipients = this.getList(key);
		// As in getRecipient, a negative index is not guarded.
		if ( recipients != null && index < recipients.size()) {
			return new MailAddress( (IntArrayMap)recipients.get(index) );
		}
		else {
			return null;
		}
	}

	/**
	 * Gets the number of recipients of the given type.
	 * 
	 * @param type
	 *            the recipient type - 1=CC, 2=BCC, any other value=TO
	 * @return the number of recipients, 0 if there is no list.
	 */
	public int getRecipientCountOf(int type) {
		int key = ResultCodes.KEY_MAIL_RECIPIENT_TO;
		if (type == 1) {
			key = ResultCodes.KEY_MAIL_RECIPIENT_CC;
		} else if (type == 2) {
			key = ResultCodes.KEY_MAIL_RECIPIENT_BCC;
		}

		List list = this.getList(key);
		return (list == null)?0:list.size();
	}

	/**
	 * Gets the message body information associated with this message.
	 * @return a <code>PartialSyncDataInfo</code> object containing the body information or <code>null</code> if not set.
	 */
	public PartialSyncDataInfo getBodyInfo() {
		IntArrayMap bodyInfo = (IntArrayMap) get(ResultCodes.KEY_MAIL_BODY_INFO);
		// A fresh PartialSyncDataInfo wraps the stored map on every call.
		return (bodyInfo == null)?null:new PartialSyncDataInfo(bodyInfo);
	}

	@Override
	public int compareTo(Object o) {

		MailMessage other = (MailMessage) o;
		// Compares delivery times in milliseconds; a message without a delivery time throws
		// NullPointerException here.
		return (getDeliveryTime().getTime() < other.getDeliveryTime().getTime()) ? -1 :
			   (getDeliveryTime().getTime() > other.getDeliveryTime().getTime()) ? 1  : 0;
	}


	/**
	 * The server's id of the message (its uid), or null.
	 */
	public String getServerId() {
		Object uid = get(ResultCodes.KEY_MAIL_UID);
		return uid instanceof byte[] ? new String((byte[]) uid) : null;
	}

	@Override
	public boolean validateData() {

		if (!super.validateData()) {
			return false;
		}

		// With the flag bit set the subject becomes mandatory and must be a String; otherwise a
		// missing subject passes.
		if (isFlagBitSet()) {
			if (!(get(ResultCodes.KEY_MAIL_SUBJECT) instanceof String)) {
				LOG.error("get(Z7Constants.Z7_KEY_MAIL_SUBJECT) is invalid type or null");
				return false;
			}
		} else {

			if (get(ResultCodes.KEY_MAIL_SUBJECT) != null && !(get(ResultCodes.KEY_MAIL_SUBJECT) instanceof String)) {
				LOG.error("get(Z7Constants.Z7_KEY_MAIL_SUBJECT) is invalid type");
				return false;
			}
		}
		/*
		 * the remaining keys are optional, so their type is only checked when they are set
		 */
		if (get(ResultCodes.KEY_MAIL_BODY) != null && !(get(ResultCodes.KEY_MAIL_BODY) instanceof String)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_BODY) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_DELIVERY_TIME) != null && !(get(ResultCodes.KEY_MAIL_DELIVERY_TIME) instanceof Date)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_UNREAD) != null && !(get(ResultCodes.KEY_MAIL_UNREAD) instanceof Boolean)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_UNREAD) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_SENDER) != null && !(get(ResultCodes.KEY_MAIL_SENDER) instanceof IntArrayMap)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_SENDER) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_RECIPIENT_TO) != null && !(get(ResultCodes.KEY_MAIL_RECIPIENT_TO) instanceof List)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_RECIPIENT_CC) != null && !(get(ResultCodes.KEY_MAIL_RECIPIENT_CC) instanceof List)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_RECIPIENT_BCC) != null && !(get(ResultCodes.KEY_MAIL_RECIPIENT_BCC) instanceof List)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC) is invalid type");
			return false;
		}

		if ( get(ResultCodes.KEY_MAIL_CONTENT_TYPE) != null && !(get(ResultCodes.KEY_MAIL_CONTENT_TYPE) instanceof String)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE) is invalid type");
			return false;
		}
		
		if ( get(ResultCodes.KEY_MAIL_AVAILABLE_CONTENT_TYPES) != null && !(get(ResultCodes.KEY_MAIL_AVAILABLE_CONTENT_TYPES) instanceof List)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES) is invalid type");
			return false;
		}


		if (get(ResultCodes.KEY_MAIL_SENT_TIME) != null && !(get(ResultCodes.KEY_MAIL_SENT_TIME) instanceof Date)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_SENT_TIME) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_IMPORTANCE) != null && !(get(ResultCodes.KEY_MAIL_IMPORTANCE) instanceof Short)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_IMPORTANCE) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_ORIGINAL_MSG_ID) != null && !(get(ResultCodes.KEY_MAIL_ORIGINAL_MSG_ID) instanceof Integer)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_TO) != null && !(get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_TO) instanceof IntArrayMap)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_CC) != null && !(get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_CC) instanceof IntArrayMap)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_BCC) != null && !(get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_BCC) instanceof IntArrayMap)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_BODY_INFO) != null && !(get(ResultCodes.KEY_MAIL_BODY_INFO) instanceof IntArrayMap)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_BODY_INFO) is invalid type");
			return false;
		}

		if (get(ResultCodes.KEY_MAIL_ORIGINAL_MSG_ACTION) != null && !(get(ResultCodes.KEY_MAIL_ORIGINAL_MSG_ACTION) instanceof Integer)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION) is invalid type");
			return false;
		}
		
		if (get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_ALL) != null && !(get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_ALL) instanceof IntArrayMap)) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_ALL) is invalid type");
			return false;
		}

		
		// The UID must be a raw byte array when present.
		if (get(ResultCodes.KEY_MAIL_UID) != null && !(get(ResultCodes.KEY_MAIL_UID) instanceof byte[])) {
			LOG.error("get(Z7Constants.Z7_KEY_MAIL_UID) is invalid type");
			return false;
		}
		
		// Runs after the type checks above, so the casts here cannot fail with ClassCastException.
		if ( get(ResultCodes.KEY_MAIL_SENDER) != null && 
			!new MailAddress((IntArrayMap)get(ResultCodes.KEY_MAIL_SENDER)).validate() ) {
			return false;
		}

		List list;
		if ( get(ResultCodes.KEY_MAIL_RECIPIENT_TO) != null ) {
			list = (List)get(ResultCodes.KEY_MAIL_RECIPIENT_TO);
			// Every list entry must be a non-null IntArrayMap that validates as an address; the
			// first bad entry stops validation.
			for ( int i = 0, length = list.size(); i < length; ++i) {
				if (!(list.get(i) instanceof IntArrayMap)) {
					LOG.error("recipientList.get(i) is invalid type or null");
					return false;
				}
				else if ( !new MailAddress( (IntArrayMap)list.get(i) ).validate() ) {
					return false;
				}
			}
		}
		if ( get(ResultCodes.KEY_MAIL_RECIPIENT_CC) != null ) {
			list = (List)get(ResultCodes.KEY_MAIL_RECIPIENT_CC);
			for ( int i = 0, length = list.size(); i < length; ++i) {
				if (!(list.get(i) instanceof IntArrayMap)) {
					LOG.error("recipientList.get(i) is invalid type or null");
					return false;
				}
				else if ( !new MailAddress( (IntArrayMap)list.get(i) ).validate() ) {
					return false;
				}
			}
		}
		if ( get(ResultCodes.KEY_MAIL_RECIPIENT_BCC) != null ) {
			list = (List)get(ResultCodes.KEY_MAIL_RECIPIENT_BCC);
			for ( int i = 0, length = list.size(); i < length; ++i) {
				if (!(list.get(i) instanceof IntArrayMap)) {
					LOG.error("recipientList.get(i) is invalid type or null");
					return false;
				}
				else if ( !new MailAddress( (IntArrayMap)list.get(i) ).validate() ) {
					return false;
				}
			}
		}
		
		// These casts are also covered by the earlier type checks for the same keys.
		if ( get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_TO) != null && 
			!new PartialSyncListInfo((IntArrayMap)get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_TO)).isValid() ) {
			return false;
		}
		if ( get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_CC) != null && 
			!new PartialSyncListInfo((IntArrayMap)get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_CC)).isValid() ) {
			return false;
		}
		if ( get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_BCC) != null && 
			!new PartialSyncListInfo((IntArrayMap)get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_BCC)).isValid() ) {
			return false;
		}
		
		if ( get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_ALL) != null && 
			!new PartialSyncListInfo((IntArrayMap)get(ResultCodes.KEY_MAIL_RECIPIENT_INFO_ALL)).isValid() ) {
			return false;
		}
		
		if ( get(ResultCodes.KEY_MAIL_BODY_INFO) != null  && 
			 !new PartialSyncDataInfo((IntArrayMap)get(ResultCodes.KEY_MAIL_BODY_INFO)).isValid() ) {
			return false;
		}


		return true;
	}

}
