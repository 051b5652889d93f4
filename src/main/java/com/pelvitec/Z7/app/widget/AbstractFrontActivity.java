/*
 * Builds one tab per account row of a cursor, along with header and footer tabs taken from a
 * HeaderViewGalleryTabAdapter, and can mirror the tabs in a Gallery. onCreate calls setupViews,
 * which picks the layout and creates tabController. setAdapter then calls populateTabs to build
 * every tab, and onAccountsChanged requeries and rebuilds them the same way. currentTab is
 * captured in onPause and onSaveInstanceState and reapplied in onResume. tabIndices maps account
 * id strings to tab positions so that selectTabById and selectAccount can find a tab. onNewIntent
 * routes search, message-view, relogin and error intents.
 */
package com.pelvitec.Z7.app.widget;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Gallery;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountReloginActivity;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.app.ErrorActivity;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.email.EmailFront;
import com.pelvitec.Z7.app.email.EmailListActivity;
import com.pelvitec.Z7.app.email.EmailViewer;
import com.pelvitec.Z7.app.im.ImFront;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.util.ErrorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * This class acts as a container and manager for multiple tabs
 * for each email account.
 */
public abstract class AbstractFrontActivity extends TabBaseActivity {
	/**
	 * Set to true only when shouldUseTabHost returns true in setupViews; in that mode the gallery
	 * is shown and the tab strip is hidden.
	 */
	protected boolean		galleryMode		= false;
	protected Gallery		gallery;
	protected View			tabsView;
	protected TabController		tabController;
	/**
	 * Keys are account ids as strings and values are Integer adapter positions, header offset
	 * included; only addTab puts entries here.
	 */
	protected Map			tabIndices		= new HashMap();

	/**
	 * populateTabs positions this cursor and addTab reads from it, so it has to be assigned before
	 * setAdapter is called.
	 */
	protected Cursor		cursor;

	protected HeaderViewGalleryTabAdapter	adapter;

	protected int selectedPosition = -1;
	protected LayoutInflater	inflater;

	protected boolean useTabLayout = true;

