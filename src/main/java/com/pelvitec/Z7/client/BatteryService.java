/*
 * Runs on the IntentService worker thread and routes each delivered intent, by its action, to one
 * of four handlers. The handlers push battery, roaming, connection or refresh changes into the
 * app's account manager or client controller. ClientBroadcastReceiver re-targets each broadcast it
 * receives at this service, so intents are handled one at a time in delivery order. Each handler
 * fetches the Z7App singleton when it runs, and the service keeps no state of its own between
 * intents.
 */
package com.pelvitec.Z7.client;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.client.account.AccountManager2;
import com.pelvitec.Z7.client.account.ClientAccount;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class BatteryService extends IntentService {

    /**
     * IntentService needs a public no-argument constructor so the platform can create the service;
     * the name passed to super labels its worker thread.
     */
    public BatteryService () {
        super("BatteryService");
    }

    @Override
    protected void onHandleIntent(Intent msg) {

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "BatteryService",
                         "onHandleIntent(): " + msg);
        }

        // A null intent is ignored, and no handler runs.
        if (msg != null) {
            String action = msg.getAction();
            if ("com.pelvitec.Z7.UPDATE_ACCOUNT_CONNECTIONS".equals(action)) {
                handleUpdateAccountConnections();
            }
            else if ("intent.seven.Z7.BatteryEvent".equals(action)) {
                handleBatteryEvent(msg);
            }
            else if ("android.intent.action.SERVICE_STATE".equals(action)
                     || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                handleConnectivityEvent(msg);
            }
            else {
                // Any action not matched above, including a null action, falls through to a client
                // controller refresh. Calling equals on the literal keeps a null action from
                // throwing.
                handleQuietTimeChange();
            }
        }
    }

    /**
     * Instructs all accounts to refresh their connection states.
     */
    private void handleUpdateAccountConnections() {

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "BatteryService",
                         "handleUpdateAccountConnections()");
        }

        final Z7App app = Z7App.getInstance();
        final AccountManager2 accountManager = app.getAccountManager();
        // A null selection gives the query no filter, so every account row is loaded and each
        // account reapplies its connection state. If the provider returns no cursor, the array is
        // empty and nothing happens.
        final ClientAccount[] accounts = accountManager.queryAccounts(null);

        for (ClientAccount account : accounts) {
            account.applyConnectionState(true);
        } //for.
    }

    /**
     * Handles any other received intent by refreshing the client controller.
     */
    private void handleQuietTimeChange() {

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "BatteryService",
                         "handleQuietTimeChange()");
        }

        final Z7App app = Z7App.getInstance();
        app.getClientController().refresh();
    }

    /**
     * Handles the battery event intent by getting the
     * 'battery_ok' extra, inverting it, and passing it to
     * {@link AccountManager2#applyBatteryLow(boolean) applyBatteryLow}.
     */
    private void handleBatteryEvent(Intent batteryIntent) {

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "BatteryService",
                         "handleBatteryEvent()");
        }

        // A missing extra defaults to true. An intent without battery_ok is therefore treated as
        // battery fine and leads to applyBatteryLow(false), which can clear an existing
        // low-battery state.
        boolean batteryOk = batteryIntent.getBooleanExtra("battery_ok", true);

        final Z7App app = Z7App.getInstance();
        final AccountManager2 accountManager = app.getAccountManager();

        accountManager.applyBatteryLow(!batteryOk);
    }

    /**
     * Handles the service state and
     * {@value ConnectivityManager#CONNECTIVITY_ACTION} intents by retrieving the
     * connection for inspection of isAvailable/isConnected. If the connection is
     * available & connected, call
     * {@link AccountManager2#applyRoaming(boolean) applyRoaming} with
     * {@link android.net.NetworkInfo#isRoaming() info.isRoaming()}.
     */
    private void handleConnectivityEvent(Intent connectivityIntent) {

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "BatteryService",
                         "handleConnectivityEvent()");
        }

        // The NetworkInfo carried by the broadcast is preferred. When the intent has no such
        // extra, the active network from ConnectivityManager is used instead, and that can also be
        // null when no network is active.
        NetworkInfo info = (NetworkInfo)connectivityIntent
            .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        if (info == null) {
            final Z7App app = Z7App.getInstance();
            final ConnectivityManager cm = (ConnectivityManager) app
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            info = cm.getActiveNetworkInfo();
        }

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "BatteryService", "Network: " + info);
        }

        // Roaming is applied only when the network is both available and connected. Otherwise the
        // stored roaming state is left as it is, so a disconnect neither sets nor clears it.
        if (info != null && info.isAvailable() && info.isConnected()) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "BatteryService", "Updating roaming state to " + info.isRoaming());
            }

            // apply when connection is up
            final Z7App app = Z7App.getInstance();
            final AccountManager2 accountManager = app.getAccountManager();
            accountManager.applyRoaming(info.isRoaming());
        }
    }
}
