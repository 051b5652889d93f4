/*
 * Converts a fixed set of value types to and from a tagged binary form built on DataOutputStream
 * and DataInputStream. Every value starts with an int type code chosen by typeCodeOf, followed by
 * a body whose layout depends on that code; null is written as code 26 with no body. writeObject
 * and readObject dispatch on the code and recurse into the elements of lists, maps, hashtables and
 * IntArrayMap-based records, so the read order must mirror the write order exactly. serialize and
 * deserialize wrap a single value in a byte array, and settings handlers are rebuilt with an
 * account found through the ClientCore given to the constructor.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.settings.CalendarSettings;
import com.pelvitec.Z7.service.settings.ClientSettingsStorage;
import com.pelvitec.Z7.service.settings.ContactSettings;
import com.pelvitec.Z7.service.settings.DefaultSettingsStorageHandler;
import com.pelvitec.Z7.service.settings.EmailSettings;
import com.pelvitec.Z7.service.settings.NoteSettings;
import com.pelvitec.Z7.service.settings.SettingsStorageHandler;
import com.pelvitec.Z7.service.settings.SyncSettings;
import com.pelvitec.Z7.service.settings.TaskSettings;
import com.pelvitec.collection.ArrayMap;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.Matrix;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contact.ContactRecord;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.provisioning.EndpointInfo;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.settings.Setting;
import com.pelvitec.settings.SettingLimits;
import com.pelvitec.settings.SettingValue;
import com.pelvitec.sync2.AndroidFeedFolderId;
import com.pelvitec.sync2.AndroidFeedItemId;
import com.pelvitec.sync2.CalendarEntry;
import com.pelvitec.sync2.FolderIdentifier;
import com.pelvitec.sync2.FlaggedId;
import com.pelvitec.sync2.IntStringKey;
import com.pelvitec.sync2.J2MECalendarId;
import com.pelvitec.sync2.J2MEContactId;
import com.pelvitec.sync2.MailAddress;
import com.pelvitec.sync2.MailMessage;
import com.pelvitec.sync2.SyncAttachment;
import com.pelvitec.sync2.SyncItem;
import com.pelvitec.sync2.SyncItemData;
import com.pelvitec.sync2.SyncItemIdentifier;
import com.pelvitec.sync2.SyncMapItem;
import com.pelvitec.sync2.SyncMessage;
import com.pelvitec.sync2.SyncTransport;
import com.pelvitec.sync2.ValueItem;
import com.pelvitec.sync2.Z7FeedFolderId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

public class DataSerializer {
	
    /**
     * Used only by readCommand, which looks up the account in its account store and hands it to
     * ClientSettingsStorage and SyncSettings.
     */
    private final ClientCore session;

    public DataSerializer(ClientCore session) {
        this.session = session;
    }
    
	 // type code written in front of every serialized value
	 private static int typeCodeOf(Object o) throws PersistenceException {
	        // The instanceof tests run in order and the first match wins, so a subtype must be
	        // tested before its supertype. MailMessage, ContactRecord, CalendarEntry, ValueItem,
	        // SyncAttachment, SyncItem, SyncItemData and MailAddress are all written through
	        // writeIntArrayMap, so they are IntArrayMap subtypes and must come before the
	        // IntArrayMap test. A ContactRecord therefore gets 23 and reads back as a
	        // ContactRecord, not 9 and a plain IntArrayMap. Each code here must match its case in
	        // readObject.
	        if (o == null) {
	            return 26;
	        } else if (o instanceof MailMessage) {
	            return 0;
	        } else if (o instanceof ContactRecord) {
	            return 23;
	        } else if (o instanceof CalendarEntry) {
	            return 31;
	        } else if (o instanceof ValueItem) {
	            return 18;
	        } else if (o instanceof SyncAttachment) {
	            return 2;
	        } else if (o instanceof SyncItem) {
	            return 3;
	        } else if (o instanceof SyncItemData) {
	            return 4;
	        } else if (o instanceof MailAddress) {
	            return 5;
	        } else if (o instanceof SettingLimits) {
	            return 37;
	        } else if (o instanceof SettingValue) {
	            return 36;
	        } else if (o instanceof Setting) {	            
	            return 35;
	        } else if (o instanceof ArrayList) {
	            return 21;
	        } else if (o instanceof byte[]) {
	            return 10;
	        } else if (o instanceof Byte) {
	            return 11;
	        } else if (o instanceof Long) {
	            return 12;
	        } else if (o instanceof long[]) {
	            return 32;
	        } else if (o instanceof String) {
	            return 13;
	        } else if (o instanceof Boolean) {
	            return 14;
	        } else if (o instanceof Integer) {
	            return 15;
	        } else if (o instanceof Short) {
	            return 16;
	        } else if (o instanceof Date) {
	            return 17;
	        } else if ((o instanceof IntArrayMap)) {
	            return 9;
	        } else if (o instanceof ArrayMap) {
	            return 8;
	        } else if (o instanceof Account2) {
	            return 22;	           
	        } else if (o instanceof SyncMapItem) {
	            return 25;
	        } else if (o instanceof TransportAddress) {
	            return 27;
	        } else if (o instanceof EndpointInfo) {
	            return 28;
	        } else if (o instanceof Hashtable) {
	            return 29;
	        } else if (o instanceof Matrix) {
	            return 33;
	        } else if (o instanceof SettingsStorageHandler) {
	            return 38;
	        } else if (o instanceof FolderIdentifier) {
	            return 39;
	        } else if (o instanceof Z7FeedFolderId) {
	            return 48;
	        } else if (o instanceof SyncItemIdentifier) {
	            return 40;
	        } else if (o instanceof SyncTransport) {
	            return 41; 	                     
	} else {
	        	// Callers that write collections test values first with hasTypeCode and skip any
	        	// value that lands here.
	        	throw new PersistenceException("Type:" + o.getClass().getName());
	     }
	 }

	 // true when writeObject accepts the value
	 protected boolean hasTypeCode(Object o) {
	        // Calls typeCodeOf only to see whether it throws. Null counts as accepted because it
	        // maps to code 26, so null list elements and map values are kept and come back as
	        // null.
	        try {
	            typeCodeOf(o);
	            return true;
	        } catch (PersistenceException e) {
	            return false;
	        }
	 }
	 
    public Object readObject(final DataInputStream in) throws IOException {        
        // The four-byte code picks the reader. Each case must consume exactly the body that the
        // matching writeObject case produced, or every later value in the stream is read from the
        // wrong offset.
        int code = in.readInt();
        
        try{        
        switch (code) {
            case 0: return readContainer(in);
            case 23: return readWrapper(in);
            case 31:  return readRecord(in);
            case 18: return readBoxed(in);
            case 2: return readSingle(in);
            case 3: return readSyncItem(in);
            case 4: return readBoxedCore(in);
            case 5: return readMailAddress(in);
            case 37: return readSettingLimits(in);
            case 36: return readSettingValue(in);
            case 35: return readSetting(in);
            case 21: return readList(in);
            case 10: return readByteArray(in);
            case 11: return readByte(in);
            case 12: return readLong(in);
            case 32: return readLongArray(in);
            case 13:  return readString(in);
            case 14: return readBoolean(in);
            case 15: return readInteger(in);
            case 16: return readShort(in);
            case 17: return readDate(in);
            case 9: return readIndexedMap(in);
            case 8: return readHashMapValue(in);
            case 22: return readUnsupported(in);
            case 25: return readMapItem(in);
            // A TransportAddress is stored as its toBytes array with an int length prefix and is
            // rebuilt from the bytes read back.
            case 27: return new TransportAddress(readByteArray(in), 0);
            // An EndpointInfo is stored as its toParams map and is rebuilt from the map read back.
            case 28: return new EndpointInfo(readIndexedMap(in));
            case 29: return readHashtable(in);
            case 38: return readCommand(in);            	
            case 33: return readMatrix(in);                        
            case 39: return readAltIdentifier(in);
            case 48: return readMapIdentifier(in);
            case 40: return readItemIdentifier(in);
            case 41: return readChangeKey(in);           
            // Code 26 has no body. Unknown codes also return null without reading anything
            // further.
            case 26: return null;
            default: return null;
        }}
        catch (ClassCastException e)
        {
        	// A ClassCastException from any reader is logged at SEVERE together with the code and
        	// becomes a null result instead of propagating.
        	if (Z7Logger.isLoggable(Level.SEVERE)) { 
        	Z7Logger.logThrown(Level.SEVERE,"DataSerializer", "Deserialize failed for " + code, e);
        	}
        	return null;    
        }
        
    }
    
