/*
 * Reacts only to the log-level preference: it applies the chosen level locally and, when the
 * service is connected, forwards the same number to the service's selectFolder call.
 */
package com.pelvitec.Z7.app.preferences;

import android.os.RemoteException;
import android.preference.Preference;

import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class SyncIntervalChangeListener implements Preference.OnPreferenceChangeListener {

    final GeneralPreferencesActivity activity;

    SyncIntervalChangeListener(GeneralPreferencesActivity anActivity) {
        activity = anActivity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == activity.logLevelPreference) {
            // The new value arrives as a string, so for example "3" becomes level 3 here.
            UnsharedCommon.setLogLevel(Integer.parseInt((String)newValue));
            if (activity.app.isServiceConnected()) {
                // Failures reaching the service are logged at SEVERE and swallowed, so the change
                // still goes through.
                try {
                    activity.app.getServiceInterface()
                            .selectFolder(Integer.parseInt((String) newValue));
                } catch (NumberFormatException e) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.logThrown(Level.SEVERE, GeneralPreferencesActivity.TAG, e.getMessage(), e);
                    }
                } catch (RemoteException e) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.logThrown(Level.SEVERE, GeneralPreferencesActivity.TAG, e.getMessage(), e);
                    }
                }
            }
        }
        // Returning true for every preference, including unrelated ones, lets each new value be
        // stored.
        return true;
    }

}
