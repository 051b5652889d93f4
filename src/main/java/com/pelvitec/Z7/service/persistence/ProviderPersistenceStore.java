/*
 * Stores and loads the sync engine's persisted objects through Android content provider tables,
 * picking the table and column layout from the numeric store type kept by the base class.
 * writeItem turns an object into ContentValues and then calls one of two helpers: upsertValues
 * inserts when the row is -1 and otherwise updates by _id, while updateOrInsert matches on
 * account, content and type. loadRecord, reached through readItem, reverses each mapping: it
 * rebuilds messages with their attachments, sync map entries, accounts, pending changes, settings
 * and feed records, reading columns by position. Sync map stores pack an account id and a content
 * id into the single accountId value, and queryRecordIds and close2 split it the same way to list
 * or delete that store's rows.
 */
package com.pelvitec.Z7.service.persistence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.common.util.TripleDesCipher;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.AttachmentContract;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.provider.FeedChannelsContract;
import com.pelvitec.Z7.provider.FeedItemsContract;
import com.pelvitec.Z7.provider.FoldersContract;
import com.pelvitec.Z7.provider.PendingContract;
import com.pelvitec.Z7.provider.SettingsContract;
import com.pelvitec.Z7.provider.SyncContract;
import com.pelvitec.Z7.service.settings.SettingsStorageHandler;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.Z7.util.TextCodec;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.collection.ByteUtil;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.model.Profile;
import com.pelvitec.settings.Setting;
import com.pelvitec.settings.SettingLimits;
import com.pelvitec.settings.SettingValue;
import com.pelvitec.sync2.SyncTransport;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.MailAddress;
import com.pelvitec.sync2.MailMessage;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.sync2.PartialSyncDataInfo;
import com.pelvitec.sync2.SyncAttachment;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.Z7FeedFolderId;
import com.pelvitec.provisioning.TransportAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

/**
 * One instance serves one store type for one account, and that type fixes which table every later
 * read, write, listing and delete goes to.
 */
public class ProviderPersistenceStore extends PersistentStore {

	/**
	 * The type-3 branch of loadRecord reads these columns by index, for example body at 10,
	 * html_body at 23 and the native id at 26, so inserting or reordering an entry shifts every
	 * index there. is_unread appears at positions 7 and 12, and the reader uses 12.
	 */
	public static final String[] MESSAGE_PROJECTION = new String[] {
			"_id", "account_id",
			"folder_id", "subject",
			"_to", "cc",
			"bcc", "is_unread",
			"mesage_type", 
			"delivery_time",
			"body", "has_attachments",
			"is_unread", "importance",
			"org_id",
			"org_action",
			"message_content_type",
		    "followup_status",
		    "is_receipt_pending",
		    "is_omit_receipt",
		    "bb", "_from",
			"reply_to", "html_body", "missing_html_body",
			"unk_encoding", "pr_userdata_native_email_id",
	};

	/**
	 * The type-19 branch of loadRecord reads these columns by index 1 to 13, so this order must
	 * stay in step with it.
	 */
	public static final String[] FEED_PROJECTION = new String[] {
			"_id", "title",
			"feedLink", "link",
			"description", "language",
			"copyright", "isNew",
			"image_url", "ttl",
			"category", "subDate", 
			"pubDate", "lastBuildDate",
			"created", "modified"};

	/**
	 * The type-20 branch of loadRecord reads these columns by index 1 to 8 in this order.
	 */
	public static final String[] FEED_ITEM_PROJECTION = new String[] {
			"_id", "channel_id",
			"title", "link",
			"description", "image_url", 
			"isUnread", "category", 
			"pubDate", "created",
			"modified"};

	  
	/**
	 * The placeholders are bound from selection arguments in order, so WHERE_SETTINGS always takes
	 * account id, then content id, then type.
	 */
	String WHERE_ACCOUNT_AND_ID = "account_id=? AND _id=?";
	String WHERE_SETTINGS = "account_id=? AND content_id=? AND type=?";	
	String WHERE_ID = "_id=?";
	String WHERE_ITEM_ID = "_id=?";

	/**
	 * Used only for the message query in loadRecord. Every other branch goes through getContentUri
	 * or a fixed contract URI.
	 */
	Uri baseUri = EmailsContract.EMAILS_URI;
	/** connection core for this persistence store */
	private final ClientCore account;
	/**
	 * Serializer taken from the account's helper. It turns every blob column (settings values,
	 * change keys, pending commands) to and from objects.
	 */
	private DataSerializer ds;
	
	/**
	 * Resolver shared by every call in this store, taken once from the application instance.
	 */
	ContentResolver	resolver;

