/*
 * Drives the Next button through a four-stage account setup, keyed by the activity's stage
 * counter. Stage 0 records the protocol from the clicked view, stage 1 saves the incoming server
 * settings, and stage 2 saves the outgoing server settings and optional separate credentials.
 * Stage 3 submits the collected settings bundle to the service and opens a progress screen. Stages
 * 0 to 2 then hide the keyboard, advance the stage and redraw; an exception thrown before the
 * increment is only logged and leaves the stage unchanged.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.preferences.common.Z7ConstantKeys;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class NextButtonListener implements View.OnClickListener {
    final ProvOther activity;

    NextButtonListener(ProvOther activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(View p1) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, ProvOther.TAG, "onClickNext() " + activity.stage);
        }
        try {
            EditText anywhere = null;
            if (activity.stage == 0) {
                // The pop button sets isPop and any other view clears it; isp_type then stores 2
                // for POP and 3 otherwise.
                activity.isPop = p1.getId() == R.id.pop;
                activity.settings.putInt("isp_type", activity.isPop ? 2 : 3);
                activity.applyProtocol(activity.isPop);

            } else if (activity.stage == 1) {
                // Stages 1 and 2 read the same server, port and check1 ids but store them under
                // different keys, so the stage, not the view, decides where a value lands.
                EditText incoming = (EditText) activity.findViewById(R.id.server);
                anywhere = incoming;

                EditText iport = (EditText) activity.findViewById(R.id.port);
                CheckBox use = (CheckBox) activity.findViewById(R.id.check1);

                activity.settings.putString(""+Z7ConstantKeys.baseValue4Option5, incoming.getText().toString());
                activity.settings.putString(""+Z7ConstantKeys.baseValue4Option14, iport.getText().toString());
                activity.settings.putBoolean(""+Z7ConstantKeys.baseValue4Option11, use.isChecked());

                if (! activity.isPop) {
                    CheckBox LMTP = ((CheckBox) activity.findViewById(R.id.check2));
                    activity.settings.putBoolean(""+Z7ConstantKeys.baseValue4Option16, LMTP.isChecked());
                }

            } else if (activity.stage == 2) {
                EditText outgoing = (EditText) activity.findViewById(R.id.server);
                anywhere = outgoing;

                EditText oport = (EditText) activity.findViewById(R.id.port);
                CheckBox outuse = (CheckBox) activity.findViewById(R.id.check1);
                CheckBox auth = (CheckBox) activity.findViewById(R.id.check2);

                activity.settings.putString(""+Z7ConstantKeys.baseValue4Option6, outgoing.getText().toString());
                activity.settings.putString(""+Z7ConstantKeys.baseValue4Option15, oport.getText().toString());
                activity.settings.putBoolean(""+Z7ConstantKeys.baseValue4Option12, outuse.isChecked());
                activity.settings.putBoolean(""+Z7ConstantKeys.baseValue4Option10, auth.isChecked());

                // Separate outgoing credentials are saved only when auth is on and check3 is off;
                // otherwise Option9 and Option8 keep their earlier values.
                if (auth.isChecked()) {
                    activity.sameCredentials = ((CheckBox) activity.findViewById(R.id.check3)).isChecked();
                    if (! activity.sameCredentials) {
                        EditText u = (EditText) activity.findViewById(R.id.username),
                            p = (EditText) activity.findViewById(R.id.password);
                        activity.settings.putString(""+Z7ConstantKeys.baseValue4Option9, u.getText().toString());
                        activity.settings.putString(""+Z7ConstantKeys.baseValue4Option8, p.getText().toString());
                    }
                }
            } else if (activity.stage == 3) {
                // While the service is disconnected, stage 3 does nothing and the screen stays on
                // this stage.
                if (activity.app.isServiceConnected()) {    
                    try {
                        // A result reaches a handler once (ServiceClient then drops it): each
                        // try listens for its own (98, 99) before it asks.
                        activity.accountHelper.registerCallback(98, activity.handler);
                        activity.accountHelper.registerCallback(99, activity.handler);
                        // A -1 result shows the alreadyProvisioned toast and returns before the
                        // progress screen opens.
                        if (activity.app.getServiceInterface().executeCommand(new Bundle(activity.settings)) == -1) {
                            Toast.makeText(activity, R.string.alreadyProvisioned, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        activity.session.waitingActivity = activity;
                    } catch (RemoteException e) {
                        // ignore
                    }
                    // A RemoteException skips waitingActivity but still opens the progress screen.
                    // NO_HISTORY keeps that screen off the back stack, and 201 is the request code
                    // returned in the result.
                    Intent i = new Intent(activity.getApplicationContext(), ProvProgress.class);
                    i.putExtras(activity.getIntent());
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.putExtra("is_alert", true);
                    i.putExtra("progress_cancel_text", activity.getText(R.string.prov_cancel_login_dialog_title));
                    i.putExtra("progress_text", activity.getText(R.string.finalize_login_page_lb_text));
                    i.putExtra("disable_errors", true);
                    activity.startActivityForResult(i, 201); 
                }
            }

            if (activity.stage < 3) {
                if (anywhere != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(anywhere.getWindowToken(), 0);
                }

                // Stage is incremented before showStage() so that the next form is drawn; from 2
                // it becomes 3, the submit stage.
                activity.stage++;

                activity.showStage();
            }
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, ProvOther.TAG, "onClickNext()", e);
            }
        }
    }
}
