package com.pelvitec.Z7.app.email;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.app.widget.ListAdapterLinearLayout;

/**
 * This lets us more efficiently hold onto the references to our widgets within the ListView
 */
class EmailRowHolder {
    /**
     * Caches a row's child views, so they are not looked up again every time the row is bound.
     */
    final EmailListAdapter adapter;
    boolean checked;
    TextView senderView, subjectView, dateView, sizeView;
    ImageView flagIcon, readIcon, thumbnailView, priorityIcon, attachmentIcon;
    CheckBox checkBox;
    FrameLayout iconFrame;
    View rootView;
    ListAdapterLinearLayout attachmentList;
    View snippetContainer;

    EmailRowHolder(EmailListAdapter adapter) {
        this.adapter = adapter;
        // A new row starts unchecked, and the owner must set checked to match the selection.
        checked = false;
    }

}
