/*
 * Adds a value of any type and a 16-bit flags word to a Setting. It is serialized as the Setting
 * fields, then the value through a MatrixReader, then the flags. Equality comes from Setting, so
 * value and flags can change while the object stays in AccountServiceMessage's index.
 * getDisplayValue and mask render the value with part of it hidden.
 */
package com.pelvitec.settings;

import app.logging.AppLogger;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * setting value
 */
public class SettingValue extends Setting {

    Object                         value;
    short                          flags;

    public SettingValue() {
        super();

        this.value = null;
        this.flags = 0;
    }

    public SettingValue(short content, int context, int property) {
        super(content, context, property);

        this.value = null;
        this.flags = 0;
    }

    public SettingValue(short content, int context, int property, Object value,
            short flags) {
        super(content, context, property);

        this.value = value;
        this.flags = flags;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public short getFlags() {
        return flags;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    //-----------------------------------------------------

    @Override
    public ResultCode write(OutputStream out) {
        DataOutputStream dos = new DataOutputStream(out);
        MatrixReader mr = new MatrixReader(out);

        ResultCode result = ResultCode.OK;

        try {
            // The order here must match read: Setting fields, value, flags.
            result = super.write(out);

            mr.write(value);
            dos.writeShort(flags);
        }
        catch (IOException x) {
            AppLogger.warn("error serializing Z7SettingValue", x);
            result = ResultCode.WRITE_ERROR;
        }

        return (result);
    }

    //-----------------------------------------------------

    @Override
    public ResultCode read(InputStream in) {
        DataInputStream dis = new DataInputStream(in);
        MatrixReader mr = new MatrixReader(in);

        ResultCode result = ResultCode.OK;

        try {
            // Mirrors write: Setting fields, then value, then the flags as a 16-bit short.
            result = super.read(in);

            value = mr.read();
            flags = dis.readShort();
        }
        catch (IOException x) {
            AppLogger.warn("error deserializing Z7SettingValue", x);
            result = ResultCode.READ_ERROR;
        }

        return (result);
    }

    // ----------------------------------------------------------------------

    public String getDisplayValue() {
        // A flags word with bit 0x80 set shows a fixed placeholder instead of any part of the
        // value.
        return (flags & 0x80) != 0 ? "<confidential>" : mask(value);
    }

    /*
     * Keeps the first eight and last three characters of long values and
     * replaces the rest with asterisks.
     */
    public static String mask(Object value) {
        String str;

        if (value == null) {
            str = "<null>";
        }
        else {
            str = value.toString();

            // Strings of 11 characters or fewer are returned whole. Longer ones keep characters 0
            // to 7 and the last three, with one asterisk per hidden character, so a 14-character
            // string becomes its first eight, three asterisks and its last three.
            if (str.length() > 11) {
                StringBuffer masked = new StringBuffer();

                masked.append(str.substring(0, 8));

                for (int i = 0; i < str.length() - 11; i++) {
                    masked.append("*");
                }

                masked.append(str.substring(str.length() - 3, str.length()));

                str = masked.toString();
            }
        }

        return (str);
    }
}
