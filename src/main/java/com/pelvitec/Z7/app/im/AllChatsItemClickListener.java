/*
 * Opens a chat for the tapped row by passing its view to startChat; the position and row id are
 * not used.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;
import android.widget.AdapterView;

class AllChatsItemClickListener implements AdapterView.OnItemClickListener {
    final AllChatsActivity activity;

    AllChatsItemClickListener(AllChatsActivity allChatsActivity) {
        this.activity = allChatsActivity;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        this.activity.startChat(view);
    }
}
