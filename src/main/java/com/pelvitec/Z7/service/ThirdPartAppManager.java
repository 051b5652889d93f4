/*
 * Keeps a provider table of third-party packages registered per service category, and tears down
 * accounts when packages leave. registerApp inserts or updates a row keyed by package and
 * category. unregisterAll and clearApps load the table into a category-to-packages map and hand it
 * to a background thread. collectRemovedScopes takes one package out of such a map and turns
 * categories left with no packages into account scopes. It then logs out the matching cached
 * accounts, or marks and removes native accounts when no cache exists.
 */
package com.pelvitec.Z7.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.ThirdPartyAppsContract;
import com.pelvitec.Z7.service.notification.EmailStatusBarNotifier;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.AccountCache;
import com.pelvitec.contacts.ClientCore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class ThirdPartAppManager
{
  private final ClientCore host;
  private Context context;
  private ContentResolver resolver;
  private EmailStatusBarNotifier listener;
  /**
   * Shared instance guarded by lock; getInstance creates it on first use and replaces it only
   * under the condition described there.
   */
  private static ThirdPartAppManager instance = null;
  /**
   * One shared formatter with millisecond precision for every registered_time value written by
   * registerApp.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  private static Object lock = new Object();

  /**
   * Returns the shared instance, building it on the first call. An existing instance is rebuilt
   * with the new arguments only when it has no notifier and its context is a different object from
   * the client's. Otherwise the arguments are ignored and the old instance, old notifier included,
   * is returned.
   */
  public static ThirdPartAppManager getInstance(ClientCore paramClientCore, EmailStatusBarNotifier paramEmailStatusBarNotifier) {
    synchronized (lock)
    {
      if (instance == null)
      {
        instance = new ThirdPartAppManager(paramClientCore, paramEmailStatusBarNotifier);
      }
      else if ((instance.listener == null) && (instance.context != paramClientCore.getContext()))
      {
        instance = new ThirdPartAppManager(paramClientCore, paramEmailStatusBarNotifier);
      }
    }

    return instance;
  }

  /**
   * The context and its content resolver are read once from the client here and kept for later
   * provider calls.
   */
  public ThirdPartAppManager(ClientCore paramClientCore, EmailStatusBarNotifier paramEmailStatusBarNotifier)
  {
    this.host = paramClientCore;
    this.context = this.host.getContext();
    this.resolver = this.context.getContentResolver();
    this.listener = paramEmailStatusBarNotifier;
  }

  /**
   * Records packageName under serviceCategory. Returns true after updating an existing row,
   * without checking how many rows changed, or after an insert whose returned URI is non-null with
   * an id of 0 or more. A failed insert is logged at WARNING and yields false.
   */
  public boolean registerApp(String paramString, int paramInt)
  {
    if (Z7Logger.isLoggable(Level.FINE)) {
      Z7Logger.log(Level.FINE, "ANThirdPartAppManager", new StringBuilder().append("Register UI app:").append(paramString).append(", serviceCategory:").append(paramInt).toString());
    }

    boolean bool = false;
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("package_name", paramString);
    localContentValues.put("service_category", Integer.valueOf(paramInt));
    // The timestamp is set on both paths, so registering an app again refreshes its
    // registered_time.
    localContentValues.put("registered_time", dateFormat.format(new Date()));

    int i = findAppId(paramString, paramInt);
    if (i > -1)
    {
      // Putting the found _id into the values keeps the row's key unchanged by the update.
      localContentValues.put("_id", Integer.valueOf(i));
      if (Z7Logger.isLoggable(Level.FINE)) {
        Z7Logger.log(Level.FINE, "ANThirdPartAppManager", new StringBuilder().append("This app is registered, update it. packageName:").append(paramString).append(", serviceCatetory:").append(paramInt).toString());
      }
      String str = "_id=" + i;
      this.resolver.update(ThirdPartyAppsContract.CONTENT_URI, localContentValues, str, null);

      bool = true;
    }
    else {
      Uri localUri = this.resolver.insert(ThirdPartyAppsContract.CONTENT_URI, localContentValues);

      if ((localUri == null) || (ContentUris.parseId(localUri) < 0L)) {
        if (Z7Logger.isLoggable(Level.WARNING))
          Z7Logger.log(Level.WARNING, "ANThirdPartAppManager", "Insert third part app information failed!");
      }
      else
      {
        bool = true;
      }
    }

    return bool;
  }

  /**
   * A snapshot of all registrations is taken on the caller's thread, and the unregistering runs on
   * a new thread named UnRegister-3rd-apps, so this returns before it finishes. An empty table
   * starts no thread.
   */
  public void unregisterAll(String packageName)
  {
    Map localMap = loadRegisteredApps();

    if ((localMap == null) || (localMap.isEmpty()))
    {
      if (Z7Logger.isLoggable(Level.FINE)) {
        Z7Logger.log(Level.FINE, "ANThirdPartAppManager", "No registered third part apps.");
      }

      return;
    }

    Thread localThread = new Thread(new ThirdPartUnregisterTask(this, localMap, packageName), "UnRegister-3rd-apps");

    localThread.start();
  }

  /**
   * Same pattern as unregisterAll, but runs ClearAppDataTask with the package name; every call
   * that finds registrations starts its own Clear-3rd-apps thread.
   */
  public void clearApps(String paramString)
  {
    Map localMap = loadRegisteredApps();

    if ((localMap == null) || (localMap.isEmpty()))
    {
      if (Z7Logger.isLoggable(Level.FINE)) {
        Z7Logger.log(Level.FINE, "ANThirdPartAppManager", "No registered third part apps.");
      }

      return;
    }

    Thread localThread = new Thread(new ClearAppDataTask(this, paramString, localMap), "Clear-3rd-apps");

    localThread.start();
  }

  /**
   * Looks up the _id of the row matching both package and category. Returns -1 when nothing
   * matches, when the cursor is null or when the query throws, and closes the cursor on every
   * path.
   */
  private int findAppId(String packageName, int serviceCategory)
  {
    Cursor localCursor = null;
    int i = -1;
    StringBuffer localStringBuffer = new StringBuffer();
    // the package name is passed as a selection argument
    localStringBuffer.append("package_name").append("=? AND ").append("service_category").append("=").append(serviceCategory);
    try
    {
      localCursor = this.resolver.query(ThirdPartyAppsContract.CONTENT_URI, new String[] { "_id" }, localStringBuffer.toString(), new String[] { packageName }, null);

      // Only the first matching row is read; any further rows with the same package and category
      // are ignored.
      if ((localCursor != null) && (localCursor.moveToFirst())) {
        i = localCursor.getInt(0);
      }
    }
    catch (IllegalArgumentException localIllegalArgumentException)
    {
      if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, "ANThirdPartAppManager", "Can't get third part apps data");
    }
    catch (Exception localException)
    {
      // any other failure means the app is treated as not registered
    }
    finally
    {
      if (localCursor != null)
      {
        localCursor.close();
        localCursor = null;
      }
    }

    return i;
  }

  /**
   * For each map entry that lists packageName, removes the package from the list returned by
   * getItems(). If that list is now empty, the scopes for the entry's getSize() value are added to
   * the removal set. Returns one LabeledCount per such entry, labelled with the package and
   * counted with getSize(). Example: if p is the only package in an entry whose getSize() is 2,
   * the removal set becomes [5] and one LabeledCount for p is returned.
   */
  List collectRemovedScopes(String packageName, Map map) {
    List noUsedServiceScopes = new ArrayList();
    List appNames = new ArrayList();

    for (IndexedItems items : (Collection<IndexedItems>) map.values())
    {
      if (Z7Logger.isLoggable(Level.FINE)) {
        Z7Logger.log(Level.FINE, "ANThirdPartAppManager", new StringBuilder().append("Current service is:").append(items.getSize()).append(", packages:").append(items.getItems()).toString());
      }

      List apps = items.getItems();

      if (apps.contains(packageName))
      {
        apps.remove(packageName);

        if (apps.isEmpty()) {
          noUsedServiceScopes.addAll(getScopesForCategory(items.getSize()));
        }

        LabeledCount localLabeledCount = new LabeledCount();
        localLabeledCount.label = packageName;
        localLabeledCount.count = items.getSize();
        appNames.add(localLabeledCount);
      }
    }

    // When no entry was emptied, no account is touched, but the LabeledCount list is still
    // returned.
    if (noUsedServiceScopes.isEmpty()) {
      if (Z7Logger.isLoggable(Level.FINE)) {
        Z7Logger.log(Level.FINE, "ANThirdPartAppManager", "noUsedServiceScopes is empty, no account needs remove.");
      }

    }
    else
    {
      // With a cache, each account whose accountType is in the removal set gets a logout submitted
      // to its own task scheduler, together with this manager's notifier.
      AccountCache accountCache = this.host.getAccountStore();
      if (accountCache != null) {
        for (Account2 account : (Collection<Account2>) accountCache.getAccounts()) {
          if (noUsedServiceScopes.contains(account.accountType))
          {
            if (Z7Logger.isLoggable(Level.FINE)) {
              Z7Logger.log(Level.FINE, "ANThirdPartAppManager", new StringBuilder().append("Remove account account:").append(account).toString());
            }
            account.getTaskScheduler().submitLogout(account, this.listener);
          }
        }
      } else {
        if (Z7Logger.isLoggable(Level.WARNING)) {
          Z7Logger.log(Level.WARNING, "ANThirdPartAppManager", "System data cache is not initialized, just mark accounts as removing.");
        }

        // Without a cache, accounts are handled directly in the account provider and the platform
        // account manager instead of through logout tasks.
        removeNativeAccounts(noUsedServiceScopes);
      }
    }

    return appNames;
  }

  /**
   * Applies all operations as one batch through a client for the com.pelvitec.provider.email
   * authority, and does nothing for a null or empty list. Failures are logged at SEVERE and not
   * rethrown, the batch results are discarded, and the client is released on every path once
   * acquired.
   */
  void applyProviderBatch(ArrayList operations) {
    if ((operations != null) && (operations.size() > 0)) {
      ContentProviderClient client = this.context.getContentResolver().acquireContentProviderClient("com.pelvitec.provider.email");

      if (client != null) {
        try {
          client.applyBatch(operations);
        } catch (Exception ex) {
          if (Z7Logger.isLoggable(Level.SEVERE)) {
            Z7Logger.logThrown(Level.SEVERE, "ANThirdPartAppManager", ex.getMessage(), ex);
          }

        }
        finally
        {
          client.release();
        }
      } else if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.log(Level.SEVERE, "ANThirdPartAppManager", "failed acquiring ContentProviderClient for com.pelvitec.provider.email");
    }
  }

  /**
   * Groups each row's package_name under its service_category in one IndexedItems per category.
   * Always returns a map; if reading fails part-way, the rows read before the failure remain.
   * Example: rows (a,1), (b,1), (c,2) give two entries, category 1 with a and b added and category
   * 2 with c.
   */
  private Map loadRegisteredApps()
  {
    Cursor localCursor = null;
    HashMap localHashMap = new HashMap();
    try
    {
      localCursor = this.resolver.query(ThirdPartyAppsContract.CONTENT_URI, new String[] { "package_name", "service_category" }, null, null, null);

      if (localCursor != null) {
        if (localCursor.moveToFirst())
        {

          do
          {
            String packageName = localCursor.getString(0);
            int serviceCategory = localCursor.getInt(1);

            // Categories are boxed to Integer keys, so repeated rows of the same category find the
            // entry created for the first one.
            IndexedItems items = (IndexedItems)localHashMap.get(serviceCategory);

            if (items == null) {
              items = new IndexedItems(serviceCategory);
              localHashMap.put(serviceCategory, items);
            }

            items.addItem(packageName);
          }
          while (localCursor.moveToNext());
        }
      }
    }
    catch (IllegalArgumentException localIllegalArgumentException)
    {
      if (Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, "ANThirdPartAppManager", "Can't get third part apps data");
    }
    catch (Exception localException)
    {
      // return whatever was read before the failure
    }
    finally {
      if (localCursor != null)
      {
        localCursor.close();
        localCursor = null;
      }
    }

    return localHashMap;
  }

  /**
   * Marks provider accounts in the given scopes with status 5, then reads their account_id values.
   * Each platform account whose account_internal_id user data equals one of them is removed. A
   * null or empty list returns early.
   */
  private void removeNativeAccounts(List paramList)
  {
    if ((paramList == null) || (paramList.size() <= 0)) {
      if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, "ANThirdPartAppManager", "No account needs to be removed");
      return;
    }
    Cursor localCursor = null;
    StringBuffer localStringBuffer = new StringBuffer();

    Iterator localIterator = paramList.iterator();

    while (localIterator.hasNext())
    {
      Integer num = (Integer)localIterator.next();

      localStringBuffer.append("scope").append("=").append(num).append(" OR ");
    }

    // (1=0) is always false, so it closes the trailing OR without changing what matches: [1,5]
    // gives scope=1 OR scope=5 OR (1=0).
    localStringBuffer.append("(1=0)");

    // status 5 marks an account as being removed
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("status", Byte.valueOf((byte)5));
    // The number of rows changed is used only for the log line below.
    int i = this.resolver.update(AccountContract.accountsUri, localContentValues, localStringBuffer.toString(), null);

    if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, "ANThirdPartAppManager", new StringBuilder().append(i).append(" accounts are marked as removing").toString());
    // The query reuses the scope selection with a status=5 clause appended after it.
    localStringBuffer.append(" AND ").append("status").append("=").append(5);
    try
    {
      String[] arrayOfString = { "account_id" };
      localCursor = this.resolver.query(AccountContract.accountsUri, arrayOfString, localStringBuffer.toString(), null, null);

      if (localCursor != null) if (localCursor.moveToFirst())
        {
          AccountManager accountManager = AccountManager.get(this.context);
          // Platform accounts are fetched once and then searched linearly for each provider row.
          Account[] accounts = accountManager.getAccounts();
          do
          {
            int j = localCursor.getInt(0);

            Object localObject = null;
            int k = accounts.length; for (int m = 0; m < k; m++) {
              Account account = accounts[m];
              try
              {
                // An account whose account_internal_id is missing or not a number throws here and
                // is skipped.
                int n = Integer.parseInt(accountManager.getUserData(account, "account_internal_id"));

                if (n == j) {
                  localObject = account;
                  break;
                }
              } catch (Exception ex) {
              }
            }
            if (localObject != null) {
              if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "ANThirdPartAppManager", new StringBuilder().append("Removing native account ").append(localObject).toString());
              }
              // Removal is requested with no callback or handler, so its outcome is not observed
              // here.
              accountManager.removeAccount((Account)localObject, null, null);
            }
          }
          while (localCursor.moveToNext());
        }
    }
    catch (Exception localException)
    {
      // Any failure ends the loop over the remaining rows; removals already requested are not
      // undone.
      if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, "ANThirdPartAppManager", "Removing native account failed"); 
    }
    finally { 
      if (localCursor != null)
      {
        localCursor.close();
        localCursor = null;
      }
    }
  }

  // maps a service category to the account scopes it uses
  private static List getScopesForCategory(int category) {
    // Any category other than 1, 2 or 4 gives an empty list, so emptying such a category logs out
    // or removes no account.
    List scopes = new ArrayList();

    if (category == 1) {
      scopes.add(Integer.valueOf(1));
      scopes.add(Integer.valueOf(2));
      scopes.add(Integer.valueOf(3));
      scopes.add(Integer.valueOf(0));
    } else if (category == 2) {
      scopes.add(Integer.valueOf(5));
    } else if (category == 4) {
      scopes.add(Integer.valueOf(7));
    }

    return scopes;
  }
}
