/*
 * Gives a message's attachments readable streams by matching rows of the attachments provider
 * against them. For the given message id it reads each stored file name and location and finds the
 * first attachment whose subject equals that file name. It then opens the location through
 * openAttachment and sets the stream, its size and a fresh uid on that item.
 */
package com.pelvitec.Z7.service.eas.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.provider.AttachmentContract;
import com.pelvitec.eas.model.SyncItem;
import com.pelvitec.eas.model.EmailMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class AttachmentLoader {
    /**
     * Column order matters: the loop reads index 0 as the file name and index 1 as the location,
     * by position.
     */
    private static final String[] PROJECTION = {
            "file_name", "uri"
    };

    public static void loadAttachments(EmailMessage message, Context context, int messageId) {
        ContentResolver resolver = context.getContentResolver();

        String emailId = String.valueOf(messageId);

        // The query filters out rows with no location, so every row read carries a uri.
        Cursor cursor = resolver.query(AttachmentContract.attachmentsUri, PROJECTION, "email_id=? AND uri not null", new String[]{emailId}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String fileName = cursor.getString(0);
                    String uriString = cursor.getString(1);

                    // Each row stops at the first attachment whose subject equals its file name.
                    // If two rows share a name, both land on that same attachment and the later
                    // row's stream replaces the earlier one.
                    for (SyncItem item : (List<SyncItem>) message.getAttachments()) {
                        if (fileName.equals(item.subject)) {
                            try {
                                InputStream stream = openAttachment(context, uriString);
                                // The size is whatever available() reports on the freshly opened
                                // stream; the stream is then left open and handed to the item.
                                item.setSize(stream.available());
                                item.setStream(stream);
                                item.generateUid();
                                break;
                            } catch (URISyntaxException e) {
                                // A malformed location or a failed open is printed and ends the
                                // search for this row, leaving that attachment without a stream.
                                e.printStackTrace();
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    private static InputStream openAttachment(Context context, String uriString) throws FileNotFoundException, URISyntaxException {
        if (uriString.startsWith("file://")) {
            File file = new File(new URI(uriString));
            return new FileInputStream(file);
        }
        if (uriString.startsWith("content://")) {
            return context.getContentResolver().openInputStream(Uri.parse(uriString));
        }
        return context.openFileInput(uriString);
    }

}
