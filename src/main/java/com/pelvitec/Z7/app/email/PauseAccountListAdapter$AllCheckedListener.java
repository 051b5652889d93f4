/*
 * Listens to the check box of the adapter's select-all row. It stores that row's new state using
 * the button's tag, copies the state to every later row, then notifies the adapter so all rows are
 * rebound with the new states.
 */
package com.pelvitec.Z7.app.email;

import android.widget.CompoundButton;

public final class PauseAccountListAdapter$AllCheckedListener implements
		android.widget.CompoundButton.OnCheckedChangeListener {

    private PauseAccountListAdapter listAdapter;
    
    final PauseAccountListAdapter adapter;

    public PauseAccountListAdapter$AllCheckedListener(PauseAccountListAdapter outer,
            PauseAccountListAdapter listAdapter) {
        this.adapter = outer;
        this.listAdapter = listAdapter;
    }

    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        PauseAccountListAdapter.forwardSetItemChecked(this.listAdapter, button, isChecked);
        PauseAccountListAdapter.forwardSetAllChecked(this.listAdapter, isChecked);
        this.listAdapter.notifyDataSetChanged();
    }

}
