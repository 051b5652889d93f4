/*
 * Replaces the period of a freshly inserted ". " pair with a space. onTextChanged records where
 * the pair starts, and afterTextChanged rewrites that one character and clears the mark. Example:
 * inserting ". " at index 2 of "Hi" gives "Hi  ".
 */
package com.pelvitec.Z7.app;

import android.text.Editable;
import android.text.TextWatcher;

public class PeriodSpaceWatcher implements TextWatcher {
    
    int replacementIndex = -1;
    
    public void afterTextChanged(final Editable s) {
        if (replacementIndex != -1) {
            final int index = replacementIndex;
            // The mark is cleared before replace because replace fires this watcher again; the
            // nested afterTextChanged then finds -1 and does nothing.
            replacementIndex = -1;
            
            s.replace(index, index + 1, " ");
        }
    }
    
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
    
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Only a pure insertion of exactly two characters qualifies; deletions and longer pastes
        // are skipped.
        if (before == 0 && count == 2) {
            final String added = s.toString().substring(start, start + 2);
            if (added.equals(". ")) {
                replacementIndex = start;
            }
        }
        
    }
    
}
