package com.pelvitec.Z7.app.im;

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
 * The IM front: a "home" tab with the IM accounts, then one contact list tab per IM account.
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

        setAdapter(new HeaderViewGalleryTabAdapter(headers, null,
                new HeaderViewGalleryTabAdapter.AccountsGalleryAdapter(this, cursor)));

        handleIntent(getIntent());
    }

    @Override
    protected Intent createTabIntent(int pos, int id) {
        Intent intent = new Intent(this, ContactListActivity.class);
        intent.putExtra("account_id", id);
        return intent;
    }
}
