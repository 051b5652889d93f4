package com.pelvitec.Z7.client.quiettime;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.client.account.AccountManager2;
import com.pelvitec.Z7.client.account.ClientAccount;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.Date;
import java.util.logging.Level;

/**
 * The main class for retrieving and updating based on quiet times.
 *
 * Retrieves the quiet window end times for each account and sets
 * an alarm that can act on the first quiet window to expire.
 *
 */
public class QuietTimeManager {
    // Schedules and cancels the quiet time alarm
    //
    private final AlarmRegister alarmScheduler;

    // Used to get the PendingIntent pointing to this objects because it receives updates on settings
    //
    private PendingIntent alarmIntent;

    // Queries all of the ClientAccounts
    //
    private final AccountManager2 quietTimeRules;

    public QuietTimeManager(AlarmRegister alarmScheduler, AccountManager2 quietTimeRules, Context ctx) {
        this.alarmScheduler = alarmScheduler;
        this.quietTimeRules = quietTimeRules;
        // One pending intent is reused so later cancels and schedules refer to the same alarm.
        alarmIntent = alarmScheduler.createPendingIntent(new Intent("intent.seven.Z7.QuietTimeChanged"));
        // Scheduling in the constructor means an alarm exists as soon as the manager is built.
        scheduleNextAlarm();
    }

    /**
     * Calls to refresh the quiet times of every account.
     */
    public void refresh() {
        // The same account filter is used when computing the next alarm, so refreshed and
        // scheduled accounts match.
        ClientAccount[] accounts =
            quietTimeRules.queryAccounts("(scope=1 OR scope=3 OR scope=8 OR scope=2 OR scope=0) AND status!=5",
                                         new String[0]);
        for (int i = 0; i < accounts.length; i++) {
            ClientAccount clientAccount = accounts[i];
            clientAccount.refreshPauseState();
        }
        // Rescheduling after the refresh uses the accounts' new pause state for the next resume
        // date.
        scheduleNextAlarm();
    }

    /**
     * Calls to cancel the currently set alarm.
     *
     * Called when an update has occurred and the time just changed.
     */
    protected void cancelAlarm() {
        alarmScheduler.cancelAlarm(alarmIntent);
    }

    /**
     * Schedules the next alarm.  The method receiver will use this alarm
     * to tell when the next alarm happened.<br/>
     *
     * Cancels the currently set alarm first.
     */
    protected void scheduleNextAlarm() {
        // Cancelling first guarantees that at most one quiet time alarm is pending.
        cancelAlarm();
        Date nextQuietTime = getNextQuietTime();
        setAlarm(alarmIntent, nextQuietTime);
    }

    /**
     * Gets the next quiet resume date that is NOT before
     * the current date and which is the earliest date in the future.
     *
     * @return the date of the next quiet resume in the future
     */
    public Date getNextQuietTime() {
        Date nextResume = null;

        Date now = new Date();

        ClientAccount[] accounts =
            quietTimeRules.queryAccounts("(scope=1 OR scope=3 OR scope=8 OR scope=2 OR scope=0) AND status!=5",
                                         new String[0]);
        for (int i = 0; i < accounts.length; i++) {
            ClientAccount clientAccount = accounts[i];
            Date resumeDate = clientAccount.getNextResumeDate();
            // Null dates and dates already past are skipped; a date equal to now still counts.
            if ((resumeDate != null) && !(resumeDate.before(now))) {
                if (nextResume == null) {
                    nextResume = resumeDate;
                } else if (resumeDate.before(nextResume)) {
                    nextResume = resumeDate;
                }
            }
        }

        // Null when no account has a current or future resume date.
        return nextResume;
    }

    /**
     * Sets an alarm to go off on the provided date.
     *
     * If it's null or in the past it only logs and sets no alarm.
     *
     * @param alarmIntent the alarm intent to set for the next NOW
     * @param nextResume the date to resume on, or null
     */
    private void setAlarm(PendingIntent alarmIntent, Date nextResume) {
        // With no date nothing is scheduled, and since the old alarm was cancelled no alarm
        // remains.
        if (nextResume == null) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "QuietTimeManager",
                             "Quiet time was not set when scheduling alarm");
            }
        } else if (nextResume.before(new Date())) {
            if (Z7Logger.isLoggable(Level.WARNING)){
                Z7Logger.log(Level.WARNING, "QuietTimeManager",
                             "Trying to schedule quiet time is in the past."
                     );
            }
        } else {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "QuietTimeManager",
                        "Scheduling next update to quiet times at " + nextResume
                );
            }
            alarmScheduler.scheduleAt(alarmIntent, nextResume);
        }
    }
}
