/*
 * Enables or disables a button depending on whether a set of text views hold text. In AND mode
 * every view must be non-empty; in OR mode at least one must be. attach builds one shared watcher
 * and registers it on each view, so an edit to any of them re-evaluates all of them.
 */
package com.pelvitec.Z7.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

public class ButtonEnablingWatcher implements TextWatcher {
    
    private TextMatchMode mode;
    private Button button;
    private TextView[] views;
    
    /**
     * A null button or views array is rejected. A null mode is accepted, but afterTextChanged then
     * always computes false.
     */
    public ButtonEnablingWatcher(final Button button, final TextView[] views, final TextMatchMode mode) {
        if ((button == null) || (views == null)) { throw new IllegalArgumentException("Arguments cannot be null"); }
        
        this.button = button;
        this.views = views;
        this.mode = mode;
    }
    
    /**
     * Uses AND mode by default.
     */
    public static void attach(final Button button, final TextView[] views) {
        ButtonEnablingWatcher.attach(button, views, TextMatchMode.AND);
    }
    
    public static void attach(final Button button, final TextView[] views, final TextMatchMode mode) {
        final ButtonEnablingWatcher watcher = new ButtonEnablingWatcher(button, views, mode);
        for (int i = 0; i < views.length; i++) {
            views[i].addTextChangedListener(watcher);
        }
    }
    
    public void afterTextChanged(final Editable s) {
        // The start value is also the result for an empty views array: AND enables the button, OR
        // disables it. Example: in AND mode with texts "a" and "", the value starts true and turns
        // false at the second view.
        boolean enabled = mode == TextMatchMode.AND;
        for (int i = 0; i < views.length; i++) {
            final int length = views[i].getText().length();
            if (length > 0 && mode == TextMatchMode.OR) {
                enabled = true;
            } else if (length == 0 && mode == TextMatchMode.AND) {
                enabled = false;
            }
        }
        
        // The button is only touched when the computed state differs from its current one.
        if (button.isEnabled() != enabled) {
            button.setEnabled(enabled);
        }
    }
    
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // ignore
    }
    
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // ignore
    }
    
}
