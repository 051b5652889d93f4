/*
 * Stores and looks up resource metadata and content through the Android content resolver, using a
 * URI derived from the identifier's base id. Saving first upserts the identifier's column values
 * at that URI, then streams the content into the same URI and truncates what was there. Lookup
 * builds a selection from whichever identifier fields are non-empty. It returns the first match in
 * ascending _ID order, or throws ResourceException when nothing matches.
 */
package com.pelvitec.Z7.common.resources;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.pelvitec.Z7.provider.ResourcesColumns;
import com.pelvitec.Z7.util.WhereBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceStore {

    /**
     * Columns read back by find; Z7ResourceId's cursor constructor looks up all six by name, so
     * dropping one makes that constructor throw.
     */
    private static final String[] PROJECTION = { ResourcesColumns.RESOURCE_UID,
            ResourcesColumns.RESOURCE_BASE_ID, ResourcesColumns.CONTENT_TYPE,
            ResourcesColumns.PROVISIONING_ID, ResourcesColumns.LOCALE, ResourcesColumns.TIMESTAMP, };

    private ContentResolver resolver;

    public ResourceStore(Context context) {
        this.resolver = context.getContentResolver();
    }

    /**
     * Metadata is written before the content, so an IOException while copying leaves the upserted
     * metadata in place.
     */
    public void save(Z7ResourceId aResourceId, InputStream aInputStream) throws IOException {
        Uri uri = aResourceId.getContentUri();
        upsert(uri, aResourceId.toContentValues());
        writeStream(uri, aInputStream);
    }

    public Z7ResourceId find(Z7ResourceId aResourceId) throws ResourceException {
        Cursor cursor = null;
        try {
            cursor = queryResource(aResourceId);
            // When several rows match, only the first is used, which is the one with the lowest
            // _ID given the ASC sort.
            if (cursor.moveToFirst()) {
                return new Z7ResourceId(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        throw new ResourceException("Resource not found with " + aResourceId);
    }

    /**
     * Each non-empty field among uid, base id, provisioning id and content type adds an equality
     * condition with a bound argument; null or empty fields add nothing, and locale and timestamp
     * are never part of the selection.
     */
    private Cursor queryResource(Z7ResourceId aResourceId) {
        WhereBuilder where = new WhereBuilder();
        if (!TextUtils.isEmpty(aResourceId.getResourceUid())) {
            where.addSelectionWithArg(ResourcesColumns.RESOURCE_UID + "=?",
                    aResourceId.getResourceUid());
        }
        if (!TextUtils.isEmpty(aResourceId.getResourceBaseId())) {
            where.addSelectionWithArg(ResourcesColumns.RESOURCE_BASE_ID + "=?",
                    aResourceId.getResourceBaseId());
        }

        if (!TextUtils.isEmpty(aResourceId.getProvisioningId())) {
            where.addSelectionWithArg(ResourcesColumns.PROVISIONING_ID + "=?",
                    aResourceId.getProvisioningId());
        }
        if (!TextUtils.isEmpty(aResourceId.getContentType())) {
            where.addSelectionWithArg(ResourcesColumns.CONTENT_TYPE + "=?",
                    aResourceId.getContentType());
        }

        return resolver.query(aResourceId.getContentUri(), PROJECTION, where.buildSelection(),
                where.getSelectionArgs(), BaseColumns._ID + " ASC");
    }

    private void upsert(Uri aUri, ContentValues aValues) {
        // replace record if exists, insert otherwise
        int result = resolver.update(aUri, aValues, null, null);
        // A count of zero means no existing row was updated, and only then is a new row inserted.
        if (result == 0) {
            resolver.insert(aUri, aValues);
        }
    }

    private void writeStream(Uri aUri, InputStream aInputStream) throws IOException {
        OutputStream outputStream = null;
        try {
            // Mode "rwt" opens for read/write with truncation, so a shorter new payload does not
            // keep trailing bytes of an older one.
            outputStream = resolver.openOutputStream(aUri, "rwt");
            copyStream(aInputStream, outputStream);
        } finally {
            // Only the output stream is closed here; the input stream is left for the caller to
            // close.
            if (outputStream != null) {
                outputStream.close();
            }
        }

    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        // 10240-byte buffer; read returns -1 at end of stream, which ends the loop, and only the
        // len bytes actually read are written each pass.
        int bSize = 1024 * 10;
        byte[] buffer = new byte[bSize];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
