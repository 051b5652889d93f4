/*
 * Shows the contact list of one instant-messaging account and lets the user chat with, block,
 * unblock, delete or invite contacts, sign out, and answer subscription requests. onCreate reads
 * the account's row through a managed query into the activity's cursor, and updateFromCursor later
 * copies that row's mode, name and status into the ContactListView. Each onResume re-reads that
 * row, refreshes presence, may start a sign-in based on reloginState, and registers the roster
 * observer and presence callback. onPause unregisters the observer, removes the listener and
 * closes any progress dialog. At most one progress dialog exists at a time, guarded by dialogLock,
 * and updateFromCursor closes it when the account's mode changes.
 */
package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountService;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.service2.ErrorDialogHandler;
import com.pelvitec.Z7.a.im.ImServiceRequest;
import com.pelvitec.Z7.a.im.InstantMessagingService;
import com.pelvitec.Z7.a.im.PresenceInfo;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.logging.RosterAction;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.AvatarContract;

import java.util.ArrayList;
import java.util.logging.Level;

public class ContactListActivity extends Z7AppBaseActivity {
    private static final String LOG_TAG = "ContactListActivity";
    /**
     * Columns read from the account row; onCreate looks up their indices by name, so their order
     * here does not matter.
     */
    private static final String[] CONTACT_PROJECTION = { "_id", "account_id", "name", "im_mode", "im_status", "user_name", "status" };
    /**
     * The sign-in or sign-out progress dialog. It is only replaced or cleared while dialogLock is
     * held.
     */
    private Dialog progressDialog;
    private final Object dialogLock = new Object();
    ContactListView listView;
    /**
     * Managed cursor over this account's single row. onResume moves it back to that row before
     * reading it.
     */
    Cursor cursor;
    int accountId;
    /**
     * Account mode from the im_mode column. Mode 7 is the one signOut publishes and the one
     * assumed when IM is not connected, and it disables the sign-out menu item.
     */
    int imMode;
    /**
     * Sender of a pending subscription request, shown by dialog 26.
     */
    private String pendingFrom;
    private String serviceName;
    private String displayName;
    private String userName;
    private ContactListContentObserver rosterObserver;
    private ErrorDialogHandler errorHandler;
    private ContactListCallbackHandler presenceListener;

    // Column indices for the account cursor
    private int nameColumn;
    private int imModeColumn;
    private int imStatusColumn;
    private int userNameColumn;
    private int statusColumn;

    Z7App app;

    private static final String[] AVATAR_PROJECTION =
        new String[] { "account_id", "contact", "data" };
    /**
     * onResume reads this to decide whether to sign in, then resets it to RELOGIN_NOT_STARTED.
     */
    ReloginState reloginState = ReloginState.RELOGIN_NOT_STARTED;
    /**
     * Last value of app.isAccountActive() seen by updateFromCursor. It starts as true, and a
     * change makes the adapter redraw.
     */
    private boolean online = true;
    /**
     * Set by onResume and onPause. updateFromCursor does nothing while it is true, so posted
     * updates that arrive after a pause are dropped.
     */
    private volatile boolean paused = false;
    /**
     * Set once in onCreate from a case-insensitive match on the service name. The menus hide block
     * or delete actions for these services.
     */
    private boolean isYahoo = false;
    private boolean isFacebook = false;

