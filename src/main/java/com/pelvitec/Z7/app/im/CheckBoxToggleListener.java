/*
 * Click handler that flips its checkbox's checked state, so clicking the view it is attached to
 * toggles the box. A null checkbox makes clicks do nothing.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxToggleListener implements View.OnClickListener {
    final SignOutAccountListAdapter adapter;
    final CheckBox checkBox;

    CheckBoxToggleListener(SignOutAccountListAdapter adapter, CheckBox checkBox) {
        super();
        this.adapter = adapter;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        if (this.checkBox != null) {
            this.checkBox.setChecked(!this.checkBox.isChecked());
        }
    }
}