// DataInputStream dis
    private static SyncTransport readChangeKey(DataInputStream dis) {
        // Reads the subtype code written by writeChangeKey. These codes run from 42 to 47,
        // separate from the top-level codes. It creates an empty instance of that class, passing
        // -1L to the id-based ones, and lets its readFrom fill in the rest. On IOException the
        // error is logged and whatever key was created so far is returned, which may be null.
        SyncTransport key = null;
        try {
            int type = dis.readInt();
            switch (type) {
                case 42:
                    key = new J2MEContactId(-1L);
                    break;
                case 43:
                    key = new J2MECalendarId(-1L);
                    break;
                case 44:
                    key = new FlaggedId();
                    break;
                case 45:
                    key = new IntStringKey();
                    break;
                case 46:
                    key = new AndroidFeedItemId(-1L);
                    break;
                case 47:
                    key = new AndroidFeedFolderId(-1L);
                    break;
            }
            key.readFrom(dis);
        } catch (IOException e) {
        	if (Z7Logger.isLoggable(Level.SEVERE)) { 
        	Z7Logger.logThrown(Level.SEVERE,"DataSerializer", "deserializeZ7SyncItemChangeKey", e);}
        }
        return key;
    }
    
//  DataInputStream dis
    private SyncItemIdentifier readItemIdentifier(DataInputStream dis) {
        // The identifier is given this serializer and parses its own body, so it reads whatever
        // SyncItemIdentifier.write produced.
        SyncItemIdentifier key = new SyncItemIdentifier(this);
        key.parse(dis);
        return key;
    }
    
