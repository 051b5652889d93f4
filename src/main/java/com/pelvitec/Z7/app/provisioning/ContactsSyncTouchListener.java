/*
 * Gives the contacts sync label press feedback. ACTION_DOWN paints it color2, ACTION_MOVE keeps
 * color2 only while the pointer stays near the view, and any other action restores color1.
 * Returning false lets the view still process the touch itself.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;

class ContactsSyncTouchListener implements View.OnTouchListener {
    final ProvSelectServices activity;

    ContactsSyncTouchListener(ProvSelectServices activity) {
        this.activity = activity;
    }


    @Override
    public boolean onTouch(View p1, MotionEvent p2) {
        TextView syncText = (TextView) activity.findViewById(R.id.contacts_check_sync);
        int color = activity.getResources().getColor(R.color.color1);
        switch(p2.getAction()) {
            case MotionEvent.ACTION_DOWN:
            color = activity.getResources().getColor(R.color.color2);
            break;

            case MotionEvent.ACTION_MOVE:

            // Position comes from the last pointer; near means within 25 pixels beyond the
            // measured bounds, so on a 100x40 view (110, 20) stays highlighted while (130, 20)
            // reverts.
            float x = p2.getX(p2.getPointerCount() - 1);
            float y = p2.getY(p2.getPointerCount() - 1);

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