	/**
	 * -1 means there is no tab to restore, so onResume leaves the controller alone.
	 */
	private int	currentTab		= -1;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gallery != null) {
			// Both values are saved, but onRestoreInstanceState reads back only current_tab.
			outState.putInt("current_pos", gallery.getSelectedItemPosition());
			selectedPosition = gallery.getSelectedItemPosition();
		}

		outState.putInt("current_tab", currentTab);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The -1 default keeps onResume from forcing a tab when nothing was saved.
		currentTab = savedInstanceState.getInt("current_tab", -1);
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "AbstractFrontActivity", "onRestoreInstanceState " + currentTab);
		}
	}

	@Override
	protected void onResume() {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "AbstractFrontActivity", "onResume");
		}
		super.onResume();

		// Reapplies the tab saved by onPause, restore or handleIntent, and moves the gallery
		// selection to match.
		if (currentTab != -1) {
			tabController.setCurrentTab(currentTab);
			if (gallery != null) {
				gallery.setSelection(currentTab);
			}
		}
	}

	@Override
	protected void onPause() {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "AbstractFrontActivity", "onPause()");
		}
		super.onPause();

		currentTab = tabController.getCurrentTab();
	}

	/**
	 * Example: stored tab 2, controller on 0: logs, stores 0, returns true; an immediate second
	 * call returns false.
	 */
	public boolean refreshTabIndex() {
		int tab = tabController.getCurrentTab();

		if (currentTab != tab) {
			boolean retval = true;
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "AbstractFrontActivity", "Tab index updated from " + currentTab + " to " + tab);
			}
			currentTab = tab;
			return retval;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "AbstractFrontActivity", "onCreate()");
		}
		super.onCreate(savedInstanceState);

		// Must run before anything else because it sets the content view and creates
		// tabController; requestWindowFeature inside it has to precede setContentView.
		setupViews();

		// The account filter differs for email and IM fronts and is only used for the expiry check
		// below.
		String selection = this instanceof EmailFront
		        ? "(scope=1 OR scope=3 OR scope=8 OR scope=2 OR scope=0) AND status!=5"
		        : ImFront.accountSelection;

		// Acts only when some matching account has expired and the subscription is invalid: a
		// local status shows dialog 13 (built in onCreateDialog), otherwise handleError is given
		// the expired code.
		if (SubscriptionStatus.hasExpiredAccounts(this, selection) && !SubscriptionStatus.isSubscriptionValid()) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "AbstractFrontActivity", "Accounts already expired. Local=" + SubscriptionStatus.isLocal);
			}
			if (SubscriptionStatus.isLocal) {
				showDialog(13);
			}
			else {
				SubscriptionStatus.handleError(ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.getCode(), this, false);
			}
		}

		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "AbstractFrontActivity", "onCreate(-)");
		}
	}

	public void selectTab(String tag, boolean showTabs, int toast) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "AbstractFrontActivity", "selectTab " + tag);
		}
		// If the tab is missing, repopulate all our
		// tabs before trying to select it
		if (!showTabs && isTabMissing(tag) == true) {
			populateTabs();
		}

		tabController.setCurrentTabByTag(tag);
	}

	/**
	 * Example: 1 header, 3 accounts, 1 footer gives len 5, headers 1, footers 4; i=0 adds the
	 * header builder, i=1..3 move the cursor to rows 0..2 and call addTab, i=4 adds the footer
	 * builder.
	 */
	protected void populateTabs() {
		// Remove any existing tabs and rebuild from scratch
		tabController.setCurrentTab(0);
		tabController.clearTabs();

		int len = adapter.getCount();
		int headers = adapter.getHeaderCount();
		// Despite its name, this holds the index where footers start, not a count.
		int footers = len - adapter.getFooterCount();
		for (int i = 0; i < len; i++) {
			if (i >= headers && i < footers) {
				cursor.moveToPosition(i - headers);
				addTab(i);
			}
			else {
				// Header and footer items must be TabSpecBuilder instances or this cast fails.
				tabController.addTab((TabSpecBuilder) adapter.getItem(i));
			}
		}
	}

	protected void addTab(int pos) {

		// Reads column 1 as the account id, 3 as the scope string and 6 as the name from the row
		// populateTabs positioned.
		int accountId = cursor.getInt(1);
		String accountIdString = String.valueOf(accountId);
		String scope = cursor.getString(3);

		String name = cursor.getString(6);

		Intent intent = createTabIntent(pos, accountId);

		// The numeric scope for the account is combined with the scope string to choose both the
		// icon and the display name.
		int iScope = UnsharedCommon.getAccountScope(accountId);

		int drawableId = AppUtilities.getProviderIconRes(scope, iScope);

		Drawable drawable = getResources().getDrawable(drawableId);
		String accountName = AppUtilities.getAccountDisplayName(scope, iScope, name);
		// The tab tag is the account id string, the same key used by tabIndices and by the tags
		// that AccountsGalleryAdapter sets on its views.
		tabController.addTab(tabController.newTab(accountIdString).setIndicatorWithIcon(accountName, drawable)
		        .setContent(intent));

		tabIndices.put(accountIdString, Integer.valueOf(pos));

	}

	// Abstract methods
	protected abstract Intent createTabIntent(int pos, int id);

	protected void setupViews() {
		if (useTabLayout) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The layout is chosen by a class lookup: if Class.forName succeeds, account_tab_tw is
            // used; otherwise the exception is only logged. shouldUseTabHost can then replace it
            // with account_tab and turn on gallery mode.
            try{
            	Class.forName("com.sec.android.touchwiz.widget.TwTabHost");
            	if (Z7Logger.isLoggable(Level.INFO)) {
    				Z7Logger.log(Level.INFO, "AbstractFrontActivity", "tw found");
    			}
            	setContentView(R.layout.account_tab_tw);
            }catch(Exception e){

            	if (Z7Logger.isLoggable(Level.SEVERE)) {
    				Z7Logger.log(Level.SEVERE, "AbstractFrontActivity", "no tw");
    			}
            }

			if (shouldUseTabHost()) {
				setContentView(R.layout.account_tab);
				galleryMode = true;
			}
			inflater = LayoutInflater.from(this);
			// Can be null when the chosen layout has no gallery1; later uses check for that.
			gallery = (Gallery) findViewById(R.id.gallery1);

			tabController = createTabController();


			if (gallery != null) {
				gallery.setVisibility(galleryMode ? View.VISIBLE : View.GONE);
			}
			// Dereferenced without a check, so the active layout must contain android.R.id.tabs.
			tabsView = findViewById(android.R.id.tabs);
			tabsView.setVisibility(galleryMode ? View.GONE : View.VISIBLE);

		}
	}

	protected boolean isTabMissing(String tag) {
		return tabIndices.containsKey(tag) == false;
	}

	/**
	 * The gallery shares this adapter, so gallery positions match tab positions in populateTabs.
	 */
	public void setAdapter(HeaderViewGalleryTabAdapter accountsAdapter) {
		adapter = accountsAdapter;
		if (gallery != null) {
			gallery.setAdapter(adapter);
			gallery.setOnItemSelectedListener(new FrontItemSelectedListener(this));
		}
		populateTabs();
	}

	public void setTabsVisible(boolean visible) {
		// The views we want to disable depends on whether we are using gallery mode or not.
		View v = galleryMode == true ? gallery : tabsView;
		if (v != null) {
			if (visible) {
				v.setVisibility(View.VISIBLE);
			}
			else {
				v.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "AbstractFrontActivity", "onNewIntent()");
		}

		String action = intent.getAction();

		// Dispatch query to tab if search is entered
		if (Intent.ACTION_SEARCH.equals(action)) {
			doSearchQuery(intent, "onNewIntent()");
		}
		else if ("com.pelvitec.Z7.email.VIEW".equals(action)) {
			Intent i = new Intent(this, EmailViewer.class);
			i.putExtra("message_id", intent.getData().getLastPathSegment());
			startActivity(i);
		}
		else {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "AbstractFrontActivity", "onNewIntent with action " + action + ", " + intent.getData());
			}
			handleIntent(intent);

		}
	}

	private void doSearchQuery(Intent intent, String tag) {
		String query = intent.getStringExtra(SearchManager.QUERY);
		Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "AbstractFrontActivity", "doSearchQuery " + intent + ":" + query + " ,," + appData);
		}

		// The context of the current tab's view is the activity hosted in that tab; only
		// EmailListActivity can run a search.
		View tab = tabController.getCurrentView();

		// Check so that the activity is the current active view in the tab
		Context c = tab.getContext();

		if (c instanceof EmailListActivity) {
			((EmailListActivity) c).search(query);
		}
		else {
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "AbstractFrontActivity", "Search not yet supported for non-HeadersList activities.");
			}
		}
	}

	protected boolean moveCursorToAccount(int i) {
		// Ensure that the cursor is on the correct row
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "AbstractFrontActivity", "Moving cursor to account " + i);
		}
		// Requeries the wrapped adapter's cursor, then scans it for a row whose column 1 equals i.
		// On true the cursor is left on that row; an empty cursor logs and returns false.
		Cursor cur = adapter.getWrappedAdapter().getCursor();
		cur.requery();

		if (cur.moveToFirst() == true) {
			do {
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "AbstractFrontActivity", "searching id " + cur.getInt(0) + "," + cur.getString(1) + ","
					        + cur.getString(2));
				}
				if (cur.getInt(1) == i) {
					return true;
				}

			}
			while (cur.moveToNext() == true);
		}
		else {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "AbstractFrontActivity", "Failed to move to first row");
			}
		}
		return false;
	}

	public void onAccountsChanged(boolean createdOrUpdated) {
		// The cursor is requeried before the adapter is notified and the tabs are rebuilt, so
		// populateTabs sees the new rows.
		cursor.requery();
		adapter.notifyWrappedChanged();

		populateTabs();
	}

	public void selectTabIndex(int position) {
		// With a gallery, both views are moved; without one, currentTab is also updated and a
		// NullPointerException from the controller is only logged.
		if (gallery != null) {
			gallery.setSelection(position);
			tabController.setCurrentTab(position);
		}
		else {
			try {
				tabController.setCurrentTab(position);
				currentTab = tabController.getCurrentTab();
			}
			catch (NullPointerException e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.logThrown(Level.SEVERE, "AbstractFrontActivity", "TwTab NPE", e);
				}
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Z7Logger.isLoggable(Level.SEVERE)) {
			Z7Logger.log(Level.SEVERE, "AbstractFrontActivity", "onActivityResult :" + requestCode);
		}

		// A cancelled result selects "home" with showTabs true, so no repopulation happens even
		// though the tag is not in tabIndices.
		if (resultCode == RESULT_CANCELED) {
			selectTab("home", true, 0);
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void startRelogin(int accountId) {
		// Looks up user_name, name and scope for the account; the cursor is closed in the finally
		// block, and no activity starts when no row matches.
		Cursor c = getContentResolver().query(AccountContract.accountsUri, new String[] { "user_name",
		        "name", "scope" }, "account_id="
		        + accountId, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst() == true) {

					if (Z7Logger.isLoggable(Level.FINEST)) {
						Z7Logger.log(Level.FINEST, "AbstractFrontActivity", "relogin required for account " + accountId);
					}

					Intent i = new Intent(this, AccountReloginActivity.class);
					i.putExtra("username", c.getString(0));
					i.putExtra("account_id", accountId);
					i.putExtra("scope", c.getInt(2));
				    startActivity(i);
				}
				else {
					if (Z7Logger.isLoggable(Level.WARNING)) {
						Z7Logger.log(Level.WARNING, "AbstractFrontActivity", "failed to find account " + accountId);
					}
				}
			}
			finally {
				c.close();
			}

		}

	}

	protected void handleIntent(Intent intent) {
		// A relogin extra takes priority. Otherwise an error message opens ErrorActivity, and a
		// notification tap sets currentTab to 0, which onResume then applies.
		if (intent.getBooleanExtra("relogin", false) == true) {
			startRelogin(intent.getIntExtra("account_id", -1));
		}
		else {

			// Check if an error happened that we need to display?
			String txt = intent.getStringExtra("message");

			if (txt != null) {
				Intent i = new Intent(this, ErrorActivity.class);
				i.putExtra("message", txt);
				startActivity(i);
			}

			if (intent.getBooleanExtra("from_notification_bar", false) == true) {
				// A user clicked the notification in the status bar - focus on the first tab
				currentTab = 0;
			}

		}
	}

	public void selectTabById(String id) {
		// Avoid a crash if the tab doesn't exist.
		if (tabIndices.containsKey(id)) {
			selectTabIndex(((Integer) tabIndices.get(id)).intValue());
		}
	}

	public void selectAccount(int accountId) {
		selectTabById(String.valueOf(accountId));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// Dialog 13 is the one onCreate shows for expired local subscriptions.
			case 13:
				dialog = SubscriptionStatus.createDialog(this, false);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
}
