/*
 * Listens to an individual account's check box. It stores the state for the row named by the
 * button's tag, then keeps row 0 checked only when every row from 1 on is checked. For example,
 * with rows 1 and 2 checked, unchecking row 2 also unchecks row 0.
 */
package com.pelvitec.Z7.app.email;

import android.widget.CompoundButton;

public final class PauseAccountListAdapter$OneCheckedListener implements
		android.widget.CompoundButton.OnCheckedChangeListener {

    private PauseAccountListAdapter listAdapter;

    final PauseAccountListAdapter adapter;

    public PauseAccountListAdapter$OneCheckedListener(PauseAccountListAdapter outer,
            PauseAccountListAdapter listAdapter) {
        this.adapter = outer;
        this.listAdapter = listAdapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {

        PauseAccountListAdapter.forwardSetItemChecked(listAdapter, buttonView, isChecked);

        // With a single row there is no select-all row, so nothing else changes and no rebind
        // happens.
        if (listAdapter.getCount() > 1) {

            if(listAdapter.isAllCheckedFrom(1)) {
                PauseAccountListAdapter.forwardSetChecked(listAdapter, 0, true);
            } else {
                PauseAccountListAdapter.forwardSetChecked(listAdapter, 0, false);
            }

            listAdapter.notifyDataSetChanged();
        }
    }

}
