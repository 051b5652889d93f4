/*
 * Receives the inactivity alarm registered by InactivityHandler and, holding the pending list's
 * monitor, runs update to post due callbacks and reschedule.
 */
package com.pelvitec.inactivity;

import android.content.Intent;

import com.pelvitec.Z7.service2.ResultListener;

class InactivityAlarmReceiver implements ResultListener {
    
    InactivityAlarmReceiver(InactivityHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object result) {
        onAlarmFired((Intent) result);
    }
    
    final InactivityHandler owner;
    
    public void onAlarmFired(Intent intent) {
        synchronized(owner.pending) {
            owner.update();
        }
    }

}
