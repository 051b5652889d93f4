package com.pelvitec.Z7.client.account;

import android.content.Context;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.client.QuietTimeSettings;
import com.pelvitec.Z7.client.quiettime.PushWindowSettings;
import com.pelvitec.Z7.client.quiettime.QuietTimeEvaluator;
import com.pelvitec.Z7.common.preference.PreferenceResolver;
import com.pelvitec.Z7.common.preference.SettingResolver;
import com.pelvitec.Z7.logging.PrefsEditor;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service2.ServiceProvider;
import com.pelvitec.Z7.a.toggle.ToggleCallback;

import java.util.Date;
import java.util.logging.Level;

/**
 * The ClientAccount class represents the client configuration for an account.
 */

public class ClientAccount {

    private QuietTimeEvaluator pauseTimer;
    private QuietTimeSettings quietTimeSettings;
    private Prefs preferences;
    private SettingResolver settings;
    private final int accountId;
    private AccountStateListener listener;
    private final ToggleCallback controller;

    /**
     * Constructs an account instance.
     * 
     * @param accountId  the ID of the account being instantiated.
     * @param context  Context for getting resources.
     */
    ClientAccount(int accountId, Context context, ServiceProvider accountProvider,
                  AccountStateListener listener) {

        this.accountId = accountId;
        controller = accountProvider.getService(accountId);

        preferences= Prefs.forAccount(accountId);

        // The resolver must exist before the tracker and QuietTimeSettings, which both read
        // through it.
        settings = new PreferenceResolver(preferences, accountProvider.getProperties(),
                                          context.getResources());

        PushWindowSettings tracker =
            new PushWindowSettings(settings);

        tracker.addListener(new QuietTimeCallback(this));
        pauseTimer = new QuietTimeEvaluator(tracker);

        quietTimeSettings = new QuietTimeSettings(settings);

        // Runs before the preference listener is registered, so the initial writes do not call
        // back into applyQuietSettings.
        applyQuietSettings(tracker);

        preferences.registerOnSharedPreferenceChangeListener(new PreferenceChangeHandler(this, tracker));
        // Assigned last, so state changes made during construction are not reported to the
        // listener.
        this.listener = listener;
    }

    void applyQuietSettings(PushWindowSettings tracker) {
        // Low battery only counts when the account opted into low-power quiet time.
        setBatteryLow(quietTimeSettings.isLowPowerQuietTime()
                      && UnsharedCommon.isBatteryLow());

        setRoaming(quietTimeSettings.isRoamingQuietTime()
                   && UnsharedCommon.isRoaming());

        tracker.reloadSettings();
    }

    /*************************************************************************
     *                        Client Model Methods                           *
     ************************************************************************/

    /**
     * Checks to see if the account is paused.
     * 
     * @return true if the account is paused.
     */
    public boolean isPaused() {
        return preferences.getBoolean("paused", false);
    }

    /**
     * Checks to see if the account is in QuietTime.
     * 
     * @return true if in QuietTime, false otherwise.
     */
    public boolean isQuietTime() {
        return preferences.getBoolean("is_quiet_time", false);
    }

    /**
     * Checks to see if the account is in QuietTime because of roaming.
     * 
     * @return true if the account is in quiet time because of roaming.
     */
    public boolean isRoaming() {
        return preferences.getBoolean("roaming", false);
    }

    /**
     * Checks to see if the account is in QuietTime because of low battery.
     * 
     * @return true if the account is in quiet time because of low battery.
     */
    public boolean isBatteryLow() {
        return preferences.getBoolean("battery_low", false);
    }

    /**
     * Sets the state of the account to paused.
     */
    public void pause() {

        if (toggleState("paused", true)) {
            applyConnectionState(true);
            Z7App.getInstance().getClientController().refresh();
        }
    }

    /**
     * Sets the state of the account to normal, unpausing the account.
     */
    public void unpause() {

        if (toggleState("paused", false)) {
            applyConnectionState(true);
        }
    }

    /**
     * Unpauses the account if its pause period has expired; otherwise
     * updates the quiet time state and applies the connection state if
     * that state changed.
     */
    public void refreshPauseState() {
        if (isPaused() && isPauseExpired()) {
            unpause();
        } else if (updateQuietTime()) {
            applyConnectionState(true);
        }
    }

    /**
     * Checks to see if the pause period has expired.
     * 
     * @return true if the pause period has expired.
     */
    private boolean isPauseExpired() {
        // An expiry of 0 (no start time or an unparsable day count) counts as already expired, so
        // a paused account with no start time unpauses on refresh.
        return (getPauseExpiryMillis() <= System.currentTimeMillis());
    }

