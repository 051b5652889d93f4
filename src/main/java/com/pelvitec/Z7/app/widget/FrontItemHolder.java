/*
 * Bundles one front-end item's view, its data object and its checked flag with the owning
 * activity.
 */
package com.pelvitec.Z7.app.widget;

import android.view.View;

public class FrontItemHolder {
    public View view;
    public Object data;
    public boolean checked;

    final AbstractFrontActivity activity;

    public FrontItemHolder(AbstractFrontActivity activity) {
        this.activity = activity;
    }
}
