/*
 * Opens a rename dialog for one account as soon as it is created and finishes when that dialog is
 * dismissed. onCreate shows the dialog, and onCreateDialog builds it through createDialog, filling
 * it with the account's current name from the accounts provider. onPrepareDialog applies the
 * length limit and keyboard handling each time the dialog is shown. saveNickname sends the new
 * name and the account id to the connected service as an event bundle.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;

import java.util.logging.Level;

public class AccountInformationActivity extends Z7AppBaseActivity implements DialogInterface.OnDismissListener {

    private static final int RENAME_ACC_DLG = 18;
    int accountId = -1;
    
    NicknameField nicknameEditor;
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Intent intent = getIntent();
        accountId = intent.getIntExtra("account_id", -1);
        
        // -1 is the default when the extra is absent, so the activity cannot start without an
        // account_id.
        if(accountId == -1)
            throw new IllegalArgumentException("AccountInformationActivity must be called with an account_id extra");

        showDialog(RENAME_ACC_DLG);
    }

    
    /**
     * Returns the name column (index 1 of the projection) of the first row matching account_id, or
     * an empty string when the cursor is null or has no rows; the cursor is closed in finally even
     * if reading fails.
     */
    private String loadAccountName() {
        String accountName = "";
    
        String whereClause = "account_id=" + accountId;

        ContentResolver resolver = getContentResolver();
        Cursor ac = null;
        try {
            ac = resolver.query(AccountContract.accountsUri,
                                      new String[] { "_id", "name" },
                                      whereClause,
                                      null,
                                      null);
            if (ac != null && ac.moveToFirst()) {
                accountName = ac.getString(1);
            }
        } finally {
            if (ac != null) ac.close();
        }
        return accountName;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case RENAME_ACC_DLG:
            dialog = createDialog();
            break;
        }
        return dialog;
    }


    /**
     * When the service is not connected the bundle is dropped without any log; a RemoteException
     * is logged at SEVERE and not rethrown.
     */
    void saveNickname(String nickname) {
        Bundle bundle = new Bundle();
        bundle.putString("nickname", nickname);
        bundle.putInt("account_id", accountId);

        if(Z7Logger.isLoggable(Level.FINEST))
        {
            Z7Logger.log(Level.FINEST, "AccountInformationActivity","bundle values:" + bundle);
        }

        try {
            if (app.isServiceConnected()) {
                app.getServiceInterface().notifyEvent(bundle);
            }
        } catch (RemoteException re) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "AccountInformationActivity", "saveName", re);
            }
        }
    }

    
    @Override
    public void onDismiss(DialogInterface dialog) 
    {
        // Removing the dialog before finishing makes the next showDialog rebuild it through
        // onCreateDialog instead of reusing it; the activity only exists to host this dialog, so
        // it ends here.
        removeDialog(RENAME_ACC_DLG);
        finish();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        switch (id)
        {
            case RENAME_ACC_DLG:
                EditText nickname = (EditText) dialog.findViewById(R.id.nickname);
                // The limit comes from the settings_max_account_name_length integer resource and
                // is set again on every prepare, replacing any earlier filters.
                nickname.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getResources().getInteger(R.integer.settings_max_account_name_length)) });
                AppUtilities.hideKeyboardAfterDelay(nickname, this);
            break;
            default:
            break;
        }
    }
    
    private Dialog createDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        
        View layout = inflater.inflate(R.layout.account_info, null);

        nicknameEditor = new NicknameField(this, (TextView) layout.findViewById(R.id.nickname), accountId);

        // isMsn is true only when the name_id extra is exactly "msn"; a missing extra gives false.
        boolean isMsn = "msn".equals(getIntent().getStringExtra("name_id"));
        nicknameEditor.setDisplayText(loadAccountName(), isMsn);

        ((Button)layout.findViewById(R.id.save_button)).setOnClickListener(new SaveNicknameClickListener(this, layout));
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.menu_item_account_information))
                .setView(layout)
                .setCancelable(true)
                .create();
        
        
        // The dialog is cancelable, and a cancel also dismisses it, so backing out reaches
        // onDismiss and finishes the activity too.
        dlg.setOnDismissListener(this);
        
        return dlg;
    }
    
    /**
     * Hides the soft keyboard for v's window, then disables v so it takes no further input.
     */
    void dismissInput(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        v.setEnabled(false);
    }
}
