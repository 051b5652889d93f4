/*
 * Callback that observes touch events on a view; its void result means it cannot consume them.
 */
package com.pelvitec.Z7.app.widget;

import android.view.MotionEvent;
import android.view.View;

public interface ListTouchListener {
    void onTouch(View view, MotionEvent event);
}
