/*
 * A URL span that runs an optional extra click listener before normal link handling.
 */
package com.pelvitec.Z7.app;

import android.os.Parcel;
import android.text.style.URLSpan;
import android.view.View;

public class CustomURLSpan extends URLSpan {

    public CustomURLSpan(String url) {
        super(url);
    }

    public CustomURLSpan(Parcel src) {
        super(src);
    }

    private View.OnClickListener  listener;
    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        
        // Without a listener the click behaves like a plain URLSpan.
        if (listener != null) {
            listener.onClick(widget);
        }
        super.onClick(widget);
        
    }

    
    
}
