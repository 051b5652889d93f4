/*
 * Applies the choices from the pause-accounts dialog when its button is pressed. It reads the
 * PauseAccountListAdapter from the dialog's account list. Each account whose row is checked is
 * unpaused, and each unchecked one is paused. Then the dialog is removed. Row positions in the
 * adapter must match indexes in accounts.
 */
package com.pelvitec.Z7.app.email;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.im.AccountItem;

import java.util.ArrayList;

/**
 * Pause listener.
 * 
 *
 */
class AccountPauseDialogListener implements DialogInterface.OnClickListener{

    final EmailHomeActivity activity;
    final ArrayList accounts;

    final boolean skipFirst;

    AccountPauseDialogListener(EmailHomeActivity activity, boolean skipFirst, ArrayList accounts) {
        this.activity = activity;
        this.skipFirst = skipFirst;
        this.accounts = accounts;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {

        ListView list = (ListView)((Dialog)dialog).findViewById(R.id.im_sign_out_accouunt_list);
        PauseAccountListAdapter adapter = (PauseAccountListAdapter)list.getAdapter();

        // With skipFirst, index 0 is treated as the select-all row and skipped. For example, with
        // three entries only indexes 1 and 2 are paused or unpaused.
        int startIndex = 0;
        if (skipFirst) {
            startIndex = 1;
        }

        for (int i = startIndex; i < accounts.size(); i ++) {

            int accountId =  ((AccountItem)accounts.get(i)).getId();

            if (adapter.isChecked(i)) {
                activity.app.getAccountManager().getAccount(accountId).unpause();
            } else {
                activity.app.getAccountManager().getAccount(accountId).pause();
            }

        }

        activity.removeDialog(R.id.account_menu_pause);

    }

}
