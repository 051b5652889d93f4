/*
 * Runnable that asks the input method manager to show the soft keyboard for the activity's email
 * field, with no extra flags.
 */
package com.pelvitec.Z7.app.im;

import android.view.inputmethod.InputMethodManager;

class ShowKeyboardTask implements Runnable {
    final AddContactActivity activity;
    final InputMethodManager manager;

    ShowKeyboardTask(AddContactActivity addContactActivity, InputMethodManager inputMethodManager) {
        this.activity = addContactActivity;
        this.manager = inputMethodManager;
    }

    @Override
    public void run() {
        this.manager.showSoftInput(this.activity.emailField, 0);
    }
}
