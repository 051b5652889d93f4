/*
 * Keeps the account's folder list in memory and mirrors the whole list into prefs. getFolders
 * reads prefs only while the cache is null and returns the cached list afterwards. Both getFolders
 * and findFolder refresh each folder's syncable flag from current settings before returning it.
 * addFolders appends to the loaded list and rewrites every prefs entry.
 */
package com.pelvitec.Z7.service.eas.sync;

import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.eas.keys.KeyMapper;
import com.pelvitec.Z7.service.persistence.ClientMailSyncDataStore;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.e.task.SyncFolderType;
import com.pelvitec.util.text.Base64;
import com.pelvitec.util.text.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Caches folders in memory and persists each one in prefs as Base64 of a DataOutputStream record,
 * keyed by server id.
 */
public class FolderCache {

    private Prefs prefs;
    private KeyMapper keyMapper;
    /**
     * Null until the first load or persist. getFolders hands out this same list, so changes made
     * by callers or by addFolders reach the cache.
     */
    private List folders;
    private EasAccount account;

    public FolderCache(Prefs prefs, KeyMapper keyMapper, EasAccount account) {
        this.prefs = prefs;
        this.keyMapper = keyMapper;
        this.account = account;
    }

    /**
     * Null or empty input changes nothing. Existing folders are loaded first, so the clear in
     * persistFolders does not lose them. A repeated server id stays twice in the list, while prefs
     * keeps only the last record for that id.
     */
    public void addFolders(List folders) {
        if (folders != null && !folders.isEmpty()) {

            List existingFolders = getFolders();
            if (!existingFolders.isEmpty()) {
                existingFolders.addAll(folders);
            } else {
                // With no existing folders, the caller's own list becomes the cache.
                existingFolders = folders;
            }

            persistFolders(existingFolders);
        }
    }

    private void persistFolders(List folders) {
        // The list is the whole cache; entries stored under another key are dropped.
        final PrefsEditor editor = prefs.edit().clear();
        final Iterator foldersIterator = folders.iterator();
        byte[] valueInBytes;
        String value;

        while (foldersIterator.hasNext()) {
            Folder folder = (Folder) foldersIterator.next();
            valueInBytes = Base64.encode(serialize(folder), 0);
            value = null;
            try {
                value = new String(valueInBytes, 0, valueInBytes.length, "UTF-8");
                // Folders are keyed by server id, so two folders of one name under different
                // parents are both kept.
                editor.putString(folder.getServerId(), value);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // All puts are written together in a single commit after the loop; the cache is then
        // pointed at the same list that was written.
        editor.commit();
        this.folders = folders;
    }

    /**
     * Searches only the in-memory list. Before any load or persist it returns null without reading
     * prefs.
     */
    public Folder findFolder(String id) {
        if (folders != null) {
            final Iterator foldersIterator = folders.iterator();
            while (foldersIterator.hasNext()) {
                final Folder folder = (Folder) foldersIterator.next();
                if (folder.getServerId().equals(id)) {
                    return refreshFolder(folder);
                }
            }
        }
        return null;
    }

    /**
     * Goes through getFolders, so it loads from prefs and refreshes flags as needed before
     * matching on the folder type.
     */
    public List getFoldersByType(SyncFolderType folderType) {
        final List folders = new LinkedList();
        final Iterator allFoldersIterator = getFolders().iterator();
        while (allFoldersIterator.hasNext()) {
            final Folder folder = (Folder) allFoldersIterator.next();
            if (folder.getFolderType() == folderType) {
                folders.add(folder);
            }
        }
        return folders;
    }

    public List getFolders() {
        if(folders == null) {
            final List loadedFolders = new LinkedList();
            // Every value in these prefs is read as a Base64 folder record, in the map's iteration
            // order.
            final Iterator foldersValues = prefs.getAll().values().iterator();
            while (foldersValues.hasNext()) {
                final Object folderData = foldersValues.next();
                byte[] folderinBytes = Base64.decode((String) folderData, 0);
                Folder folder = deserialize(folderinBytes);
                loadedFolders.add(folder);
            }
            folders = loadedFolders;
        }

        // Refreshes on every call, not only the first, so syncable flags follow current account
        // settings.
        refreshAll();
        return folders;
    }

    private void refreshAll() {
        if (folders != null) {
            final Iterator foldersIterator = folders.iterator();
            while (foldersIterator.hasNext()) {
                final Folder folder = (Folder) foldersIterator.next();
                refreshFolder(folder);
            }
        }
    }

    /**
     * Returns null for null data or for a record that cannot be read in full.
     */
    private Folder deserialize(byte[] data) {
        Folder folder = null;

        if (data != null) {
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(byteInputStream);

            try {
                folder = new Folder();
                folder.setDisplayName(readString(dis));
                folder.setServerId(readString(dis));
                folder.setParentId(readString(dis));
                // The read order must match the write order in serialize: name, server id, parent
                // id, type.
                folder.setType(dis.readInt());
            } catch (IOException ex) {
                folder = null;
            } finally {
               StreamUtils.closeQuietly(dis);
            }
        }

        return folder;
    }

    /**
     * Each string is written with writeUTF, a two-byte length followed by modified UTF-8, and a
     * null string is written as the text null. The type follows as a four-byte int. A null folder
     * gives null data.
     */
    private byte[] serialize(Folder folder) {
        byte[] data = null;
        if (folder != null) {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(byteOutputStream);

            try {
                writeString(dos, folder.getDisplayName());
                writeString(dos, folder.getServerId());
                writeString(dos, folder.getParentId());
                dos.writeInt(folder.getType());
                data = byteOutputStream.toByteArray();
            } catch (IOException ex) {
            } finally {
                StreamUtils.closeQuietly(dos);
            }
        }

        return data;
    }

    private String readString(DataInputStream dis) throws IOException {
        final String retVal = dis.readUTF();
        // The text null reads back as a null value, reversing nullToText.
        return "null".equals(retVal) ? null : retVal;
    }

    private void writeString(DataOutputStream dos, String value) throws IOException {
        dos.writeUTF(nullToText(value));
    }

    private String nullToText(String value) {
        return (value == null ? "null" : value);
    }

    /**
     * Email folders get syncable from the folder store, looked up by the local key of their server
     * id, and false when the account has no folder store. Calendar and Contacts are syncable when
     * account settings 257 and 258 equal 1. Other types keep their current flag.
     */
    private Folder refreshFolder(Folder folder) {
        switch (folder.getFolderType()) {
            case Email: {
                final ClientMailSyncDataStore dataStore = account.getFolderStore();
                if (dataStore != null) {
                    folder.setSyncable(dataStore.isFolderSyncable(keyMapper.getLocalKeyForServerKey(folder.getServerId()).intValue()));
                } else {
                    folder.setSyncable(false);
                }
                break;
            }

            case Calendar: {
                folder.setSyncable(1 == account.readSyncSetting(257));
                break;
            }

            case Contacts: {
                folder.setSyncable(1 == account.readSyncSetting(258));
                break;
            }
        }
        return folder;
    }
}
