/*
 * Carries the result of a service request between processes as a Parcelable that wraps one Bundle,
 * where each field, including the request code under "what", sits under a fixed string key. The
 * public constructors always store "what"; the setters add other keys, and the has-methods tell
 * whether a key was set, because the int getters return the Bundle default of 0 when a key is
 * absent. An object travels as serialized bytes under "obj" and is decoded on the first getObject
 * call, then cached and removed from the bundle.
 */
package com.pelvitec.preferences.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.RequestCode;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.BlobCodec;

import java.io.IOException;
import java.util.logging.Level;

public class Z7ServiceCallback implements Parcelable {

    /**
     * Android's Parcel mechanism looks up this public static field by the name CREATOR to rebuild
     * instances.
     */
    public static final Parcelable.Creator CREATOR = new ServiceCallbackCreator();

    Bundle extras;
    /**
     * Not written by writeToParcel; once getObject has removed "obj" from extras, parceling this
     * instance no longer carries the object.
     */
    Object cachedObject;

    public Z7ServiceCallback(RequestCode request) {
        this(request.getValue(), new Bundle());
    }

    /**
     * A passed Bundle is used as is rather than copied, so the caller's Bundle also gains the
     * "what" key, replacing any earlier value.
     */
    public Z7ServiceCallback(int what, Bundle extras) {
        if (extras == null) {
            this.extras = new Bundle();
        } else {
            this.extras = extras;
        }
        this.extras.putInt("what", what);
    }

    /**
     * A null object is ignored; when serialization throws IOException, the failure is only logged
     * and any earlier "obj" bytes stay in place.
     */
    public void setObject(Object object) {
        if (object != null) {
            try {
                byte[] buffer = BlobCodec.serialize(object);
                extras.putByteArray("obj", buffer);
            } catch (IOException ioe) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ServiceCallback", ioe.getMessage(), ioe);
                }
            }
        }
    }

    public Object getObject() {
        // Only extract the object once.
        if ((cachedObject == null) && extras.containsKey("obj")) {
            // When decoding throws, "obj" is left in extras and cachedObject stays null, so a
            // later call tries again.
            try {
                byte[] buffer = extras.getByteArray("obj");
                cachedObject = BlobCodec.deserialize(buffer);
                extras.remove("obj");
            } catch (IOException ioe) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "Z7ServiceCallback", ioe.getMessage(), ioe);
                }
            }
        }

        return cachedObject;
    }

    public void setAccountId(int accountId) {
        extras.putInt("account_id", accountId);
    }

    public int getAccountId() {
        // There is no hasAccountId, so an unset account id reads as 0.
        return extras.getInt("account_id");
    }

    public void setErrorCode(int errorCode) {
        extras.putInt("error_code", errorCode);
    }

    public boolean hasErrorCode() {
        return extras.containsKey("error_code");
    }

    public int getErrorCode() {
        return extras.getInt("error_code");
    }

    public void setErrorText(String text) {
        extras.putString("error_text", text);
    }

    public boolean hasErrorText() {
        return extras.containsKey("error_text");
    }

    public String getErrorText() {
        return extras.getString("error_text");
    }

    public boolean hasTokenId() {
        return extras.containsKey("token_id");
    }

    public int getTokenId() {
        return extras.getInt("token_id");
    }

    public void setRefId(int refId) {
        extras.putInt("ref_id", refId);
    }

    public boolean hasRefId() {
        return extras.containsKey("ref_id");
    }

    public int getRefId() {
        return extras.getInt("ref_id");
    }

    public void setResultCode(int resultCode) {
        extras.putInt("result_code", resultCode);
    }

    public int getResultCode() {
        return extras.getInt("result_code");
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(extras);
    }

    /**
     * Reads only the Bundle and does not add "what"; the value comes from the bundle that
     * writeToParcel wrote.
     */
    private Z7ServiceCallback(Parcel parcel) {
        extras = parcel.readBundle();
    }

    public int getWhat() {
        return extras.getInt("what");
    }

    @Override
    public String toString() {
        // The parts are joined with no separator: what 5 with refId 3 gives "[5refId:3]".
        StringBuffer sb = new StringBuffer();

        sb.append('[');
        sb.append(extras.getInt("what"));
        if (hasRefId()) {
            sb.append("refId:").append(getRefId());
        }
        if (hasTokenId()) {
            sb.append("tokenId:").append(getTokenId());
        }
        sb.append(']');

        return sb.toString();
    }

    public CallbackType2 getRequestType() {
        // Maps the stored "what" code through CallbackType2.fromCode.
        return CallbackType2.fromCode(extras.getInt("what"));
    }

    public int getIntValue(String name) {
        return extras.getInt(name);
    }

    static final class ServiceCallbackCreator implements Parcelable.Creator<Z7ServiceCallback> {
        @Override
        public Z7ServiceCallback createFromParcel(Parcel in) {
            return new Z7ServiceCallback(in);
        }

        @Override
        public Z7ServiceCallback[] newArray(int size) {
            return new Z7ServiceCallback[size];
        }
    }
}