// DataInputStream dis
    private static FolderIdentifier readAltIdentifier(DataInputStream dis) {
        // Parses the body that writeAltIdentifier wrote through FolderIdentifier.writeTo.
        // readMapIdentifier does the same for Z7FeedFolderId.
        FolderIdentifier id = new FolderIdentifier();
        id.parse(dis);
        return id;
    }
    
// DataInputStream dis
    private static Z7FeedFolderId readMapIdentifier(DataInputStream dis) {
        Z7FeedFolderId id = new Z7FeedFolderId();
        id.parse(dis);
        return id;
    }
    
// deserialize       
    public Object deserialize(byte[] data) throws IOException {
        // A null array gives null. Otherwise exactly one value is read from the start and any
        // trailing bytes are ignored; an empty array fails with an EOFException from readInt.
        if (data == null) {
            return null;
        } else {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data)); 
            Object recoredObject = readObject(in); 
            in.close();
            return recoredObject;
        }
        
    }
   
    public void writeObject(final DataOutputStream out, final Object o) throws PersistenceException, IOException {       
        // typeCodeOf throws PersistenceException for an unsupported class before anything is
        // written, so a rejected top-level value leaves the stream untouched.
        int code = typeCodeOf(o);        
        out.writeInt(code);
        switch (code) {
            // Several record types share the generic IntArrayMap body. Only the code written in
            // front of it tells readObject which wrapper class to rebuild.
            case 0: writeMailMessage(out,(MailMessage) o);   break;
            case 23: writeContactRecord(out, (ContactRecord) o);   break;
            case 31: writeCalendarEntry(out, (CalendarEntry) o); break;
            case 2: writeIntArrayMap(out, (SyncAttachment)o); break;
            case 3: writeIntArrayMap(out, (SyncItem)o); break;
            case 4: writeIntArrayMap(out,(SyncItemData)o); break;
            case 22: writeUnsupported(out, (Account2)o); break;
            case 14: writeBoolean(out,(Boolean) o); break;
            case 10: writeByteArray(out, (byte[]) o); break;
            case 17: writeDate(out, (Date) o); break;
            case 15: writeInteger(out, (Integer)o); break;
            case 12: writeLong(out,(Long) o); break;
            case 32: writeLongArray(out, (long[]) o); break;
            case 16: writeShort(out, (Short)o); break;
            case 21: writeList(out, (ArrayList)o); break;
            case 8: writeArrayMap(out, (ArrayMap)o); break;
            case 11: writeByte(out,(Byte) o); break;
            case 28: writeIntArrayMap(out, ((EndpointInfo) o).toParams()); break;
            case 27: writeByteArray(out, ((TransportAddress) o).toBytes()); break;
            case 9: writeIntArrayMap(out, (IntArrayMap) o); break;
            case 5: writeIntArrayMap(out, (MailAddress) o); break;
            case 25: writeSyncMapItem(out, (SyncMapItem) o); break;
            case 29: writeHashtable(out, (Hashtable) o); break;
            case 35: writeSetting(out, (Setting) o); break;
            case 36: writeSettingValue(out, (SettingValue) o); break;
            case 37: writeSettingLimits(out, (SettingLimits) o); break;
            case 13: writeString(out, (String) o); break;
            case 38: writeSettingsStorage(out,(SettingsStorageHandler) o); break;
            case 33: writeMatrix(out,(Matrix) o); break;
            case 39: writeAltIdentifier(out,(FolderIdentifier) o); break;
            case 48: writeMapIdentifier(out,(Z7FeedFolderId) o); break;
            case 40: writeItemIdentifier(out,(SyncItemIdentifier) o); break;
            case 41: writeChangeKey(out, (SyncTransport) o); break;
            case 18: writeIntArrayMap(out, (ValueItem)o); break;
            // For null (code 26) the code alone is the whole encoding.
            case 6: case 7: case 26: break;
            default: throw new PersistenceException("[Serializing] Type:" + code);
        }
    }       
   
 // DataOutputStream out 
    private static void writeChangeKey(DataOutputStream out, SyncTransport key) {
        
        // Maps each supported change-key class to its own code from 42 to 47, which readChangeKey
        // switches on. An unsupported class throws IllegalArgumentException before any byte is
        // written.
        int type = -1;
        if (key instanceof J2MEContactId)
            type = 42;
        else if (key instanceof J2MECalendarId)
            type = 43;
        else if (key instanceof FlaggedId)
        	type = 44;
        else if (key instanceof IntStringKey)
        	type = 45;
        else if (key instanceof AndroidFeedItemId)
        	type = 46;
        else if (key instanceof AndroidFeedFolderId)
        	type = 47;
        else
            throw new IllegalArgumentException("unsupported changekey " + key);

        try {
			// type : INT
            out.writeInt(type);
            // The key writes its own body after the code, so its readFrom must read back the same
            // layout.
            key.writeTo(out);
        } catch (IOException pe) {
        	// An IOException is logged at SEVERE and not rethrown, so the caller goes on writing.
        	if (Z7Logger.isLoggable(Level.SEVERE)) { 
        	Z7Logger.logThrown(Level.SEVERE,"DataSerializer", "serializeZ7SyncItemChangeKey", pe);}
        }
    }
    
 //DataOutputStream out     
    private static void writeAltIdentifier(DataOutputStream out, FolderIdentifier id) {
        id.writeTo(out);
    }
    
