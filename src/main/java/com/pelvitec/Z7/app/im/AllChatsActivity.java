/*
 * Shows every contact that has an open chat, read from the provider's chatting-contacts URI. The
 * spinner changes the sort order by swapping the adapter's cursor. Tapping a row opens
 * NewChatActivity for that row's id. A long press offers ending the chat, viewing the presence
 * profile and, on Yahoo accounts, blocking or unblocking. The status listener is added in onCreate
 * and removed in onDestroy, blockedVisible is refreshed on each resume, and the last scroll state
 * backs isFlinging.
 */
package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountService;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.ContactContract;
import com.pelvitec.Z7.service2.ErrorDialogHandler;
import com.pelvitec.Z7.a.im.InstantMessagingService;

import java.util.logging.Level;

public class AllChatsActivity extends Z7AppBaseActivity implements
        android.content.DialogInterface.OnDismissListener, AbsListView.OnScrollListener,
        AdapterView.OnItemSelectedListener {

    private ListView chatsList;

    private Cursor contactCursor;

    LayoutInflater inflater;

    ErrorDialogHandler helper;

    /**
     * Starts true and is replaced by app2.isAccountValid() on every onResume.
     */
    boolean blockedVisible = true;

    public boolean isBlockedVisible() {
        return blockedVisible;
    }

    private Spinner filterSpinner;

    private Z7App app2;

    private AllChatsEventListener statusListener;

    CursorAdapter chatsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_all_chats_view);
        chatsList = (ListView) findViewById(R.id.chatsList);

        filterSpinner = (Spinner) findViewById(R.id.chatsFilter);

        final Resources res = getResources();
        final String[] contactSortOptions = res.getStringArray(R.array.im_chats_sort_options);
        final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, contactSortOptions);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(spinnerAdapter);

        app2 = Z7App.getInstance();

        helper = new ErrorDialogHandler(this);

        inflater = getLayoutInflater();

        // managedQuery ties the cursor to the activity lifecycle. This sort order is the same one
        // used for spinner position 0 and for the default case in onItemSelected.
        contactCursor = managedQuery(ContactContract.chattingContactsUri, ContactView.CONTACT_PROJECTION,
                null, null, "last_message_date DESC, mode ASC, nickname COLLATE UNICODE ASC");

        chatsAdapter = new AllChatsCursorAdapter(this, this, contactCursor);

        chatsList.setAdapter(chatsAdapter);
        chatsList.setOnItemClickListener(new AllChatsItemClickListener(this));
        chatsList.setOnCreateContextMenuListener(this);

        filterSpinner.setOnItemSelectedListener(this);

        statusListener = new AllChatsEventListener(this, helper);
        // Listen to presence status
        AccountService.addStatusListener(statusListener);


    }

    @Override
    protected void onDestroy() {
        // stop listening status
        AccountService.removeStatusListener(statusListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        blockedVisible = app2.isAccountValid();
    }

    public void startChat(View v) {
        // Column 0 is "_id" and column 2 "username" in ContactView.CONTACT_PROJECTION; the cursor is
        // first moved to the tapped row.
        int idColumn = 0;
        contactCursor.moveToPosition(chatsList.getPositionForView(v));
        int id = contactCursor.getInt(idColumn);
        int usernameColumn = 2;
        String username = contactCursor.getString(usernameColumn);
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "AllChatsActivity", "startChat " + username + " id:" + id);
        }
        Intent chooseChat = new Intent(AllChatsActivity.this, NewChatActivity.class);
        // Sent as a long, so the receiving activity must read "chatId" as a long extra.
        chooseChat.putExtra("chatId", (long) id);
        startActivity(chooseChat);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.im_all_chats_context_menu, menu);
        // Only a long press on an adapter row carries a row. For any other menuInfo the inflated
        // menu stays exactly as the resource declares it.
        if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            // long press on an item
            final AdapterView.AdapterContextMenuInfo adpmenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Cursor c = (Cursor) chatsList.getItemAtPosition(adpmenuInfo.position);
            // Column 1 is read as the account id, and columns 4 and 5 as the to and from
            // subscription statuses. For example, 0/0 marks an unknown contact, and 2 on either
            // side marks a blocked one.
            final int accountId = c.getInt(1);
            final int toSubStatus = c.getInt(4);
            final int fromSubStatus = c.getInt(5);
            final boolean unknownContact = toSubStatus == 0 && fromSubStatus == 0;
            final boolean isBlocked = toSubStatus == 2 || fromSubStatus == 2;
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "AllChatsActivity", "onCreateContextMenu, sub="
                        + toSubStatus + ":" + fromSubStatus + ", isUnknown=" + unknownContact
                        + ", isBlocked=" + isBlocked);
            }

            final MenuItem unblockContactItem = menu.findItem(R.id.menu_unblock_contact);
            final MenuItem blockContactItem = menu.findItem(R.id.menu_block_contact);

            // Visibility changes only in the cases below. For example, a Yahoo contact at 2/0 gets
            // Unblock shown, at 0/0 gets Block shown, and a contact on any other non-Facebook
            // account keeps the resource's settings.
            final String accountName = UnsharedCommon.getAccountName(accountId);
            boolean isFacebook = accountName != null
                    && accountName.startsWith("facebook");
            // blocking is not offered for facebook contacts
            if (isFacebook) {
                unblockContactItem.setVisible(false);
                blockContactItem.setVisible(false);
            }
            else if (isBlocked || unknownContact) {
                boolean isYahoo = accountName != null
                        && accountName.startsWith("yahoo");
                if (isYahoo) {
                    if (isBlocked) {
                        unblockContactItem.setVisible(true);
                    }
                    else if (unknownContact) {
                        blockContactItem.setVisible(true);
                    }
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "AllChatsActivity", "onContextItemSelected " + item);
        }
        int id = item.getItemId();
        switch (id) {

            case R.id.menu_end_conversation: {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "AllChatsActivity",
                            "menu_end_conversation chat for " + item);
                }
                // For a cursor-backed list the menu info's id is the row's _id, narrowed to int
                // for closeChat. Any exception is logged and reported as the service not being
                // bound, and the method returns false either way.
                try {
                    // Uses the row id of the long-pressed item from the menu info.
                    app2.getImStatus().closeChat(
                            (int) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);
                }
                catch (Exception e) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.logThrown(Level.SEVERE, "AllChatsActivity", e
                                .getMessage(), e);
                    }
                    helper.showServiceNotBoundError();
                }
                return false;
            }
            case R.id.menu_view_profile: {
                // The cursor must point at the pressed row before showDialog, because
                // onCreateDialog reads the contact id from the cursor's current row.
                contactCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
                showDialog(item.getItemId());
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "AllChatsActivity",
                            "menu_view_profile chat for " + item);
                }
                return true;
            }
            case R.id.menu_block_contact:
            case R.id.menu_unblock_contact:
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "AllChatsActivity",
                            "block/unblock contact selected from context menu");
                }
                // Column 3 gives the nickname shown in the confirmation text, and column 2 gives
                // the username handed to the block or unblock listener.
                ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
                if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                    AdapterView.AdapterContextMenuInfo adpmenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    Cursor c = (Cursor) chatsList.getItemAtPosition(adpmenuInfo.position);
                    final int accountId = c.getInt(1);
                    final String nickname = c.getString(3);
                    final String username = c.getString(2);
                    if (id == R.id.menu_block_contact) {
                        confirmBlockContact(nickname, username, accountId);
                    }
                    else if (id == R.id.menu_unblock_contact) {
                        confirmUnblockContact(nickname, username, accountId);
                    }
                }
                return false;
            default:
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, "AllChatsActivity",
                            "onContextItemSelected.not handled :" + item + "," + item.getItemId());
                }
                return false;
        }
    }

    /**
     * Builds a Yes/No dialog naming the contact. Yes runs BlockContactListener with the service
     * looked up for accountId at this point and with the accountName argument, which the caller
     * fills with the contact's username. No only dismisses.
     */
    private void confirmBlockContact(final String friendlyName, final String accountName,
            final int accountId) {
        final InstantMessagingService im = app2.getRequestDispatcher().getImService(accountId);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.im_block_contact);
        builder.setMessage(getResources().getString(R.string.im_block_contact_confirm,
                friendlyName));
        builder.setPositiveButton(R.string.button_yes, new BlockContactListener(this, im,
                accountName));
        builder.setNegativeButton(R.string.button_no, null);
        builder.create().show();
    }

    /**
     * Works like confirmBlockContact but uses the unblock texts, and Yes runs
     * UnblockContactListener2.
     */
    private void confirmUnblockContact(final String friendlyName, final String accountName,
            final int accountId) {
        final InstantMessagingService im = app2.getRequestDispatcher().getImService(accountId);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.im_unblock_contact);
        builder.setMessage(getResources().getString(R.string.im_unblock_contact_confirm,
                friendlyName));
        builder.setPositiveButton(R.string.button_yes, new UnblockContactListener2(this, im,
                accountName));
        builder.setNegativeButton(R.string.button_no, null);
        builder.create().show();
    }

    private int scrollState;

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the latest state is kept; isFlinging compares it with SCROLL_STATE_FLING.
        this.scrollState = scrollState;
    }

    public boolean isFlinging() {
        return this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case R.id.menu_view_profile: {
                int idColumn = 0;
                // Reads whatever row onContextItemSelected moved the cursor to. After building the
                // dialog the case falls into default, which only breaks.
                int contactId = contactCursor.getInt(idColumn);

                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "AllChatsActivity", "contact view id = " + contactId);
                }
                dialog = PresenceUtils.createPresenceDialog(this, contactId);
                dialog.setOnDismissListener(this);
            }
            default:
                break;
        }
        return dialog;
    }

    public void onDismiss(DialogInterface dialog) {
        // Removing the dialog rather than keeping it means the next showDialog calls
        // onCreateDialog again, so a later profile request shows the newly chosen contact.
        removeDialog(R.id.menu_view_profile);
    }

    public void onItemSelected(AdapterView parent, View v, int position, long id) {

        // The old cursor is released from activity management first. changeCursor at the end then
        // closes it and hands the adapter the new one, keeping contactCursor equal to what the
        // list shows.
        stopManagingCursor(contactCursor);

        switch (position) {
            case 0:
                contactCursor = queryContacts("last_message_date DESC, mode ASC, nickname COLLATE UNICODE ASC");
                break;
            case 1:
                // Sorts first by the boolean results of mode=0 and then mode=7, both ascending.
                // Rows where a test is false (0) come before rows where it is true (1), and ties
                // fall to mode and then nickname.
                contactCursor = queryContacts("mode=0,mode=7,mode asc, nickname COLLATE UNICODE ASC");
                break;
            case 2:
                contactCursor = queryContacts("nickname COLLATE UNICODE ASC");
                break;
            case 3:
                contactCursor = queryContacts("account ASC, nickname COLLATE UNICODE ASC");
                break;
            default:
                contactCursor = queryContacts("last_message_date DESC, mode ASC, nickname COLLATE UNICODE ASC");
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "AllChatsActivity", "Unknown position: " + position);
                }
                break;
        }
        chatsAdapter.changeCursor(contactCursor);
    }

    public void onNothingSelected(AdapterView arg0) {
    }

    private Cursor queryContacts(String sortOrder) {
        // Passes no selection, so every chatting contact is returned; calls differ only in sort
        // order.
        return managedQuery(ContactContract.chattingContactsUri, ContactView.CONTACT_PROJECTION,
                null, null, sortOrder);
    }
}
