package com.pelvitec.Z7.app.widget;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listens for changes in selection and drives the abstract front end to update
 * itself accordingly.
 */
class FrontItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final AbstractFrontActivity activity;

    FrontItemSelectedListener(final AbstractFrontActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
            long id) {
        // The selected row view may be null, and then nothing is done; the tag is expected to hold
        // the href String.
        if (view != null) {
            final String href = (String) view.getTag();
            // An id of -1 is passed on as a flag to selectTab.
            activity.selectTab(href, id == -1, position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
