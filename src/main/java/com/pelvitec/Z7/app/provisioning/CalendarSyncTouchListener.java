/*
 * Gives the calendar sync row press feedback and flips the activity's calendar checkbox when a
 * touch is released near the view. Every event recolors the label, and returning false leaves the
 * touch to the view's own handling.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;

class CalendarSyncTouchListener implements View.OnTouchListener {
    final ProvSelectServices activity;

    CalendarSyncTouchListener(ProvSelectServices activity) {
        this.activity = activity;
    }


    @Override
    public boolean onTouch(View p1, MotionEvent p2) {
        TextView syncText = (TextView) activity.findViewById(R.id.calendar_check_sync);
        // This default applies to every action not matched below, including ACTION_UP and
        // ACTION_CANCEL, so the highlight is cleared when the gesture ends.
        int color = activity.getResources().getColor(R.color.color1);
        switch(p2.getAction()) {
            case MotionEvent.ACTION_UP:

            float x = p2.getX(p2.getPointerCount() - 1);
            float y = p2.getY(p2.getPointerCount() - 1);

            // A release counts as a tap within 25 pixels outside the measured bounds: on a
            // 200-wide view, x = 210 toggles and x = 230 does not. The null check skips toggling
            // before the checkbox exists.
            if (x > -25 && x < p1.getMeasuredWidth() + 25 && y > -25 && y < p1.getMeasuredHeight() + 25
                    && activity.calendarCheckBox != null) {

                activity.calendarCheckBox.setChecked(! activity.calendarCheckBox.isChecked());
            }
            break;

            case MotionEvent.ACTION_DOWN:
            color = activity.getResources().getColor(R.color.color2);
            break;

            case MotionEvent.ACTION_MOVE:

            x = p2.getX(p2.getPointerCount() - 1);
            y = p2.getY(p2.getPointerCount() - 1);

            //if movement reported outside the view, then reset color, as cancelled.
            color = (x > -25 && x < p1.getMeasuredWidth() + 25 && y > -25 && y < p1.getMeasuredHeight() + 25)
                    ? activity.getResources().getColor(R.color.color2)
                    : activity.getResources().getColor(R.color.color1);
            break;
        }

        syncText.setTextColor(color);

            return false;
    }
}
