/*
 * Runnable that calls showSoftInput for the stored view with flags 0, so the request can be posted
 * to a handler or view instead of being made at once.
 */
package com.pelvitec.Z7.app;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardRunnable implements Runnable {
    private final View view;
    private final InputMethodManager inputMethod;

    ShowKeyboardRunnable(InputMethodManager inputMethod, View view) {
        this.inputMethod = inputMethod;
        this.view = view;
    }

    public void run() {
        inputMethod.showSoftInput(view, 0);
    }
}
