/*
 * Supplies the rows of the connector list from a list of IntArrayMap connectors, one row per
 * entry. A row is inflated once, and its ConnectorViewHolder is kept as the view tag so the row
 * can be reused. Each row shows key 11 as its label and an icon chosen from key 49, key 10 and the
 * session's IM or email scope.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.logging.UnsharedCommon;

import java.util.List;

class ProvConnectorsAdapter extends BaseAdapter
{
    final ProvConnectorsList list;

    private LayoutInflater mInflater;

    /**
     * Entries are read by position and cast to IntArrayMap; this includes the "more" row, which
     * carries only key 11.
     */
    private List           connectors;
    
    /**
     * Affects only the ids returned by getItemId.
     */
    private int scopeOffset;
    
    public ProvConnectorsAdapter(final ProvConnectorsList list, Context context, List connectors, int scopeOffset)
    {
        this.list = list;
        mInflater = LayoutInflater.from(context);
        this.connectors = connectors;
        this.scopeOffset = scopeOffset;
    }

    /**
     * The number of items is the number of connectors.
     * 
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount()
    {
        return connectors.size();
    }

    /**
     * Returns the position itself.
     */
    public Object getItem(int position)
    {
        // The item is the boxed position, not the connector map.
        return position;
    }

    /**
     * Uses the position, shifted by the scope offset when it is not zero, as the id.
     */
    public long getItemId(int position)
    {
        // With offset 5, position 2 gives id 2 + 5 - 1 = 6; with offset 0 the id is the position.
        return scopeOffset == 0 ? position : position + scopeOffset - 1;
    }

    /**
     * Make a view to hold each row.
     * 
     * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ConnectorViewHolder holder;
        View root;

        // A new row is inflated only when there is no recycled view; otherwise its tag holder is
        // reused.
        if(convertView == null)
        {
            root = mInflater.inflate(R.layout.provisioning_item, null);
            holder = new ConnectorViewHolder(this);
            holder.label = (TextView) root.findViewById(R.id.text);
            holder.icon = (ImageView) root.findViewById(R.id.icon);
            
            root.setTag(holder);
        } else
        {
            holder = (ConnectorViewHolder) convertView.getTag();
            root = convertView;
        }

        IntArrayMap connector = (IntArrayMap) connectors.get(position);
        
        String label = connector.getString(11);
        
        // the icon name falls back to the connector name
        String icon = connector.getString(49);
        // A missing key 49 icon name falls back to the label.
        if(icon == null)
        {
            icon = label;
        }
        
        short connectorType = connector.getShort(10, (short) -1);
        // Types 0, 1, 3 and 8 always use the "work" icon and ignore key 49.
        if (connectorType == 0 || connectorType == 1 || connectorType == 3 || connectorType == 8)
        {
            icon = "work";
        }
        
        // Email scope looks up the icon with AppUtilities.getAccountIcon; IM scope uses
        // UnsharedCommon.getProviderIcon with 5.
        if(!list.session.isIm())
        {
            holder.icon.setImageResource(AppUtilities.getAccountIcon(icon));
        } else
        {
            holder.icon.setImageResource(UnsharedCommon.getProviderIcon(icon, 5));
        }
        
        if(list.session.isSpecialConnector(connector))
        {
            // For special connectors the label replaces "{0}" in the invitation string.
            label = list.getString(R.string.available_services_service_has_invitation).replace("{0}", label);
        }
        holder.label.setText(label);

        return root;
    }
}
