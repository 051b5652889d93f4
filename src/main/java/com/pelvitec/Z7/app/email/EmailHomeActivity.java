package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AbstractHomeActivity;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.app.im.AccountItem;
import com.pelvitec.Z7.app.preferences.EmailAccountPreferencesActivity;
import com.pelvitec.Z7.app.widget.AbstractFrontActivity;
import com.pelvitec.Z7.client.account.ClientAccount;
import com.pelvitec.Z7.provider.AccountContract;

import java.util.ArrayList;

/**
 * The home tab of the email front: the email accounts, the add-account button, and the account
 * menus (settings, pause, status, removal...).
 */
public class EmailHomeActivity extends AbstractHomeActivity {

    static final String[] PROJECTION = { "_id", "account_id", "name", "name_id", "user_name", "status",
            "scope", "provision_name" };

    private AccountsAdapter listAdapter;
    private EmailHomeCallbackAdapter stateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Button) findViewById(R.id.addAccount)).setOnClickListener(new EmailHomeClickListener(this));
        stateListener = new EmailHomeCallbackAdapter(this);
        app.getAccountManager().addListener(stateListener);
        loadAccounts();
        refreshUpgrade();
    }

    @Override
    protected void onDestroy() {
        app.getAccountManager().removeListener(stateListener);
        super.onDestroy();
    }

    @Override
    protected void loadAccounts() {
        Cursor c = managedQuery(AccountContract.accountsUri, PROJECTION, EmailFront.SELECTION, null, "account_id");
        // The first load is this tab being built by the front screen; only a reload rebuilds its tabs.
        boolean reload = listAdapter != null;
        bindCursor(c);
        listAdapter = new HomeAccountsAdapter(this, c);
        providerList.setAdapter(listAdapter);
        updateHomeScreen(hasAccounts());
        Activity parent = getParent();
        if (reload && parent instanceof AbstractFrontActivity) {
            ((AbstractFrontActivity) parent).onAccountsChanged(true);
        }
    }

    /**
     * Account states changed: the rows are drawn again.
     */
    @Override
    protected void onContentReady() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 8 is the account set-up; with prov_go_to_inbox the new account's inbox opens.
        if (requestCode == 8 && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("prov_go_to_inbox", false)) {
            loadAccounts();
            Activity front = getParent();
            if (front instanceof AbstractFrontActivity) {
                ((AbstractFrontActivity) front).selectAccount(data.getIntExtra("account_id", 0));
            }
        }
    }

    @Override
    public Intent createSettingsIntent() {
        return new Intent(this, EmailAccountPreferencesActivity.class);
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        cursor.moveToPosition(position);
        int accountId = cursor.getInt(accountIdColumn);
        Activity front = getParent();
        if (front instanceof AbstractFrontActivity) {
            ((AbstractFrontActivity) front).selectAccount(accountId);
        } else {
            Intent intent = new Intent(this, EmailListActivity.class);
            intent.putExtra("account_id", accountId);
            startActivity(intent);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        cursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Drawing the list moves the cursor, so it is put back on the row the menu was made for.
        cursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.email_home, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.account_menu_pause).setVisible(hasAccounts());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.account_menu_pause) {
            showDialog(R.id.account_menu_pause);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != R.id.account_menu_pause) {
            return super.onCreateDialog(id);
        }
        // With more than one account the first row pauses or resumes them all.
        ArrayList accounts = new ArrayList();
        boolean allActive = true;
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            int accountId = cursor.getInt(accountIdColumn);
            ClientAccount account = app.getAccountManager().getAccount(accountId);
            boolean active = account != null && !account.isPaused();
            allActive &= active;
            accounts.add(new AccountItem(accountId,
                    cursor.getString(cursor.getColumnIndexOrThrow("name")),
                    cursor.getString(cursor.getColumnIndexOrThrow("provision_name")), active));
        }
        boolean skipFirst = accounts.size() > 1;
        if (skipFirst) {
            accounts.add(0, new AccountItem(-1, getString(R.string.pause_all_accounts_dilog_item), null, allActive));
        }
        View view = getLayoutInflater().inflate(R.layout.im_sign_out_dialog, null);
        ListView list = (ListView) view.findViewById(R.id.im_sign_out_accouunt_list);
        list.setAdapter(new PauseAccountListAdapter(this, accounts));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.pause_account_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.button_ok, new AccountPauseDialogListener(this, skipFirst, accounts))
                .setNegativeButton(R.string.button_cancel, new EmailHomeNoopDialogListener(this))
                .create();
        dialog.setOnDismissListener(new PauseDialogDismissListener(this));
        return dialog;
    }

    /**
     * One row per account: provider icon, name, address and connection state.
     */
    static class HomeAccountsAdapter extends AccountsAdapter {

        HomeAccountsAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.accounts_home_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int accountId = cursor.getInt(cursor.getColumnIndexOrThrow("account_id"));
            String provider = cursor.getString(cursor.getColumnIndexOrThrow("provision_name"));
            int scope = cursor.getInt(cursor.getColumnIndexOrThrow("scope"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(AppUtilities.getProviderIconRes(provider, scope));
            ((TextView) view.findViewById(R.id.account_name)).setText(AppUtilities.getAccountDisplayName(provider, scope, name));
            ((TextView) view.findViewById(R.id.account_address)).setText(cursor.getString(cursor.getColumnIndexOrThrow("user_name")));
            ((ImageView) view.findViewById(R.id.account_status_icon)).setImageResource(
                    AppUtilities.getStatusIcon(AppUtilities.getAccountSyncState(accountId)));
        }
    }
}
