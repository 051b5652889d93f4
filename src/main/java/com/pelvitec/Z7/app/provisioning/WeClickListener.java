/*
 * Routes clicks from three views of the activity. Sign in and OWA each open their screen with the
 * current intent's extras and request code 102. Next reconfigures the views in place, and any
 * other id does nothing.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.view.View;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class WeClickListener implements View.OnClickListener{

    final ProvWE activity;

    WeClickListener(ProvWE activity) {
        this.activity = activity;
    }

    
    @Override
    public void onClick(View v) {
        if (Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, "ProvWE.onClick", v + ""); //$NON-NLS-1$
        Intent i;

        switch (v.getId()) {

        case R.id.sign_in: {
            i = new Intent(activity.getApplicationContext(), ProvLogin.class);
            i.putExtras(activity.getIntent());
            // These extras are set after putExtras, so they override any connector or owa values
            // copied from the current intent.
            i.putExtra("connector", true); //$NON-NLS-1$
            i.putExtra("owa", false); //$NON-NLS-1$
            activity.startActivityForResult(i, 102);
            break;
        }

        case R.id.owa: {
            i = new Intent(activity, ProvOWA.class);
            i.putExtras(activity.getIntent());
            i.putExtra("provider", //$NON-NLS-1$
                       activity.getIntent().getIntExtra("provider", 0)); //$NON-NLS-1$
            activity.startActivityForResult(i, 102);
            break;
        }

        case R.id.next_button: {
            // The second argument is true whenever the launching intent carries an owa_only extra,
            // whatever its value.
            activity.configureViews(true, activity.getIntent().hasExtra("owa_only"));
            break;
        }

        }
    }
}
