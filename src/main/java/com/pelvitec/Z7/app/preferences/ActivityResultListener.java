/*
 * Receives the result code and data of a launched activity.
 */
package com.pelvitec.Z7.app.preferences;

import android.content.Intent;

public interface ActivityResultListener
{
   public void onResult(int resultCode, Intent data);
}
