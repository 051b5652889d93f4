package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.widget.CheckBox;

import com.pelvitec.Z7.R;

/**
 * The IM sign-in choices of the login page: keep the password, sign in automatically. An MSN
 * account keeps its password only where the user asks for it.
 */
public class ImLoginSettingsHelper {
    private final CheckBox savePassword;
    private final CheckBox autoSignIn;

    public ImLoginSettingsHelper(Activity activity, boolean msnMode) {
        savePassword = (CheckBox) activity.findViewById(R.id.checkbox_save_password);
        autoSignIn = (CheckBox) activity.findViewById(R.id.checkbox_auto_sign_in);
        if (savePassword != null) {
            savePassword.setChecked(!msnMode);
        }
        if (autoSignIn != null) {
            autoSignIn.setChecked(true);
        }
    }

    public boolean isSavePassword() {
        return savePassword == null || savePassword.isChecked();
    }

    public boolean isAutoSignIn() {
        return autoSignIn == null || autoSignIn.isChecked();
    }
}
