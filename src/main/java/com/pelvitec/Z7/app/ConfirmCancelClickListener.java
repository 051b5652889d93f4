/*
 * Button handler that cancels its own dialog, so any cancel listener set on that dialog also runs.
 */
package com.pelvitec.Z7.app;

import android.content.DialogInterface;

final class ConfirmCancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }

}
