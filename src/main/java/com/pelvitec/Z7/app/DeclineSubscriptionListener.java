/*
 * Dialog click handler that declines a pending roster subscription request. On click it logs the
 * jid at FINE level and asks the messaging service to send a decline-subscription action for that
 * jid, passing the stored result callback through.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

import com.pelvitec.Z7.logging.RosterAction;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service2.ResultCallback;
import com.pelvitec.Z7.a.im.InstantMessagingService;

import java.util.logging.Level;

final class DeclineSubscriptionListener implements DialogInterface.OnClickListener {
    final String jid;
    final InstantMessagingService roster;
    final ResultCallback account;

    DeclineSubscriptionListener(String jid, InstantMessagingService roster, ResultCallback account) {
        this.jid = jid;
        this.roster = roster;
        this.account = account;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, "Utility", "Declining friend invitation from '" + jid + "'");

        // The button index `which` is ignored, so any button wired to this listener declines.
        this.roster.sendMessage(this.jid, RosterAction.IM_ROSTER_DECLINE_SUBSCRIPTION, this.account);
    }
}
