/*
 * Callback given a view and whether it gained or lost focus.
 */
package com.pelvitec.Z7.app.widget;

import android.view.View;

public interface ViewFocusListener {
    void onFocusChanged(View view, boolean hasFocus);
}
