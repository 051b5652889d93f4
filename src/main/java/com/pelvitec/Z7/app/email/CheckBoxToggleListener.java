/*
 * Click handler that flips the stored check box's checked state, whichever view was clicked.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxToggleListener implements View.OnClickListener {
    final PauseAccountListAdapter adapter;
    final CheckBox checkBox;

    CheckBoxToggleListener(PauseAccountListAdapter adapter, CheckBox checkBox) {
        this.adapter = adapter;
        this.checkBox = checkBox;
    }

    public void onClick(View v) {
        // With a null check box the click does nothing.
        if (checkBox != null) {
            checkBox.setChecked(!checkBox.isChecked());
        }
    }
}
