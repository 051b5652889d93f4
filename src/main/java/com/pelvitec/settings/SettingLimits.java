/*
 * Adds a lower and an upper bound of any type to a Setting and serializes them after the Setting's
 * ten bytes, through a MatrixReader on the same stream. Since equals and hashCode come from
 * Setting, two limits for the same setting match regardless of their bounds. AccountServiceMessage
 * relies on this to replace bounds in place.
 */
package com.pelvitec.settings;

import app.logging.AppLogger;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * setting limits
 */

public class SettingLimits extends Setting {

    /**
     * Package-visible; either bound may be null, as the first two constructors leave them.
     */
    Object                              lower;
    Object                              upper;

    public SettingLimits() {
        super();

        lower = null;
        upper = null;
    }

    public SettingLimits(short content, int context, int property) {
        super(content, context, property);

        lower = null;
        upper = null;
    }

    public SettingLimits(short content, int context, int property, Object lower,

    Object upper) {
        super(content, context, property);

        this.lower = lower;
        this.upper = upper;
    }

    public Object getLower() {
        return lower;
    }

    public void setLower(Object lower) {
        this.lower = lower;
    }

    public Object getUpper() {
        return upper;
    }

    public void setUpper(Object upper) {
        this.upper = upper;
    }

    //----------------------------------------------------------------------

    @Override
    public ResultCode write(OutputStream out) {
        MatrixReader mr = new MatrixReader(out);

        ResultCode result = ResultCode.OK;

        try {
            result = super.write(out);

            // Bounds are written only after the Setting fields succeed, so a failed header writes
            // no bounds.
            if (ResultCode.isOk(result)) {
                mr.write(lower);
                mr.write(upper);
            }
        }
        catch (IOException x) {
            AppLogger.warn("error serializing Z7SettingLimits", x);
            result = ResultCode.WRITE_ERROR;
        }

        return (result);
    }

    //----------------------------------------------------------------------

    @Override
    public ResultCode read(InputStream in) {
        MatrixReader mr = new MatrixReader(in);

        ResultCode result = ResultCode.OK;

        try {
            result = super.read(in);

            if (ResultCode.isOk(result)) {
                // Read in the same order they are written: lower, then upper.
                lower = mr.read();
                upper = mr.read();
            }
        }
        catch (IOException x) {
            AppLogger.warn("error serializing Z7SettingLimits", x);
            result = ResultCode.READ_ERROR;
        }

        return (result);
    }
}