// DataOutputStream out
    private static void writeMapIdentifier(DataOutputStream out, Z7FeedFolderId id) {
        id.writeTo(out);
    } 
    
  //serialize function   
public byte[] serialize(final Object o) throws PersistenceException, IOException {              
        
	    // DataOutputStream writes straight into the ByteArrayOutputStream without a buffer of its
	    // own, so toByteArray already holds the whole encoding before the streams are closed.
	    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(byteStream);        
       
        // do serialization here
        writeObject(out,o);
        
        byte[] bytes = byteStream.toByteArray();
        out.close();
        byteStream.close();
        
        return bytes;          
    }
  
  //   dos   out
  private static void writeInteger(DataOutputStream out, Integer i) throws IOException{
	  // The Integer body is four big-endian bytes; 7 is written as 00 00 00 07.
	  out.writeInt(i.intValue());
  }
  
  // dis
  private static Integer readInteger(DataInputStream in) throws IOException{
	  return new Integer(in.readInt());
  }
  
  //  dos out
  private static void writeString(DataOutputStream out, String s) throws IOException{
	  
	  if(s==null){
		  s="";
	  }	  	     
	  // The prefix is the UTF-8 byte count, not the character count: "é" is one character but
	  // writes length 2 followed by two bytes.
	  byte [] ibytes = s.getBytes("UTF-8");
	  out.writeInt(ibytes.length); 
	  out.write(ibytes);	 
	 
  }
  
//  dis in
  private static String readString(DataInputStream in) throws IOException{
	  
	  // Reads the int byte count and then that many bytes, decoding them as UTF-8. A length of 0
	  // gives the empty string.
	  int ilen = in.readInt();
	  byte [] ibytes = new byte[ilen];
	  in.read(ibytes,0,ibytes.length);		
	  return new String(ibytes,"UTF-8");
  }
  
// dos out
  private static void writeByte(DataOutputStream out, Byte b) throws IOException{
	  out.writeByte(b.byteValue());
  }
  
//  dis in
  private static Byte readByte(DataInputStream in) throws IOException{
	  return new Byte(in.readByte());
  }
  
//dos out
  private static void writeDate(DataOutputStream out, Date d) throws IOException{
	  // A Date is stored as its millisecond count since the epoch in eight bytes, so it
	  // round-trips to the same instant.
	  out.writeLong(d.getTime());
  } 
  
//dis in
  static private Date readDate(DataInputStream in) throws IOException{
	  long l = in.readLong();
	  Date d = new Date(l);	  
	  return d;
  }
  
//dos out
  static private void writeShort(DataOutputStream out, Short s) throws IOException{
	  out.writeShort(s.shortValue()); 
  }
  
//dis in
  static private Short readShort(DataInputStream in) throws IOException{ 
	  return new Short(in.readShort());
  }
  
