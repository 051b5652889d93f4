/*
 * Holds the label and icon views of one connector row; the adapter stores it as the row's tag so a
 * recycled row can be refilled without looking the views up again.
 */
package com.pelvitec.Z7.app.provisioning;

import android.widget.ImageView;
import android.widget.TextView;

// stores reference to views per item
class ConnectorViewHolder
{
    final ProvConnectorsAdapter   adapter;
    
    TextView    label;
    ImageView   icon;
    
    ConnectorViewHolder(final ProvConnectorsAdapter adapter)
    {
        this.adapter = adapter;
    }
}
