/*
 * Sends a nickname and the truncation preferences for one account to the service as one event
 * bundle. As a Runnable, it runs on whatever thread the caller chooses. The account id is read
 * from the activity's launching intent, and nothing is sent while the service is disconnected.
 */
package com.pelvitec.Z7.app.provisioning;

import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class NicknameSaver implements Runnable {

    final ProvNickname activity;
    final String nickname;
    final String prefTruncSize;
    final String prefTruncTime;

    NicknameSaver(ProvNickname activity, String nickname, String prefTruncSize, String prefTruncTime) {
        this.activity = activity;
        this.nickname = nickname;
        this.prefTruncSize = prefTruncSize;
        this.prefTruncTime = prefTruncTime;
    }

    @Override
    public void run() {
        Bundle values = new Bundle();
        // An intent without account_id yields 0, which is still sent.
        final int acctID = activity.getIntent().getIntExtra("account_id", 0);

        values.putString("nickname", nickname);
        values.putString("pref_trunc_size", prefTruncSize);
        values.putString("pref_truc_time", prefTruncTime);
        values.putInt("account_id", acctID);

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(
                    Level.FINEST,
                    "ProvNickname",
                    "saveAccountParameters values: " + values
            );
        }
        // A RemoteException is only logged at SEVERE, so the user sees nothing when a save fails.
        try {
            if (activity.app.isServiceConnected()) {
                activity.app.getServiceInterface().notifyEvent(values);
            }
        } catch (RemoteException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(
                        Level.SEVERE,
                        "ProvNickname",
                        "saveAccountParameters",
                        e
                );
            }
        }
    }
}
