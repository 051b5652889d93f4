/*
 * Callback given a view and whether it just gained or lost focus.
 */
package com.pelvitec.Z7.app.widget;

import android.view.View;

public interface ListFocusListener {
    void onFocusChanged(View view, boolean hasFocus);
}
