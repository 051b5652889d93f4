/*
 * Deletes one attachment once the user confirms in a dialog. The row whose _id equals holder.index
 * is removed through the content resolver. For images, the thumbnail cached under that same index
 * is dropped as well. The dialog button that was pressed is not checked.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;
import android.util.Log;

import com.pelvitec.Z7.provider.AttachmentContract;

class AttachmentDeleteListener implements DialogInterface.OnClickListener {
    final AttachmentRemoveListener holder;

    AttachmentDeleteListener(AttachmentRemoveListener holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The type is fetched first, before the row is deleted below.
        MediaType mediaType = holder.adapter.queryAttachmentType(holder.index);

        // remove the attachment from the local database
        holder.adapter.context.getContentResolver().delete(AttachmentContract.attachmentsUri, "_id=" + holder.index, null);

        // if it's an image...
        if (mediaType == MediaType.IMAGE) {
            // remove the thumbnail from the cache
            String message = "Removing " + holder.fileName + " from thumbnail cache ...";
            Log.v("AttachmentAdapter", message);
            // The cache key is the boxed Integer of the index, the same value used in the delete
            // selection.
            holder.adapter.thumbnailCache.remove(Integer.valueOf(holder.index));
        }
    }
}
