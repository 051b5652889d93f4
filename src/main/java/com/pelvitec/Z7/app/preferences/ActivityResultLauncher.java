/*
 * Callback-style launch of an activity whose result goes to a listener.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.Intent;

public interface ActivityResultLauncher
{
   public void launchForResult(Intent intent, int request, ActivityResultListener listener);
}
