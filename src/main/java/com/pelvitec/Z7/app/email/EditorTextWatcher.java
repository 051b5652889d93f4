package com.pelvitec.Z7.app.email;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Any edit of the message after "discard" was chosen means the user keeps it: leaving the editor
 * then saves it as a draft again.
 */
class EditorTextWatcher implements TextWatcher {
    final EmailEditor editor;

    EditorTextWatcher(EmailEditor editor) {
        this.editor = editor;
    }

    public void afterTextChanged(Editable s) {
        editor.discarded = false;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
