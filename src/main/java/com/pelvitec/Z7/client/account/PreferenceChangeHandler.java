/*
 * Reacts to edits of a ClientAccount's preferences. A change to list_pause rechecks pause expiry
 * and quiet time, while any other key reapplies the low-power and roaming settings and reloads the
 * push-window tracker.
 */
package com.pelvitec.Z7.client.account;

import android.content.SharedPreferences;

import com.pelvitec.Z7.client.quiettime.PushWindowSettings;

class PreferenceChangeHandler implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    final ClientAccount owner;
    final PushWindowSettings tracker;

    PreferenceChangeHandler(ClientAccount owner, PushWindowSettings tracker) {
        this.owner = owner;
        this.tracker = tracker;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("list_pause".equals(key)) {
            owner.refreshPauseState();
        } else {
            owner.applyQuietSettings(tracker);
        }
    }
}
