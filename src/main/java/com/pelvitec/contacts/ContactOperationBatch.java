/*
 * Builds an ordered list of ContentProviderOperation objects that write raw contacts and their
 * data rows to the contacts provider during a sync. addRawContact queues a raw contact insert and
 * remembers its position. The add and set methods then queue data rows that either update an
 * existing row by id, insert under a known raw contact id, or insert under a back reference to
 * that remembered position. setContactEvent and addRelations query the provider at once through
 * the owner's content resolver to decide which rows to delete or add. Every operation goes through
 * addOperation, so count tracks the list position of the next operation.
 */
package com.pelvitec.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.collection.IntArrayMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

/**
 * List of operation which stores back reference indexes too.
 *
 */
class ContactOperationBatch extends ArrayList{

    /**
     * Syncer whose content resolver is queried directly and which is handed to each
     * OperationBuilder.
     */
    final ContactSyncer owner;
    
	/**
	 * Number of operations queued through addOperation; before each add it equals the index the
	 * new operation will take, which is what back references rely on.
	 */
	private int count = 0;
	/**
	 * Batch index of the latest raw contact insert, used as the back reference for inserts that
	 * have no raw id; it stays -1 until addRawContact runs.
	 */
	private int rawContactIndex = -1;
	//List to store back references indexes
	private int[] rawIndexes = new int[5];
	//number of back references actually used.
	private int rawIndexCount = 0;
	/**
	 * Account whose name and type tag raw contact inserts; may be null.
	 */
	private Account account;
	
	private ContentProviderResult[] results;
	
	public ContactOperationBatch(ContactSyncer iOwner,Account account) {
	    owner = iOwner;
		results = null;
		this.account = account;   
	}