    /**
     * Gets the pause expiry time in milliseconds.
     * 
     * @return the pause expiry time in milliseconds, or else zero
     */
    private long getPauseExpiryMillis() {

        long expiry = 0;

        String pauseDaysString = preferences.getString(
                    "list_pause",
                    UnsharedCommon.getStringRes(R.integer.default_pause_connection_days));

        try {
            long ms;
            long pauseTime;
            int pauseInDays;
            
            // Get the number of days of pause
            pauseInDays = Integer.parseInt(pauseDaysString);
            // Calculate the time in MS
            ms = pauseInDays * 1000L * 60 * 60 * 24;
        
            pauseTime = preferences.getLong(
                "paused_since", 0);
            
            // Without a pause start time the expiry stays 0
            if (pauseTime != 0) {
                // Add time the pause started
                expiry = ms + pauseTime;
            }

        } catch (NumberFormatException e) {
            // Value didn't parse correctly, leave expiry 0.
        }

        return expiry;
    }

    /**
     * Find the next time we should wake the connections.
     * 
     * @return the earlier of the quiet time transition and the pause period expiry.
     */
    public Date getNextResumeDate() {
        Date pauseTime = getPauseEndTime();
        Date resumeTime = pauseTimer.getNextTransition();

        // pauseTime is null when the account is not paused.
        if (pauseTime != null
            && (resumeTime == null || pauseTime.before(resumeTime))) {

            resumeTime = pauseTime;
        }

        return resumeTime;
    }

    /**
     * Returns the date and time at which the account should resume
     * its paused state.
     * 
     * @return the date and time for resuming from paused state,
     *         or null if the account is not paused or has no pause start time.
     */
    private Date getPauseEndTime() {
        long expiry = getPauseExpiryMillis();

        Date expiryDate = null;

        // Only a paused account with a known pause start has an end time.
        if (expiry > 0 && isPaused()) {
            expiryDate = new Date(expiry);
        }

        return expiryDate;
    }

    /**
     * Gets the next QuietTime end date.
     * 
     * @return the next QuietTime end date.
     */
    public Date getQuietTimeEnd() {
        return pauseTimer.getNextQuietEnd();
    }

    /**
     * Sets the battery low state.
     * 
     * @param battlow  whether the battery is low.
     */
    public void setBatteryLow(boolean battlow) {
        if (updateBatteryLow(battlow)) {
            applyConnectionState(true);
        }
    }

    public void setRoaming(boolean roaming) {
        if (updateRoaming(roaming)) {
            applyConnectionState(true);
        }
    }

    public void applyConnectionState(boolean log) {
        if (isAvailable()) {
            // While available the controller is refreshed; otherwise it is disabled, and the
            // argument is passed through as setEnabled's value.
            controller.refresh();
        }
        else {
            controller.setEnabled(log);
        }
    }

    private boolean updateRoaming(boolean value) {

        boolean wasRoaming = preferences.getBoolean(
                "roaming", false);

        // A true value is stored only when roaming quiet time is enabled, but clearing a stored
        // true is always allowed, so the flag cannot get stuck.
        return wasRoaming != value 
            && (quietTimeSettings.isRoamingQuietTime()
                || wasRoaming && !value)
            && toggleState("roaming", value);
    }

    /**
     * Turn on or off low-battery pause for the account.
     *
     * @param value Whether the battery is low
     *
     * @return true if battery state changed
     */
    private boolean updateBatteryLow(boolean value) {

        boolean wasBatteryLow = preferences.getBoolean(
                "battery_low", false);

        // Same rule as roaming: setting needs low-power quiet time enabled, clearing is always
        // allowed.
        return wasBatteryLow != value
            && (quietTimeSettings.isLowPowerQuietTime()
                || wasBatteryLow && !value)
            && toggleState("battery_low", value);
    }

    private boolean updateQuietTime() {
        return toggleState("is_quiet_time",
                           !pauseTimer.isPushActive());
    }

    public boolean toggleState(String prefState, boolean toState) {

        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "ClientAccount",
                         "toggleState for account [" + accountId + "] "
                         + prefState + " to " + toState);
        }

        // Get the existing state from the shared preferences.
        boolean value = preferences.getBoolean(prefState, false);
        boolean changed;

        // Check to see if it is already set correctly, or needed to be
        // changed.
        if (value == toState) {
            changed = false;
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "ClientAccount",
                             "No state update needed");
            }
        }
        else {
            PrefsEditor editor = preferences.edit();

            // Save new state into shared preferences.
            editor.putBoolean(prefState, toState);

            // Reference comparison: only matches when the caller passes the same interned literal,
            // as pause() does.
            if (toState && prefState == "paused") {
                // Recorded in the same commit as the flag so the expiry calculation sees both
                // together.
                editor.putLong("paused_since",
                               System.currentTimeMillis());
            }

            // Committing fires the preference change listener, which may call applyQuietSettings
            // or refreshPauseState again.
            editor.commit();

            changed = true;
            if (listener != null) {
                listener.onStateChanged(accountId, prefState);
            }
        }

        return changed;
    }

    public boolean isAvailable() {        
        // Any one of the four stored flags makes the account unavailable.
        return !isPaused() && !isQuietTime() && !isRoaming() && !isBatteryLow();
    }


}
