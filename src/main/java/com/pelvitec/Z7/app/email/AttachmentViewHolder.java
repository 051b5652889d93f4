/*
 * Plain holder for one attachment row's views, plus that row's state, type, flags and position,
 * tied to its AttachmentAdapter.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AttachmentViewHolder {
  public View rowView;
  public ImageView icon;
  public TextView nameView;
  public TextView sizeView;
  public View checkView;
  public int state;
  public int type;
  public int flags;
  public int position;

  final AttachmentAdapter adapter;
  
  public AttachmentViewHolder(AttachmentAdapter adapter) {
    this.adapter = adapter;
  }
}
