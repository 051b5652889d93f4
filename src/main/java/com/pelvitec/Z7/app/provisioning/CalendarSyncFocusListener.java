/*
 * Tints the calendar sync label while its row holds focus: gaining focus paints it with color2 and
 * losing focus restores color1, so keyboard navigation shows the same highlight as a press.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;

class CalendarSyncFocusListener implements View.OnFocusChangeListener {
    final ProvSelectServices activity;

    CalendarSyncFocusListener(ProvSelectServices activity) {
        this.activity = activity;
    }


    @Override
    public void onFocusChange(View p1, boolean p2) {
        // The label is looked up on every call, so it must exist in the activity's current layout.
        TextView syncText = (TextView) activity.findViewById(R.id.calendar_check_sync);
        syncText.setTextColor(p2
                ? activity.getResources().getColor(R.color.color2)
                : activity.getResources().getColor(R.color.color1)
        );
    }
}
