/*
 * Runs the provisioning screen where the user picks the connector for a new account. On creation
 * it registers a status listener and either shows the connector list from the session or polls the
 * account service through delayed handler messages until the engine is ready. It then checks the
 * network and MSISDN validation and starts a sync, with a two-minute timeout message. The
 * disclaimer must be accepted before the list appears. The list is shown in two pages, or skipped
 * when a requested account type matches a connector. The chosen connector's fields are written
 * into the session and an intent that routes to the matching login activity.
 */
package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.app.AccountService;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.logging.IpcUtils;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.ErrorCode;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class ProvConnectorsList extends ProvBaseScreen implements
		DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
		AdapterView.OnItemClickListener {

	/**
	 * Bound to the prov_list layout each time the list is rebuilt; null until the list is first
	 * shown.
	 */
	private ListView listView;
	/**
	 * True while the first page of connectors is shown; cleared when the row at offset is picked,
	 * set again by the back key.
	 */
	private boolean isFirst = true;
	/**
	 * True once the list layout is up; saved with the instance state so a restored screen rebuilds
	 * the list instead of resetting the session and waiting again.
	 */
	private boolean showList = false;
	/**
	 * Paging boundary, zero unless set elsewhere: the first page covers indexes 0 to offset, the
	 * second starts at offset + 1.
	 */
	int offset;
	/** The last network state the service reported; an error is shown when it is lost. */
	boolean connected = true;
	boolean unused = false;
	/**
	 * Counts two-second polls while the engine is not initialized; reset once waiting ends either
	 * way.
	 */
	private int retryCount = 0;

	/**
	 * Registered in onCreate and removed in onDestroy, so it lives exactly as long as the
	 * activity.
	 */
	private ConnectorsCallbackHandler serviceListener;
	/**
	 * Guards against starting the MSISDN validation activity twice; cleared when its result
	 * arrives.
	 */
	private boolean validationShown;
	
	
	/**
	 * If there is an error related to Subscription this method handles it
	 * and returns true.
	 */
	boolean handleSubscriptionError(int errorCode) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "ProvConnectorsList",
					"Subscription error (" + errorCode + "):"
							+ SubscriptionStatus.inlineDialogs);
		}
		// With inline dialogs only the two subscription codes are handled here, and any other code
		// returns false; otherwise SubscriptionStatus decides.
		boolean handled = false;
		if (SubscriptionStatus.inlineDialogs) {
			if (errorCode == ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.getCode()) {
				showSubscriptionDialog(R.string.subscription_expired_title,
						R.string.subscription_expired_warning_text,
						R.string.button_renew_now, true);
				handled = true;
			} else if (errorCode == ErrorCode.Z7_ERR_SERVICE_SUBSCRIPTION_REQUIRED
					.getCode()) {
				showSubscriptionDialog(R.string.subscription_required_title,
						R.string.subscription_required_text,
						R.string.button_subscribe_now, false);
				handled = true;
			}
		} else {
			handled = SubscriptionStatus.handleError(errorCode, this, true);
		}
		return handled;
	}

	/**
	 * Every dismissal closes provisioning, including the dismissal that follows a button press.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// close provisioning
		finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// BUTTON1 is the positive button and BUTTON2 the negative one; the plain Cancel button has
		// no listener, so only onDismiss runs for it.
		switch (which) {
		case Dialog.BUTTON1:
			Intent intent = new Intent(getApplicationContext(),
					ProvSubscriptionRenewal.class);
			// The result returns with request code 204, which restarts the engine wait in
			// onActivityResult.
			startActivityForResult(intent, 204);
			break;
		case Dialog.BUTTON2:
			SubscriptionStatus.remindLater(this);
			break;
		}

	}

	/**
	 * Show either the subscription required or subscription expired dialog
	 */
	private void showSubscriptionDialog(int title, int warn, int button1Msg,
			boolean showRemindLater) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
				.setMessage(warn).setPositiveButton(button1Msg, this);
		// Only the expired dialog offers "remind later"; the required dialog offers a plain
		// cancel.
		if (showRemindLater) {
			builder.setNegativeButton(R.string.button_remind_later, this);
		} else {
			builder.setNegativeButton(R.string.button_cancel, null);
		}

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener is registered before any waiting starts so service status callbacks reach
		// the handler from the outset.
		serviceListener = new ConnectorsCallbackHandler(this, handler);
		AccountService.addStatusListener(serviceListener);

		if (savedInstanceState != null) {
			showList = savedInstanceState.getBoolean("show_list", false);
			isFirst = savedInstanceState.getBoolean("is_first", true);
		}

		// A fresh launch that asks for a first run or names an account type clears the session,
		// unless a restored list is being rebuilt.
		if (!showList
				&& (getIntent().getBooleanExtra("isFirst", false) || getIntent()
						.hasExtra("accountType"))) {
			session.reset();
		}

		// Without cached connectors the engine must be waited on and queried; a restored list or
		// cached connectors are shown directly.
		if (!showList && session.connectors == null) {
			waitForEngine();
		} else {
			showConnectorsList2();
		}

		if (session.isIm()) {
			setTitleBar(getString(R.string.connector_list_get_IM_from), null, 3);
		} else {
			setTitleBar(getString(R.string.connector_list_get_email_from), null, 3);
		}

	}

	@Override
	protected void onDestroy() {
		AccountService.removeStatusListener(serviceListener);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("show_list", showList);
		outState.putBoolean("is_first", isFirst);
	}

	/**
	 * Starts provisioning for the first connector whose name or domain matches, ignoring case, and
	 * returns whether one was found. The name "work" also matches a connector with domain "owa",
	 * or a connector with no domain whose type is 0, 1, 3 or 8.
	 */
	private boolean selectMatchingConnector(String name,
			List connectors) {
		boolean hasMatch = false;
		Iterator connectorIter = connectors.iterator();
		for (int i = 0; connectorIter.hasNext(); ++i) {
			IntArrayMap connector = (IntArrayMap) connectorIter.next();
			String connName = connector.getString(11);
			String connDomain = connector.getString(49);
			int connProviderType = connector.getInt(10,-1);
			boolean isMail = (connProviderType == 0
					|| connProviderType == 1
					|| connProviderType == 3
					|| connProviderType == 8);

			if (name.equalsIgnoreCase(connName)
					|| name.equalsIgnoreCase(connDomain)
					|| (name.equals("work") && "owa".equals(connDomain))
					|| (connDomain == null && isMail && name.equals("work"))) {
				hasMatch = true;
				Intent intent = new Intent();
				intent.putExtras(getIntent());
				applyConnectorToIntent(intent, connector);
				// The loop index is the position in the session list, the same value onItemClick
				// sends as "provider".
				intent.putExtra("provider", i);
				startActivityForResult(intent, 102);
				break;
			}
		}

		return hasMatch;
	}

	@Override
	protected void handleMessage(Message msg) {
		// Once the activity is finishing, both messages go to the base class instead of restarting
		// the wait or showing an error.
		if (!isFinishing()) {
			if (msg.what == 1002) {
				waitForEngine();
				return;
			}
			// Message 50 is the timeout posted two minutes after startSync.
			if (msg.what == 50) {
				showError(0, UnsharedCommon.getErrorText(ErrorCode.Z7_ERR_SEND_TIMEDOUT
						.getCode()));
				return;
			}
		}
		super.handleMessage(msg);
	}

	/**
	 * Polls in stages: every 500 ms while the service is not bound, then every 2000 ms for up to
	 * 20 retries (about 40 seconds) while the engine initializes. After that it reports a timeout,
	 * or, with a ready engine, checks the network and MSISDN validation before starting the
	 * connector sync.
	 */
	private void waitForEngine() {
		if (!AccountService.isConnected()) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "ProvConnectorsList",
						"waiting for service connection...");
			}
			handler.sendEmptyMessageDelayed(1002, 500L);
		} else if (!AccountService.isEngineInitialized() && retryCount < 20) {
			retryCount++;
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "ProvConnectorsList",
						"waiting for engine initialized, retry times:"
								+ retryCount);
			}
			// The wait layout is set only on the first engine retry so later polls do not rebuild
			// the view.
			if (retryCount == 1) {
				if (getResources().getInteger(R.integer.show_powered_by_seven) != 0) {
					setContentView(R.layout.prov_wait_poweredbyseven);
				} else {
					setContentView(R.layout.prov_wait);
				}
			}
			handler.sendEmptyMessageDelayed(1002, 2000L);
		} else {
			// The counter is cleared before either outcome so a later call begins a full new round
			// of retries.
			retryCount = 0;
			if (!AccountService.isEngineInitialized()) {
				showError(0, UnsharedCommon.getErrorText(ErrorCode.Z7_ERR_SEND_TIMEDOUT
						.getCode()));
			} else {
				try {
					if (!AccountService.getService().isConnected()) {
						showError(ResultCode.NO_NETWORK.getValue(), getResources()
								.getString(R.string.connection_failure));
						return;
					}
				} catch (Exception e) {
					if (Z7Logger.isLoggable(Level.SEVERE)) {
						Z7Logger.logThrown(Level.SEVERE, "ProvConnectorsList",
								"getNetworkStatus", e);
					}
					showError(0,
							getResources().getString(
									R.string.error_service_not_bound));
					return;
				}

				
				// If validation is required the sync waits; request 207 returns here to call
				// waitForEngine again or to finish.
				try {
				  if (AccountService.getService().isMsisdnValidationRequired()) {
				    showMsisdnValidation();
				    return;
				  }
				} catch (Exception e) {
				      if (Z7Logger.isLoggable(Level.SEVERE)) {
				          Z7Logger.logThrown(Level.SEVERE, "ProvConnectorsList",
				                  "isMsisdnValidationRequired", e);
				      }
				      showError(0,
				              getResources().getString(
				              		R.string.error_service_not_bound));
				      return;
				}

				// all checks done - we now wait while the system gets
				// connectors
				if (getResources().getInteger(
						R.integer.show_powered_by_seven) != 0) {
					setContentView(R.layout.prov_wait_poweredbyseven);
				} else {
					setContentView(R.layout.prov_wait);
				}
				// Marks the list as not shown, so a configuration change during the sync resumes
				// waiting instead of listing.
				showList = false;
				try {
					if (Z7Logger.isLoggable(Level.INFO)) {
						Z7Logger.log(Level.INFO, "ProvConnectorsList",
								"submitTask: isIm? " + session.isIm());
					}
					Bundle b = getIntent().getExtras();
					AccountService.getService().startSync(b);

					// If connectors do not arrive within 120 seconds, message 50 shows the send
					// timeout error.
					handler.sendEmptyMessageDelayed(50, 120 * 1000);
				} catch (Exception e) {
					if (Z7Logger.isLoggable(Level.SEVERE)) {
						Z7Logger.logThrown(Level.SEVERE, "ProvConnectorsList",
								"getAvailableConnectors", e);
					}
					showError(0,
							getResources().getString(
									R.string.error_service_not_bound));
				}
			}
		}
	}

    /**
     * FLAG_ACTIVITY_SINGLE_TOP and the validationShown flag together keep a single validation
     * screen from being stacked.
     */
    final void showMsisdnValidation() {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "ProvConnectorsList", "showMsisdnValidationUi, already shown: " +
                         validationShown);
        }
        
        if (!validationShown) {
          validationShown = true;
          Intent i = new Intent();
          i.setClass(this, MsisdnValidationActivity.class);
          i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivityForResult(i, 207);
      }
    }

	/**
	 * Requires the disclaimer first, via request 202, then either jumps straight to a connector
	 * matching the requested account type or provider name, or shows one page of the list.
	 */
	protected void showConnectorsList2() {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "ProvConnectorsList",
					"showConnectorsList(+)");
		}
		if (!SubscriptionStatus.isDisclaimerAccepted(this)) {
			Intent i = new Intent(this, ProvWebDisclaimer.class);
			i.putExtras(getIntent());
			startActivityForResult(i, 202);
		} else {
			List connectors = session.connectors;
			if (connectors == null) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, "ProvConnectorsList",
							"error. connectors list null");
				}
			} else {
				String accountType = getIntent().getStringExtra("accountType");
				if (Z7Logger.isLoggable(Level.FINEST)) {
					Z7Logger.log(Level.FINEST, "ProvConnectorsList",
							"showConnectors. AccountType:" + accountType);
				}
				String name;
				// An explicit account type takes precedence over the "provider_name" extra.
				if (accountType == null) {
					name = getIntent().getStringExtra("provider_name");
				} else {
					name = IpcUtils.accountTypeFor(accountType);
				}
				
				// If an accounttype was requested, try to see if we have
				// something that matches
				if (name != null && selectMatchingConnector(name,
						connectors)) {
					if (Z7Logger.isLoggable(Level.WARNING)) {
						Z7Logger.log(Level.WARNING, "ProvConnectorsList",
								"found match to " + accountType + " -> " + name);
					}
				} else {
					setContentView(R.layout.prov_list);
					listView = (ListView) findViewById(android.R.id.list);
					listView.setOnItemClickListener(this);

					// With offset 0 and 5 connectors, the first page is subList(0, 1) with base
					// index 0, and the second page is subList(1, 5) with base index 1.
					int size = connectors.size();
					int prevOffset = 1 + offset;
					connectors = connectors.subList(isFirst ? 0
							: prevOffset,
							isFirst ? Math.min(size, prevOffset)
									: (size));
					listView.setAdapter(new ProvConnectorsAdapter(this,
							this, connectors, isFirst ? 0
									: prevOffset));
					listView.focusableViewAvailable(listView);
					TextView body = (TextView) findViewById(R.id.body);
					if (session.isIm()) {
						body
								.setText(R.string.connector_list_get_im_from);
					}
					showList = true;
					if (Z7Logger.isLoggable(Level.FINEST)) {
						Z7Logger.log(Level.FINEST, "ProvConnectorsList",
								"showConnectorsList(-)");
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "ProvConnectorsList", "onListItemclick "
					+ parent + " ," + v + " ," + position + "," + id);
		}
		if (session.connectors == null) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "ProvConnectorsList",
						"onItemClick error. connectors list null");
			}
		} else {
			Intent i = new Intent();
			i.putExtras(getIntent());

			// The row at offset switches to the second page. Otherwise ids at or past offset are
			// shifted by one, so with offset 0 an id of 3 selects session connector 4.
			if (id == offset && position == offset) {
				isFirst = false;
				showConnectorsList2();
			} else {
				if (id >= offset) {
					id++;
				}
				IntArrayMap conn = (IntArrayMap) session.connectors
						.get((int) id);
				applyConnectorToIntent(i, conn);
				i.putExtra("provider", (int) id);
				startActivityForResult(i, 102);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// On the second page, back returns to the first page instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isFirst) {
			isFirst = true;
			showConnectorsList2();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Copies the connector's name and domain into the session and chooses the target activity.
	 * Special connectors go to ProvStaged. Types 3 and 8 go to ProvWE with "owa_only". Types 0 and
	 * 1 go to ProvWE when the first sub-connector has type 3, and otherwise to ProvLogin with
	 * "connector". Every other type goes to ProvLogin.
	 */
	protected void applyConnectorToIntent(Intent i, IntArrayMap conn) {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "ProvConnectorsList", "selected. "
					+ conn);
		}
		
		// A missing type reads as 1 and so takes the mail path.
		short type = conn.getShort(10, (short) 1);
		int providerId = conn.getInt(50, 1);

		session.serverDomain = conn.getString(49);
		if (session.serverDomain == null
				&& (type == 0
						|| type == 1
						|| type == 3 || type == 8)) {
			// Mail-type connectors without a domain get "work", the same name
			// selectMatchingConnector pairs with them.
			session.serverDomain = "work";
		}
		session.connectorName = conn.getString(11);
		session.connectorDomain = conn.getString(49);

		boolean owaOnly = false;
		if (session.isSpecialConnector(conn)) {
			i.setClass(this, ProvStaged.class);
		} else if (type == 0
				|| type == 1
				|| type == 3 || type == 8) {
			boolean useWebflow = (type == 3)
					|| (type == 8);
			if (!useWebflow) {
				List subConns = conn
						.getList(63);
				if (subConns != null && !subConns.isEmpty()) {
					IntArrayMap subConn = (IntArrayMap) subConns
							.get(0);
					if (subConn != null) {
						short subConnType = subConn.getShort(
								10, (short) 1);
						if (3 == subConnType) {
							useWebflow = true;
							// The session then describes the sub-connector rather than the parent
							// connector, and that name is the one sent in "_connector".
							session.connectorName = subConn
									.getString(11);
							session.connectorDomain = subConn
									.getString(49);
						}
					}
				}
			} else {
				owaOnly = true;
			}
			if (useWebflow) {
				i.setClass(this, ProvWE.class);
				if (owaOnly) {
					i.putExtra("owa_only", true);
				}
			} else {
				i.setClass(this, ProvLogin.class);
				i.putExtra("connector", true);
			}
		} else {
			i.setClass(this, ProvLogin.class);
		}
		if ("msn".equalsIgnoreCase(session.serverDomain)) {
			i.putExtra("msn", true);
		}

		// Provider ids 2 and 3 also send the label string for their page; id 6 sends only "other".
		if (providerId == 2 || providerId == 3 || providerId == 6) {
			i.putExtra("other", true);
			if (providerId == 2 || providerId == 3) {
				i
						.putExtra(
								"other_id",
								providerId == 2 ? R.string.opi_page_lb_textpop
										: R.string.opi_page_lb_textimap);
			}
		}
		i.putExtra("_connector", session.connectorName);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, getClass().getSimpleName(),
					"onActivityResult req=" + requestCode + " res="
							+ resultCode);
		}
		// Request 206 and renewal result 204 both resume the engine wait whatever their result
		// code.
		if (requestCode == 206) {
			waitForEngine();
		} else if (requestCode == 202) {
			if (SubscriptionStatus.isDisclaimerAccepted(this)) {
				showConnectorsList2();
			} else {
				finish();
			}
		}else if (requestCode == 207) {
          if (Z7Logger.isLoggable(Level.INFO)) {
              Z7Logger.log(Level.INFO, "ProvConnectorsList",
                      "Received validation result: " + resultCode);
          }
          // Cleared before the result is checked so a later validation request can open the screen
          // again.
          validationShown = false;
          if (resultCode == RESULT_OK) {
              waitForEngine();
          } else {
              finish();
          }
		} else if (requestCode == 204) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "ProvConnectorsList",
						"Subscription renewal activity result code: " + resultCode);
			}
			waitForEngine();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    /**
     * Callback 49 is routed to this screen's handler on top of the base registrations;
     * unregisterHandlers removes it the same way.
     */
    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        accountHelper.registerCallback(49, handler);
    }

    @Override
    protected void unregisterHandlers() {
        super.unregisterHandlers();
        accountHelper.unregisterCallback(49, handler);
    }

}
