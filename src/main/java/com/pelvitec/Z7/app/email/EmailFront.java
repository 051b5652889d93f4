package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.widget.AbstractFrontActivity;
import com.pelvitec.Z7.app.widget.FrontItemHolder;
import com.pelvitec.Z7.app.widget.HeaderViewGalleryTabAdapter;
import com.pelvitec.Z7.provider.AccountContract;

import java.util.ArrayList;

/**
 * The email front: a "home" tab with the account list, then one tab per email account showing
 * its folder.
 */
public class EmailFront extends AbstractFrontActivity {

    /**
     * Columns as AbstractFrontActivity.addTab and AccountsGalleryAdapter read them: account id (1),
     * provider name (3), scope (5) and name (6).
     */
    static final String[] PROJECTION = { "_id", "account_id", "name_id", "provision_name", "status",
            "scope", "name" };

    public static final String SELECTION = "(scope=1 OR scope=3 OR scope=8 OR scope=2 OR scope=0) AND status!=5";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cursor = managedQuery(AccountContract.accountsUri, PROJECTION, SELECTION, null, "account_id");

        FrontItemHolder home = new FrontItemHolder(this);
        home.checked = true;
        home.data = tabController.newTab("home")
                .setIndicatorWithIcon(getString(R.string.email_fixed_view_home),
                        getResources().getDrawable(R.drawable.tab_icon_home))
                .setContent(new Intent(this, EmailHomeActivity.class));
        home.view = inflater.inflate(R.layout.accounts_item, null);
        ((ImageView) home.view.findViewById(R.id.icon)).setImageResource(R.drawable.tab_icon_home);
        home.view.setTag("home");
        ArrayList headers = new ArrayList();
        headers.add(home);

        setAdapter(new HeaderViewGalleryTabAdapter(headers, null,
                new HeaderViewGalleryTabAdapter.AccountsGalleryAdapter(this, cursor)));

        handleIntent(getIntent());
        // A new account (from the set-up) opens on its inbox.
        if (!getIntent().getBooleanExtra("relogin", false) && getIntent().hasExtra("account_id")) {
            selectAccount(getIntent().getIntExtra("account_id", 0));
        }
    }

    @Override
    protected Intent createTabIntent(int pos, int id) {
        Intent intent = new Intent(this, EmailListActivity.class);
        intent.putExtra("account_id", id);
        return intent;
    }

    /**
     * Shows the account's tab and opens the folder in its list.
     */
    public void openFolder(int accountId, int folderId, int specialId, String name) {
        selectAccount(accountId);
        Context c = getCurrentActivity();
        if (c instanceof EmailListActivity) {
            ((EmailListActivity) c).onFolderChanged(folderId, specialId, name);
        }
    }
}
