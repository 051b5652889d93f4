package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AbstractHomeActivity;
import com.pelvitec.Z7.app.preferences.ImAccountPreferencesActivity;
import com.pelvitec.Z7.app.widget.AbstractFrontActivity;
import com.pelvitec.Z7.provider.AccountContract;

/**
 * The home tab of the IM front: the IM accounts with their presence (tap the presence to sign
 * in, change it or sign out), add account, sign out of all, settings.
 */
public class ImHomeActivity extends AbstractHomeActivity {

    static final String[] PROJECTION = { "_id", "account_id", "name", "name_id", "user_name", "status", "scope",
            "provision_name", "im_mode", "im_status" };

    private ImHomeActivity$AccountsImHomeAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Button) findViewById(R.id.addAccount)).setOnClickListener(new ImAddAccountListener(this));
        loadAccounts();
        refreshUpgrade();
    }

    @Override
    protected void loadAccounts() {
        Cursor c = managedQuery(AccountContract.accountsUri, PROJECTION, ImFront.accountSelection, null, "account_id");
        // The first load is this tab being built by the front screen; only a reload rebuilds its tabs.
        boolean reload = listAdapter != null;
        bindCursor(c);
        listAdapter = new ImHomeActivity$AccountsImHomeAdapter(this, c);
        providerList.setAdapter(listAdapter);
        updateHomeScreen(hasAccounts());
        Activity parent = getParent();
        if (reload && parent instanceof AbstractFrontActivity) {
            ((AbstractFrontActivity) parent).onAccountsChanged(true);
        }
    }

    @Override
    protected void onContentReady() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Intent createSettingsIntent() {
        return new Intent(this, ImAccountPreferencesActivity.class);
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        openParentTab(position);
    }

    /**
     * Shows the contact list of the account on that row: its tab in the front (after the home
     * tab), or its own screen.
     */
    void openParentTab(int rowIndex) {
        Activity front = getParent();
        if (front instanceof AbstractFrontActivity) {
            ((AbstractFrontActivity) front).selectTabIndex(rowIndex + 1);
        } else if (cursor.moveToPosition(rowIndex)) {
            Intent intent = new Intent(this, ContactListActivity.class);
            intent.putExtra("account_id", cursor.getInt(accountIdColumn));
            intent.putExtra("name_id", cursor.getString(cursor.getColumnIndexOrThrow("name_id")));
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.im_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.im_menu_sign_out_all) {
            app.signOutAllAccounts();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
