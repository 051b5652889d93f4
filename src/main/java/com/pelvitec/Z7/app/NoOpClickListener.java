package com.pelvitec.Z7.app;

import android.view.View;

/**
 * Listener that swallows clicks, used where a listener is required but no action is wanted.
 */
public class NoOpClickListener implements android.view.View.OnClickListener {

    NoOpClickListener() {
        // nothing to do
    }

    public void onClick(View v) {
        // nothing to do
    }
}