//dos out
  static private void writeBoolean(DataOutputStream out, Boolean b) throws IOException{
	  // The Boolean body is one byte, which DataOutputStream writes as 1 or 0.
	  out.writeBoolean(b.booleanValue());  	  
  }
  
//dis in
  static private Boolean readBoolean(DataInputStream in) throws IOException{
	  return Boolean.valueOf(in.readBoolean());
  } 
  
  // dos out
  static private void writeLong(DataOutputStream out, Long l) throws IOException{	 
	  out.writeLong(l.longValue());  	  	     
  }
  
//dis in
  static private Long readLong(DataInputStream in) throws IOException{
	  return new Long(in.readLong());
  }	  
  
// dos out
static private void writeLongArray(DataOutputStream out, long[] l) throws IOException{	 
	  // The length comes first, then each element as eight bytes: {5, 7} takes 4 + 16 = 20 bytes
	  // after the code.
	  out.writeInt(l.length); 	  
	  for(int i=0;i<l.length;i++){
		  out.writeLong(l[i]);
	  }	  	  	     
} 

// dis in
static private long[] readLongArray(DataInputStream in) throws IOException{
	  // An empty array reads as length 0, and the loop runs no times.
	  int ilen= in.readInt();
	  long[] result = new long[ilen];
	  for(int i=0; i<ilen;i++) {
	     result[i] = in.readLong();
	  }
	  return result;
}	
    
  //dos out
  static private void writeByteArray(DataOutputStream out, byte [] barray) throws IOException{
	  
	  // The body is an int length followed by the raw bytes, so a 3-byte array takes 7 bytes after
	  // the code.
	  out.writeInt(barray.length);
	  out.write(barray);			
  }
  
//dis in
static private byte[] readByteArray(DataInputStream in) throws IOException{		
	  int ilen = in.readInt();
	  byte[] barray = new byte[ilen];
	  in.read(barray,0,barray.length);		
	  return barray;				
  }
  
  
//dos out
 private void writeIntArrayMap(DataOutputStream out, IntArrayMap map) throws IOException {
        // Entries whose value has no type code are skipped and not counted, and their key is not
        // written.
        int count = map.size();                
        // The first pass counts the entries that will be written, so the reader, which loops
        // exactly that many times, stays in step. For {1: "a", 2: x}, where x has no type code,
        // the body is count 1, key 1, code 13, length 1 and the single byte of "a".
        int written = 0;
        for (int i = 0; i < count; i++) {
            if (hasTypeCode(map.valueAt(i))) written++;
        }

        out.writeInt(written);
        for (int i = 0; i < count; i++) {
            try {
                int key = map.keyAt(i);
                Object value = map.valueAt(i);
                if (!hasTypeCode(value)) continue;
                // Keys are written bare as ints. Only the value is tagged with a type code.
                out.writeInt(key);
                writeObject(out, value);
            } catch (PersistenceException e) {
                // skip this object
            }
        }
    }
 
 // dis in
 private IntArrayMap readIndexedMap(DataInputStream in) throws IOException {
        // Reads as many pairs as the count says. Each pair is an untagged int key followed by a
        // tagged value that is read recursively.
        int count = in.readInt();        
        IntArrayMap map = new IntArrayMap(count);
        Object value;
        for (int i = 0; i < count; i++) {
            int key = in.readInt();
            value = readObject(in);
            map.put(key, value);
        }
        return map;
    }
 
 //dos out   
 private void writeMailMessage(DataOutputStream out, MailMessage c) throws IOException {
		
        // A MailMessage body is just its IntArrayMap entries. The code 0 in front of it is what
        // lets readContainer rebuild it.
        writeIntArrayMap(out, c);       
    }
 
 //dis in 
 private MailMessage readContainer(DataInputStream in) throws IOException {       
        // The map is copied into a new MailMessage with putAll, while the other record readers
        // pass the map to a constructor.
        MailMessage container = new MailMessage();        
        IntArrayMap indexedMap = readIndexedMap(in);
        container.putAll(indexedMap);
        return container;
    }
 
// dos out
 private void writeContactRecord(DataOutputStream out, ContactRecord c) throws IOException {        
        writeIntArrayMap(out, c);       
}
 
 //dis in 
 private ContactRecord readWrapper(DataInputStream in) throws IOException {         
	 IntArrayMap indexedMap = readIndexedMap(in);	        
     return new ContactRecord(indexedMap);
   }
 
 //dos out
 private void writeCalendarEntry(DataOutputStream out, CalendarEntry c) throws IOException {        
	   writeIntArrayMap(out, c);       
 }  
 
 //dis in 
 private CalendarEntry readRecord(DataInputStream in) throws IOException {         
	 IntArrayMap indexedMap = readIndexedMap(in);	        
     return new CalendarEntry(indexedMap);
   }
 
 //dos out
