/*
 * Validates the typed OWA address and starts the key lookup for it. The text is lowercased and
 * stored on the activity. An address that doesn't start with http shows the invalid-URL error;
 * otherwise the progress screen opens and the service is asked for the key id, with results going
 * to the activity's handler through callbacks 98 and 99.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.ErrorCode;

import java.util.logging.Level;

class OwaUrlClickListener implements View.OnClickListener{
    final ProvOWA owa;

    OwaUrlClickListener(ProvOWA owa) {
        this.owa = owa;
    }

    @Override
    public void onClick(View view) {
        EditText urlBar = (EditText) owa.findViewById(R.id.owa_url);
        Editable data = urlBar.getText();

        // A null Editable makes the click a no-op.
        if (data != null) {
            owa.owaUrl = urlBar.getText().toString().toLowerCase();

            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "ProvOWA", "Url: " + owa.owaUrl);
            }
            if (! owa.owaUrl.startsWith("http")) {
                Bundle data2 = new Bundle();
                int code = ErrorCode.Z7_ERR_URL_INVALID.getCode();
                data2.putString("subject", UnsharedCommon.getErrorTitle(code));
                data2.putString("message", UnsharedCommon.getErrorText(code));
                Message message = new Message();
                message.setData(data2);
                owa.showErrorMessage(message);
            } else {
                // The progress screen starts before the service call, so it is already showing
                // during the lookup; while the service is disconnected it still opens and no
                // lookup is sent.
                Intent i = new Intent(owa.getApplicationContext(), ProvProgress.class);
                i.putExtras(owa.getIntent());
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                owa.startActivityForResult(i, 201); 
                
                try {
                    if (owa.app.isServiceConnected()) {
                        // A result reaches a handler once (ServiceClient then drops it): each
                        // try listens for its own (98, 99) before it asks.
                        owa.accountHelper.registerCallback(98, owa.handler);
                        owa.accountHelper.registerCallback(99, owa.handler);
                        owa.app.getServiceInterface().getKeyId(owa.owaUrl);
                    }
                } catch (RemoteException e) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.logThrown(Level.SEVERE, "ProvOWA", "submitValidateUrlTask", e);
                    }
                }
            }
        }
    }
}
