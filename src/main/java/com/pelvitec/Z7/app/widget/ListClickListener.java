/*
 * Click handler that flips the collapsed state of its ListAdapterLinearLayout whenever a view it
 * is attached to is clicked.
 */
package com.pelvitec.Z7.app.widget;

import android.view.View;

class ListClickListener implements View.OnClickListener {
    final ListAdapterLinearLayout listLayout;

    ListClickListener(ListAdapterLinearLayout listLayout) 
    {
        this.listLayout = listLayout;
    }

    public void onClick(View v) 
    {
        listLayout.toggleCollapsed();
    }
}
