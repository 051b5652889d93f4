/*
 * Shows the user's own presence (avatar, status icon and status text) above an expandable contact
 * list, with a search box that suggests contacts as the user types. The host context must be a
 * ContactListActivity. setAccountInfo must run before setService, and setService must run after
 * inflation, because it builds the ContactListTreeAdapter and attaches it to the list found in
 * onFinishInflate. setPresence stores a presence and redraws the header through
 * updatePresenceView. updatePresence publishes a presence to the IM service and stores it without
 * redrawing the header. Search text enables the search button and launches BuddySearchResults, and
 * contact picks open NewChatActivity.
 */
package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.ContactContract;
import com.pelvitec.Z7.service2.ErrorDialogHandler;
import com.pelvitec.Z7.a.im.ImServiceRequest;
import com.pelvitec.Z7.a.im.InstantMessagingService;

import java.util.ArrayList;
import java.util.logging.Level;

public class ContactListView extends LinearLayout
{
    /**
     * Columns queried for the search suggestion cursor built in onFinishInflate.
     */
    public static final String[] SEARCH_PROJECTION = {"username", "nickname", "mode", "status", "avatars_data", "_id"};

    TextView titleTextView;
    TextView titleView;

    ImageView avatarView;
    ImageButton statusIconButton;
    View statusButton;

    ExpandableListView contactsList;
    ContactListTreeAdapter adapter;

    /**
     * The contact whose subscription request is being answered (dialog 27).
     */
    String subscriptionAddress;

    Z7ImPresence presence;
    int accountId;
    private String accountName;
    ContactListActivity activity;

    InstantMessagingService imService;

    /**
     * Copied into the adapter only when setService first creates it.
     */
    private boolean expandGroups = false;

    private boolean showOffline = true;

    AutoCompleteTextView searchEdit;
    ImageButton searchButton;

    private String statusText;

    /**
     * Shows the service-not-bound error when updatePresence runs without a service.
     */
    ErrorDialogHandler connectionHelper;
    
    /**
     * The cast fails with ClassCastException unless the view is inflated inside a
     * ContactListActivity; accountId -1 marks "no account yet", which setService checks.
     */
    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (ContactListActivity)context;
        connectionHelper = new ErrorDialogHandler(activity);
        
