/*
 * Shows or hides the credentials layout with its checkbox and fills the username and password
 * fields when it is shown. On hide, GONE frees the layout's space, and the fields keep whatever
 * text they had.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelvitec.Z7.R;
import com.pelvitec.preferences.common.Z7ConstantKeys;

class CredentialsVisibilityListener  implements CompoundButton.OnCheckedChangeListener{
    final ProvOther activity;
    final LinearLayout layout;

    CredentialsVisibilityListener(ProvOther activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }


    @Override
    public void onCheckedChanged(CompoundButton p1, boolean p2) {
        layout.setVisibility(p2 ? View.VISIBLE : View.GONE);
        if (p2) {
            EditText u = (EditText) activity.findViewById(R.id.username),
                p = (EditText) activity.findViewById(R.id.password);

            // When the Option9 setting is empty, the stored username and password are used;
            // otherwise the username comes from Option9 and the password from Option8. Both
            // choices test the length of Option9.
            u.setText(activity.settings.getString(""+Z7ConstantKeys.baseValue4Option9).length() == 0
                    ? activity.settings.getString("username")
                    : activity.settings.getString(""+Z7ConstantKeys.baseValue4Option9)
            );
            p.setText(activity.settings.getString(""+Z7ConstantKeys.baseValue4Option9).length() == 0
                    ? activity.settings.getString("password")
                    : activity.settings.getString(""+Z7ConstantKeys.baseValue4Option8)
            );
        }
    }
}
