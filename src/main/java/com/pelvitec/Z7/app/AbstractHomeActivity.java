/*
 * Base screen that lists accounts from a subclass-supplied cursor and routes options-menu and
 * per-row context-menu choices to the matching activities, dialogs or account-service requests.
 * onCreate lays out the views, registers a HomeCallbackHandler with AccountService and sends a
 * HomeUpdateCallback request, all through handler2; onDestroy removes that listener. Subclasses
 * must call bindCursor before any context menu opens, since the menu handlers read the cursor and
 * column indexes it sets. Upgrade and welcome state are shown by toggling the visibility of views
 * found in initViews, so initViews must run before refreshUpgrade or updateHomeScreen.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.email.AccountRemoveDialogListener;
import com.pelvitec.Z7.app.preferences.GeneralPreferencesActivity;
import com.pelvitec.Z7.app.provisioning.MsisdnValidationActivity;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Base home screen activity listing the accounts of the application and
 * offering their management (about, settings, status, removal, etc.).
 */
public abstract class AbstractHomeActivity extends Z7AppBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Registered with AccountService in onCreate and removed in onDestroy; the same instance must
     * be used for both.
     */
    protected HomeCallbackHandler statusListener;
    protected boolean forceRefresh = false;
    /**
     * A no-argument Handler is tied to the looper of the thread that constructs this activity. It
     * is passed to the status listener, ensureAccountReady and AccountService.sendRequest, so
     * their callbacks are posted there.
     */
    public final Handler handler2 = new Handler();

    protected LayoutInflater inflater;
    /**
     * Set only by bindCursor; the menu handlers move it to the pressed row and fail if it has not
     * been bound.
     */
    protected Cursor cursor;

    /**
     * These column indexes are filled by bindCursor with getColumnIndexOrThrow; until then they
     * hold 0.
     */
    protected int accountIdColumn;
    private int nameColumn;
    private int nameIdColumn;
    private int userNameColumn;
    protected int statusColumn;
    private int scopeColumn = 0;

    /**
     * Upgrade notification frame.
     */
    protected View upgradeFrame;

    /**
     * Account list container.
     */
    public View accountListFrame;

    /**
     * Welcome frame
     */
    protected View welcomeFrame;

    /**
     * Notification frame
     */
    protected View notificationFrame;

    /**
     * Home screen header
     */
    protected View homescreenHeader;

    /**
     * Updates the home screen with the appropriate elements to show
     *
     * @param accountsAvailable True to show the welcome elements, false to hide them.
     */
    protected void updateHomeScreen(boolean accountsAvailable){

        // Both views are looked up on each call. The title is changed only in the no-accounts
        // branch and otherwise keeps whatever text it had.
        TextView title = (TextView) findViewById(R.id.home_page_title);
        TextView welcome = (TextView) findViewById(R.id.home_page_welcome);

        if (accountsAvailable){
            homescreenHeader.setVisibility(View.VISIBLE);
            welcomeFrame.setVisibility(View.VISIBLE);
            welcome.setText(R.string.welcome_home_title);
            welcome.setVisibility(View.VISIBLE);
            listNotifyDivider.setVisibility(View.VISIBLE);
        } else {
            homescreenHeader.setVisibility(View.GONE);
            welcomeFrame.setVisibility(View.GONE);
            title.setText(R.string.home_screen_title);
            welcome.setVisibility(View.GONE);
            listNotifyDivider.setVisibility(View.GONE);
        }
    }

    /**
     * List notify divider
     */
    protected View listNotifyDivider;

    /**
     * Notification icon
     */
    protected ImageView notificationIcon;

    /**
     * Notification text
     */
    protected TextView notificationText;

    /**
     * List of accounts
     */
    public ListView providerList;

    /** True while the MSISDN validation activity has been started and not returned yet */
    private boolean validationStarted;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews comes before the listener is created, so the view fields are set before any
        // status callback can reach this activity.
        initViews();
        statusListener = new HomeCallbackHandler(this, handler2);
        AccountService.addStatusListener(statusListener);

        // Sends a HomeUpdateCallback request through handler2; the listener itself was added just
        // before.
        registerStatusListener();
    }

    @Override
    protected void onPause() {
        // onPause, onResume and onNewIntent only add FINEST tracing before deferring to the
        // superclass.
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "AbstractHomeActivity", "onPause()");
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "AbstractHomeActivity", "onResume()");
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "AbstractHomeActivity", "onNewIntent()");
        }
        super.onNewIntent(intent);
    }

    /**
     * Initialize views
     */
    protected void initViews() {
        // setContentView must precede every findViewById below, or they would all return null.
        setContentView(R.layout.accounts_home_view);

        this.inflater = LayoutInflater.from(this);

        notificationFrame = findViewById(R.id.notification_frame);
        welcomeFrame = findViewById(R.id.welcome_frame);
        homescreenHeader = findViewById(R.id.homescreen_header);
        upgradeFrame = findViewById(R.id.upgrade_frame);
        accountListFrame = findViewById(R.id.account_list_frame);
        notificationIcon = (ImageView) findViewById(R.id.notification_icon);
        notificationText = (TextView) findViewById(R.id.notification_text);
        listNotifyDivider = findViewById(R.id.list_notify_divider);
        providerList = (ListView) findViewById(R.id.provider_list);

        // The activity handles both taps and long presses on the list; the long press is served by
        // onCreateContextMenu and onContextItemSelected.
        providerList.setOnItemClickListener(this);
        providerList.setOnCreateContextMenuListener(this);

    }

    /**
     * Reads the latest upgrade type from the default preferences and updates
     * the upgrade frame accordingly.
     */
    protected void refreshUpgrade() {
        // The upgrade prefs are cleared before the read below. A missing key yields -1, which
        // updateUpgradeFrame treats as no upgrade, hiding the frame.
        UnsharedCommon.clearUpgradePrefs();
        SharedPreferences prefs = UnsharedCommon.getDefaultPrefs();
        int upgrade = prefs.getInt("latest_upgrade_type", -1);

        updateUpgradeFrame(upgrade);
    }

    /**
     * Hook subclasses can override to plug in their UI updates.
     */
    protected void onContentReady() {
        // empty.
    }

    /**
     * An account's server certificate is not trusted: asks whether to connect anyway; Yes signs
     * that account in again allowing it, No leaves it as it is.
     *
     * @param state The callback, with the account id in "result".
     */
    public void restoreState(Bundle state) {
        // The account id comes from the bundle's "result" int, which is 0 if the key is absent.
        // The Yes listener gets that id; No has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.err_306_title)
                .setMessage(R.string.sign_in_allow_self_signed_cert)
                .setPositiveButton(R.string.button_yes, new AccountRemoveDialogListener(this, state.getInt("result")))
                .setNegativeButton(R.string.button_no, null)
                .create().show();
    }

    /**
     * Hook for subclasses to store any needed state; does nothing by default.
     *
     * @param state State to save into.
     */
    public void saveState(Bundle state) {
        // empty
    }

    /**
     * Set the loading state; does nothing by default.
     *
     * @param loading The state loading.
     */
    public void setLoading(boolean loading) {
    }

    /**
     * Updates the upgrade frame for the given upgrade type.
     *
     * @param upgrade Type of upgrade, -1 if no upgrade is available.
     */
    protected void updateUpgradeFrame(int upgrade) {
        // There are three cases: -1 hides the banner and shows the list, 0 is forced, and any
        // other value is optional. For example, upgrade 2 shows the optional text with the list,
        // divider and add button visible, while 0 hides all three.
        if (upgrade == -1) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "AbstractHomeActivity",
                        "updateUpgradeFrame. no upgrade available, hiding frame");
            }
            upgradeFrame.setVisibility(View.GONE);
            listNotifyDivider.setVisibility(View.GONE);
            accountListFrame.setVisibility(View.VISIBLE);
        } else {
            // make the frame clickable
            View.OnClickListener upgradeListener = new UpgradeClickListener(this, upgrade);
            upgradeFrame.setOnClickListener(upgradeListener);
            TextView textView = (TextView) findViewById(R.id.upgrade_text);

            // type 0 is a forced upgrade
            boolean forced = upgrade == 0;
            textView.setText(forced ? R.string.forced_upgrade_notification
                    : R.string.optional_upgrade_notification);
            upgradeFrame.setVisibility(View.VISIBLE);
            if (forced) {
                accountListFrame.setVisibility(View.GONE);
                listNotifyDivider.setVisibility(View.GONE);
            } else {
                accountListFrame.setVisibility(View.VISIBLE);
                listNotifyDivider.setVisibility(View.VISIBLE);
            }
            // The add-account button is hidden only for a forced upgrade; the -1 branch leaves it
            // as it was.
            Button addAccount = (Button) findViewById(R.id.addAccount);
            addAccount.setVisibility(forced ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The checks are independent ifs, not else-if, and every path still reaches the log and
        // the super call. Request 7 closes this screen whatever the result code; request 8 only
        // logs.
        if (requestCode == 7) {
            finish();
        }
        if (requestCode == 8) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "AbstractHomeActivity", "kill and restart");
            }
        }
        // Request 9 is the code startMsisdnValidation uses. Clearing the flag lets validation be
        // started again, and a cancelled validation closes this screen.
        if (requestCode == 9) {
            validationStarted = false;
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "AbstractHomeActivity", "result:" + resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // The menu item id doubles as the dialog id, matching showDialog(item.getItemId()) in
        // onOptionsItemSelected.
        case R.id.account_menu_about:
            dialog = AppUtilities.createAboutDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.account_menu_settings:
            Intent z7Intent = new Intent(this, GeneralPreferencesActivity.class);
            z7Intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(z7Intent);
            handled = true;
            break;
        case R.id.account_menu_update:
            // An update requires a live connection. Without one, an error dialog is shown and no
            // request is made, yet the item still counts as handled.
            if (!AccountService.isConnected()) {
                // Not connected: show an error dialog instead.
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.general_error_text)
                        .setMessage(getResources().getString(R.string.connection_failure))
                        .setPositiveButton(R.string.button_ok, new DismissDialogListener(this))
                        .create().show();
            } else {
                HomeCallback callback = new HomeCallback(this);
                // Account id 0 is passed here, while the remove path passes the selected row's id.
                ensureAccountReady(handler2, callback, 0);
            }
            handled = true;
            break;
        case R.id.account_menu_help:
            Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtilities.getHelpUrl(this)));
            // The help URL is opened only if some activity can handle it; otherwise nothing
            // happens, but the item is still reported as handled.
            if (AppUtilities.isIntentHandled(this, help)) {
                startActivity(help);
            }
            handled = true;
            break;
        case R.id.account_menu_about:
            showDialog(item.getItemId());
            handled = true;
            break;
        default:
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "AbstractHomeActivity",
                        "onOptionsItemSelected.not handled :" + item + "," + item.getItemId());
            }
            // Unknown items are logged at SEVERE and then left to the superclass, whose answer is
            // returned.
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Rows with id -1 get no context menu at all.
        if (info.id == -1) {
            return;
        }

        // The menu is inflated before the status check so the re-login item can be made visible on
        // it. That item stays as inflated when the row cannot be reached or its status differs.
        getMenuInflater().inflate(R.menu.account_item, menu);
        // status 4 offers a re-login
        if (cursor.moveToPosition(info.position - providerList.getHeaderViewsCount())
                && cursor.getInt(statusColumn) == 4) {
            MenuItem mi = menu.findItem(R.id.account_menu_relogin);
            mi.setVisible(true);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Get the account.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // List positions count header views, so the header count is subtracted to reach the cursor
        // row: with one header, list position 3 is cursor row 2. If the move fails, no action
        // runs.
        if (cursor.moveToPosition(info.position - providerList.getHeaderViewsCount())) {
            String accountName = cursor.getString(nameColumn);
            int accountId = cursor.getInt(accountIdColumn);
            String emailId = cursor.getString(nameIdColumn);
            int scope = cursor.getInt(scopeColumn);

            switch (item.getItemId()) {
            // Re-login is the only action that reads the user name column.
            case R.id.account_menu_relogin:
                Intent intent = new Intent(this, AccountReloginActivity.class);
                intent.putExtra("username",
                        cursor.getString(userNameColumn));
                intent.putExtra("account_id", accountId);
                intent.putExtra("scope", scope);
                startActivity(intent);
                break;
            case R.id.account_menu_settings:
                Intent z7Intent = createSettingsIntent();
                z7Intent.putExtra("account_id", accountId);
                startActivity(z7Intent);
                break;
            case R.id.account_menu_status:

                Intent statusIntentTmp = new Intent(this, AccountDetailsActivity.class);
                statusIntentTmp.putExtra("account_id", accountId);
                statusIntentTmp.putExtra("name", accountName);
                statusIntentTmp.putExtra("name_id", emailId);
                // Scope is read from the cursor again here; it matches the value read above
                // because the cursor has not moved.
                statusIntentTmp.putExtra("scope", cursor.getInt(scopeColumn));
                // NO_HISTORY keeps the details screen off the back stack once the user leaves it.
                statusIntentTmp.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(statusIntentTmp);
                break;
            case R.id.account_menu_info:
                Intent informationIntent = new Intent(this, AccountInformationActivity.class);
                informationIntent.putExtra("account_id", accountId);
                informationIntent.putExtra("name_id", emailId);
                startActivity(informationIntent);
                break;
            case R.id.account_menu_remove:
                // Removal goes through ensureAccountReady with the row's account id, and the
                // dialog callback carries the account name and id.
                RemoveAccountDialogCallback callback = new RemoveAccountDialogCallback(this,
                        accountName, accountId);
                ensureAccountReady(handler2, callback, accountId);
                break;
            default:
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(
                            Level.SEVERE,
                            "AbstractHomeActivity",
                            "onContextItemSelected.not handled :" + item + ","
                                    + item.getItemId());
                }
            }
        }
        // Returns false in every branch, including for handled items.
        return false;
    }

    /**
     * Binds the cursor to subclass' activity.
     *
     * @param cursor Cursor.
     */
    protected void bindCursor(Cursor cursor) {
        // The cursor field is replaced first; a getColumnIndexOrThrow below then throws
        // IllegalArgumentException if any of the six columns is missing.
        this.cursor = cursor;
        accountIdColumn = cursor.getColumnIndexOrThrow("account_id");
        nameColumn = cursor.getColumnIndexOrThrow("name");
        nameIdColumn = cursor.getColumnIndexOrThrow("name_id");
        userNameColumn = cursor.getColumnIndexOrThrow("user_name");
        statusColumn = cursor.getColumnIndexOrThrow("status");
        scopeColumn = cursor.getColumnIndexOrThrow("scope");

    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem help = menu.findItem(R.id.account_menu_help);
        if (help != null) {
            // The help item is shown only when the show_online_help_option integer resource is
            // non-zero. A menu without the item is left alone.
            help.setVisible(getResources().getInteger(R.integer.show_online_help_option) != 0);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Ask the account service to check for updates
    private void registerStatusListener() {
        AccountService.sendRequest(handler2, new HomeUpdateCallback(this));
    }

    // Starts the MSISDN validation activity unless it is already running.
    void startMsisdnValidation() {
        // The flag blocks a second launch until onActivityResult sees request 9. SINGLE_TOP also
        // keeps a second copy from stacking if the activity is already on top.
        if (!validationStarted) {
            validationStarted = true;
            Intent intent = new Intent();
            intent.setClass(this, MsisdnValidationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 9);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in onCreate so this destroyed activity stops receiving status
        // updates.
        AccountService.removeStatusListener(statusListener);
        super.onDestroy();
    }

    protected boolean hasAccounts() {
        // False before bindCursor has run or when the bound cursor has no rows.
        return cursor != null && cursor.getCount() > 0;
    }

    protected abstract void loadAccounts();

    /**
     * Used by the per-account settings action, which adds the account_id extra to the returned
     * intent.
     */
    public abstract Intent createSettingsIntent();
}
