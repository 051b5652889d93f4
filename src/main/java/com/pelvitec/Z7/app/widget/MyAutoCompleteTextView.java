/*
 * Auto-complete text field that, after each filtering pass finishes, logs at FINE level when
 * enabled and then forces a fresh layout of itself and a redraw of the whole view hierarchy.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class MyAutoCompleteTextView extends AutoCompleteTextView {
    public MyAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyAutoCompleteTextView(Context context) {
        super(context);
    }

    @Override
    public void onFilterComplete(int count) {
        super.onFilterComplete(count);
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "MyAutoCompleteTextView", "onFilterComplete()");
        }
        // Requesting layout here and invalidating the root makes the whole visible hierarchy
        // redraw once the filter result count has changed.
        requestLayout();
        getRootView().invalidate();
    }

}
