/*
 * Pairs a 16-bit key with a byte value and writes or reads them as three big-endian bytes, key
 * first. Only read changes the key after construction, while setValue changes the value in place,
 * which is how AccountServiceMessage updates states without replacing them.
 */
package com.pelvitec.settings;

import app.logging.AppLogger;
import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  service state
 */

public class ServiceState {

    @SuppressWarnings("unused")
    private AppLogger                    log = AppLogger.getLogger("com.pelvitec.setting.Z7ServiceState");

    protected short                     key;
    protected byte                      value;

    /**
     * Zero key and value; read then fills the fields.
     */
    public ServiceState() {
        this.key = 0;
        this.value = 0;
    }

    public ServiceState(short key, byte value) {
        this.key = key;
        this.value = value;
    }

    public short getKey() {
        return key;
    }

    public byte getValue() {
        return value;
    }

    public void setValue(byte value) {
        this.value = value;
    }

    //----------------------------------------------------------------------

    public ResultCode write(OutputStream out) {
        DataOutputStream dos = new DataOutputStream(out);

        ResultCode result = ResultCode.OK;

        try {
            // An I/O failure is logged and reported as WRITE_ERROR instead of being thrown.
            dos.writeShort(key);
            dos.writeByte(value);
        }
        catch(IOException x) {
            AppLogger.warn("error serializing Z7ServiceState", x);
            result = ResultCode.WRITE_ERROR;
        }

        return result;
    }

    //----------------------------------------------------------------------

    public ResultCode read(InputStream in) {
        DataInputStream dis = new DataInputStream(in);

        ResultCode result = ResultCode.OK;

        try {
            // If reading the value fails, the key may already have been replaced.
            key = dis.readShort();
            value = dis.readByte();
        }
        catch(IOException x) {
            AppLogger.warn("error deserializing Z7ServiceState", x);
            result = ResultCode.READ_ERROR;
        }

        return result;
    }
}
