package com.pelvitec.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.SearchContract;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.eas.account.GalSearchTask;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.AccountCache;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.ContactSyncStore;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.util.BlobCodec;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contact.ContactBuilder;
import com.pelvitec.contact.ContactRecord;
import com.pelvitec.contact.PairList;
import com.pelvitec.contact.ParamField;
import com.pelvitec.contact.ParameterSet;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportPacketHeader;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * Keeps the sync ContactRecord form of contacts in Android's contacts provider (one raw contact
 * per record, written through ContactOperationBatch as the account's sync adapter), and the
 * results of contact searches (content 261, or a GAL search) in the provider's search table.
 * <p>
 * Record fields: 0 display name, 1 name parts (0 last, 1 first, 2 middle, 3 title, 4 suffix),
 * 3 nickname, 4 phones, 5 emails, 6 job title, 7 company (0 name, 1 department), 8 addresses
 * (2 street, 3 city, 4 state, 5 zip, 6 country), 9 web pages, 13 note, 14 birthday,
 * 15 anniversary, 22 IM addresses; list fields hold (ParamField with tags under 0, value) pairs.
 */
public class ContactSyncer
    implements StreamHandler
{
  private static final String TAG = "ContactManagerCore";

  final ContentResolver contentResolver;
  private final Context context;
  private final TaskScheduler scheduler;
  private final AccountCache accounts;

  /** Set by performSync when the sweep failed; SyncTaskRunnable then skips finishSync. */
  boolean syncFailed = false;

  private volatile boolean searching = false;

  public ContactSyncer(Context context, TaskScheduler scheduler, AccountCache accounts) {
    this.context = context;
    this.scheduler = scheduler;
    this.accounts = accounts;
    this.contentResolver = context.getContentResolver();
  }

  // ---- URIs

  public static Uri toSyncAdapterUri(Uri uri) {
    return toSyncAdapterUri(uri, false);
  }

  /**
   * markDirty false: the change comes from the sync adapter and leaves the DIRTY flag alone;
   * true: a plain URI, so the provider marks the row dirty for the next upload.
   */
  public static Uri toSyncAdapterUri(Uri uri, boolean markDirty) {
    return markDirty ? uri
        : uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
  }

  /**
   * permanent true removes rows at once (sync adapter); false only flags them DELETED.
   */
  public static Uri toSyncAdapterDeleteUri(Uri uri, boolean permanent) {
    return toSyncAdapterUri(uri, !permanent);
  }

  // ---- tags of typed fields

  private static final String[][] PHONE_TAGS = { null, { "HOME", "VOICE" }, { "CELL" }, { "WORK", "VOICE" },
      { "WORK", "FAX" }, { "HOME", "FAX" }, { "PAGER" }, { "VOICE" }, null, { "CAR" }, null, null, null, null,
      { "RADIO" } };

  /**
   * Tags of a phone of the given Phone.TYPE_* value.
   */
  public static List<String> getTags(int phoneType) {
    String[] tags = phoneType >= 0 && phoneType < PHONE_TAGS.length ? PHONE_TAGS[phoneType] : null;
    return new ArrayList<String>(Arrays.asList(tags != null ? tags : PHONE_TAGS[Phone.TYPE_OTHER]));
  }

  /**
   * The Phone.TYPE_* value of a phone's tags (the inverse of getTags).
   */
  public static int getFieldType(List tags) {
    if (tags == null)
      return Phone.TYPE_OTHER;
    boolean home = tags.contains("HOME"), work = tags.contains("WORK"), fax = tags.contains("FAX");
    if (tags.contains("CELL"))
      return Phone.TYPE_MOBILE;
    if (tags.contains("PAGER"))
      return Phone.TYPE_PAGER;
    if (tags.contains("CAR"))
      return Phone.TYPE_CAR;
    if (tags.contains("RADIO"))
      return Phone.TYPE_RADIO;
    if (fax)
      return work ? Phone.TYPE_FAX_WORK : Phone.TYPE_FAX_HOME;
    return home ? Phone.TYPE_HOME : work ? Phone.TYPE_WORK : Phone.TYPE_OTHER;
  }

  /**
   * Tags of an address of the given StructuredPostal.TYPE_* value.
   */
  public static List<String> getAddressTags(int type) {
    List<String> tags = new ArrayList<String>();
    if (type == StructuredPostal.TYPE_HOME)
      tags.add("HOME");
    else if (type == StructuredPostal.TYPE_WORK)
      tags.add("WORK");
    return tags;
  }

  /**
   * Tags of a web page of the given Website.TYPE_* value.
   */
  public static List<String> getUrlTags(int type) {
    List<String> tags = new ArrayList<String>();
    if (type == Website.TYPE_WORK)
      tags.add("WORK");
    else if (type == Website.TYPE_HOME)
      tags.add("HOME");
    return tags;
  }

  public static List<String> createValues(int type) {
    return getUrlTags(type);
  }

  private static List tagsOf(Object paramField) {
    return paramField instanceof IntArrayMap ? ((IntArrayMap) paramField).getList(0) : null;
  }

  private static void appendTagged(ContactRecord rec, int field, List<String> tags, Object value) {
    ParamField param = new ParamField();
    param.storeValues(0, new ParameterSet(tags));
    rec.ensureEntries(field).appendPair(param, value);
  }

  // ---- ids

  /**
   * The raw contact id the record was read from or written to, -1 when none.
   */
  public static long toRawId(ContactRecord rec) {
    Object id = rec == null ? null : rec.get2(ResultCodes.KEY_RECORD_ID);
    return id instanceof Number ? ((Number) id).longValue() : -1;
  }

  // ---- reading

  public ContactRecord getContact(String rawId, int storeId) {
    long id = Long.parseLong(rawId);
    Cursor c = contentResolver.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2,
        Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10 },
        Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(id) }, null);
    if (c == null)
      return null;
    try {
      if (!c.moveToFirst())
        return null;
      ContactRecord rec = new ContactRecord();
      rec.put(ResultCodes.KEY_RECORD_ID, Long.valueOf(id));
      do {
        readRow(c, rec);
      } while (c.moveToNext());
      return rec;
    }
    finally {
      c.close();
    }
  }

  public ContactRecord loadContact(String rawId, int storeId) {
    return getContact(rawId, storeId);
  }

  private static void readRow(Cursor c, ContactRecord rec) {
    String mime = c.getString(0);
    if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
      rec.addValue(0, c.getString(1));
      IntArrayMap names = new IntArrayMap();
      names.put(0, c.getString(3)); // family
      names.put(1, c.getString(2)); // given
      names.put(2, c.getString(5)); // middle
      names.put(3, c.getString(4)); // prefix
      names.put(4, c.getString(6)); // suffix
      rec.addValue(1, names);
    }
    else if (Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
      rec.addValue(3, c.getString(1));
    }
    else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
      appendTagged(rec, 4, getTags(c.getInt(2)), c.getString(1));
    }
    else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
      appendTagged(rec, 5, new ArrayList<String>(), c.getString(1));
    }
    else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
      IntArrayMap work = new IntArrayMap();
      work.put(0, c.getString(1));
      work.put(1, c.getString(5));
      rec.addValue(7, work);
      rec.addValue(6, c.getString(4));
    }
    else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
      IntArrayMap address = new IntArrayMap();
      address.put(0, c.getString(5)); // pobox
      address.put(2, c.getString(4)); // street
      address.put(3, c.getString(7)); // city
      address.put(4, c.getString(8)); // region
      address.put(5, c.getString(9)); // postcode
      address.put(6, c.getString(10)); // country
      appendTagged(rec, 8, getAddressTags(c.getInt(2)), address);
    }
    else if (Website.CONTENT_ITEM_TYPE.equals(mime)) {
      appendTagged(rec, 9, getUrlTags(c.getInt(2)), c.getString(1));
    }
    else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
      rec.addValue(13, c.getString(1));
    }
    else if (Event.CONTENT_ITEM_TYPE.equals(mime)) {
      Date date = parseDate(c.getString(1));
      if (c.getInt(2) == Event.TYPE_BIRTHDAY)
        rec.addValue(14, date);
      else if (c.getInt(2) == Event.TYPE_ANNIVERSARY)
        rec.addValue(15, date);
    }
    else if (Im.CONTENT_ITEM_TYPE.equals(mime)) {
      appendTagged(rec, 22, new ArrayList<String>(), c.getString(1));
    }
  }

  private static SimpleDateFormat dateFormat() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format;
  }

  private static Date parseDate(String value) {
    try {
      return value == null ? null : dateFormat().parse(value);
    }
    catch (java.text.ParseException e) {
      return null;
    }
  }

  // ---- writing

  public ResultCode addContact(ContactRecord rec, int rawId, String[] outRawId, int storeId, Account2 account) {
    ContactOperationBatch batch = new ContactOperationBatch(this, account.getNativeAccount());
    batch.addRawContact();
    addFields(batch, -1, rec);
    try {
      android.content.ContentProviderResult[] results = contentResolver.applyBatch(ContactsContract.AUTHORITY, batch);
      long id = ContentUris.parseId(results[0].uri);
      rec.put(ResultCodes.KEY_RECORD_ID, Long.valueOf(id));
      outRawId[0] = String.valueOf(id);
      return ResultCode.CREATED;
    }
    catch (Exception e) {
      if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.logThrown(Level.SEVERE, TAG, "addContact failed", e);
      return ResultCode.FAILURE;
    }
  }

  /**
   * Replaces the data rows of the raw contact with the record's fields.
   */
  public ResultCode updateContact(ContactRecord rec, int rawId, int storeId, Account2 account, Object unused) {
    ContactOperationBatch batch = new ContactOperationBatch(this, account.getNativeAccount());
    batch.add(ContentProviderOperation.newDelete(toSyncAdapterDeleteUri(Data.CONTENT_URI, true))
        .withSelection(Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawId) }).build());
    addFields(batch, rawId, rec);
    try {
      contentResolver.applyBatch(ContactsContract.AUTHORITY, batch);
      rec.put(ResultCodes.KEY_RECORD_ID, Long.valueOf(rawId));
      return ResultCode.SUCCESS;
    }
    catch (Exception e) {
      if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.logThrown(Level.SEVERE, TAG, "updateContact failed", e);
      return ResultCode.FAILURE;
    }
  }

  private static String str(Object o) {
    return o == null ? null : o.toString();
  }

  private void addFields(ContactOperationBatch batch, long rawId, ContactRecord rec) {
    IntArrayMap names = rec.hasValue(1) ? (IntArrayMap) rec.getValue(1) : new IntArrayMap();
    batch.addStructuredName(rawId, -1, str(names.get2(3)), str(names.get2(1)), str(names.get2(0)),
        str(names.get2(2)), str(names.get2(4)), rec.hasValue(0) ? str(rec.getValue(0)) : null);
    if (rec.hasValue(3) && rec.getValue(3) != null)
      batch.addNickname(rawId, -1, str(rec.getValue(3)));
    List list = rec.getList(4);
    for (int i = 0; list != null && i + 1 < list.size(); i += 2)
      if (list.get(i + 1) != null)
        batch.addPhone(rawId, -1, getFieldType(tagsOf(list.get(i))), str(list.get(i + 1)));
    list = rec.getList(5);
    for (int i = 0; list != null && i + 1 < list.size(); i += 2)
      if (list.get(i + 1) != null)
        batch.addEmail(rawId, -1, Email.TYPE_WORK, str(list.get(i + 1)));
    list = rec.getList(8);
    for (int i = 0; list != null && i + 1 < list.size(); i += 2) {
      List tags = tagsOf(list.get(i));
      int type = tags != null && tags.contains("HOME") ? StructuredPostal.TYPE_HOME
          : tags != null && tags.contains("WORK") ? StructuredPostal.TYPE_WORK : StructuredPostal.TYPE_OTHER;
      batch.addPostalAddress(rawId, -1, type, (IntArrayMap) list.get(i + 1));
    }
    list = rec.getList(9);
    for (int i = 0; list != null && i + 1 < list.size(); i += 2) {
      List tags = tagsOf(list.get(i));
      if (list.get(i + 1) instanceof String)
        batch.addWebsite(rawId, -1, tags != null && tags.contains("HOME") ? Website.TYPE_HOME : Website.TYPE_WORK,
            (String) list.get(i + 1));
    }
    IntArrayMap work = rec.hasValue(7) ? (IntArrayMap) rec.getValue(7) : null;
    String title = rec.hasValue(6) ? str(rec.getValue(6)) : null;
    if (work != null || title != null)
      batch.addOrganization(rawId, -1, Organization.TYPE_WORK, work == null ? null : str(work.get2(0)), title,
          work == null ? null : str(work.get2(1)), null, null);
    if (rec.hasValue(13))
      batch.addNote(rawId, -1, str(rec.getValue(13)));
    if (rec.hasValue(14) && rec.getValue(14) instanceof Date)
      batch.setContactEvent(rawId, -1, Event.TYPE_BIRTHDAY, dateFormat().format((Date) rec.getValue(14)));
    if (rec.hasValue(15) && rec.getValue(15) instanceof Date)
      batch.setContactEvent(rawId, -1, Event.TYPE_ANNIVERSARY, dateFormat().format((Date) rec.getValue(15)));
    list = rec.getList(22);
    for (int i = 0; list != null && i + 1 < list.size(); i += 2)
      if (list.get(i + 1) != null)
        batch.addIm(rawId, -1, Im.TYPE_WORK, -1, str(list.get(i + 1)));
  }

  public void deleteContact(String rawId) {
    // group ids come as LocalContactId values (raw id plus an offset), contact ids as raw ids
    LocalContactId id = new LocalContactId(rawId);
    Uri uri = id.isLocal() ? ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id.getRawId())
        : ContentUris.withAppendedId(RawContacts.CONTENT_URI, id.getValue());
    contentResolver.delete(toSyncAdapterDeleteUri(uri, true), null, null);
  }

  /**
   * Removes every raw contact of the store's account.
   */
  public ResultCode resetContacts(AccountDataCache store) {
    android.accounts.Account a = store.getAccount().getNativeAccount();
    contentResolver.delete(toSyncAdapterDeleteUri(RawContacts.CONTENT_URI, true),
        RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?", new String[] { a.name, a.type });
    return ResultCode.SUCCESS;
  }

  /**
   * Makes the account's contacts visible in the contacts app.
   */
  public void registerAccount(Account2 account) {
    android.accounts.Account a = account.getNativeAccount();
    ContentValues values = new ContentValues();
    values.put(ContactsContract.Settings.ACCOUNT_NAME, a.name);
    values.put(ContactsContract.Settings.ACCOUNT_TYPE, a.type);
    values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
    contentResolver.insert(toSyncAdapterUri(ContactsContract.Settings.CONTENT_URI), values);
  }

  /**
   * Describes the fields this device stores (contacts setting 3).
   */
  public void populateContact(ContactBuilder builder) {
    builder.addSupportedField(0, "", 0, new ParameterSet());
    builder.addSupportedField(1, ContactBuilder.createRecord("", "", "", "", ""), 0, new ParameterSet());
    builder.addSupportedField(3, "", 0, new ParameterSet());
    int[] phones = { Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME,
        Phone.TYPE_PAGER, Phone.TYPE_OTHER, Phone.TYPE_CAR, Phone.TYPE_RADIO };
    for (int i = 0; i < phones.length; i++)
      builder.addSupportedField(4, "", i, new ParameterSet(getTags(phones[i])));
    builder.addSupportedField(5, "", 0, new ParameterSet());
    builder.addSupportedField(6, "", 0, new ParameterSet());
    builder.addSupportedField(7, ContactBuilder.createPair("", ""), 0, new ParameterSet());
    for (int type = StructuredPostal.TYPE_HOME; type <= StructuredPostal.TYPE_OTHER; type++)
      builder.addSupportedField(8, ContactBuilder.createSevenFieldRecord("", "", "", "", "", "", ""), type - 1,
          new ParameterSet(getAddressTags(type)));
    builder.addSupportedField(9, "", 0, new ParameterSet(getUrlTags(Website.TYPE_WORK)));
    builder.addSupportedField(13, "", 0, new ParameterSet());
    builder.addSupportedField(22, "", 0, new ParameterSet());
  }

  // ---- sync sweep (SyncTaskRunnable)

  /**
   * Uploads the dirty contacts of the account with the given id.
   */
  void performSync(String accountId) {
    syncFailed = false;
    try {
      Account2 account = accounts.getAccount(Integer.parseInt(accountId));
      ContactSyncStore store = account == null ? null : (ContactSyncStore) account.getDataStore().getSyncStore((short) 258);
      if (store == null) {
        syncFailed = true;
        finishSync(ResultCode.NOT_FOUND);
        return;
      }
      store.syncDirtyContacts();
    }
    catch (RuntimeException e) {
      syncFailed = true;
      if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.logThrown(Level.SEVERE, TAG, "performSync failed", e);
      finishSync(ResultCode.FAILURE);
    }
  }

  void finishSync(ResultCode result) {
    if (Z7Logger.isLoggable(Level.FINE))
      Z7Logger.log(Level.FINE, TAG, "contact sync finished: " + result);
  }

  // ---- search results

  /**
   * Starts a contact search: the accounts' servers are asked (searchMailRecipient, which empties
   * the search table), then the device contacts whose name holds the text are added.
   */
  public void search(String filter) {
    searchMailRecipient(filter);
    Cursor c = contentResolver.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
        Data.MIMETYPE + "=? AND " + StructuredName.DISPLAY_NAME + " LIKE ?",
        new String[] { StructuredName.CONTENT_ITEM_TYPE, "%" + filter + "%" }, null);
    if (c != null) {
      try {
        while (c.moveToNext()) {
          ContactRecord rec = getContact(String.valueOf(c.getLong(0)), -1);
          if (rec != null)
            storeSearchResult(rec, c.getLong(0));
        }
      }
      finally {
        c.close();
      }
    }
  }

  /**
   * Empties the search table and asks every account's server for contacts matching the text: a
   * GAL search for Exchange accounts, a contact search (content 261) for the others that have it.
   */
  public void searchMailRecipient(String filter) {
    contentResolver.delete(SearchContract.CONTENT_URI, null, null);
    searching = true;
    for (Account2 account : accounts.getAccounts()) {
      if (account instanceof EasAccount)
        ((EasAccount) account).releaseSyncAdapter().runSyncRequest(filter, this);
      else if (account.isServiceActive((short) 261))
        scheduler.submitContactSearch(account, filter, null);
    }
  }

  public void stopSearch() {
    searching = false;
  }

  /**
   * Copies a search result into the device contacts of the primary account.
   */
  public void saveSearchResult(long searchId) {
    Cursor c = contentResolver.query(ContentUris.withAppendedId(SearchContract.CONTENT_URI, searchId),
        new String[] { "blob" }, null, null, null);
    try {
      if (c == null || !c.moveToFirst())
        return;
      ContactRecord rec = new ContactRecord((IntArrayMap) BlobCodec.deserialize(c.getBlob(0)));
      ContactOperationBatch batch = new ContactOperationBatch(this, null);
      batch.addRawContact();
      addFields(batch, -1, rec);
      contentResolver.applyBatch(ContactsContract.AUTHORITY, batch);
    }
    catch (Exception e) {
      if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.logThrown(Level.SEVERE, TAG, "saveSearchResult failed", e);
    }
    finally {
      if (c != null)
        c.close();
    }
  }

  /**
   * Stores the records of a GAL search of the account in the search table.
   */
  public void deliverResults(List<ContactRecord> results, EasAccount account) {
    for (ContactRecord rec : results)
      if (searching)
        storeSearchResult(rec);
  }

  /** The GAL search ended: the search ends (event 51), as a relay search's answer ends it. */
  public void onTaskComplete(GalSearchTask task) {
    searching = false;
    CallbackDispatcher.getInstance().sendMessageWithArgs(51, 0, 0, null);
  }

  private void storeSearchResult(IntArrayMap record) {
    storeSearchResult(record, 0);
  }

  /**
   * One search table row; sourceId is the raw contact id of a device contact, 0 for a server
   * result.
   */
  private void storeSearchResult(IntArrayMap record, long sourceId) {
    ContactRecord rec = new ContactRecord(record);
    ContentValues values = new ContentValues();
    values.put("source", sourceId == 0 ? android.R.drawable.ic_menu_search : android.R.drawable.ic_menu_myplaces);
    values.put("source_id", sourceId);
    String name = rec.hasValue(0) ? str(rec.getValue(0)) : null;
    if (name == null && rec.hasValue(1)) {
      IntArrayMap names = (IntArrayMap) rec.getValue(1);
      name = ((names.get2(1) == null ? "" : names.get2(1) + " ") + (names.get2(0) == null ? "" : names.get2(0))).trim();
    }
    values.put("name", name);
    List list = rec.getList(4);
    if (list != null && list.size() > 1)
      values.put("phone", str(list.get(1)));
    list = rec.getList(5);
    if (list != null && list.size() > 1)
      values.put("email", str(list.get(1)));
    try {
      values.put("blob", BlobCodec.serialize(rec));
    }
    catch (Exception e) {
      return;
    }
    contentResolver.insert(SearchContract.CONTENT_URI, values);
  }

  // ---- StreamHandler (content 261: search results from the relay)

  @Override
  public ResultCode onDataStream(Object context, TransportPacketHeader hdr, short reqid, short reqid2, InputStream in) {
    try {
      Object data = MatrixReader.deserialize(in);
      if (data instanceof List) {
        for (Object o : (List) data)
          if (searching && o instanceof IntArrayMap)
            storeSearchResult((IntArrayMap) o);
      }
      return ResultCode.SUCCESS;
    }
    catch (Exception e) {
      if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.logThrown(Level.SEVERE, TAG, "search result stream", e);
      return ResultCode.FAILURE;
    }
  }

  @Override
  public ResultCode onAckStream(Object context, TransportPacketHeader hdr, short reqid, short reqid2, InputStream in) {
    return ResultCode.SUCCESS;
  }

  /** The answer to a contact search (its task id the token): the results, then the search ends (event 51). */
  @Override
  public ResultCode onControlStream(Object context, TransportPacketHeader hdr, short reqid, short reqid2, InputStream in) {
    ResultCode result = onDataStream(context, hdr, reqid, reqid2, in);
    Task task = context instanceof Integer ? scheduler.getTask(((Integer) context).intValue()) : null;
    if (task != null)
      scheduler.finishTask(task, result);
    searching = false;
    CallbackDispatcher.getInstance().sendMessageWithArgs(51, 0, 0, null);
    return result;
  }
}
