package com.pelvitec.Z7.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * The ClientBroadcastReceiver class forwards every received broadcast
 * to BatteryService, which takes the appropriate action.
 */
public class ClientBroadcastReceiver extends BroadcastReceiver {

    /**
     * Runs on the main thread, so the work is handed to the service rather than done here.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "ClientBroadcastReceiver",
                         "onReceive(): " + intent);
        }

        // Redirect the received broadcast to BatteryService
        intent.setClass(context, BatteryService.class);
        // The intent keeps its original action, which BatteryService uses to choose a handler.
        context.startService(intent);
    }
}