        presence = new Z7ImPresence(7);
        accountId = -1;
    }

    public void setAccountInfo(int accountId, String accountName) {
        this.accountId = accountId;
        this.accountName = accountName;
    }
    
    public Z7ImPresence getPresence() {
        return presence;
    }

    public void setPresence(Z7ImPresence newPresence) {
        // A null presence is ignored, so the previous presence and header stay as they were.
        if (newPresence != null) {
            this.presence = newPresence;
            updatePresenceView(presence);
        }
    }
    
    /**
     * Throws IllegalStateException while accountId is still -1.
     */
    public void setService(InstantMessagingService imService) {
        if (accountId == -1) {
            throw new IllegalStateException("setAccountId() must be called before " +
                    "calling setConnection()");
        }
        // Compared by identity: handing in the same service again only redraws the visible rows.
        if (this.imService != imService) {
            this.imService = imService;
            if (imService != null) {
                // The first non-null service creates the adapter and makes it the scroll listener;
                // later services reuse it and only mark it connected. Both paths refresh it.
                if (adapter == null) {
                    adapter = new ContactListTreeAdapter(true, activity, accountId);
                    adapter.setExpandGroups(expandGroups);
                    contactsList.setAdapter(adapter);
                    contactsList.setOnScrollListener(adapter);
                } else {
                    adapter.setConnected(true);
                }
                adapter.refresh();
            }
            else {
                // A null service keeps the adapter but marks it disconnected.
                adapter.setConnected(false);
            }
        } else {
            this.contactsList.invalidateViews();
        }

    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        avatarView = (ImageView)findViewById(R.id.avatar);
        avatarView.setVisibility(View.VISIBLE);
        
        statusIconButton = (ImageButton)findViewById(R.id.statusIcon);
        statusIconButton.setOnClickListener(new StatusIconClickListener(this));
        statusButton = findViewById(R.id.status_button);
        statusButton.setOnClickListener(new StatusButtonClickListener(this));
        
        titleView = (TextView) findViewById(R.id.title);
        titleTextView = (TextView) findViewById(R.id.titleText);
        contactsList = (ExpandableListView)findViewById(R.id.contactsList);
        contactsList.setOnChildClickListener(childClickListener);
        searchEdit = (AutoCompleteTextView)findViewById(R.id.im_search_edit);
        searchButton = (ImageButton)findViewById(R.id.searchButton);
        // Disabled until updateSearchButton sees non-blank text.
        searchButton.setEnabled(false);

        // Setup auto completing searchEdit
        final Cursor cur = activity.managedQuery(ContactContract.contactsUri,
                SEARCH_PROJECTION,
                null,  // Empty selection
                null,  // No selectionArgs
                "mode=0" +
                    ",mode=7" + 
                    ",mode asc, nickname COLLATE UNICODE ASC"); // Simulates CASE WHEN for sort order
        
        // The cursor above is a managed query tied to the activity. Its sort string becomes the
        // ORDER BY, where SQLite gives each comparison 0 or 1 and sorts 0 first. A row with mode 7
        // gets keys (0,1) and a row with mode 0 gets (1,0), so other modes come first in ascending
        // order, then mode 7, then mode 0, each group sorted by nickname.
        searchEdit.setAdapter(new ContactSearchAdapter(this,activity, R.layout.im_contact_search_dropdown, cur));
        searchEdit.setOnItemClickListener(new ItemClickListener(this));
        searchEdit.setOnEditorActionListener(new EditorActionListener(this));
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));
        searchButton.setOnClickListener(new SearchSubmitClickListener(this));
        
    }
    /* Search implementation */
    protected void startSearch() {
        // Sends the text untrimmed; trimming only decides whether the button is enabled.
        launchIntent(buildSearchIntent(searchEdit.getText().toString()));
    }

    private Intent buildSearchIntent(String query) {
        Intent intent = new Intent(activity, BuddySearchResults.class);
        intent.putExtra("buddy_search", query);
        intent.putExtra("accountId", accountId);
        // NO_HISTORY keeps the results screen out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }

    private void launchIntent(Intent intent) {
        // A null intent does nothing. A failed launch is caught and logged, so no exception
        // reaches the caller.
        if (intent != null) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "ContactListView", "Launching " + intent);
            }
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "ContactListView", "Failed launch activity: " + intent , e);
                }
            }
        }
    }

    final void updateSearchButton() {
        // Only whitespace counts as empty, so "  " leaves the button disabled and unfocusable.
        final boolean textEmpty = isSearchEmpty();

        searchButton.setEnabled(!textEmpty);
        searchButton.setFocusable(!textEmpty);
    }

    private boolean isSearchEmpty() {
        return TextUtils.getTrimmedLength(searchEdit.getText()) == 0;
    }

    public Dialog createAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.presence_dialog_title);
        builder.setIcon(R.drawable.arrow_popup);

        // The same list goes to the click listener, so a clicked position indexes the item shown
        // at that position.
        final ArrayList items = PresenceUtils.getPresenceItems(activity, accountName);
        ListAdapter adapter = PresenceUtils.newContactAdapter(activity, items);

        // Attach the adapter to the list
        builder.setAdapter(adapter, new ContactPickDialogListener(this,items));

        AlertDialog dialog = builder.create();
        return dialog;
    }

    public Dialog createPresenceDialog() {
        LayoutInflater factory = LayoutInflater.from(activity);
        View customTextEntryView = factory.inflate(R.layout.im_presence_dialog_view, null);
        EditText presenceText = (EditText) customTextEntryView.findViewById(R.id.presence_text);
        Spinner presenceSpinner = (Spinner) customTextEntryView.findViewById(R.id.spinner);
        // The free-text field starts enabled only if the current status is displayable. After
        // that, the spinner's selection listener controls it.
        presenceText.setEnabled(PresenceUtils.isDisplayableMode(presence.getStatus()));
        final ArrayList items = PresenceUtils.getPresenceItems(activity, accountName);
        presenceSpinner.setAdapter(PresenceUtils.newContactAdapter(activity, items));

        presenceSpinner.setOnItemSelectedListener(new SearchEnabledItemSelectedListener(this, presenceText));

        AlertDialog d =  new AlertDialog.Builder(activity)
        .setTitle(R.string.custom_presence_dialog_title)
        .setView(customTextEntryView)
        .setCancelable(true)
        .setPositiveButton(R.string.presence_set_button_label, new AddContactDialogListener(this, presenceSpinner, presenceText,customTextEntryView))
        .setNegativeButton(R.string.presence_cancel_button_label, new DialogDismissListener2(this, customTextEntryView))
        .create();
        return d;
    }

    void updatePresence(int status, String statusMessage) {
        // A status of -1 keeps the current status and changes only the message. For example, (-1,
        // "lunch") with current status 2 publishes (2, "lunch").
        if (status == -1 && presence != null) {
            status = presence.getStatus();
        }
        Z7ImPresence newPresence = new Z7ImPresence(status, statusMessage);
        
        // Without a service, the error is shown and the stored presence is left unchanged.
        if (imService == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "ContactListView", "Trying to call updatePresence() when mConn is null");
            }
            connectionHelper.showServiceNotBoundError();
        }
        else {
            imService.publishPresence(new ImServiceRequest(status, statusMessage, false), null);
            this.presence = newPresence;
        }
    }

    final void setStatusText(String s) {
        statusText = s;
    }

    public String getStatusText() {
        return statusText;
    }
    
    void startChat(long chatId) {
        Intent chatIntent = new Intent(activity, NewChatActivity.class);
        chatIntent.putExtra("chatId", chatId);
        activity.startActivity(chatIntent);
        // Opening a chat also clears the show-offline flag.
        setShowOffline(false);
    }

    void startChatFromCursor(Cursor c) {
        if (c != null) {
            // Needs a cursor positioned on a row with "_id" and "username" columns;
            // getColumnIndexOrThrow throws IllegalArgumentException otherwise. The int id is
            // widened to long for the chatId extra, and username is only logged.
            int colIdIndex = c.getColumnIndexOrThrow(BaseColumns._ID);
            int colId = c.getInt(colIdIndex);
            Integer id = new Integer(colId);

            int colUserNameIndex = c.getColumnIndexOrThrow("username");
            String username = c.getString(colUserNameIndex);

            if (Z7Logger.isLoggable(Level.FINE)) {
                  Z7Logger.log(Level.FINE, "ContactListView", "startChat " + username + " id:" + colId);
            }
            
            Intent chatIntent = new Intent(activity, NewChatActivity.class);
            chatIntent.putExtra("chatId", id.longValue());
            activity.startActivity(chatIntent);
            setShowOffline(false);
        }
    }

    /**
     * Built during construction, so it already exists when onFinishInflate registers it on the
     * list.
     */
    private final ExpandableListView.OnChildClickListener childClickListener = new ChildClickListener(this);

    /**
     * The search suggestions must not outlive the paused window.
     */
    void pause() {
        searchEdit.dismissDropDown();
    }

    /**
     * Closes the contact list's cursors.
     */
    void destroy() {
        // The adapter is still null if setService never ran with a service, so there is nothing to
        // release.
        if (adapter != null) {
            adapter.groupAdapter.changeCursor(null);
        }
    }

    public ExpandableListView getContactsList() {
        return contactsList;
    }

    protected void setShowOffline(boolean showOffline) {
        this.showOffline = showOffline;
    }


    public void onActivityReady() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * A null presence leaves the header untouched.
     */
    void updatePresenceView(Z7ImPresence updPres) {
        if (updPres != null) {
            int presence = updPres.getStatus();
            // An inactive account always shows status 7 and makes both status controls
            // unclickable. An active account makes them clickable again.
            if (!Z7App.getInstance().isAccountActive()) {
                // inactive account: show status 7 and disable the status controls
                presence = 7;
                statusIconButton.setClickable(false);
                statusButton.setClickable(false);
            } else {
                statusIconButton.setClickable(true);
                statusButton.setClickable(true);
            }

            String statusMsg = null;
            // The custom message is shown only when the status is not 7 and the message is
            // non-empty. Otherwise the status label from PresenceUtils is shown; for example,
            // status 2 with an empty message shows the label for 2.
            if (presence != 7 && !TextUtils.isEmpty(updPres.getStatusMessage())) {
                statusMsg = updPres.getStatusMessage();
            } else {
                statusMsg = activity.getResources().getString(PresenceUtils.getPresenceLabelRes(presence));
            }
            titleTextView.setText(statusMsg);

            statusIconButton.setImageResource(PresenceUtils.getPresenceIconRes(presence));
            statusIconButton.invalidate();
        }
    }

    void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)(activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user explicitly forced it open.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void hideSearchKeyboard() {
        hideKeyboard(searchEdit);
    }

    public void disconnectService() {
        setService(null);
    }
}
