/*
 * Handler tied to a relogin activity; with no handleMessage override, messages get Handler's empty
 * default.
 */
package com.pelvitec.Z7.app.email;

import android.os.Handler;

class ReloginHandler extends Handler {
  final ContactSearchReloginActivity activity;
  
  ReloginHandler(ContactSearchReloginActivity activity) {
    this.activity = activity;
  }
}
