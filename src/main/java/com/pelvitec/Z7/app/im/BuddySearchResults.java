/*
 * Lists the contacts of one account whose nickname or username contains the search text from the
 * launching intent. Tapping a row opens NewChatActivity for it. When nothing matches, the list is
 * hidden and the empty-result view is shown instead. The latest scroll state is kept for
 * isFlinging.
 */
package com.pelvitec.Z7.app.im;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.ContactContract;

import java.util.logging.Level;

public class BuddySearchResults extends Z7AppBaseActivity implements AbsListView.OnScrollListener{

    LayoutInflater inflater;

    private ListView resultsList;

    private Cursor resultCursor; 

    private CursorAdapter resultsAdapter;
    
    private int accountId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String searchTxt = ""; 
        // Without the buddy_search extra the text stays empty and accountId keeps the field
        // default 0.
        if(intent.hasExtra("buddy_search")) {
            searchTxt = intent.getStringExtra("buddy_search");
            accountId = intent.getIntExtra("accountId", -1);
        }

        setContentView(R.layout.im_buddy_search_list);

        resultsList = (ListView) findViewById(R.id.searchResultList);

        inflater = getLayoutInflater();
        
        resultCursor = managedQuery(ContactContract.contactsUri, ContactView.CONTACT_PROJECTION, buildSearchQuery(searchTxt),
                null, "mode=0,mode=7,mode asc, nickname COLLATE UNICODE ASC");
        
        resultsAdapter = new BuddySearchAdapter(this, this, resultCursor);
        
        resultsList.setAdapter(resultsAdapter);
        
        resultsList.setOnItemClickListener(new BuddySearchItemClickListener(this));
        
        //Populate empty result list if no matches.
        if(resultCursor.getCount() == 0){
        	
        	final TextView tv = (TextView) findViewById(R.id.emptyResultList);
        	tv.setVisibility(View.VISIBLE);
        	resultsList.setVisibility(View.GONE);
        }
        
    }
    
    private String buildSearchQuery(String cNickname)
    {
        StringBuilder query = null;
        if (cNickname != null)
        {
            // DatabaseUtils.sqlEscapeString is required to properly escape '
            // Escaped String is returned with extra " ' " on each side.
            String sqlEscapedNickname = DatabaseUtils
                    .sqlEscapeString('%' + cNickname.toString() + '%');

            // For example, text ab'c with account 3 gives " ( nickname LIKE '%ab''c%' OR username
            // LIKE '%ab''c%' )  AND account=3". Empty text gives '%%', which matches any non-null
            // name.
            query = new StringBuilder();
            query.append(" ( ");
            query.append("nickname");
            query.append(" LIKE ");
            query.append(sqlEscapedNickname);
            query.append(" OR ");
            query.append("username");
            query.append(" LIKE ");
            query.append(sqlEscapedNickname);
            query.append(" ) ");
            query.append(" AND ");
            query.append("account");
            query.append("="+accountId);
        }

        return query.toString();
    }
    
    public void startChat(View v) {
        int idColumn = 0;
        // Moves the shared cursor to the tapped row. Columns 0 and 2 are read as id and username,
        // and the id is passed as a long chatId extra.
        resultCursor.moveToPosition(resultsList.getPositionForView(v));
        int id = resultCursor.getInt(idColumn);
        int usernameColumn = 2;
        String username = resultCursor.getString(usernameColumn);
        if(Z7Logger.isLoggable(Level.FINE)){
            Z7Logger.log(Level.FINE, "BuddySearchResults", "startChat " + username+" id:"+id);
        }
        Intent chooseChat = new Intent(BuddySearchResults.this, NewChatActivity.class);
        chooseChat.putExtra("chatId", (long) id);
        startActivity(chooseChat);
    }
    
    private int scrollState;
    
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }

    /**
     * True only while the last reported scroll state is a fling.
     */
    public boolean isFlinging() {
        return this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
    }
    

}
