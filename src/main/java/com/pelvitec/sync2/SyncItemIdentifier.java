/*
 * Identifies one synced item by a native id, its parent folder and a sync-map id, plus an item
 * type and an extra id, and reads and writes these fields as a binary record. The native id goes
 * through the injected DataSerializer and the other fields are written as fixed-width DataStream
 * values, so parse and write must keep the same field order. Equality, and therefore matches,
 * rests only on the folder and the native id, and hashCode is built to agree with that.
 */
package com.pelvitec.sync2;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.persistence.DataSerializer;
import com.pelvitec.Z7.service.persistence.PersistenceException;
import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * Contains unique data for Mail.<br>
 * nativeId identifies mail,<br>
 * folderId identifies folder,<br>
 */
public class SyncItemIdentifier extends SyncMessage
{
    /**
     * Serializer used only for the native id, which can be any object.
     */
    private final DataSerializer store;
    private Object nativeId;
    private int folderId = 0;
    private int syncMapId;
    private short itemType;
    /**
     * The id-based constructors set this to -1 unless a value is given; the store-only and
     * folder-less constructors leave it at 0 until parse runs.
     */
    private int extraId;
    
    /**
     * Creates an empty identifier whose fields are filled in by parse.
     */
    public SyncItemIdentifier(DataSerializer store)
    {
        this.store = store;
    }
    
    private SyncItemIdentifier(DataSerializer store, Object objectId, int fId, int syncMapId, short itemType)
    {
        this.store = store;
        nativeId = objectId;
        folderId = fId;
        this.syncMapId = syncMapId;
        this.itemType = itemType;
        extraId = -1;
    }
    
    public SyncItemIdentifier(DataSerializer store, int objectId, int fId, int syncMapId, short itemType)
    {
        this(store, new Integer(objectId), fId, syncMapId, itemType);
    }

    public SyncItemIdentifier(DataSerializer store, int objectId, int fId, int syncMapId, short itemType, int extraId_)
    {
        this(store, new Integer(objectId), fId, syncMapId, itemType);
        extraId = extraId_;
    }

    /**
     * In this folder-less form, folderId stays 0, so the constructor refuses item type 256, which
     * requires a folder.
     */
    public SyncItemIdentifier(DataSerializer store, Object objectId, int syncMapId, short itemType)
    {
        this(store);
        if (itemType == 256)
        {
            throw new IllegalArgumentException("Folder has to be given for MAIL object");
        }
        nativeId = objectId;
        this.syncMapId = syncMapId;
        this.itemType = itemType;
    }

