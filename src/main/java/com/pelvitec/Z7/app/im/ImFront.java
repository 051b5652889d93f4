package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.widget.AbstractFrontActivity;
import com.pelvitec.Z7.app.widget.FrontItemHolder;
import com.pelvitec.Z7.app.widget.HeaderViewGalleryTabAdapter;
import com.pelvitec.Z7.provider.AccountContract;

import java.util.ArrayList;

/**
 * The IM front: a "home" tab with the IM accounts, then one contact list tab per IM account, then
 * the chats of all accounts.
 */
public class ImFront extends AbstractFrontActivity {

    /**
     * The IM accounts (scope 5) that are not being removed.
     */
    public static final String accountSelection = "scope=5 AND status!=5";

    static final String[] PROJECTION = { "_id", "account_id", "name_id", "provision_name", "status",
            "scope", "name" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cursor = managedQuery(AccountContract.accountsUri, PROJECTION, accountSelection, null, "account_id");

        FrontItemHolder home = new FrontItemHolder(this);
        home.checked = true;
        home.data = tabController.newTab("home")
                .setIndicatorWithIcon(getString(R.string.im_fixed_view_home),
                        getResources().getDrawable(R.drawable.tab_icon_home))
                .setContent(new Intent(this, ImHomeActivity.class));
        home.view = inflater.inflate(R.layout.accounts_item, null);
        ((ImageView) home.view.findViewById(R.id.icon)).setImageResource(R.drawable.tab_icon_home);
        home.view.setTag("home");
        ArrayList headers = new ArrayList();
        headers.add(home);
        // After the accounts' tabs, the chats of all accounts.
        FrontItemHolder chats = new FrontItemHolder(this);
        chats.checked = true;
        chats.data = tabController.newTab("all_chats")
                .setIndicatorWithIcon(getString(R.string.im_fixed_view_all_chats),
                        getResources().getDrawable(android.R.drawable.stat_notify_chat))
                .setContent(new Intent(this, AllChatsActivity.class));
        chats.view = inflater.inflate(R.layout.accounts_item, null);
        ((ImageView) chats.view.findViewById(R.id.icon)).setImageResource(android.R.drawable.stat_notify_chat);
        chats.view.setTag("all_chats");
        ArrayList footers = new ArrayList();
        footers.add(chats);

        setAdapter(new HeaderViewGalleryTabAdapter(headers, footers,
                new HeaderViewGalleryTabAdapter.AccountsGalleryAdapter(this, cursor)));

        handleIntent(getIntent());
    }

    /**
     * A subscription request from the status bar (extras accountId and from) opens the account's
     * contact list, which asks whether to accept it. Posted, so that it follows onResume's choice
     * of tab.
     */
    @Override
    protected void handleIntent(final Intent intent) {
        if (intent.getStringExtra("from") == null) {
            super.handleIntent(intent);
            return;
        }
        new Handler().post(new Runnable() {
            public void run() {
                String tag = String.valueOf(intent.getIntExtra("accountId", 0));
                selectTabById(tag);
                Activity list = getLocalActivityManager().getActivity(tag);
                if (list instanceof ContactListActivity) {
                    ((ContactListActivity) list).handleFromExtra(intent);
                }
            }
        });
    }

    @Override
    protected Intent createTabIntent(int pos, int id) {
        Intent intent = new Intent(this, ContactListActivity.class);
        intent.putExtra("account_id", id);
        // addTab has the cursor on the account's row; the contact list tells services apart by it.
        intent.putExtra("name_id", cursor.getString(2));
        return intent;
    }
}
