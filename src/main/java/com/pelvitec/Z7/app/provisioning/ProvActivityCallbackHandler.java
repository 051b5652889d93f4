/*
 * Turns provisioning-failed events into an error message on the owning provisioning screen, but
 * only when that screen is the session's waiting activity. Every other event and every unknown
 * event id is ignored.
 */
package com.pelvitec.Z7.app.provisioning;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.app.AppCallback;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class ProvActivityCallbackHandler extends AppCallback
{
    final ProvBaseScreen  owner;
    
    public ProvActivityCallbackHandler(final ProvBaseScreen provActivity, final Handler handler)
    {
        super(handler);
        owner = provActivity;
    }

    /** {@inheritDoc} */
    @Override
    public void onBundleCallback(final Bundle bundle)
    {
        CallbackType2 type = CallbackType2.fromId(bundle.getInt("event-id"));
        if(type == null)
            return;
        
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, "ProvActivity", "handling " + type);
        
        switch (type)
        {
            case Z7_CALLBACK_PROVISIONING_FAILED:
            {
                // the failure is only reported while this activity is the one
                // waiting for the reply
                if (owner.session.waitingActivity == owner)
                {
                    final Bundle dataBundle = new Bundle();
                    // The "result" code selects the title and is passed on as "action"; the "obj"
                    // string becomes the message text.
                    dataBundle.putString("subject", UnsharedCommon.getErrorTitle(bundle.getInt("result")));
                    dataBundle.putString("message", bundle.getString("obj"));
                    dataBundle.putInt("action", bundle.getInt("result"));

                    // The Message only carries the data bundle into showErrorMessage; it is not
                    // posted to a handler here.
                    final Message msg = new Message();
                    msg.setData(dataBundle);

                    owner.showErrorMessage(msg);
                }
            }

            // The failure case runs into default, which only breaks.
            default:
                break;
        }
    }
}
