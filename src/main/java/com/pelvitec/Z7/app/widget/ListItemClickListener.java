/*
 * Callback for a click on one item of a ListAdapterLinearLayout, with position and id.
 */
package com.pelvitec.Z7.app.widget;

import android.view.View;

public interface ListItemClickListener {
    void onItemClick (ListAdapterLinearLayout listView, View v, int position, long id);
}
