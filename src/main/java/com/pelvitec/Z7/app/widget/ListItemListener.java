/*
 * Per-item listener tied to one ListAdapterLinearLayout and to a position fixed at construction.
 * It forwards click, context-menu, focus and touch events to whichever optional listeners the
 * layout holds. Each handler reads the layout's listener field at event time, so a listener set or
 * cleared later takes effect without rebuilding the item, and a null listener simply drops the
 * event.
 */
package com.pelvitec.Z7.app.widget;

import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

class ListItemListener implements View.OnClickListener,
                                   View.OnCreateContextMenuListener,
                                   View.OnFocusChangeListener,
                                   View.OnTouchListener 

{
    private int position;
    
    final ListAdapterLinearLayout listLayout;

    public ListItemListener(ListAdapterLinearLayout listLayout, int position) 
    {
        this.listLayout = listLayout;
        this.position = position;
    }

    public void onClick(View v) 
    {
        // The item id is looked up from the layout's adapter at click time, so it reflects the
        // adapter's current contents for this position.
        if (listLayout.itemClickListener != null)
            listLayout.itemClickListener.onItemClick(listLayout, v, position, listLayout.adapter.getItemId(position));
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        if (listLayout.contextMenuListener != null) 
        {
            // Wraps the position and adapter id in the standard adapter menu info so the
            // context-menu listener can tell which item the menu belongs to.
            AdapterView.AdapterContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(v, position, listLayout.adapter.getItemId(position));

            listLayout.contextMenuListener.onCreateContextMenu(menu, v, info);
        }
    }

    public void onFocusChange(View v, boolean hasFocus) 
    {
        if (listLayout.focusChangeListener != null)
            listLayout.focusChangeListener.onFocusChanged(v, hasFocus);
    }

    public boolean onTouch(View v, MotionEvent event) 
    {
        if (listLayout.touchListener != null)
            listLayout.touchListener.onTouch(v, event);

        // Returning false leaves the touch unconsumed, so the view's own click and focus handling
        // still runs; the forwarded listener cannot change this.
        return false;
    }
}