static private void writeMatrix(DataOutputStream out, Matrix m) throws IOException {
      
  // Writes twelve shorts in row order, three rows of four: m00 to m03, m10 to m13 and m20 to m23,
  // 24 bytes in all.
  out.writeShort(m.m00());out.writeShort(m.m01());
  out.writeShort(m.m02());out.writeShort(m.m03());
  out.writeShort(m.m10());out.writeShort(m.m11());
  out.writeShort(m.m12());out.writeShort(m.m13());
  out.writeShort(m.m20());out.writeShort(m.m21());
  out.writeShort(m.m22());out.writeShort(m.m23());
  
}  

//dis in 
static private Matrix readMatrix(DataInputStream in) throws IOException {         
	 // MatrixReader must consume these same twelve shorts in the same order, or the stream falls
	 // out of alignment.
	 MatrixReader indexedMatrix = new MatrixReader(in);	        
    return indexedMatrix.toMatrix();
  }
 
 //dis in   
 private ValueItem readBoxed(DataInputStream in) throws IOException {        
	// A ValueItem is written as a plain IntArrayMap body. Reading it wraps the map first in a
	// SyncItemData and then in a ValueItem.
	IntArrayMap indexedMap = readIndexedMap(in); 
	SyncItemData syncItemData = new SyncItemData(indexedMap); 
    return new ValueItem(syncItemData);
}
 
//dis in 
private SyncItemData readBoxedCore(DataInputStream in) throws IOException {         
	 // Code 4 builds a SyncItemData directly from the map, without the ValueItem wrapper used for
	 // code 18.
	 SyncItemData syncItemData = new SyncItemData(readIndexedMap(in));     
 
     return syncItemData;
 }   
 
 
  // DataOutputStream out
 private void writeArrayMap(DataOutputStream out, ArrayMap valueHash) throws IOException {
	 
	 	// Uses the same two-pass counting as writeIntArrayMap, but a pair counts only when both
	 	// its key and its value have type codes, and the key is tagged as well.
	 	int count = (valueHash==null) ? 0:valueHash.size();
	 	int written = 0;
	 	for (int i = 0; i < count; i++) {
	 	    if (hasTypeCode(valueHash.keyAt(i)) && hasTypeCode(valueHash.valueAt(i))) written++;
	 	}
	 	
        out.writeInt(written);
        for (int i = 0; i < count; i++) {
            try {
                Object key = valueHash.keyAt(i);
                Object value = valueHash.valueAt(i);
                if (!hasTypeCode(key) || !hasTypeCode(value)) continue;
                writeObject(out, key);
                writeObject(out, value);
            } catch (PersistenceException e) {
                // skip this object               
            }
        }
    }
 
 // dis in 
 private ArrayMap readHashMapValue(DataInputStream in) throws IOException {
        // Each pair is two tagged values, key first, so keys of any supported type, including
        // null, come back as they were written.
        int count = in.readInt();
        ArrayMap map = new ArrayMap(count);
        for (int i = 0; i < count; i++) {
            Object key = readObject(in);
            Object value = readObject(in);
            map.put(key, value);          
        }
        return map;
    }
 
 // dos out
 private void writeList(DataOutputStream out, ArrayList v) throws IOException {
        // Elements without a type code are skipped and not included in the count.
        int count = v.size();
        // Counting before writing keeps the stored length equal to the number of tagged elements
        // that follow. For [1, x, null], where x has no code, it writes count 2, then code 15 with
        // the body of 1, then the bare code 26 for null.
        int written = 0;
        for (int i = 0; i < count; i++) {
            if (hasTypeCode(v.get(i))) written++;
        }
        out.writeInt(written);
        for (int i = 0; i < count; i++) {
            Object o = null;
            try {
                o = v.get(i);
                if (!hasTypeCode(o)) continue;
                writeObject(out, o);
            } catch (PersistenceException e) {
                // skip this object
            }
        }
    }
 
 //dis in 
 private ArrayList readList(DataInputStream in) throws IOException {
     // Each element is read recursively, and a code 26 element comes back as a null entry.
     // Elements skipped on write are absent, so the later elements move to lower positions.
     int count = in.readInt();
     ArrayList list = new ArrayList(count);
     for (int i = 0; i < count; i++) {
         list.add(readObject(in));
     }
     return list;
 }
 
 /**
  * Account2 has code 22 in typeCodeOf, but both this method and readUnsupported throw
  * RuntimeException, so no Account2 value round-trips.
  */
 private static void writeUnsupported(DataOutputStream out, Account2 m) {
        throw new RuntimeException("should not be used!");
    }

