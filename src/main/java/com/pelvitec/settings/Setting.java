/*
 * Identifies a setting by a 16-bit content and a 32-bit context and property, and writes or reads
 * them as ten big-endian bytes in that order. Equality and hashing use only these three fields. As
 * a result, a Setting and any subclass instance with the same triple are equal, so a plain Setting
 * can look up SettingLimits and SettingValue entries in lists and hash maps.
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
 *  setting
 */

public class Setting {

    protected AppLogger                    log = AppLogger.getLoggerFor(this.getClass());
    private short content;
    private int context;
    private int property;

    public Setting() {
        content = 0;
        context = 0;
        property = 0;
    }

    public Setting(short content, int context, int property) {
        this.content = content;
        this.context = context;
        this.property = property;
    }

    public short getContent() {
        return (content);
    }

    public int getContext() {
        return (context);
    }

    public int getProperty() {
        return (property);
    }

    //----------------------------------------------------------------------

    public ResultCode write(OutputStream out) {
        DataOutputStream dos = new DataOutputStream(out);

        ResultCode result = ResultCode.OK;

        try {
            dos.writeShort(content);
            dos.writeInt(context);
            dos.writeInt(property);
        } catch (IOException x) {
            AppLogger.warn("error serializing Z7Setting", x);
            result = ResultCode.WRITE_ERROR;
        }

        return (result);
    }

    //----------------------------------------------------------------------

    public ResultCode read(InputStream in) {
        DataInputStream dis = new DataInputStream(in);

        ResultCode result = ResultCode.OK;

        try {
            // Fields are replaced one by one, so a failure part way can leave a mix of old and new
            // values.
            content = dis.readShort();
            context = dis.readInt();
            property = dis.readInt();
        }
        catch (IOException x) {
            AppLogger.warn("error deserializing Z7Setting", x);
            result = ResultCode.READ_ERROR;
        }

        return (result);
    }

    //----------------------------------------------------------------------

    /*
     *	Object Overrides
     */

    @Override
    public int hashCode() {
        // Weighted sum of the three fields: content 1, context 2 and property 3 give 3 + 26 + 69 =
        // 98. Equal settings always hash equally, and int overflow only wraps.
        return ((content * 3) + (context * 13) + (property * 23));
    }

    //----------------------------------------------------------------------

    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;

        // Subclass fields such as bounds, value or flags are not compared, and any object that is
        // not a Setting, including null, gives false.
        if (object instanceof Setting) {
            Setting other = (Setting) object;

            isEqual = content == other.getContent()
                && context == other.getContext()
                && property == other.getProperty();
        }

        return (isEqual);
    }

    //----------------------------------------------------------------------

    @Override
    public String toString() {
        // Only the identifying triple is shown, never bounds or values.
        return ("Z7Setting[content=" + content
                + ",context=" + context
                + ",property=" + property
                + "]");
    }
}