	/**
	 * Fields are set before logging and before the resolver lookup, so storeName, which is set by
	 * the base constructor, is already available for the log line.
	 */
	public ProviderPersistenceStore(ClientCore account, int accountUniqueId, int type) {
		super(accountUniqueId, type);
		this.account = account;
		this.ds = account.getDbHelper();
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "ANPersistenceCore", "Store created :::" + storeName);
		}
		resolver = Z7App.getInstance().getContentResolver();
	}

	/**
	 * Several types share one table: 5, 17 and 18 all use the settings table, and rows are told
	 * apart by the type column or by _id. Any store type not listed here throws
	 * IllegalArgumentException.
	 */
	Uri getContentUri() {
		Uri out = null;
		switch (storeType)
		{
		case 1:
			out = FoldersContract.CONTENT_URI;
			break;
		case 3:
			out = EmailsContract.EMAILS_URI;
			break;
		case 4:
			out = SyncContract.CONTENT_URI;
			break;
		case 5:
		case 17:
		case 18:
			out = SettingsContract.CONTENT_URI;
			break;
		case 6:
			out = PendingContract.CONTENT_URI;
			break;
		case 16:
			out = AccountContract.accountsUri;
			break;
		case 19:
			out = FeedChannelsContract.CONTENT_URI;
			break;
		case 20:
			out = FeedItemsContract.CONTENT_URI;
			break;
		default:
			throw new IllegalArgumentException("uri not defined for content type " + storeType);
		}
		return out;
	}
	
	private int upsertValues(int row, ContentValues cv) 
	{
		Uri uri = getContentUri();
		int out = -1;
		if (row == -1) 
		{
			Uri u = resolver.insert(uri, cv);
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ANPersistenceCore", "New settings item added:" + u + " DATA:" + u.getLastPathSegment());
			}
			out = Integer.parseInt(u.getLastPathSegment());
		} 
		else 
		{
			int ret = resolver.update(uri, cv, "_ID=" + row, null);
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ANPersistenceCore", "Sync item update.");
			}
			if (ret != 1) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "ANPersistenceCore", "!Error updating record " + row);
				}
			}
			out = row;
		}
		return out;
	}
	
	/**
	 * Tries an update with the given selection first and inserts only when nothing matched. The
	 * return value therefore differs by path. A first write returns the inserted row id, for
	 * example 57. Later writes return the update count, normally 1, and a count above 1 is logged
	 * as a warning.
	 */
	private int updateOrInsert(String where, String[] args, ContentValues cv) 
	{
		Uri uri = getContentUri();
		int ret = resolver.update(uri, cv, where, args);
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "ANPersistenceCore", "item update. " + uri);
		}
		
		if (ret == 0) {
			//-- Insert
			ret = upsertValues(-1,cv);
		} else if (ret != 1) {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "ANPersistenceCore", "!are you sure this was intended? " + ret + " - " + uri);
			}
		}
		return ret;
	}
	
	/**
	 * Each store type has its own branch that builds ContentValues and returns the resulting row.
	 * Types 2, 13 and unknown types end in an IllegalArgumentException. newRecord is 1 only for
	 * row -1 and is read only by the message branch.
	 */
	@Override
	int writeItem(int row, Object obj) throws PersistenceException, IOException {
		int newRecord = (row == -1) ? 1 : 0;
		int rowOut = -1;
		switch (storeType) {
		case -1:
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ANPersistenceCore", "Settings m_type=-1::Row:" + row + "," + obj.getClass() + "," + obj);
			}
			if (!(obj instanceof Setting)) {
				throw new IllegalArgumentException("TYPE_SETTINGS must provide settings " + obj);
			}
			// Any Setting that is not a SettingValue is treated as kind 2 and cast to
			// SettingLimits below. A Setting of another class therefore fails with
			// ClassCastException.
			int settingKind = (obj instanceof SettingValue) ? 1 : 2;
			Setting setting = (Setting) obj;
			ContentValues settingValues = new ContentValues();
			settingValues.put("content_id", setting.getContent());
			settingValues.put("context_id", setting.getContext());
			settingValues.put("property", setting.getProperty());
			settingValues.put("type", settingKind);
			if (settingKind == 1) {
				Object settingValue = ((SettingValue) obj).getValue();
				settingValues.put("value", ds.serialize(settingValue));
				settingValues.put("desc", ((SettingValue) obj).getDisplayValue());
			} else if (settingKind == 2) {
				Object lowerValue = ((SettingLimits) obj).getLower();
				Object upperValue = ((SettingLimits) obj).getUpper();
				settingValues.put("value", ds.serialize(lowerValue));
				settingValues.put("value2", ds.serialize(upperValue));
				settingValues.put("desc", lowerValue + " - " + upperValue);
			}
			settingValues.put("value", ds.serialize(obj));
			return upsertValues(row, settingValues);
		case 16:
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "ANPersistenceCore", "Account:" + obj);
			}
			// Everything in this branch, including building the connection endpoint and the
			// encrypted password, runs inside the try. Any failure is logged, and -1 is returned
			// instead of an exception.
			Account2 acc = (Account2) obj;
			try {
				ContentValues values = new ContentValues();
				values.put("name", acc.accountName);
				values.put("account_id", acc.accountId);
				values.put("email", acc.email);
				// An account has no endpoint until it is registered (ActiveSync accounts never get
				// one); the column then stays empty, which the reader turns into address 0-0.
				TransportAddress endpoint = acc.getConnection().getEndpoint();
				values.put("endpoint", endpoint == null ? null : endpoint.toString());
				
				values.put("name_id", acc.isp);
				values.put("provision_name", acc.notes);
				values.put("user_name", acc.username);
				values.put("needs_pwd_save", acc.storingPassword);
				values.put("allow_pwd_save", acc.keptInSync);
				// The password column gets the encrypted password only when keptInSync is set.
				// Otherwise an empty string is written, which also replaces a previously stored
				// password on update.
				values.put("password", acc.keptInSync? acc.getEncryptedPassword():"");
				values.put("scope", acc.accountType);
				values.put("url", acc.endpointName);
				values.put("isp_server_id", acc.syncWindow);
				values.put("mode", acc.syncLevel);
				values.put("do_certs", acc.enabled);
				values.put("is_exclusive", acc.isNotified());
				values.put("enterprise", acc.displayName);
				// Written as a blob; loadRecord hands column 18 back to deserializeServiceStates.
				values.put("service_states", acc.serializeServiceStates());
				return upsertValues(row,values);
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.logThrown(Level.SEVERE, "ANPersistenceCore", "Failed to store Account for row " + row, e);
				}
				return -1;
			}
		case 18:
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ANPersistenceCore", "TYPE_SETTINGS_ACCOUNT_SERVICE::Row:" + row + "," + obj.getClass() + "," + obj);
			}
			if (!(obj instanceof SettingsStorageHandler)) {
				throw new IllegalArgumentException("TYPE_SETTINGS_ACCOUNT_SERVICE must provide settings " + obj);
			}
			
			// The whole handler object is serialized into value, and its class name goes into
			// desc. The type-18 read in loadRecord deserializes it by _id and casts it back.
			SettingsStorageHandler ssh = (SettingsStorageHandler) obj;
			ContentValues cv = new ContentValues();
			cv.put("account_id", ssh.getAccountId());
			cv.put("content_id", ssh.getContentId());
			cv.put("value", ds.serialize(obj));
			cv.put("desc", obj.getClass().toString());
			cv.put("type", 4);
			
			// The lookup type is always 4 for account-service settings, and the row being written
			// carries that same type, so a row inserted here matches this where clause on the
			// next write.
			String[] whereArgs = { String.valueOf(ssh.getAccountId()), String.valueOf(ssh.getContentId()), String.valueOf(4) };
			return updateOrInsert(WHERE_SETTINGS, whereArgs, cv);
		case 17:
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ANPersistenceCore", "TYPE_SETTINGS::Row:" + row + "," + obj.getClass() + "," + obj);
			}
			// Only value and desc are written, with no account or type column, so these rows can
			// be found again only by their _id.
			ContentValues value = new ContentValues();
		    value.put("value", ds.serialize(obj));
		    value.put("desc", obj.getClass().toString() + " Transport settings");
			return upsertValues(row,value);
			
		case 5:
			// Here row is not a table row. It is used as content_id, so row 12 for account 3
			// matches account_id=3, content_id=12 and type=3, and a row is inserted when none
			// exists. loadRecord type 5 reads back with the same triple.
			if (obj instanceof IntArrayMap) {
				int type = 3;
				ContentValues cvSettings = new ContentValues();
			    cvSettings.put("value", ds.serialize(obj));
			    cvSettings.put("account_id", accountId);
			    cvSettings.put("content_id", row);
			    cvSettings.put("desc", "Sync_TX");
			    cvSettings.put("type", type);
				String[] args = { String.valueOf(accountId), String.valueOf(row), String.valueOf(type) };
				return updateOrInsert(WHERE_SETTINGS, args, cvSettings);
			}
			else {
				throw new IllegalArgumentException("TYPE_SYNC_TX_LOG must provide settings " + obj);
			}
			
		case 6:
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ANPersistenceCore", "TYPE_PENDING_TX::Row:" + row + "," + obj.getClass() + "," + obj);
			}
			// Column pairing mirrors loadRecord type 6: si_item holds command, si_ck holds change,
			// si_id holds request, and type holds status.
			if (obj instanceof SyncChangeBundle) {
				SyncChangeBundle ff7LogItem = (SyncChangeBundle)obj;
				
				ContentValues values = new ContentValues();
				values.put("type", ff7LogItem.status);
				values.put("si_item", ds.serialize(ff7LogItem.command));
				values.put("si_ck", ds.serialize(ff7LogItem.change));
				values.put("si_id", ds.serialize(ff7LogItem.request));
				return upsertValues(row,values);
			}
			else {
				throw new IllegalArgumentException("TYPE_PENDING_TX must provide settings " + obj);
			}

		case 1:
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "ANPersistenceCore", "Folder:" + obj);
			}
			// Folder fields map parentId to folder_id, level to special_id, label to name and
			// visible to kept_in_sync. loadRecord type 1 reads them back by index in that layout.
			SyncItemInfo folder = (SyncItemInfo) obj;
			
			ContentValues cv2 = new ContentValues();
			cv2.put("account_id", accountId);
			cv2.put("folder_id", folder.parentId);
			cv2.put("special_id", folder.level);
			cv2.put("name", folder.label);
			cv2.put("kept_in_sync", folder.visible);
			
			return upsertValues(row,cv2);

		case 2:
			throw new IllegalArgumentException("TYPE_MAIL_HEADER deprecated.");

		case 3:
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "ANPersistenceCore", storeType + " set to record " + row + " ::" + obj.getClass());
			}
			// messageToValues adds only columns for keys the message carries, so an update leaves
			// other columns of the stored message as they were.
			MailMessage msg = (MailMessage) obj;
			
			ContentValues values2 = messageToValues(msg);
			
			values2.put("account_id", accountId);
			// has_attachments holds the attachment count and is written only when there are
			// attachments.
			if (msg.hasAttachments()) {
				values2.put("has_attachments", msg.getAttachments().size());
			}
			rowOut = upsertValues(row,values2);
			// Attachment rows are inserted only when the message row is new. Updating a message
			// adds no attachment rows and leaves existing ones untouched. Each row points back
			// through email_id and keeps its list index in pos.
			if (msg.hasAttachments() && newRecord == 1) 
			{
				ArrayList<IntArrayMap> attachments = msg.getAttachments();
				int size = attachments.size();
				for (int i = 0; i < size; i++) 
				{
					// Each attachment map is wrapped so that its name, sizes, checksum, visibility
					// and etag can be read through accessors.
					SyncAttachment source = new SyncAttachment(attachments.get(i));
					
					ContentValues attachValues = new ContentValues();
					attachValues.put("email_id", rowOut);
					attachValues.put("file_name", source.getFileName());
					attachValues.put("display_name", source.getTitle());
					attachValues.put("mime_type", source.getContentType());
					attachValues.put("est_size", source.getDataInfo().getEstSize());
					attachValues.put("size", source.getDataInfo().getFullSize());
					attachValues.put("content_id", source.getChecksum());
					attachValues.put("pos", i);
					attachValues.put("can_download", source.isVisible());
					attachValues.put("remote_location", source.getEtag());
					
					Uri u = resolver.insert(AttachmentContract.attachmentsUri, attachValues);
					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, "ANPersistenceCore", "New attachment item added:" + u + " DATA:" + u.getLastPathSegment());
					}
				}
			}
			return rowOut;
			
			// Feed channels go through the feed provider rather than the resolver. The row number
			// is not passed on; the values carry _id only when the feed holds KEY_RECORD_ID. On
			// update the provider's count is returned rather than the row.
			case 19:
				values2 = feedToValues((EventRecord) obj);
				if (row == -1) {
					return FeedDataStore.getFeedProvider().insertChannel(values2);
				} else {
					int ret = FeedDataStore.getFeedProvider().updateChannel(values2);
					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, "ANPersistenceCore", "Feed Folder update.");
					}
					if (ret != 1) {
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.log(Level.SEVERE, "ANPersistenceCore", "!Error updating feed folder record " + row);
						}
					}
					return ret;
				}
			case 20:
				// Same pattern as channels: the insert returns the provider's result, and the
				// update returns its count, with anything other than 1 logged.
				values2 = feedItemToValues((Profile) obj);
				if (row == -1) {
					return FeedDataStore.getFeedProvider().insertItem(values2);
				} else {
					int ret = FeedDataStore.getFeedProvider().updateItem(values2);
					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, "ANPersistenceCore", "Feed item update.");
					}
					if (ret != 1) {
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.log(Level.SEVERE, "ANPersistenceCore", "!Error updating feed item record " + row);
						}
					}
					return ret;
				}
			// Calendar records are only logged. The break leads to the final throw, so writing
			// type 13 always fails.
			case 13:
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "ANPersistenceCore", "Calendar:" + obj);
				}
				break;
				
		// The store's accountId packs two values. For 0x01A203 the low byte gives account 3 and
		// the next two bytes give content id 0x01A2, which is 418; bits above 24 are dropped.
		case 4:
			SyncMapItem mapItem = (SyncMapItem) obj;
			//-- account id in the low byte, content id in the two bytes above it
			int nAccountId = accountId & 0xFF;
			int folderId = (accountId & 0xFFFF00) >> 8;
			
			ContentValues i = new ContentValues();
			i.put("sync_id", mapItem.getItemId());
			// The native key's description must be a decimal number; otherwise
			// NumberFormatException escapes writeItem.
			i.put("local_id", Integer.parseInt(mapItem.getNativeKey().getDescription()));
			i.put("date_type", mapItem.getDataType());
			// extra_folder_id depends on the key class. Any key that is neither a folder nor a
			// feed folder id is cast to SyncItemIdentifier, and another class fails with
			// ClassCastException.
			if (mapItem.getNativeKey() instanceof FolderIdentifier) {
				i.put("extra_folder_id", ((FolderIdentifier)mapItem.getNativeKey()).getSpecialId());
			} 
			else if (mapItem.getNativeKey() instanceof Z7FeedFolderId) {
				i.put("extra_folder_id", ((Z7FeedFolderId)mapItem.getNativeKey()).getFolderId());
			}
			else {
				i.put("extra_folder_id", ((SyncItemIdentifier)mapItem.getNativeKey()).getFolderId());
			}
			i.put("content_id", folderId);
			i.put("account_id", nAccountId);
			i.put("folder_id", mapItem.getLocalId());
			i.put("local_count", mapItem.getLocalChangeCount());
			i.put("remote_count", mapItem.getRemoteChangeCount());
			i.put("state_flags", mapItem.getFlags());
			i.put("change_key", ds.serialize(mapItem.getChangeKey()));
			return upsertValues(row,i);
		    
			default:
				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, "ANPersistenceCore",
							"mapping for " + storeType	+ " not found.");
				}
				break;
		}

		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "ANPersistenceCore",
					"setRecord.super: Row:" + row + "for "
							+ buildStoreName(storeType, accountId) + " Object:"
							+ obj);
		}
		// Reached only by branches that break rather than return, namely calendar and unknown
		// types.
		throw new IllegalArgumentException("this is not supported anymore.");
	}

	/**
	 * Appends the value to the given column of a row.
	 *
	 * @return <code>true</code> if the update was successful
	 */
	@Override
	public boolean updateItem(int row, String column, String value) {
		// Reads the current column value, treats null as an empty string and appends value. The
		// body and html_body columns are first decrypted when the account has a cipher. Returns
		// true only if the update then touched exactly one row. A null cursor or a missing row
		// returns false.
		Uri u = getContentUri();
		boolean success = false;
		String[] projection = new String[] {column};
		Cursor c = resolver.query(u, projection, "_ID=" + row, null, null);
		if (c != null) {
			try  {
				if (c.moveToFirst()) {
					String body  = c.getString(0);
					if (body == null) {
						body = "";
					} else {
						// Only the two body columns are decrypted; any other column is appended as
						// stored.
						TripleDesCipher cipher = this.account.getSelectedFolder();
						if (cipher != null && (column.equals("body") || column.equals("html_body"))) {
							//-- decrypt
							body = cipher.decrypt(body);
						}
					}
					ContentValues cv = new ContentValues();
					cv.put(column, body + value);

					int ret = resolver.update(u, cv, "_ID=" + row, null);
					if (ret == 1) {
						success = true;
					}
				}
			} finally {
				c.close();
				c = null;
			}
		}
		return success;
	}

	/**
	 * loadRecord already deserializes the blob-backed types. This second pass runs only when a raw
	 * byte array comes back, and on failure it logs and returns the bytes unchanged.
	 */
	@Override
	public Object readItem(int row) {
		Object obj = loadRecord(row);
		if (obj instanceof byte[]) {

			try {
				obj = ds.deserialize((byte[]) obj);

			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.logThrown(Level.SEVERE, "ANPersistenceCore","Error in deSerializing byte content", e);
				}
			}
		}
		return obj;
	}
	
	/**
	 * One cursor serves every branch and is closed in finally. Any exception, including the type-2
	 * IllegalArgumentException and a failed cast, is logged and turns the result into null. Types
	 * without a branch also return null.
	 */
	private Object loadRecord(int row) 
	{
		Object record = null;
		
		Cursor c = null;
		
		try 
		{
			switch (storeType) 
			{
			case 1:
				// Scoped to this store's account as well as the row, so a row id belonging to
				// another account yields null.
				String[] args1 = {String.valueOf(accountId), String.valueOf(row)};
				String[] fields = {"_id", "account_id", "folder_id", "name", "special_id", "count", "kept_in_sync"};		
				c = resolver.query(getContentUri(), fields, WHERE_ACCOUNT_AND_ID, args1, null);
				if (c.moveToFirst()) 
				{
					SyncItemInfo folder = new SyncItemInfo(c.getInt(1), c.getString(3), c.getInt(2), c.getInt(4), c.getShort(6) == 1);
					folder.localId = (int) c.getLong(0);
					record = folder;
				}
				break;

			case 2:
				throw new IllegalArgumentException("TYPE_MAIL_HEADER deprecated.");
			
			case 3:
				String where = "_id=" + row;
				c = resolver.query(baseUri, MESSAGE_PROJECTION, where, null, null);
				// A missing row, or a query that does not return exactly one row, leaves the
				// record null.
				if (c == null || !c.moveToFirst() || c.getCount() != 1) 
				{
					if (Z7Logger.isLoggable(Level.WARNING)) 
					{
						Z7Logger.log(Level.WARNING, "ANPersistenceCore", "failed to fetch message with id " + row);
					}
					break;
				}
				// Rebuilt headers always get data type 101, update type and flags 0 and id 0. Only
				// the parent folder comes from the stored row.
				SyncItem header = new SyncItem();
				header.setParentFolderId(c.getInt(2));
				header.setDataType((short) 101);
				header.setUpdateType((short) 0);
				header.setUpdateFlags((short) 0);
				header.setId(0);
				MailMessage msg = new MailMessage(header);
				TripleDesCipher cipher = account.getSelectedFolder();
				// Keeps the table row on the message under KEY_RECORD_ID.
				msg.put(ResultCodes.KEY_RECORD_ID, Integer.valueOf(row));
				String subject = c.getString(3);
				if (subject != null) {
					msg.setSubject(cipher != null ? cipher.decrypt(subject) : subject);
				}
				long deliveryTime = c.getLong(9);
				msg.setDeliveryTime(new Date(deliveryTime));
				String body = c.getString(10);
				// The plain body falls back to html_body when it is null, and either text is
				// decrypted the same way when a cipher exists.
				if (body == null) {
					body = c.getString(23);
				}
				if (body != null) {
					msg.setBody(cipher != null ? cipher.decrypt(body) : body);
				}
				String from = c.getString(21);
				if (from != null) {
					msg.setSender(AddressParser.parseAddress(from));
				}
				// Recipient types 0, 1 and 2 read the to, cc and bcc columns, matching the
				// formatRecipientsAt calls in messageToValues.
				AddressParser.addRecipients(msg, c.getString(4), 0);
				AddressParser.addRecipients(msg, c.getString(5), 1);
				AddressParser.addRecipients(msg, c.getString(6), 2);
				String contentType = c.getString(16);
				if (contentType != null) {
					msg.setContentType(contentType);
				}
				// The original message id is restored only when an original action is set, so an
				// action of 0 leaves it absent.
				msg.setOriginalMsgAction(c.getInt(15));
				if (msg.getOriginalMsgAction() != 0) {
					msg.setOriginalMsgId(c.getInt(14));
				}
				// Indexes 12, 13, 17, 18 and 19 feed unread, importance, flags, draft and deleted.
				// messageToValues writes isDraft into is_receipt_pending and isDeleted into
				// is_omit_receipt, and these reads mirror that.
				msg.setUnread(c.getInt(12) == 1);
				msg.setImportance((short) c.getInt(13));
				msg.setMsgFlags(c.getInt(17));
				msg.setDraft(c.getInt(18) == 1);
				msg.setDeleted(c.getInt(19) == 1);
				// The bb blob holds the custom keys that messageToValues collected, and each one
				// is copied back onto the message. If it cannot be deserialized, the failure is
				// logged and the message is still returned without them.
				byte[] extraBlob = c.getBlob(20);
				if (extraBlob != null) {
					try {
						IntArrayMap extra = (IntArrayMap) MatrixReader.deserialize(extraBlob);
						for (int key : extra.getKeys()) {
							msg.put(key, extra.get(key));
							if (Z7Logger.isLoggable(Level.FINE)) {
								Z7Logger.log(Level.FINE, "ANPersistenceCore", "manual key added to message " + key);
							}
						}
					} catch (Exception e) {
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.logThrown(Level.SEVERE, "ANPersistenceCore", "deserialize failed,", e);
						}
					}
				}
				String nativeId = c.getString(26);
				if (nativeId != null) {
					// The native id is kept as text and turned back into bytes as hex here.
					msg.put(ResultCodes.KEY_NATIVE_EMAIL_ID, TextCodec.hexToBytes(nativeId));
				}
				// Each parsed reply-to address is passed to addRecipientTo. A value that parses to
				// null adds nothing.
				String replyTo = c.getString(22);
				if (replyTo != null) {
					MailAddress[] replyAddresses = AddressParser.parseAddresses(replyTo);
					if (replyAddresses != null) {
						for (MailAddress replyAddress : replyAddresses) {
							msg.addRecipientTo(replyAddress);
						}
					}
				}
				// The cursor is closed and nulled before it is reused. If the attachment query
				// then throws, finally does not close the message cursor a second time.
				c.close();
				c = null;

				String[] attachmentFields = {"file_name", "size", "mime_type", "est_size", "uri", "can_download",
						"display_name", "remote_location"};
				c = resolver.query(AttachmentContract.attachmentsUri, attachmentFields, "email_id=" + row, null, null);
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "ANPersistenceCore", "Found attachments in table " + c.getCount());
				}
				// Attachment rows are read in table order, and each becomes a SyncAttachment
				// carrying name, sizes, MIME type and display name.
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						String attachmentUri = c.getString(4);
						String fileName = c.getString(0);
						int size = c.getInt(1);
						int estSize = c.getInt(3);
						String mimeType = c.getString(2);
						String displayName = c.getString(6);
						SyncAttachment attachment = new SyncAttachment(fileName, size, estSize, mimeType, displayName);
						attachment.setVisible(c.getInt(5) != 0);
						attachment.setEtag(c.getString(7));
						// The stored URI, which may be null, is kept under KEY_RECORD_ID. Only
						// attachments that have a URI get an empty data array.
						attachment.put(ResultCodes.KEY_RECORD_ID, attachmentUri);
						if (attachmentUri != null) {
							attachment.setData(new byte[0]);
						}
						msg.addAttachment(attachment);
						c.moveToNext();
					}
				}
				record = msg;
        		break;
			case 4:
        		// Column order here sets the indexes used below, for example data type at 10,
        		// extra folder at 11 and the change key blob at 8.
        		String[] sync = {"_id", "folder_id", "content_id", "sync_id", "account_id", "local_count", "remote_count", "state_flags", "change_key", "local_id", "date_type", "extra_folder_id"};
        		c = resolver.query(SyncContract.CONTENT_URI, sync, "_id=" + row, null, null);
				if (c.moveToFirst()) {
					int id = c.getInt(0);
					int mapFolderId = c.getInt(1);
					short dataType = c.getShort(10);
					short contentId = c.getShort(2);
					int syncId = c.getInt(3);
					int itemAccountId = c.getInt(4);
					short localCount = c.getShort(5);
					short remoteCount = c.getShort(6);
					short stateFlags = c.getShort(7);
					int localId = c.getInt(9);
					int extraFolderId = c.getInt(11);
					SyncTransport changeKey = (SyncTransport) ds.deserialize(c.getBlob(8));
					SyncMessage nativeKey;
					// Data type 1 marks a folder key. Content id 282 then builds a feed folder id
					// with an empty name, and any other content id builds a FolderIdentifier.
					if (dataType == 1) {
						nativeKey = contentId == 282 ? new Z7FeedFolderId(localId, "", id)
								: new FolderIdentifier(localId, extraFolderId, id);
					} else {
						// Item keys also get a serializer and both content and account ids, so the
						// full identity is rebuilt from the row.
						DataSerializer serializer = account.getDbHelper();
						nativeKey = new SyncItemIdentifier(serializer, localId, extraFolderId, id, contentId, itemAccountId);
					}
					record = new SyncMapItem(mapFolderId, syncId, nativeKey, changeKey, dataType, localCount, remoteCount, stateFlags);
				}
				break;
			case 16:
        		if (Z7Logger.isLoggable(Level.FINE)) {
        			Z7Logger.log(Level.FINE, "ANPersistenceCore", "Account get to record " + row);
        		}
        		// Indexes follow this array: account_id is 17, needs_pwd_save is 19,
        		// service_states is 18 and provision_name is 20. The store factory receives them
        		// in that order, and the integer flags become booleans by comparing with 1.
        		String[] accountFields = new String[] {"name", "allow_pwd_save", "user_name", 
        				"password", "endpoint", "email", "enterprise", 
        				"status", "name_id", "scope", "url", 
        				"last_sync", "isp_server_id", "mode", "do_certs", 
        				"is_expired", "is_exclusive", "account_id", "service_states", 
        				"needs_pwd_save", "provision_name"};
 
        		// Looked up by _id only, not by this store's accountId.
        		c = resolver.query(AccountContract.accountsUri, accountFields, "_id=" + row, null, null);
        		if (c.moveToFirst())
          		{
          			Account2 acc = DataStoreFactory.createStoreWithOptions(account, c.getString(0), c.getInt(17), row,
          					c.getInt(1) == 1, c.getInt(19) == 1, c.getString(2), c.getString(3),
          					new TransportAddress(c.getString(4)), c.getString(5), c.getString(6), (byte) c.getInt(7),
          					c.getString(8), c.getInt(9), c.getString(10), c.getInt(11), c.getInt(12), c.getInt(13),
          					c.getInt(14) == 1, c.getInt(16) == 1, c.getString(20));
          			acc.deserializeServiceStates(c.getBlob(18));
          			record = acc;
          		}
        		break;
			case 6:
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "ANPersistenceCore", "TYPE_PENDING_TX get to record " + row);
				}
        		// Columns are read by position: _id becomes action, type becomes status, and the
        		// four blobs become item, request, command and change.
        		String[] colStrings = {"_id", "type", "folder_id", "si_id", "si_item", "si_ck"};
        		c = resolver.query(PendingContract.CONTENT_URI, colStrings, null, null, null);
        		if (c.moveToFirst()) {
        			SyncChangeBundle bundle = new SyncChangeBundle();
        			bundle.action = c.getInt(0);
        			bundle.status = c.getInt(1);
        			bundle.item = (FolderIdentifier) ds.deserialize(c.getBlob(2));
        			bundle.request = (SyncItemIdentifier) ds.deserialize(c.getBlob(3));
        			bundle.command = (SyncMapItem) ds.deserialize(c.getBlob(4));
        			bundle.change = (SyncTransport) ds.deserialize(c.getBlob(5));
        			if (Z7Logger.isLoggable(Level.FINEST)) {
        				Z7Logger.log(Level.FINEST, "ANPersistenceCore", "Return setting " + bundle);
        			}
        			record = bundle;
        		}
        		break;
			case 5:
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "ANPersistenceCore", "sync_tx_log get for id (record) " + row);
				}
				// The selection is built from literal numbers and uses the same account, content
				// and type 3 triple as the type-5 write. When no row exists an empty IntArrayMap
				// is returned, so callers get a map rather than null.
				String where3 = "Settings.account_id=" + accountId + " AND " 
						+ "Settings.content_id" + "=" + row + " AND " 
						+ "Settings.type" + "=" + 3;
				String[] projection4 = {"value"};
				c = resolver.query(SettingsContract.CONTENT_URI, projection4, where3, null, null);
				if (c.moveToFirst()) {
					record = ds.deserialize(c.getBlob(0));
				} 
				else {
					record = new IntArrayMap();
				}
			break;

			case 17:
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "ANPersistenceCore", "settings get to record " + row);
				}
				String[] settingsFields = {"value"};
				// Read by _id alone, matching the type-17 write, which stores no account or type
				// column.
				c = resolver.query(SettingsContract.CONTENT_URI, settingsFields, "_id=" + row, null, null);
				if (c.moveToFirst()) {
					record = ds.deserialize(c.getBlob(0));
				}
				break;
			
			// Each date is stored as epoch milliseconds, and zero or less leaves the date unset.
			// Each date is read in its own try, so one bad column does not drop the others. The
			// calendar can be reused because getTime returns a new Date each time.
			case 19:
				String[] args = {String.valueOf(row)};
				c = resolver.query(getContentUri(), FEED_PROJECTION, WHERE_ID, args, null);
				if (c.moveToFirst()) {
					EventRecord feed = new EventRecord();
					feed.setName(c.getString(1));
					feed.setFeedLink(c.getString(2));
					feed.setLink(c.getString(3));
					feed.setDescription(c.getString(4));
					feed.setLanguage(c.getString(5));
					feed.setCopyright(c.getString(6));
					feed.setNew(c.getInt(7) != 0);
					feed.setImageUrl(c.getString(8));
					feed.setTtl(c.getInt(9));
					// Categories are joined with commas by feedToValues. Here they are split and
					// trimmed, and an empty value leaves the list unset.
					String categories = c.getString(10);
					if (categories != null && categories.length() > 0) {
						List<String> out2 = CommonUtils.splitAndTrim(categories, ",");
						feed.setCategories(out2);
					}
					Calendar cal = Calendar.getInstance();
					try {
					long dt = c.getLong(11);
					if (dt > 0) {
						cal.setTimeInMillis(dt);
						feed.setSubDate(cal.getTime());															
					}
					} catch (Exception exception) {
						//-- keep the date unset
					}
					try {
						long dt = c.getLong(12);
						if (dt > 0) {
							cal.setTimeInMillis(dt);
							feed.setStartTime(cal.getTime());
						}
					} catch (Exception exception) {
						//-- keep the date unset
					}
					try {
						long dt = c.getLong(13);
						if (dt > 0) {
							cal.setTimeInMillis(dt);
							feed.setLastBuildDate(cal.getTime());
						}
					} catch (Exception exception) {
						//-- keep the date unset
					}
					record = feed;
				} 
				else {
					record = null;
				}
				break;
				
			case 20:
				String[] args3 = {String.valueOf(row)};
				c = resolver.query(getContentUri(), FEED_ITEM_PROJECTION, WHERE_ITEM_ID, args3, null);
				// Mirrors feedItemToValues: channel_id becomes level, link becomes email, and
				// pubDate becomes the birthday date.
				if (c.moveToFirst()) {
					Profile item = new Profile();
					item.setLevel(c.getInt(1));
					item.setTitle(c.getString(2));
					item.setEmail(c.getString(3));
					item.setDescription(c.getString(4));
					item.setImageUrl(c.getString(5));
					item.setUnread(c.getInt(6) != 0);
					String categories = c.getString(7);
					if (categories != null && categories.length() > 0) {
						List<String> out2 = CommonUtils.splitAndTrim(categories, ",");
						item.setCategories(out2);
					}
					Calendar cal = Calendar.getInstance();
					try {
						long dt = c.getLong(8);
						if (dt > 0) {
							cal.setTimeInMillis(dt);
							item.setBirthday(cal.getTime());															
						}
					} catch (Exception exception) {
						//-- keep the date unset
					}
					record = item;
				} 
				else {
					record = null;
				}
				break;
			// Calendar records are never stored here, so this branch always returns null.
			case 13:
        		if (Z7Logger.isLoggable(Level.FINE)) {
        			Z7Logger.log(Level.FINE, "ANPersistenceCore", "Celendar get to record " + row);
        		}
        		record = null;
        		if (Z7Logger.isLoggable(Level.SEVERE)) {
        			Z7Logger.log(Level.SEVERE, "ANPersistenceCore", "shoudl not get here. Calendar Events");
        		}
        		break;
				
			case 18:
        		if (Z7Logger.isLoggable(Level.FINE)) {
        			Z7Logger.log(Level.FINE, "ANPersistenceCore", "TYPE_SETTINGS_ACCOUNT_SERVICE get to record " + row);
        		}
        		String[] cols = {"value"};
        		c = resolver.query(SettingsContract.CONTENT_URI, cols, "_id=" + row, null, null);
        		// The blob is cast straight to SettingsStorageHandler. A different class lands in
        		// the catch below and yields null.
        		if (c.moveToFirst()) {
        			SettingsStorageHandler handler = (SettingsStorageHandler) ds.deserialize(c.getBlob(0));
        			if (Z7Logger.isLoggable(Level.FINEST)) {
        				Z7Logger.log(Level.FINEST, "ANPersistenceCore", "Return setting " + handler);
        			}
        			record = handler;
        		}
				break;
			default:
				break;

			}
		} 
		catch (Exception e) 
		{
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.logThrown(Level.WARNING, "ANPersistenceCore", "getRecord ignored for row " + row + buildStoreName(storeType, accountId), e);
			}
			record = null;
		}
		finally 
		{
			if (c != null) {
				c.close();
			}
		}

		return record;
	}

	@Override
	public boolean deleteItem(int row) {

		// Types 3, 4, 13, 16 and 17 delete by _id through an appended URI. Type 19 deletes nothing
		// and returns false. Type 20 goes through the feed provider, and every other type throws.
		int del = 0;
		Uri u = null;
		switch (storeType) {
		case 3:
		case 4:
		case 13:
		case 16:
		case 17:
			u = ContentUris.withAppendedId(getContentUri(), row);
			break;
		case 19:
			//-- do not delete feeds passively.
			break;
		case 20:
			Cursor c = null;
			int feedId = -1;
			try {
				// The item's channel is looked up first because the feed provider deletes by item
				// and channel together.
				c = resolver.query(getContentUri(), new String[] {"channel_id"}, "_id=" + row, null, null);
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					feedId = c.getInt(0);
				}
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}
			}
			int count = 0;
			// Only a positive channel id triggers the delete, so a missing row or channel 0
			// returns false.
			if (feedId > 0) {
				count = FeedDataStore.getFeedProvider().deleteItemById(row, feedId);				
			}
			return count != 0;
        	default:
        		if (Z7Logger.isLoggable(Level.WARNING)) 
        		{
    				Z7Logger.log(Level.WARNING, "ANPersistenceCore", "removeRecord ignored for row " + row);
    			}
        		throw new IllegalArgumentException("this is not supported anymore.");
		}

		if (u != null) {
			del = resolver.delete(u, null, null);
		}

		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "ANPersistenceCore", "Record removed :" + del + " at row " + row + " at store " + storeName);
		}
		//-- if rec was deleted ok
		return del == 0? false:true;
	}

	String formatRecipientsAt(final MailMessage msg, final int type) {
		StringBuffer b = new StringBuffer();
		final int size = msg.getRecipientCountOf(type);
		Rfc822Tokenizer t = new Rfc822Tokenizer();
		for (int i = 0; i < size; i++) {
			MailAddress addr = msg.getRecipientAt(type, i);
			if (i < size - 1) {
				b.append(t.terminateToken(formatAddress(addr)));
			} else {
				b.append(formatAddress(addr));
			}
		}
		return b.toString();
	}

	/**
	 * Same format as formatRecipientsAt but across all recipients, whatever their type.
	 * messageToValues writes this into the reply_to column.
	 */
	String formatAllRecipients(final MailMessage msg) {
		StringBuilder b = new StringBuilder();
        Rfc822Tokenizer t = new Rfc822Tokenizer();
        int recipientCount = msg.getRecipientCount();
        for (int i = 0; i < recipientCount; i++) {
        	MailAddress addr = msg.getRecipient(i);
        	if (i < recipientCount - 1) {
        		b.append(t.terminateToken(formatAddress(addr)));
        	} else {
        		b.append(formatAddress(addr));
        	}
        }
        return b.toString();
	}

	String formatAddress(MailAddress adr) {
		String personal = adr.getDisplayName();
		if (!TextUtils.isEmpty(personal)) {
			//-- strip surrounding quotes
            personal = personal.trim();
            if (personal.length() > 1 && personal.startsWith("\"") && personal.endsWith("\"")) {
                personal = personal.substring(1, personal.length() - 1).trim();
            }
		}
		String address = adr.getAddress();
		if (address != null) {
			address = address.trim();
			if (address.equals(personal)) {
				personal = null;
			}
		}
		String str;
		if (TextUtils.isEmpty((new Rfc822Token(personal, address, null)).getName())) {
			str = new Rfc822Token(personal, address, null).getAddress();
		}
		else {
			str = new Rfc822Token(personal, address, null).toString();
		}
		return str;
	}

	@Override
	public int[] getItemIds() {
		return queryRecordIds(null);
	}

	/**
	 * A null selection is replaced by this store's default scope for types 1 and 4 only. Any other
	 * type lists every row of its table; the settings types 5, 17 and 18 share one table and so
	 * list all settings rows. Any failure returns an empty array.
	 */
	public int[] queryRecordIds(String where) {
		Cursor c = null;
		int[] ids = null;

		if (where == null) {
			switch (storeType) {
			case 1:
				where = "account_id=" + accountId;
				break;
			case 4:
				//-- account id in the low byte, content id in the two bytes above it
				int nAccountId = accountId & 0xFF;
				// Same packing as in writeItem: the low byte is the account and the next two bytes
				// are the content id.
				int folderId = (accountId & 0xFFFF00) >> 8;
				where = "content_id=" + folderId + " AND account_id=" + nAccountId;
				break;
				
			case 5:
			case 17:
			case 18:
				break;
			default:
				break;
			}
		}
		try {
			c = resolver.query(getContentUri(), new String[] {"_id"}, where, null, null);
			// The array is sized from the cursor count and filled in cursor order.
			ids = new int[c.getCount()];
			c.moveToFirst();
			int i = 0;
			while (!c.isAfterLast()) {
				ids[i] = c.getInt(0);
				c.moveToNext();
				i++;
			}
		} catch (Exception e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE, "ANPersistenceCore", "getRecordIds()", e);
			}
			ids = new int[0];
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ids;
	}

	/**
	 * Only sync map stores remove rows, namely every row for the packed content and account ids. A
	 * delete failure is logged and not rethrown, and other types only log.
	 */
	@Override
	void close2() {
		switch (this.storeType) {
			case 4:
				int nAccountId = accountId & 0xFF;
				int folderId = (accountId & 0xFFFF00) >> 8;
				String where = "content_id=" + folderId + " AND account_id=" + nAccountId;
					try {
						resolver.delete(getContentUri(), where, null);
					} catch (Exception e) {
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.logThrown(Level.SEVERE, "ANPersistenceCore", "destroyStore()", e);
						}
					}
				break;
			default:
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "ANPersistenceCore", "not in use. destroyStore()");
				}
				break;
		}
	}
	
	/**
	 * Only keys the message carries produce columns, so values is a partial row fit for both
	 * insert and update. is2 marks an HTML content type, which sends the body to html_body instead
	 * of body.
	 */
	ContentValues messageToValues(MailMessage msg) {
		ContentValues values = new ContentValues();
		boolean is2 = false;
		if (msg.hasContentType()) {
			is2 = msg.getContentType().equals("text/html");
		}
		boolean missingR2 = false;
		if (msg.hasAvailableContentTypes()) {
			missingR2 = msg.hasAvailableContentType("text/html");
			// missing_html_body is set to 1 as a flag here. A later KEY_BODY_INFO entry for an
			// HTML body overwrites it with a byte count.
			if (missingR2 && !is2) {
				//-- html body is available but was not synced
				values.put("missing_html_body", 1);
			}
		}
		
		IntArrayMap custom = null;
		int[] keys = msg.getKeys();
		for (int key : keys) {
			// For a meeting request with exceptions, the first exception's map replaces the
			// request when reading the meeting state, and -1 is used when the state is absent. The
			// full meeting map still goes into the custom blob.
			if (key == ResultCodes.KEY_MEETING_REQUEST) {
				IntArrayMap cal = msg.getIntMap(ResultCodes.KEY_MEETING_REQUEST);
				if (cal.containsKey(ResultCodes.KEY_EXCEPTIONS)) {
					List<IntArrayMap> exception = cal.getList(ResultCodes.KEY_EXCEPTIONS);
					if (!exception.isEmpty()) {
						cal = exception.get(0);
						if (Z7Logger.isLoggable(Level.WARNING)) {
							Z7Logger.log(Level.WARNING, "ANPersistenceCore", "Calendar Exception found, but nothing is done yet." + cal);
						}
					}
				}
				int meetState = cal.getInt(ResultCodes.KEY_MEETING_STATE, -1);
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "ANPersistenceCore", "--------> Meeting State:" + meetState);
				}
				values.put("meet_state", meetState);
				if (custom == null) {
					custom = new IntArrayMap();
				}
				custom.put(key, msg.get(key));
			}
			else if (key == ResultCodes.KEY_FROM) {
				values.put("_from", formatAddress(msg.getSender()));
			}
			else if (key == ResultCodes.KEY_SUBJECT) {
				values.put("subject", msg.getSubject());
			}
			else if (key == ResultCodes.KEY_BODY) {
				if (is2) {
					values.put("html_body", msg.getBody());
				}
				else {
					values.put("body", msg.getBody());
				}
			}
			else if (key == ResultCodes.KEY_FOLDER_ID) {
				values.put("folder_id", msg.getInt(ResultCodes.KEY_FOLDER_ID, 0));
			}
			else if (key == ResultCodes.KEY_TO) {
				values.put("_to", formatRecipientsAt(msg, 0));
			}
			else if (key == ResultCodes.KEY_CC) {
				values.put("cc", formatRecipientsAt(msg, 1));
			}
			else if (key == ResultCodes.KEY_BCC) {
				values.put("bcc", formatRecipientsAt(msg, 2));
			}
			else if (key == ResultCodes.KEY_DELIVERY_TIME) {
				values.put("delivery_time", msg.getDeliveryTime().getTime());
			}
			else if (key == ResultCodes.KEY_UNREAD) {
				values.put("is_unread", msg.isUnread());
			}
			else if (key == ResultCodes.KEY_ORIGINAL_ID) {
				values.put("org_id", msg.getOriginalMsgId());
			}
			else if (key == ResultCodes.KEY_ORIGINAL_ACTION) {
				values.put("org_action", msg.getOriginalMsgAction());
			}
			else if (key == ResultCodes.KEY_IMPORTANCE) {
				values.put("importance", msg.getImportance());
			}
			else if (key == ResultCodes.KEY_FOLLOWUP_STATUS) {
				values.put("followup_status", msg.getMsgFlags());
			}
			else if (key == ResultCodes.KEY_RECEIPT_PENDING) {
				values.put("is_receipt_pending", msg.isDraft());
			}
			else if (key == ResultCodes.KEY_OMIT_RECEIPT) {
				values.put("is_omit_receipt", msg.isDeleted());
			}
			else if (key == ResultCodes.KEY_CONTENT_TYPE) {
				values.put("message_content_type", msg.getContentType());
			}
			else if (key == ResultCodes.KEY_REPLY_TO) {
				values.put("reply_to", formatAllRecipients(msg));
			}
			else if (key == ResultCodes.KEY_SENT) {
				//-- not stored
			}
			else if (key == ResultCodes.KEY_UNKNOWN_ENCODING) {
				values.put("unk_encoding", msg.getBoolean(ResultCodes.KEY_UNKNOWN_ENCODING, false));
			}
			else if (key == ResultCodes.KEY_NATIVE_EMAIL_ID) {
				values.put("pr_userdata_native_email_id", ByteUtil.encode(msg.getBytes(ResultCodes.KEY_NATIVE_EMAIL_ID)));
			}
			else if (key >= ResultCodes.KEY_FIRST_MAIL_KEY) {
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "ANPersistenceCore", "key not found: "+ key + "," + msg.get(key));
				}
				
				if (custom == null) {
					custom = new IntArrayMap();
				}
				custom.put(key, msg.get(key));
				
				if (key == ResultCodes.KEY_BODY_INFO) {
					// Missing size is the full size, or the estimate when the full size is 0,
					// minus two bytes per body character. A full size of 10000 with a
					// 3000-character body gives 10000 − 6000 = 4000, and a long body can make the
					// result negative.
					PartialSyncDataInfo out = msg.getBodyInfo();
					int missingBodyBytes = 0;
					if (out.getFullSize() != 0) {
						missingBodyBytes = out.getFullSize();
					}
					else {
						missingBodyBytes = out.getEstSize();
					}
					String body = msg.getBody();
					int orgBodyBytes = (body == null) ? 0 : body.length()*2;
					missingBodyBytes = missingBodyBytes - orgBodyBytes;
					if (Z7Logger.isLoggable(Level.FINEST)) {
						Z7Logger.log(Level.FINEST, "ANPersistenceCore", "missing body size set:" + missingBodyBytes);
					}
					if (is2) {
						values.put("missing_html_body", missingBodyBytes);
					}
					else {
						values.put("missing_body", missingBodyBytes);
					}
				}
			}
		}
		//-- set remaining props
		if (custom != null) {
			try {
				// If serialization fails, the error is logged and bb stays unset while the other
				// columns are still written.
				values.put("bb", MatrixReader.serialize((Object) custom));
			} catch (Exception e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.logThrown(Level.SEVERE, "ANPersistenceCore", "Serialzie error ", e);
				}
			}
		}
		return values;
	}
	
	/**
	 * Strings, ttl and isNew are always written. Dates are stored as epoch milliseconds only when
	 * set, categories are joined with commas, and _id is included only when the feed carries
	 * KEY_RECORD_ID. loadRecord type 19 reads the same columns.
	 */
	ContentValues feedToValues(EventRecord feed) {
		ContentValues values = new ContentValues();
		values.put("title", feed.getName());
		values.put("feedLink", feed.getFeedLink());
		values.put("link", feed.getLink());
		values.put("description", feed.getDescription());
		values.put("language", feed.getLanguage());
		values.put("copyright", feed.getCopyright());

		values.put("image_url", feed.getImageUrl());
		values.put("ttl", feed.getTtl());
		int feedId = -1;
		if (feed.containsKey(ResultCodes.KEY_RECORD_ID)) {
			feedId = feed.getInt(ResultCodes.KEY_RECORD_ID, -1);
			values.put("_id", feedId);
		}
		if (feed.getStartTime() != null) {
			values.put("pubDate", feed.getStartTime().getTime());
		}
		if (feed.getLastBuildDate() != null) {
			values.put("lastBuildDate", feed.getLastBuildDate().getTime());
		}
		
		if (feed.getCategories() != null) {
			values.put("category", CommonUtils.joinStrings(feed.getCategories(), ","));
		}
		if (feed.getSubDate() != null) {
			values.put("subDate", feed.getSubDate().getTime());
		}
		values.put("isNew", feed.isNew());
		return values;
	}
	
	/**
	 * Profile fields are reused for feed items: email goes to link, level to channel_id and
	 * birthday to pubDate, matching loadRecord type 20. The unread state is not written here.
	 */
	ContentValues feedItemToValues(Profile item) {
		ContentValues values = new ContentValues();
		values.put("title", item.getTitle());
		values.put("description", item.getDescription());
		values.put("link", item.getEmail());
		values.put("image_url", item.getImageUrl());
		values.put("channel_id", item.getLevel());
		
		int itemId = -1;
		if (item.containsKey(ResultCodes.KEY_RECORD_ID)) {
			itemId = item.getInt(ResultCodes.KEY_RECORD_ID, -1);
			values.put("_id", itemId);
		}
		if (item.getCategories() != null) {
			values.put("category", CommonUtils.joinStrings(item.getCategories(), ","));
		}
		if (item.getBirthday() != null) {
			values.put("pubDate", item.getBirthday().getTime());
		}
		return values;
	}
}