    /**
     * @see com.pelvitec.sync2.SyncMessage#parse(InputStream)
     */
    @Override
    public ResultCode parse(InputStream buffer)
    {
        try
        {
            DataInputStream in =  new DataInputStream(buffer);
            // Fields are read as native id, folder int, sync-map int, item-type short and extra
            // int, mirroring write; a stream that ends early fails with READ_FAILED.
            nativeId = store.readObject(in);
            folderId = in.readInt();
            syncMapId = in.readInt();
            itemType = in.readShort();
            extraId = in.readInt();
        }
        catch (IOException e)
        {
            return ResultCode.READ_FAILED;
        }
        catch (RuntimeException e)
        {
            // Runtime errors are logged only at FINEST and reported as READ_FAILED, and any fields
            // read before the failure keep their new values.
            if (Z7Logger.isLoggable(Level.FINEST))
            {
                Z7Logger.logThrown(Level.FINEST, "SDSyncItemIdentifier", "error", e);
            }
            return ResultCode.READ_FAILED;
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Writes this identifier to the stream.
     */
    public ResultCode write(OutputStream buffer)
    {
        try
        {
            DataOutputStream out = new DataOutputStream(buffer);
            // After the serialized native id, the field widths are 4, 4, 2 and 4 bytes, 14 bytes
            // in all.
            store.writeObject(out, nativeId);
            out.writeInt(folderId);
            out.writeInt(syncMapId);
            out.writeShort(itemType);
            out.writeInt(extraId);
        }
        catch (IOException e)
        {
            return ResultCode.WRITE_FAILED;
        }
        catch (PersistenceException e)
        {
            if (Z7Logger.isLoggable(Level.FINEST))
            {
                Z7Logger.logThrown(Level.FINEST, "SDSyncItemIdentifier", "error", e);
            }
            return ResultCode.WRITE_FAILED;
        }
        return ResultCode.SUCCESS;
    }

    /**
     * Gets folderId.
     * @return folderId
     */
    public int getFolderId()
    {
        return folderId;
    }

    /**
     * Sets folderId.
     * @param folderId
     */
    public void setFolderId(int folderId)
    {
        this.folderId = folderId;
    }

    /**
     * @see com.pelvitec.sync2.SyncMessage#getMessageType()
     */
    @Override
    public short getMessageType()
    {
        return 101;
    }

    /**
     * Gets itemType.
     * @return itemType
     */
    public short getItemType()
    {
        return itemType;
    }
    
    public int getExtraId()
    {
        return extraId;
    }

    
    /**
     * Evaluates hashcode.
     * @return hashcode
     */
    @Override
    public int hashCode()
    {
        int hashCode;

        /*
         * Integer ids: folderId in the high byte, the low 24 bits of the id below it.
         */
        if (nativeId instanceof Integer)
        {
            // Example: folderId 3 and native id 0x01000005 give 0x03000005. Ids that differ only
            // above bit 23 share a hash, and a folderId above 255 loses its high bits in the
            // shift.
            hashCode = (folderId << 24) | (((Integer) nativeId).intValue() & 0xFFFFFF);
        }
        else
        {
            if (Z7Logger.isLoggable(Level.FINEST))
            {
                Z7Logger.log(Level.FINEST, "SDSyncItemIdentifier", "Default hashcode for Identifier type:" + itemType);
            }
            // Non-integer ids hash by their own hashCode and ignore the folder, which still agrees
            // with equals because equals requires equal native ids.
            hashCode = nativeId.hashCode();
        }
        return hashCode;
    }

    /**
     * Gets nativeId, 
     * @return nativeId
     */
    public Object getNativeId()
    {
        return nativeId;
    }
    
    /**
     * Gets nativeId as int
     * @return nativeId
     */
    public int getIntId2()
    {
        // Contacts are rejected outright; for other types, a native id that is not an Integer
        // fails with a ClassCastException.
        if (258 == itemType)
        {
            throw new IllegalArgumentException("getIntId() not allowed for contacts");
        }
        return ((Integer)nativeId).intValue();
    }
    
    public int getSyncMapId()
    {
        return syncMapId;
    }
    
    @Override
    public boolean matches(SyncMessage other)
    {
        return this.equals(other);
    }
    
    public void setSyncMapId(int mailId)
    {
        syncMapId = mailId;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean ret = false;
        
        // Sync-map id and extra id are also left out, so two identifiers that differ only in those
        // fields are equal.
        if (null != obj && (obj instanceof SyncItemIdentifier))
        {
            SyncItemIdentifier other = (SyncItemIdentifier) obj;
            
            // itemType is not important while comparing two SyncItemIdentifier.
            ret = (other.folderId == folderId && other.nativeId.equals(nativeId));
        }
        return ret;
    }
    
    @Override
    public String toString()
    {
        return "parent folder = " + folderId + " mail native id = " + nativeId + " sync map id:" + syncMapId +
            " content:" + itemType;
    }

    /**
     * java.lang.Object.clone()
     */
    @Override
    public Object clone()
    {
        // The private constructor sets extraId to -1, so it is copied afterwards to keep the
        // clone's value.
        SyncItemIdentifier copy = new SyncItemIdentifier(store, nativeId, folderId, syncMapId, itemType);
        copy.extraId = extraId;
        return copy;
    }

    @Override
    public String getDescription()
    {
        return nativeId.toString();
    }    
}
