/*
 * Starts a chat with the tapped search result by passing its row view to startChat; the position
 * and id are ignored.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;
import android.widget.AdapterView;

class BuddySearchItemClickListener implements AdapterView.OnItemClickListener {
    final BuddySearchResults results;

    BuddySearchItemClickListener(BuddySearchResults results2) {
        this.results = results2;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        this.results.startChat(view);
    }
}