	/**
	 * Adds the sync adapter flag to the URI and, when an account is set, its name and type, so the
	 * provider files the new raw contact under that account.
	 */
	private Uri addAccountParams(Uri uri) {
		if (this.account != null) {
			return uri.buildUpon().
				   appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, this.account.name).
				   appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, this.account.type).
				   appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,"true").build();
		} else {
			return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,"true").build();
		}
	}

	/**
	 * Single entry point for queuing; it returns true every time, as List.add does, so add can
	 * delegate to it.
	 */
	public boolean addOperation(ContentProviderOperation operation) {
		super.add(operation);
		++count;
		return true;
	}
	
	/**
	 * Routes List.add through addOperation so count stays in step; any object that is not a
	 * ContentProviderOperation fails the cast with ClassCastException.
	 */
	@Override
	public boolean add(Object object) {
		return this.addOperation((ContentProviderOperation) object);
	}

	/**
	 * Queues an empty raw contact insert and takes its index from count before adding it: with
	 * three operations already queued, the insert lands at index 3 and later data inserts with
	 * rawId -1 reference result 3.
	 */
	public void addRawContact(){
		Uri URI = addAccountParams(RawContacts.CONTENT_URI);
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(URI);
		ContentValues contentValues = new ContentValues();
		builder.withValues(contentValues);
		this.rawContactIndex = count;
		//save the back reference index for future use
		if (rawIndexCount == rawIndexes.length) {
			rawIndexes = Arrays.copyOf(rawIndexes, rawIndexes.length * 2);
		}
		this.rawIndexes[rawIndexCount++] = count;

		addOperation(builder.build());
		if(Z7Logger.isLoggable(Level.FINEST))
		Z7Logger.log(Level.FINEST, "ContactManagerCore", "created new contact entry. "+count);
	}

	/**
	 * A kindId above -1 names an existing Data row, which is updated in place by id without
	 * setting its raw contact or mime type; otherwise an insert is built.
	 */
	public OperationBuilder dataBuilder(long rawId, long kindId, String dataKind, int dataType, String dataLabel) {
		OperationBuilder builder;

		// If the data row already exists, use regular update
		if (kindId > -1) {
			Uri targetUri = Data.CONTENT_URI;
			targetUri = ContentUris.withAppendedId(targetUri, kindId);

			builder = new OperationBuilder(owner,ContentProviderOperation.newUpdate(ContactSyncer.toSyncAdapterUri(targetUri)));
			return builder;
		}else{
		//add as new 
			return insertBuilder(rawId, dataKind);
		}
		
	}

	private OperationBuilder typedBuilder(long rawId, long kindId, String dataKind, int dataType) {
		return dataBuilder(rawId, kindId, dataKind, dataType, null);
	}

	private OperationBuilder typedBuilderNoIndex(long rawId, long kindId, String dataKind) {
		return dataBuilder(rawId, kindId, dataKind, -1, null);
	}    

	/**
	 * A rawId above -1 is written directly as the raw contact id; -1 or below binds the row to the
	 * insert made by the most recent addRawContact call.
	 */
	private OperationBuilder insertBuilder(long rawId, String dataKind) {
		//this is valid only if only one all the new rawcontact are added first and then data values are added
		int referenceId = rawContactIndex;
		if (rawId > -1) {
			referenceId = (int)rawId;
		}
		OperationBuilder builder = new OperationBuilder(owner,
				ContentProviderOperation.newInsert(ContactSyncer.toSyncAdapterUri(Data.CONTENT_URI)));
		// Only a contact that is new in this batch is linked by back reference.
		if (rawId <= -1) {
			builder.withBackReference(Data.RAW_CONTACT_ID, referenceId);
		} else {
			builder.withValue(Data.RAW_CONTACT_ID, referenceId);
		}
		builder.withValue(Data.MIMETYPE, dataKind);
		return builder;
	}    

	/**
	 * With a kindId the existing membership row is repointed to the new group; otherwise a new
	 * membership row is inserted.
	 */
	public void addGroupMembership(long rawId, long kindId, Long groupId) {
		OperationBuilder builder = dataBuilder(rawId, kindId, GroupMembership.CONTENT_ITEM_TYPE, -1, null);
		builder.withValue(GroupMembership.GROUP_ROW_ID, groupId);
	    addOperation(builder.build());
	}   

	/**
	 * Reconciles one event type for a contact. For an existing raw contact with a date, a provider
	 * query checks for a row with that type and date; if one exists, nothing is queued. Otherwise
	 * the other rows of that type are deleted and the date is written, while a null date deletes
	 * every row of that type and writes nothing. The query sees only what the provider holds now,
	 * not operations still waiting in this batch.
	 */
	public void setContactEvent(long rawId, long kindId, int eventType, String eventDate) {

	    //search for existing event data, compare   	
        
		boolean exists= false;
		  if (rawId > -1 && eventDate != null) {
	            String selection = ContactsContract.Data.RAW_CONTACT_ID + "=" + rawId + " AND " +
	                ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE  + "' AND " +
	                ContactsContract.CommonDataKinds.Event.TYPE + "=" + eventType +
	                " AND " + ContactsContract.Data.DATA1  + "=?";

	            Cursor c = null;
	            try {
	                c= this.owner.contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ ContactsContract.Data._ID }, selection,
                                    new String[] { eventDate }, null); 
	                //should be greater than 0 
	                exists = (c != null) && (c.getCount() != 0);
	            } finally {
	                if (c != null) {
	                    c.close();
	                }
	            }
	        }
		  //if not exist , add
	        if(!exists || eventDate == null){
	        	
	   			//assume that event date is already present and remove the events, keeping a row that is updated in place.
	        	//use the rawcontact id to remove
				if (rawId > -1) {
					Uri targetUri = Data.CONTENT_URI;
					targetUri = ContactSyncer.toSyncAdapterDeleteUri(targetUri, true);

					String where = Data.RAW_CONTACT_ID + "=" + rawId + 
					 " AND " + Data.MIMETYPE + "='" + Event.CONTENT_ITEM_TYPE + 
					 "' AND " + Event.TYPE + "=" + eventType;
					// Excludes the row being updated so the delete queued first cannot remove it:
					// rawId 42, kindId 7 and a new date delete every other event of that type on
					// contact 42, then update row 7.
					if (eventDate != null && kindId > -1) {
						where += " AND " + Data._ID + "!=" + kindId;
					}
					ContentProviderOperation.Builder operation = ContentProviderOperation.newDelete(targetUri).
							withSelection(where, null);
					addOperation(operation.build());
				}
				//Add new values.
				if (eventDate != null) {
					OperationBuilder builder = typedBuilder(rawId, kindId,            
							Event.CONTENT_ITEM_TYPE, eventType);
					builder.withValue(Event.START_DATE, eventDate);
					builder.withValue(Event.TYPE, eventType);
		    		addOperation(builder.build());
				}
	        }
	}

	/**
	 * Uses no type index; every name part is set, with null parts written as null, while the
	 * display name is set only when it has non-blank text.
	 */
	public void addStructuredName(long rawId, long kindId, String prefix, String first, String last, String middle, String suffix, String displayName) {
		OperationBuilder builder = typedBuilderNoIndex(rawId, kindId, StructuredName.CONTENT_ITEM_TYPE);
		builder.withValue(StructuredName.GIVEN_NAME, first);
		builder.withValue(StructuredName.FAMILY_NAME, last);
		builder.withValue(StructuredName.MIDDLE_NAME, middle);
		builder.withValue(StructuredName.SUFFIX, suffix);
		builder.withValue(StructuredName.PREFIX, prefix);
		if (displayName != null && displayName.trim().length() > 0) {
			builder.withValue(StructuredName.DISPLAY_NAME, displayName);
		}
		addOperation(builder.build());
	}

	public void addPhoto(long rawId, long kindId, byte[] photo) {
			OperationBuilder builder = typedBuilderNoIndex(rawId, kindId, Photo.CONTENT_ITEM_TYPE);
			builder.withValue(Photo.PHOTO, photo);
			addOperation(builder.build());
	}

	public void addPhone(long rawId, long kindId, int phoneType, String phoneno) {
			OperationBuilder builder = typedBuilder(rawId, kindId, Phone.CONTENT_ITEM_TYPE, phoneType); 
			ContentValues contentValues = builder.values;
			builder.withValue(Phone.TYPE, phoneType);
			builder.withValue(Phone.NUMBER, phoneno);
			    addOperation(builder.build());
		
	}

	public void addEmail(long rawId, long kindId, int emailType, String emailAddress) {
			//Add or update item
			OperationBuilder builder = typedBuilder(rawId, kindId, Email.CONTENT_ITEM_TYPE, emailType);
			builder.withValue(Email.TYPE, emailType);
			builder.withValue(Email.DATA, emailAddress);
		    addOperation(builder.build());
	}

	public void addWebsite(long rawId, long kindId, int websiteType, String website) {
			OperationBuilder builder = typedBuilder(rawId, kindId, Website.CONTENT_ITEM_TYPE, websiteType);
			ContentValues contentValues = builder.values;
			builder.withValue(Website.TYPE, websiteType);
			builder.withValue(Website.URL, website);
			addOperation(builder.build());	
	}
 
	public void addIm(long rawId, long kindId, int imType, int imProtocol, String screenName) {
		    OperationBuilder builder = typedBuilderNoIndex(rawId, kindId,Im.CONTENT_ITEM_TYPE);
			// A negative protocol leaves the protocol column unset.
			if(imProtocol >= 0)
		    builder.withValue(Im.PROTOCOL,imProtocol);
			builder.withValue(Im.TYPE, imType);
			builder.withValue(Im.DATA, screenName);  //Data is the screen name
		    addOperation(builder.build());
	}
	
	
	/**
	 * Reconciles one relation type against the given names. For an existing raw contact, each
	 * stored row whose name is in the list is kept and that name is removed from the list, which
	 * changes the caller's list in place; a row with no match is queued for delete by its _id. The
	 * names left are then added, skipping blank ones. Example: with stored rows Ann and Bob and
	 * the list [Bob, Cy], Ann's row is deleted, Bob's is kept, and only Cy is added.
	 */
	public void addRelations(long rawId, long kindId, int relationType, List relations) {
		int match=0;
		boolean found=false;
	   	if(rawId > -1){
	   		Cursor c = null;
			try {
				c = this.owner.contentResolver
						.query(android.provider.ContactsContract.Data.CONTENT_URI,
								new String[] { android.provider.ContactsContract.Data._ID, android.provider.ContactsContract.CommonDataKinds.Relation.DATA1},
								android.provider.ContactsContract.Data.RAW_CONTACT_ID
										+ "=" + rawId + " AND "
										+ android.provider.ContactsContract.Data.MIMETYPE
										+ "='"
										+ android.provider.ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE
										+ "' AND "
										+ android.provider.ContactsContract.CommonDataKinds.Relation.TYPE
										+ "=" + relationType, null,
								null);

				if (c != null && c.moveToFirst()) {
					// match the name
					do {
						String name = c.getString(1);
						found=false;
						for (match = 0; match < relations.size(); ++match) {
							String relation = (String) relations.get(match);
							// Only one list entry is consumed per row, so two stored rows with the
							// same name and a single matching entry keep the first row and delete
							// the second.
							if (relation.equals(name)) {
								relations.remove(match);
								found = true;
								break; // name found. don't delete
							}
						}
						//if not found, delete the record.
						if (!found) {
							//delete this match, use _id
							Uri targetUri = Data.CONTENT_URI;
							targetUri = ContactSyncer.toSyncAdapterDeleteUri(targetUri, true);
							String where = Data._ID+"="+ c.getLong(0);
							ContentProviderOperation.Builder operation = ContentProviderOperation.newDelete(targetUri).withSelection(where, null);
							addOperation(operation.build());
						}
					} while (c.moveToNext());
				}

			} finally {
				if (c != null)
					c.close();
			}
	 	}

	   	//what is left is new record.
	   	for(String name : (List<String>) relations){
	   		if (name.trim().length() > 0) {
				//Add or update item
	   			OperationBuilder builder = typedBuilder(rawId, kindId,
						Relation.CONTENT_ITEM_TYPE, relationType);
				builder.withValue(Relation.TYPE, relationType);
				builder.withValue(Relation.DATA, name);
		        addOperation(builder.build());
	   		}
	   	}

	}

	/**
	 * Blank nicknames are skipped; the default nickname type is written every time.
	 */
	public void addNickname(long rawId, long kindId, String nickname) {
		if (TextUtils.isEmpty(nickname.trim())) {
			if(Z7Logger.isLoggable(Level.FINEST))
			Z7Logger.log(Level.FINEST, "ContactManagerCore", "nickname empty. skip.");
			return;
		}
			OperationBuilder builder = typedBuilder(rawId, kindId, Nickname.CONTENT_ITEM_TYPE, Nickname.TYPE_DEFAULT);
			ContentValues contentValues = builder.values;
			builder.withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT);
			builder.withValue(Nickname.NAME, nickname);
		    addOperation(builder.build());

	}

	/**
	 * Reads map keys 0 and 2 to 6 as PO box, street, city, state, postcode and country. The row is
	 * queued only when street, city, state, postcode or country has non-blank text, so a PO box
	 * alone is dropped and any existing row is left as it is.
	 */
	public void addPostalAddress(long rawId, long kindId, int addrType, IntArrayMap address) {
	
		OperationBuilder builder = typedBuilder(rawId, kindId,
				StructuredPostal.CONTENT_ITEM_TYPE, addrType);
		String street=null;
		String city=null;
		String state=null;
		String country=null;
		String postcode=null;
		String poBox = null;
		boolean hasValue = false;
		// Validate the address contains some data and then only add else
		// skip
		if (address.size() > 0) {
			city = (String)address.getValue(3);
			country = (String)address.getValue(6);
			postcode = (String)address.getValue(5);
			state = (String)address.getValue(4);
			street = (String)address.getValue(2);
			poBox = (String)address.getValue(0);
			hasValue = (city != null && city.trim().length() > 0)
					|| (country != null && country.trim().length() > 0)
					|| (postcode != null && postcode.trim().length() > 0)
					|| (state != null && state.trim().length() > 0)
					|| (street != null && street.trim().length() > 0);
		}

		if (hasValue) {
			builder.withValue(StructuredPostal.TYPE, addrType);
			builder.withValue(StructuredPostal.CITY, city);
			builder.withValue(StructuredPostal.STREET, street);
			builder.withValue(StructuredPostal.COUNTRY, country);
			builder.withValue(StructuredPostal.POSTCODE, postcode);
			builder.withValue(StructuredPostal.REGION, state);
			builder.withValue(StructuredPostal.POBOX, poBox);

			addOperation(builder.build());
		}
	}

	/**
	 * Type is written every time, but the other fields only when CommonUtils.isNullOrEmpty rejects
	 * them as null or empty, so on an update empty arguments leave the stored values unchanged.
	 */
	public void addOrganization(long rawId, long kindId, int orgType,
			String orgName, String title, String department, String phoneticName,
			String officeLocation) {
		OperationBuilder builder = typedBuilder(rawId, kindId,
				Organization.CONTENT_ITEM_TYPE, orgType);
		ContentValues contentValues = builder.values;

			builder.withValue(Organization.TYPE, orgType);
		if (!CommonUtils.isNullOrEmpty(orgName)) {
			builder.withValue(Organization.COMPANY, orgName);
		}
		if (!CommonUtils.isNullOrEmpty(title)) {
			builder.withValue(Organization.TITLE, title);
		}
		if (!CommonUtils.isNullOrEmpty(department)) {
			builder.withValue(Organization.DEPARTMENT, department);
		}
		if (!CommonUtils.isNullOrEmpty(phoneticName)) {
			builder.withValue(Organization.PHONETIC_NAME, phoneticName);
		}
		if (!CommonUtils.isNullOrEmpty(officeLocation)) {
			builder.withValue(Organization.OFFICE_LOCATION, officeLocation);
		}
			addOperation(builder.build());

	}   

	/**
	 * Windows line breaks become \n, and a null or all-whitespace note queues nothing: "\r\n  "
	 * becomes "\n  ", the scan reaches the end, and the method returns.
	 */
	public void addNote(long rawId, long kindId, String note) {
				//only add
			OperationBuilder builder = typedBuilder(rawId, kindId, Note.CONTENT_ITEM_TYPE, -1);
			ContentValues contentValues = builder.values;
			// skip notes that consist only of whitespace
			if (note != null) {
				String tNote = note.replaceAll("\r\n", "\n");
				int ii = 0;
				int nn = tNote.length();
				while (ii < nn && Character.isWhitespace(tNote.charAt(ii))) {
					ii++;
				}
				if (ii != nn)
					builder.withValue(Note.NOTE, tNote);
				else return;
			  		addOperation(builder.build());
		}    	
	}
}
