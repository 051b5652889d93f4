/*
 * Declares the operations a client can call on a service in another process, as an Android
 * IInterface in which every method can throw RemoteException when the cross-process call fails.
 * The calls cover preferences, sync and task control, per-account status and stored values,
 * emails, callback registration, and folder, message and thread counts. Most per-account calls
 * take an int account id as their first argument, and several pass data as a Bundle or as a raw
 * List or Map, whose contents the signatures leave unchecked.
 */
package com.pelvitec.preferences.common;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Extending IInterface lets a binder proxy or a local stub implement these methods, so callers
 * must be ready for RemoteException on any of them.
 */
public interface Z7RemoteService extends IInterface {

    public int getVersion() throws RemoteException;

    public void setPreference(int key, Z7Preference pref) throws RemoteException;

    /**
     * The key is passed together with a Z7Preference, and a Z7Preference is returned.
     */
    public Z7Preference getPreference(int key, Z7Preference pref)
        throws RemoteException;

    public int startSync(Bundle params) throws RemoteException;

    public void flushPending() throws RemoteException;

    public void cancelTask(int tid) throws RemoteException;

    public String getStringValue(String key) throws RemoteException;

    public boolean isKnownKey(String key) throws RemoteException;

    /**
     * The List is raw, so the compiler checks nothing about its elements; callers and the
     * implementation must agree on what it holds.
     */
    public void applyBatch(List val) throws RemoteException;

    public boolean isRunning() throws RemoteException;

    public void stopService() throws RemoteException;

    public int executeCommand(Bundle args) throws RemoteException;

    public boolean checkPermission(int refId, int accountId, String perm)
        throws RemoteException;

    /**
     * Both email calls take an array of ids, so several emails go over in one cross-process call.
     */
    public void moveEmails(Z7EmailId[] ids, boolean confirm)
        throws RemoteException;

    public void deleteEmails(Z7EmailId[] ids) throws RemoteException;

    public boolean isBusy() throws RemoteException;

    /**
     * The filter decides which callbacks this listener receives.
     */
    public void registerFilteredCallback(Z7ServiceCallbackListener callback,
                                         Z7CallbackFilter filter)
        throws RemoteException;

    /**
     * The sync id is a long while the folder id and folder type are ints; consumerId is passed as
     * a String.
     */
    public int syncFolder(int folderId, long syncId, int folderType,
                                boolean fresh, String consumerId)
        throws RemoteException;

    public void resetAll() throws RemoteException;

    public void stopAccount(int accountId) throws RemoteException;

    public void notifyEvent(Bundle args) throws RemoteException;

    public void unregisterCallback(Z7ServiceCallbackListener callback)
        throws RemoteException;

    public int setSyncEnabled(boolean enabled, boolean withPb)
            throws RemoteException;

    public void setStatusCode(int accountId, int statusCode)
        throws RemoteException;

    public void setStatusText(int accountId, String text)
        throws RemoteException;

    /**
     * The returned Map is raw, so callers cast its keys and values themselves.
     */
    public Map getMapForAccount(int accountId) throws RemoteException;

    public void setNamedFlag(int accountId, String key, boolean val) throws RemoteException;

    public int getKeyId(String key) throws RemoteException;

    public void setRetention(int accountId, int retention)
        throws RemoteException;

    public void setQuota(int accountId, int quota) throws RemoteException;

    public void setBooleanSetting(int accountId, boolean keep)
        throws RemoteException;

    public void setStringSetting(int accountId, String value)
        throws RemoteException;

    /**
     * Takes a raw Map of values for one account, matching the raw Map that getMapForAccount
     * returns.
     */
    public void setValues(int accountId, Map map) throws RemoteException;

    public int getServiceState(int accountId, int contentId, boolean isInternal)
        throws RemoteException;

    public boolean isConnected() throws RemoteException;

    public boolean hasSetting(String key, int accountId)
        throws RemoteException;

    public void removeSetting(String key) throws RemoteException;

    public void removeAccount(int accountId) throws RemoteException;

    public void unregisterKey(String key) throws RemoteException;

    public void pauseAccount(int accountId) throws RemoteException;

    public void resumeAccount(int accountId) throws RemoteException;

    public int getStatusForId(int accountId) throws RemoteException;

    public Map getAccountMap(int accountId) throws RemoteException;

    public void selectFolder(int folderId) throws RemoteException;

    public void setAccountValues(int accountId, Map map)
            throws RemoteException;

    /**
     * The timestamp call takes both flags and a mask as ints next to the long value.
     */
    public void setAccountTimestamp(int accountId, int flags, long value,
                                    int mask)
        throws RemoteException;

    public void removeKey(String key) throws RemoteException;

    public void removeById(long id) throws RemoteException;

    public void cancelAccountSync(int optInt) throws RemoteException;

    public void clearAccount(int optInt) throws RemoteException;

    public void updateCounter(int accountId, int storeId, int key, long value)
        throws RemoteException;

    /**
     * Here the mask is a long, unlike the int flags and mask taken elsewhere in this interface.
     */
    public void updateFlag(int accountId, int storeId, long mask, boolean flag)
        throws RemoteException;

    public void updateLabel(int accountId, int storeId, int type, String value)
        throws RemoteException;

    public void updateTimestamp(int accountId, int storeId, long value, int type)
        throws RemoteException;

    /**
     * folderId is a long here, unlike the int folderId taken by syncFolder and selectFolder.
     */
    public void updateSize(int accountId, long folderId, int size)
        throws  RemoteException;

    public void unregisterAccount(int optInt) throws RemoteException;

    public void setAccountFlag(int accountId, int flags) throws RemoteException;

    public void setAccountValue(int accountId, int flags, int value)
        throws RemoteException;

    public int getCountByName(int accountId, String name) throws RemoteException;

    public boolean isMsisdnValidationRequired() throws RemoteException;

    /**
     * Returns the total number of folders for the given account
     * @throws RemoteException
     */
    public int getFolderCount(int accountId, int type) throws RemoteException;

    /**
     * Returns the total number of messages for the given folder, where
     * @param query_what is the parameter from which to query i.e., Group, Folder or label id.
     * @param query_type specifies whether {@code query_what} represents a group, a folder or a label.
     * @param type is the folder type.
     */
    public int getMessageCount(int query_what, int query_type, int type) throws RemoteException;

    /**
     * Takes the same query_what, query_type and type arguments as getMessageCount, plus an extra
     * int expand.
     */
    public int getThreadCount(int query_what, int query_type, int type,
            int expand) throws RemoteException;
}
