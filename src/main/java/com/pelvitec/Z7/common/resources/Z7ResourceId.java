/*
 * Value object naming a stored resource by unique id, base id, content type, provisioning id,
 * locale and timestamp. It converts between three forms: an IntArrayMap message keyed by 101 to
 * 106, a cursor row or ContentValues keyed by ResourcesColumns names, and a Parcel. Only the base
 * id goes into the content URI, so identifiers with the same base id share one URI.
 */
package com.pelvitec.Z7.common.resources;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvitec.Z7.provider.ResourcesColumns;
import com.pelvitec.Z7.provider.ResourcesContract;
import com.pelvitec.collection.IntArrayMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Z7ResourceId implements Parcelable {

    String resourceUid;
    String resourceBaseId;
    String contentType;
    String provisioningId;
    String locale;
    long timestamp;

    /**
     * Used by Z7ResourceIdCreator, which then assigns the fields directly in parcel order.
     */
    Z7ResourceId() {
    }

    public Z7ResourceId(IntArrayMap aData) {
        resourceUid = aData.getString(101);
        resourceBaseId = aData.getString(102);
        // The message carries content types as a list; only the first entry is kept, and a null or
        // empty list gives null.
        contentType = firstElement((List) aData.getList(105));
        provisioningId = aData.getString(103);
        locale = aData.getString(104);
        // A missing timestamp defaults to 0, which toMessageData then leaves out because it writes
        // only positive values.
        timestamp = aData.getLong(106, 0L);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if any of the six columns is absent,
     * so queries feeding this must project all of them.
     */
    Z7ResourceId(Cursor aCursor) {
        resourceUid = aCursor.getString(aCursor.getColumnIndexOrThrow(ResourcesColumns.RESOURCE_UID));
        resourceBaseId = aCursor.getString(aCursor.getColumnIndexOrThrow(ResourcesColumns.RESOURCE_BASE_ID));
        contentType = aCursor.getString(aCursor.getColumnIndexOrThrow(ResourcesColumns.CONTENT_TYPE));
        provisioningId = aCursor.getString(aCursor.getColumnIndexOrThrow(ResourcesColumns.PROVISIONING_ID));
        locale = aCursor.getString(aCursor.getColumnIndexOrThrow(ResourcesColumns.LOCALE));
        timestamp = aCursor.getLong(aCursor.getColumnIndexOrThrow(ResourcesColumns.TIMESTAMP));
    }

    private String firstElement(List<String> aList) {
        return (aList == null ? null : (aList.isEmpty() ? null : aList.get(0)));
    }

    public Uri getContentUri() {
        // Appends the base id as one path segment, e.g. base id "abc" gives the resources URI
        // followed by "/abc".
        Uri.Builder builder = ResourcesContract.CONTENT_URI.buildUpon();
        builder.appendPath(resourceBaseId);
        return builder.build();
    }

    public String getResourceUid() {
        return resourceUid;
    }

    public String getResourceBaseId() {
        return resourceBaseId;
    }

    public String getProvisioningId() {
        return provisioningId;
    }

    public String getContentType() {
        return contentType;
    }

    public android.content.ContentValues toContentValues() {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(ResourcesColumns.RESOURCE_UID, resourceUid);
        values.put(ResourcesColumns.RESOURCE_BASE_ID, resourceBaseId);
        values.put(ResourcesColumns.CONTENT_TYPE, contentType);
        values.put(ResourcesColumns.PROVISIONING_ID, provisioningId);
        values.put(ResourcesColumns.LOCALE, locale);
        values.put(ResourcesColumns.TIMESTAMP, timestamp);
        return values;
    }

    /**
     * Writes a field only when it is non-empty, and the timestamp only when positive; content type
     * goes out as a one-element list to match how the IntArrayMap constructor reads it, and the
     * timestamp is wrapped in a Date.
     */
    public IntArrayMap toMessageData() {
        IntArrayMap aData = new IntArrayMap();
        if (!TextUtils.isEmpty(resourceUid)) {
            aData.put(101, resourceUid);
        }
        if (!TextUtils.isEmpty(resourceBaseId)) {
            aData.put(102, resourceBaseId);
        }
        if (!TextUtils.isEmpty(contentType)) {
            List<String> aList = new ArrayList<String>();
            aList.add(contentType);
            aData.put(105, aList);
        }
        if (!TextUtils.isEmpty(provisioningId)) {
            aData.put(103, provisioningId);
        }
        if (!TextUtils.isEmpty(locale)) {
            aData.put(104, locale);
        }
        if (timestamp > 0) {
            aData.put(106, new Date(timestamp));
        }
        return aData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aOut, int flags) {
        // The order of these writes must match Z7ResourceIdCreator.createFromParcel, because
        // parcels are read back by position.
        aOut.writeString(resourceUid);
        aOut.writeString(resourceBaseId);
        aOut.writeString(contentType);
        aOut.writeString(provisioningId);
        aOut.writeString(locale);
        aOut.writeLong(timestamp);
    }

    /**
     * Parcelable needs this public static CREATOR field; the creator itself is a separate
     * package-private class.
     */
    public static final Parcelable.Creator<Z7ResourceId> CREATOR = new Z7ResourceIdCreator();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Z7Resource");
        builder.append('[');
        builder.append("resourceUniqueId=");
        builder.append(resourceUid);
        builder.append('|');
        builder.append("resourceBaseId=");
        builder.append(resourceBaseId);
        builder.append('|');
        builder.append("contentType=");
        builder.append(contentType);
        builder.append('|');
        builder.append("provisioningId=");
        builder.append(provisioningId);
        builder.append('|');
        builder.append("locale=");
        builder.append(locale);
        builder.append('|');
        builder.append("lastModified=");
        builder.append(timestamp);
        builder.append(']');
        return builder.toString();
    }
}