    /**
     * Returns the status cached by updateFromCursor, not a live query.
     */
    public boolean isOnline() {
        return online;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, LOG_TAG, "onCreateOptionsMenu " + menu);
        }

        MenuInflater inflater = getMenuInflater();

        // Both menus go into one Menu. onPrepareOptionsMenu then shows or hides the
        // contact-specific items each time the menu opens.
        inflater.inflate(R.menu.im_contact_options_menu, menu);
        inflater.inflate(R.menu.im_contact_selected_options_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSearchRequested() {
        // Local search with no initial query and no app data.
        startSearch(null /* initial query */, false, null /* app data */,
                false /* global search */ );
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean accountAvailable = app.isAccountValid();

        // A contact counts as selected only when the list has a selected id and the selected view
        // is a ContactView. Without one, the per-contact items are hidden.
        boolean selected = listView.contactsList.getSelectedId() != -1 && listView.contactsList.getSelectedView() instanceof ContactView ;

        MenuItem addChat = menu.findItem(R.id.menu_add_chat);
        MenuItem deleteContact = menu.findItem(R.id.menu_delete_contact);
        MenuItem blockContact = menu.findItem(R.id.menu_block_contact);
        MenuItem unbockContact = menu.findItem(R.id.menu_unblock_contact);
        MenuItem addContact = menu.findItem(R.id.menu_invite_contact);
        addChat.setVisible(selected );
        deleteContact.setVisible(selected);

        if (selected) {
            // Column 4 of the selected row is the contact status. For example, status 2 hides
            // Block and shows Unblock, and status 3 hides all four contact actions.
            int status = ((Cursor) listView.contactsList.getSelectedItem()).getInt(4);
            boolean blocking = status == 3;
            if (blocking) {
                addChat.setVisible(false);
                deleteContact.setVisible(false);
                blockContact.setVisible(false);
                unbockContact.setVisible(false);
            } else {
                boolean isBlocked = status == 2;
                blockContact.setVisible(!isBlocked);
                unbockContact.setVisible(isBlocked);
            }
        } else {
            blockContact.setVisible(false);
            unbockContact.setVisible(false);
        }

        // These service overrides run after the selection logic, so they win. Yahoo never shows
        // block or unblock, and Facebook also hides delete and invite.
        if(isYahoo) {
        	   blockContact.setVisible(false);
        	   unbockContact.setVisible(false);
        }
        else if(isFacebook)
        {
        	deleteContact.setVisible(false);
        	blockContact.setVisible(false);
        	unbockContact.setVisible(false);
        	addContact.setVisible(false);
        }


        // Sign-out is enabled only when the mode is not 7 and the account is valid.
        menu.findItem(R.id.im_menu_sign_out).setEnabled(imMode != 7
                && accountAvailable);
        // When the account is invalid, invite stays visible but is disabled.
        if(accountAvailable == false)
            menu.findItem(R.id.menu_invite_contact).setEnabled(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // The selected row is read when the dialog is built. Android keeps managed dialogs built
        // here per id until removeDialog, so later shows reuse that dialog.
        Cursor c = listView == null ? null : (Cursor) listView.contactsList.getSelectedItem();
        switch (id) {
        case R.id.statusIcon:
            dialog = listView.createAccountDialog();
            break;
        case R.id.status_button:
            dialog = listView.createPresenceDialog();
            break;
        case R.id.menu_delete_contact:
            dialog = createDeleteDialog(c);
            break;
        case R.id.menu_block_contact:
            dialog = createBlockDialog(c);
            break;
        // Dialog 15 is the subscription status dialog. Dialog 26 prompts for pendingFrom, and
        // dialog 27 prompts for the address held by the list view.
        case 15:
            dialog = SubscriptionStatus.createDialog(this, false);
            break;
        case 26:
            dialog = createSubscriptionDialog(pendingFrom);
            break;
        case 27:
            dialog = createSubscriptionDialog(listView.subscriptionAddress);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For the presence dialog it reloads the current
        // status text and spinner choice.
        switch (id) {
        case R.id.status_button:
            if (listView.getPresence() != null) {
                int selectedMode = listView.getPresence().getStatus();
                String statusText = listView.getPresence().getStatusMessage();
                if (statusText == null) statusText = "";

                EditText statusEdit = (EditText) dialog.findViewById(R.id.presence_text);
                // The status text is only pre-filled for modes PresenceUtils reports as
                // displayable.
                if (PresenceUtils.isDisplayableMode(selectedMode)) {
                    statusEdit.setText(statusText);
                    statusEdit.selectAll();
                    AppUtilities.hideKeyboardAfterDelay(statusEdit, this);
                }

                Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
                ArrayList<PresenceEntry> statuses = PresenceUtils.getPresenceItems(this, serviceName);
                // Selects the spinner entry whose presence id equals the current mode. If several
                // match, the last wins; if none match, the spinner keeps its selection.
                for (int i = 0; i < statuses.size(); i++) {
                    if (statuses.get(i).getPresenceId() == selectedMode) {
                        spinner.setSelection(i);
                    }
                }
            }
            break;
        }
    }

    /**
     * Both buttons share one dismiss callback and the account's IM service, and the sender address
     * is passed to each listener.
     */
    public Dialog createSubscriptionDialog(final String from) {
        final ContactDismissCallback callback = new ContactDismissCallback(this);
        InstantMessagingService service = app.getRequestDispatcher().getImService(accountId);
        Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(
               getString(R.string.subscriptions))
            .setMessage(getString(R.string.subscription_prompt, from))
            .setPositiveButton(
               getString(R.string.approve_subscription),
               new AcceptInvitationListener(this, from, service, callback))
            .setNegativeButton(
               getString(R.string.decline_subscription),
               new DeclineInvitationListener(this, from, service, callback))
            .create();
        return dialog;
    }

    /**
     * Confirmation text names the account by displayName, as last read from the cursor.
     */
    private AlertDialog createSignOutDialog() {
        return new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.im_menu_sign_out)
            .setMessage(getResources().getString(R.string.im_signout_confirm, displayName))
            .setPositiveButton(R.string.button_yes,
                    new DismissAndRefreshListener(this))
            .setNegativeButton(R.string.button_no, new DialogDismissListener(this)).create();
    }

    private AlertDialog createBlockDialog(Cursor c) {
        // In contact rows, column 2 is the address the action targets and column 3 is the name
        // shown in the prompt. The unblock and delete dialogs read the same columns.
        final String address = c.getString(2);
        final String name = c.getString(3);
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, LOG_TAG, "Showing block contact dialog for user "
                    + name + " (" + address + ")");
        }

        // The IM service is fetched when the dialog is built and handed to the Yes listener. No is
        // a plain dismiss.
        InstantMessagingService service = app.getRequestDispatcher().getImService(accountId);
        return new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.im_block_contact)
            .setMessage(getResources().getString(R.string.im_block_contact_confirm, name))
            .setPositiveButton(R.string.button_yes,
                    new BlockContactListener2(this, service, address))
            .setNegativeButton(R.string.button_no, null)
            .create();
    }

    private AlertDialog createUnblockDialog(Cursor c) {
        // Same column use as the block dialog; Yes hands the address to UnblockContactListener.
        final String address = c.getString(2);
        final String name = c.getString(3);
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, LOG_TAG, "Showing unblock contact dialog for user "
                    + name + " (" + address + ")");
        }

        InstantMessagingService service = app.getRequestDispatcher().getImService(accountId);

        return new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.im_unblock_contact)
            .setMessage(getResources().getString(R.string.im_unblock_contact_confirm, name))
            .setPositiveButton(R.string.button_yes,
                    new UnblockContactListener(this, service, address))
            .setNegativeButton(R.string.button_no, null)
            .create();
    }

    private AlertDialog createDeleteDialog(Cursor c) {
        // Same column use as the block dialog; Yes hands the address to RemoveContactListener with
        // the account's service.
        final String address = c.getString(2);
        final String name = c.getString(3);
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, LOG_TAG, "Showing delete contact dialog for user "
                    + name + " (" + address + ")");
        }

        InstantMessagingService service = app.getRequestDispatcher().getImService(accountId);

        return new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.im_delete_contact)
            .setMessage(getResources().getString(R.string.im_delete_contact_confirm, name))
            .setPositiveButton(R.string.button_yes,
                    new RemoveContactListener(this, address, service))
            .setNegativeButton(R.string.button_no, null)
            .create();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String address = null;
        Cursor c = null;
        // The selected cursor and address are read only when the selected view is a contact.
        // Otherwise both stay null.
        if (listView.contactsList.getSelectedView() instanceof ContactView) {
            c = (Cursor)listView.contactsList.getSelectedItem();
            address = c == null ? null : c.getString(2);
        }

        switch (item.getItemId()) {
        case R.id.menu_unblock_contact:
            if (address != null) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, LOG_TAG, "Unblock " + c);
                }
                InstantMessagingService service = app.getRequestDispatcher().getImService(accountId);

                // Unblock from the options menu is sent at once with no confirmation. The context
                // menu shows a dialog instead.
                service.sendMessage(address, RosterAction.IM_ROSTER_UNBLOCK, null);
            }
            return true;
        case R.id.menu_block_contact:
            createBlockDialog(c).show();
            return true;
        case R.id.menu_add_chat:
            // Opens a chat by simulating a click on the selected row, so it follows the same path
            // as a tap. Click sound is muted for the call and turned back on after it.
            if (listView.contactsList.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
                listView.contactsList.setSoundEffectsEnabled(false);
                listView.contactsList.performItemClick(null, listView.contactsList.getSelectedItemPosition(), listView.contactsList.getSelectedItemId());
                listView.contactsList.setSoundEffectsEnabled(true);
            }
            return true;
        case R.id.menu_delete_contact:
            createDeleteDialog(c).show();
            return true;
        case R.id.im_menu_sign_out:
            createSignOutDialog().show();
            return true;
        case R.id.menu_invite_contact:
            // Invite starts AddContactActivity with this account id and the account's user name as
            // "from".
            Intent intent = new Intent(ContactListActivity.this, AddContactActivity.class);
            intent.putExtra("accountId", accountId);
            intent.putExtra("from", userName);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = Z7App.getInstance();


        // Inflated with no parent because it becomes the whole content view below.
        listView = (ContactListView)getLayoutInflater().inflate(R.layout.im_contact_list_view, null);

        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        final Bundle extras = getIntent().getExtras();
        // A missing account_id extra gives 0. The query below then finds no row and the activity
        // finishes.
        accountId = extras.getInt("account_id", 0);
        serviceName = extras.getString("name_id");
        listView.setAccountInfo(accountId, serviceName);

        if( "yahoo".equalsIgnoreCase(serviceName) )
        	isYahoo = true;
        if( "facebook".equalsIgnoreCase(serviceName) )
        	isFacebook = true;

        // A "from" extra means a subscription request is waiting. The extra is removed and the
        // flags cleared so the same intent does not prompt again.
        if (extras.containsKey("from")) {
            pendingFrom = extras.getString("from");
            if (pendingFrom != null) {
                showDialog(26);
                getIntent().removeExtra("from"); // Don't show again
                getIntent().setFlags(0);
            }
        }

        setContentView(listView);

        registerForContextMenu(listView);

        errorHandler = new ErrorDialogHandler(this);
        presenceListener = new ContactListCallbackHandler(this, errorHandler);

        // Query the row of this account
        String q = ImFront.accountSelection + " AND account_id=" + accountId;
        // Managed query, so the activity owns the cursor's lifecycle and requeries it on restart.
        cursor = managedQuery(AccountContract.accountsUri, CONTACT_PROJECTION, q, null /* selectionArgs */,
                null /* default sort */
                );

        if (cursor != null && cursor.moveToFirst()) {
            nameColumn = cursor.getColumnIndexOrThrow("name");
            imModeColumn = cursor.getColumnIndexOrThrow("im_mode");
            imStatusColumn = cursor.getColumnIndexOrThrow("im_status");
            userNameColumn = cursor.getColumnIndexOrThrow("user_name");
            statusColumn = cursor.getColumnIndexOrThrow("status");

            // The observer is created only when the row exists. onResume registers it and onPause
            // unregisters it.
            rosterObserver = new ContactListContentObserver(this, errorHandler);

            userName = cursor.getString(userNameColumn);
            displayName = cursor.getString(nameColumn);
            imMode = cursor.getInt(imModeColumn);

            // Must run after userName is set, because queryAvatar filters by it.
            loadAvatar();

            listView.contactsList.setOnCreateContextMenuListener(this);
        } else {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, LOG_TAG, "Invalid cursor");
            }
            // With no account row the activity finishes, and the column indices and rosterObserver
            // are left unset.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        listView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, LOG_TAG, "onResume()");
        }
        super.onResume();

        // signIn 0 means no sign-in and 1 means a forced one. For example, RELOGIN_SUCCESSFUL
        // gives a forced sign-in, and RELOGIN_NOT_STARTED with mode 7 gives an unforced one.
        int signIn = 0;
        boolean signedOut = false;

        paused = false;
        switch (reloginState) {
            case RELOGIN_NOT_STARTED:
                signIn = 0;
                signedOut = true;
                break;
            case RELOGIN_SUCCESSFUL:
                signIn = 1;
                break;
            case RELOGIN_FAILED :
                // A failed relogin posts ShowContactTabRunnable to the list view instead of
                // signing in.
                listView.post(new ShowContactTabRunnable(this));
                break;
            case RELOGIN_IN_PROGRESS:
                // nothing. ignore
                break;
        }
        // Reset so the next resume starts from RELOGIN_NOT_STARTED unless something sets the state
        // again.
        reloginState = ReloginState.RELOGIN_NOT_STARTED;

        // A restart requeries the managed account cursor, which leaves it before its row.
        cursor.moveToFirst();
        // Refreshing imMode here comes before the sign-in check below, so that check uses the
        // row's current mode rather than the value from the last pause.
        updateFromCursor(cursor);
        refreshPresence();

        if (imMode == 7 && signedOut) {
            signIn(false);
        } else if (signIn != 0) {
            signIn(true);
        }

        // Registered on every resume and unregistered in onPause, so the observer is active only
        // while the activity is in the foreground.
        cursor.registerContentObserver(rosterObserver);

        app.registerCallback(presenceListener);
    }


    @Override
    protected void onPause() {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, LOG_TAG, "onPause()");
        }
        super.onPause();
        // Set after super.onPause so updateFromCursor ignores cursor updates that arrive while
        // paused.
        paused = true;

        cursor.unregisterContentObserver(rosterObserver);

        // Remove listeners
        AccountService.removeStatusListener(presenceListener);

        listView.pause();

        // Closes any sign-in or sign-out progress dialog so it does not outlive the visible
        // activity.
        dismissProgressDialog();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only contact rows get this menu; other targets get just what super added.
        if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo &&
                ((ExpandableListView.ExpandableListContextMenuInfo)menuInfo).targetView instanceof ContactView) {
            final int position = getFlatPosition((ExpandableListView.ExpandableListContextMenuInfo)menuInfo);
            if (position == AdapterView.INVALID_POSITION)
                return;

            // Uses the same column 4 status as the options menu: 3 is the blocking case and 2
            // means blocked.
            final Cursor c = (Cursor) listView.contactsList.getAdapter().getItem(position);
            int status = c.getInt(4);
            boolean blocking = status == 3;

            getMenuInflater().inflate(R.menu.im_contact_context_menu, menu);

            MenuItem blockContact = menu.findItem(R.id.menu_block_contact);
            MenuItem unblockContact = menu.findItem(R.id.menu_unblock_contact);
            MenuItem deleteContact = menu.findItem(R.id.menu_delete_contact);
            boolean isBlocked = status == 2;

            // Facebook hides all three actions. Otherwise, for status other than 3, Block shows
            // only if not blocked and not Yahoo, and a blocked Yahoo contact also loses Delete.
            // For status 3, only Yahoo hides the three; other services keep the menu as inflated.
            if(isFacebook)
            {
            	deleteContact.setVisible(false);
            	blockContact.setVisible(false);
            	unblockContact.setVisible(false);
            }
            else if (!blocking) {
                  blockContact.setVisible(!isBlocked && !isYahoo);
                  unblockContact.setVisible(isBlocked);
                  if(isBlocked && isYahoo)
                	   deleteContact.setVisible(false);
            } else if(isYahoo){
            	blockContact.setVisible(false);
            	deleteContact.setVisible(false);
            	unblockContact.setVisible(false);
            }

            // Applied last, so an invalid account hides chat, delete, block and unblock whatever
            // the service.
            if(app.isAccountValid() == false) { // If the account is invalid, contacts cannot be changed
            	menu.findItem(R.id.menu_add_chat).setVisible(false);
            	deleteContact.setVisible(false);
           	    blockContact.setVisible(false);
            	unblockContact.setVisible(false);
            }
        }
    }

    /**
     * Turns an expandable-list packed position into a flat adapter index. A null-type position or
     * a thrown exception gives INVALID_POSITION, and the exception is logged.
     */
    private int getFlatPosition(ExpandableListView.ExpandableListContextMenuInfo info) {
        int position = AdapterView.INVALID_POSITION;
        if (info != null) {
            long packedPosition = info.packedPosition;
            try {
                if (ExpandableListView.getPackedPositionType(packedPosition) !=
                    ExpandableListView.PACKED_POSITION_TYPE_NULL) {

                    position = listView.contactsList.getFlatListPosition(packedPosition);
                }
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.logThrown(Level.WARNING, LOG_TAG,
                                "Failed to get flat position of packedPosition " +
                                packedPosition, e);
                }
            }
        }
        return position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        final int position = getFlatPosition((ExpandableListView.ExpandableListContextMenuInfo)menuInfo);
        // An unresolvable position consumes the event without acting.
        if (position == AdapterView.INVALID_POSITION) return true;

        final Cursor c = (Cursor) listView.contactsList.getAdapter().getItem(position);
        // Column 0 is the row id. It is used as the user id for the profile dialog and as the item
        // id for the simulated click.
        final int userId = c.getInt(0);
        c.getString(2);
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, LOG_TAG, "Selected user ID: " + userId);
        }

        switch (item.getItemId()) {
        	case R.id.menu_view_profile:
        		Dialog dialog = PresenceUtils.createPresenceDialog(this, userId);
        		dialog.setOnDismissListener(new ContactDialogDismissListener(this));
        		dialog.show();
        		break;
        	case R.id.menu_block_contact:
        		createBlockDialog(c).show();
        		break;
        	case R.id.menu_unblock_contact:
        		createUnblockDialog(c).show();
        		break;
        	case R.id.menu_add_chat:
                listView.contactsList.setSoundEffectsEnabled(false);
                listView.contactsList.performItemClick(null, position, userId);
                listView.contactsList.setSoundEffectsEnabled(true);
                break;
            case R.id.menu_delete_contact:
                createDeleteDialog(c).show();
                break;
        }
        // Runs after any handled case, so the result always comes from super.
        return super.onContextItemSelected(item);
    }

    /**
     * Update the account name and presence shown in the list view
     *
     * @param c the content provider cursor containing the current
     * presence
     */

    final void updateFromCursor(Cursor c) {
        // Skips work while paused and when the cursor is closed or not on a row, such as after a
        // requery before moveToFirst.
        if (paused || c.isClosed() || c.isBeforeFirst() || c.isAfterLast()) return;

        int previousMode = imMode;
        imMode = c.getInt(imModeColumn );
        // The account's presence has changed: the sign-in or sign-out under way is done.
        if (imMode != previousMode) dismissProgressDialog();

        // Online state comes from the app, not from the cursor.
        boolean newOnlineStatus = app.isAccountActive();

        if(newOnlineStatus != online) {
            online = newOnlineStatus;
            if (listView != null && listView.adapter != null) {
                listView.adapter.notifyDataSetChanged();
            }
        }

        displayName = c.getString(nameColumn);
        // The title is kept when the row's name is empty or null.
        if (!TextUtils.isEmpty(displayName)) {
            listView.titleView.setText(displayName);
        }
        // For mode 7 the status text is blanked. For example, mode 1 with status text "busy"
        // becomes Z7ImPresence(1, "busy").
        String imStatus = imMode == 7 ? ""
                : c.getString(imStatusColumn);
        Z7ImPresence presence = new Z7ImPresence(imMode, imStatus);
        listView.setPresence(presence);
     }

    final void scheduleCursorUpdate(Cursor c) {
                // Hands the update to ContactCursorUpdater through the list view's message queue,
                // so it runs on the UI thread.
                listView.post(new ContactCursorUpdater(this, c));
    }

    /**
     * Replaces any dialog already showing, so at most one progress dialog is open at a time.
     */
    private void showProgressDialog(int stringId) {
        synchronized (dialogLock) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            progressDialog = PresenceUtils.createProgressDialogFor(this, stringId);
            progressDialog.show();
        }
    }

    /**
     * Does nothing when no dialog is open, so repeated calls are harmless.
     */
    private void dismissProgressDialog() {
        synchronized (dialogLock) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    void connectService(InstantMessagingService service) {
        // With no service, a mode 7 request with a null status and no force is posted as the
        // result. Otherwise presence is fetched and delivered to PresenceCallback.
        if (service == null) {
            postResult(new ImServiceRequest(
                    7, null, false), service);
        } else {
            service.getPresence(new PresenceCallback(this, service));
        }
    }

    void postResult(final PresenceInfo info, final InstantMessagingService service) {
    	// Ensures the presence result is applied on the UI thread.
    	runOnUiThread(new PresenceUpdateRunnable(this, info, service));
    }

    /**
     * When IM is connected, presence is fetched from the account's service. Otherwise the list
     * view gets no service, a mode 7 presence if it has none yet, and a RosterUpdateCallback is
     * added as a secondary listener on the inherited handler.
     */
    private void refreshPresence() {
        if (app.isImConnected()) {
            InstantMessagingService service = app.getRequestDispatcher().getImService(accountId);
            connectService(service);
        } else {
            listView.setService(null);
            if (listView.getPresence() == null) {
                listView.setPresence(new Z7ImPresence(7));
            }

            app.addSecondaryListener(handler, new RosterUpdateCallback(this));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleFromExtra(intent);
    }

    void handleFromExtra(Intent intent) {
        if (intent.hasExtra("from")) {
            pendingFrom = intent.getStringExtra("from");
            if (pendingFrom != null) {
                // Removes the cached dialog 26 first, so the prompt is rebuilt with the new sender
                // rather than reusing the old text.
                removeDialog(26); // built again for this sender
                showDialog(26);
                intent.removeExtra("from"); // Don't show again
                intent.setFlags(0);
            }
        }
    }

    private void loadAvatar() {
        // This local cursor shadows the account cursor field and is closed in the finally block.
        Cursor cursor = null;
        try {
            cursor = queryAvatar();

            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndexOrThrow("data");
                byte[] data = cursor.getBlob(idx);
                // Only the first matching row is read. A null or empty blob leaves the avatar view
                // unchanged.
                if (data != null && data.length > 0) {
                    if (Z7Logger.isLoggable(Level.FINEST)) {
                        Z7Logger.log(Level.FINEST, LOG_TAG, "Got avatar from database for "
                                + userName);
                    }
                    setAvatarBytes(listView.avatarView, data);
                } else {
                    if (Z7Logger.isLoggable(Level.FINEST)) {
                        Z7Logger.log(Level.FINEST, LOG_TAG, "Ignoring zero-length avatar data");
                    }
                }
            } else {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, LOG_TAG, "Could not retrieve avatar for "
                            + userName + " from database");
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private Cursor queryAvatar() {
        // Finds the avatar row whose contact is this account's user name and whose account_id is
        // this account's id as text.
        return getContentResolver().query(
                AvatarContract.avatarsUri,
                AVATAR_PROJECTION,
                "contact=? AND account_id=?",
                new String[] { userName, Integer.toString(accountId) },
                null /* default sort */);
    }

    private void setAvatarBytes(final ImageView imageView, byte[] avatarData) {
        // decodeByteArray returns null for undecodable data; that case is logged and the view is
        // not updated.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(avatarData, 0, avatarData.length);
        if (bitmap != null) {
            setAvatarBitmap(imageView, bitmap);
        } else {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, LOG_TAG, "Failed to decode avatar data");
            }
        }
    }

    private void setAvatarBitmap(final ImageView imageView, final Bitmap bitmap) {
        // Posts the bitmap through AvatarImageRunnable so the ImageView is updated on the UI
        // thread.
        runOnUiThread(new AvatarImageRunnable(this, imageView, bitmap));
    }

    private void signIn(boolean forced) {
        // No progress dialog when already available
        if (imMode != 1) {
            showProgressDialog(R.string.im_chats_signing_in);
        }

        // Reuses the account's current status text so signing in keeps it. This relies on the
        // cursor being on its row.
        String currentStatus = cursor.getString(imStatusColumn);

        InstantMessagingService service = app.getRequestDispatcher().getImService(accountId);
        // Requests mode 1 with the forced flag from onResume and no callback; the outcome arrives
        // through the cursor observer.
        service.publishPresence(new ImServiceRequest(1, currentStatus, forced), null);
    }

    final void signOut() {
        // Same pattern as signIn, but requests mode 7 and always shows the dialog.
        showProgressDialog(R.string.im_chats_signing_out);
        String currentStatus = cursor.getString(imStatusColumn);
        InstantMessagingService service = app.getRequestDispatcher().getImService(accountId);
        service.publishPresence(new ImServiceRequest(7, currentStatus, false), null);
    }

    @Override
    protected boolean handleSubscriptionMessage(Message msg) {
        // A subscription message also ends any progress dialog before the base class handles it.
        dismissProgressDialog();
        return super.handleSubscriptionMessage(msg);
    }
}
