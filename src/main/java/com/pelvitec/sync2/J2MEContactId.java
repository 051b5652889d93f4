package com.pelvitec.sync2;

import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Long value that uniquely idemtifies a J2ME Contact.
 */
public class J2MEContactId  implements SyncTransport {
    
    /**
     * The id of the unique contact.
     */
    long id;
    
    /**
     * Create new J2MEContactId.
     * @param id id of the contact.
     */
    public J2MEContactId( long id ){
        this.id = id;
    }
 
    /**
     * Tests if this J2MEContactId is equal to obj.
     * @param obj Compare This Id with this one
     * @return True if the 2 ids are equal. False otherwise.
     */
    public boolean equals( Object obj ){
        // This matches any SyncTransport with the same name, and hashCode is derived from the
        // name to agree with it.
        return obj instanceof SyncTransport ? isCompatibleWith((SyncTransport)obj) : false ;  
    }

    /**
     * Return a hash code consistent with equals.
     * @return hash code of the name.
     */
    public int hashCode(){
        return getName().hashCode();
    }
     
    /**
     * Return this contact id as a string
     * @return contact id as a string.
     */
    public String getName(){
       // The suffix keeps contact ids apart from other long ids with the same number; for example,
       // 9 becomes "9J2MEContact".
       return String.valueOf(id)+"J2MEContact";
    }

    /**
     * Read the id from the given InputStream
     * @param in The InputStream.
     * @return ResultCode.SUCCESS on success; ResultCode.READ_ERROR otherwise.
     */
    public ResultCode readFrom(InputStream in) {
        try {
            DataInputStream dstream = new DataInputStream(in);
            this.id = dstream.readLong();
        } catch(IOException e) {
            return ResultCode.READ_ERROR;
        }
        
        return ResultCode.SUCCESS;
    }

    /**
     * Write this contact Id to the given OutputStream.
     * @param out OutputStream to write this id to.
     * @return ResultCode.SUCCESS for success; or
     * ResultCode.WRITE_ERROR for failure.
     */
    public ResultCode writeTo(OutputStream out) {
       
        try {
            DataOutputStream ds = new DataOutputStream(out);
            ds.writeLong(this.id);
        } catch( IOException e ) {
            return ResultCode.WRITE_ERROR;
        }
        
        return ResultCode.SUCCESS;
    }

	public boolean isCompatibleWith(SyncTransport obj) {
		// Name equality makes this agree with equals above.
		return (obj != null) && (getName().equals(obj.getName()));
	}
}
