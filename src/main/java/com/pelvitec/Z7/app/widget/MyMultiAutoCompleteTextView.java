/*
 * Multi-token auto-complete text field with the same post-filter behavior as the single-token
 * variant: an optional FINE log entry, then a relayout of itself and a redraw starting from the
 * root view.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class MyMultiAutoCompleteTextView extends MultiAutoCompleteTextView  {
    public MyMultiAutoCompleteTextView
    (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyMultiAutoCompleteTextView
    (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyMultiAutoCompleteTextView
    (Context context) {
        super(context);
    }

    @Override
    public void onFilterComplete(int count) {
        super.onFilterComplete(count);
        if (Z7Logger.isLoggable(Level.FINE)) {
            // The log tag matches the single-token class, so entries from both fields appear under
            // one tag.
            Z7Logger.log(Level.FINE, "MyAutoCompleteTextView", "onFilterComplete()");
        }
        requestLayout();
        getRootView().invalidate();
    }

}