// dis in
 private static Account2 readUnsupported(DataInputStream in) {
        throw new RuntimeException("should not be used!");
    }
 
//SyncItemIdentifier
private static void writeItemIdentifier(DataOutputStream out, SyncItemIdentifier id) {
    id.write(out);
    }

// dos out
private static void writeSyncMapItem(DataOutputStream out, SyncMapItem item) throws IOException {
    // The layout is: a short data type; an int identifier code (40, 39 or 48, the same codes the
    // top level uses) and the identifier body; an int item id; a boolean presence flag with an
    // optional change key; an int local id; then three shorts for the local change count, remote
    // change count and flags. readMapItem reads the fields in exactly this order.
    SyncMessage id = item.getNativeKey();

    out.writeShort(item.getDataType());

    if (id instanceof SyncItemIdentifier) {
        SyncItemIdentifier uid = (SyncItemIdentifier) id;
        out.writeInt(40);
        writeItemIdentifier(out, uid);
    } else if (id instanceof FolderIdentifier) {
        FolderIdentifier fid = (FolderIdentifier) id;
        out.writeInt(39);
        writeAltIdentifier(out, fid);
    } else if (id instanceof Z7FeedFolderId) {
        Z7FeedFolderId mid = (Z7FeedFolderId) id;
        out.writeInt(48);
        writeMapIdentifier(out, mid);
    } else {       
    	if (Z7Logger.isLoggable(Level.SEVERE)) { 
    	Z7Logger.log(Level.SEVERE,"DataSerializer", "Unknown map item identifier type: " + id.getClass().toString());}
        // Any other identifier class is logged and ends the write with an IOException, after the
        // data type short has already been written.
        throw new IOException("Unsupported item identifier");
    }

    out.writeInt(item.getItemId());
    // The boolean lets a missing change key be written without a body. readMapItem reads the key
    // only when the flag is true.
    out.writeBoolean(item.getChangeKey() != null);
    if (item.getChangeKey() != null) {
        writeChangeKey(out, item.getChangeKey());
    }

    out.writeInt(item.getLocalId());
    out.writeShort(item.getLocalChangeCount());
    out.writeShort(item.getRemoteChangeCount());
    out.writeShort(item.getFlags());
}
// dis in
private SyncMapItem readMapItem(DataInputStream in) throws IOException {
    short type = in.readShort();

    int rawtype = in.readInt();
    SyncMessage id = null;
    if (rawtype == 40) {
        id = new SyncItemIdentifier(this);
        id.parse(in);
    } else if (rawtype == 39) {
        id = new FolderIdentifier();
        id.parse(in);
    } else if (rawtype == 48) {
        id = new Z7FeedFolderId();
        id.parse(in);
    } else {
    	if (Z7Logger.isLoggable(Level.SEVERE)) { 
    	Z7Logger.log(Level.SEVERE,"DataSerializer", "Unknown identifier type " + rawtype);}
        throw new IOException("Unknown identifier type");
    }
    int id2 = in.readInt();
    SyncTransport changeKey = in.readBoolean() ? readChangeKey(in) : null;

    // These names follow the write order, not their labels: state holds the local id, deleted the
    // local change count, read the remote change count, and changed the flags.
    int state = in.readInt();
    short deleted = in.readShort();
    short read = in.readShort();
    short changed = in.readShort();

    // The identifier and change key go to the constructor along with the two ids and the data
    // type. The three shorts are applied through setters afterwards.
    SyncMapItem smi = new SyncMapItem(state, id2, id, changeKey, type);
    smi.setLocalChangeCount(deleted);
    smi.setRemoteChangeCount(read);
    smi.addFlags(changed);
    return smi;
 }

//dis in  
private MailAddress readMailAddress(DataInputStream in) throws IOException {      
	IntArrayMap indexedMap = readIndexedMap(in);
    return new MailAddress(indexedMap);
}

// dis in
private SyncItem readSyncItem(DataInputStream in) throws IOException {      
	IntArrayMap indexedMap = readIndexedMap(in);
    return new SyncItem(indexedMap);
}

// dis in
private SyncAttachment readSingle(DataInputStream in) throws IOException {      
	// Codes 5, 3 and 2 share one shape: decode an IntArrayMap body and pass it to the record's
	// constructor.
	IntArrayMap indexedMap = readIndexedMap(in);
    return new SyncAttachment(indexedMap);
 }


