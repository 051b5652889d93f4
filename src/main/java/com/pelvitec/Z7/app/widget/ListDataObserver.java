/*
 * Adapter data observer that rebuilds the child views of its ListAdapterLinearLayout on each data
 * change, while invalidation runs only the base behavior.
 */
package com.pelvitec.Z7.app.widget;

import android.database.DataSetObserver;

class ListDataObserver extends DataSetObserver 
{
    final ListAdapterLinearLayout listLayout;
    
    ListDataObserver(ListAdapterLinearLayout listLayout) 
    {
        this.listLayout = listLayout;
    }
    
    @Override
    public void onChanged() 
    {
        listLayout.rebuildViews();
        super.onChanged();
    }

    @Override
    public void onInvalidated() 
    {
        super.onInvalidated();
    }
}