//DataOutputStream out
private void writeHashtable(DataOutputStream out, Hashtable value) throws IOException {       
   // The size is written before the entries. Entries without a type code are skipped and not
   // counted.
   int written = 0;
   // The keys are enumerated twice, once to count and once to write. The table must not change
   // between the two passes, or the count will not match the entries that follow.
   Enumeration all = value.keys();
   while (all.hasMoreElements()) {
       Object k = all.nextElement();
       if (hasTypeCode(k) && hasTypeCode(value.get(k))) written++;
   }
   out.writeInt(written);      
   Enumeration keys = value.keys();
   
   while(keys.hasMoreElements()) {      
       Object key = keys.nextElement();
       if (!hasTypeCode(key) || !hasTypeCode(value.get(key))) continue;
       try {
           writeObject(out, key);
           writeObject(out, value.get(key));
       } catch (PersistenceException e) {
           // A failure is printed, and the loop moves on to the next key.
           e.printStackTrace();
       }
   }
}

 // DataInputStream in
private Hashtable readHashtable(DataInputStream in) throws IOException {
	
    Hashtable bean = new Hashtable();
    int size = in.readInt(); 
    for (int i = 0; i < size; i++) {
        try {
            Object key = readObject(in);
            Object value = readObject(in);
            // Pairs with a null key or value are dropped, since Hashtable.put rejects nulls. An
            // exception while reading one entry is printed, and the loop moves on to the next.
            if (key != null && value != null) {
                bean.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }           
    }
    return bean;
}

// DataOutputStream out   
private static void writeSetting(DataOutputStream out, Setting setting) {       
    // Setting writes its own layout, and readSetting reads it back through Setting.read.
    setting.write(out);
}

// dis in
private static Setting readSetting(DataInputStream in) {
    Setting setting = new Setting();
    ResultCode rc = setting.read(in);
    // A non-success ResultCode from read becomes null instead of an exception. readSettingValue
    // and readSettingLimits follow the same rule.
    return ResultCode.isSuccess(rc) ? setting : null;
}

// DataOutputStream out
private static void writeSettingValue(DataOutputStream out, SettingValue settingValue) {
    try {
        // Any exception from the value's write is logged at SEVERE and swallowed.
        settingValue.write(out);
    } catch (Exception e) {
    	if (Z7Logger.isLoggable(Level.SEVERE)) { 
    	Z7Logger.logThrown(Level.SEVERE, "DataSerializer", "error", e);}
    }
}

// dis in
private static SettingValue readSettingValue(DataInputStream in) {
    SettingValue value = new SettingValue();
    ResultCode rc = value.read(in);
    return ResultCode.isSuccess(rc) ? value : null;
}

// dos out
private static void writeSettingLimits(DataOutputStream out, SettingLimits settingLimits) {
    settingLimits.write(out);
}

//dis in
private static SettingLimits readSettingLimits(DataInputStream in)  {
    SettingLimits limits = new SettingLimits();
    ResultCode rc = limits.read(in);
    return ResultCode.isSuccess(rc) ? limits : null;
}

// dos out
private static void writeSettingsStorage(DataOutputStream out, SettingsStorageHandler cmd) throws IOException {
    // The header is the content id as a short and the account id as an int, followed by the
    // handler's own body. readCommand uses the content id to choose which class to rebuild.
    out.writeShort(cmd.getContentId());
    out.writeInt(cmd.getAccountId());
    cmd.writeTo(out);
}

// dis 
 private SettingsStorageHandler readCommand(DataInputStream in) throws IOException {      
 short type = in.readShort();
 int authorityId = in.readInt();
 // The account is looked up by id in the session's account store before any handler is built, and
 // every handler class below receives it.
 Account2 authority = session.getAccountStore().getAccount(authorityId);
 SettingsStorageHandler command = null;
 // Content ids 0, 256, 257, 258 and 281 to 284 map to the handler classes below. Any other id
 // returns null after only the six-byte header has been read.
 switch (type) {
     case 0:
         command = new ClientSettingsStorage(authority, session);
         break;
     case 256:
         command = new EmailSettings(authority, this);
         break;
     case 257:
         command = new CalendarSettings(authority, this);
         break;
     case 258:
         command = new SyncSettings(session,authority);
         break;
     case 281:
         command = new DefaultSettingsStorageHandler(authority, this);
         break;
     case 282:
         command = new NoteSettings(authority, this);
         break;
     case 283:
         command = new ContactSettings(authority, this);
         break;
     case 284:
         command = new TaskSettings(authority, this);
         break;
     default:
         return null;
 }
 // The handler reads its own body after it is constructed, so it must read exactly what its
 // writeTo wrote.
 command.readFrom(in);
 return command;
}

}
